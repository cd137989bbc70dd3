// Stand-in for Minecraft's MinecraftServer (net.minecraft.server.MinecraftServer): a dedicated server with one
// flat overworld and one operator player, driven tick by tick by the console or by tests.
package net.minecraft.server;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_7157;

/**
 * {@link #start()} initialises the mods (once per JVM), creates the overworld, builds the command
 * tree through CommandRegistrationCallback, fires SERVER_STARTED and joins the operator player
 * "Player" (permission level 4) at the spawn point, firing JOIN. Each {@link #tick()} ticks the
 * world (its clock, random ticks and every entity) and then fires END_SERVER_TICK.
 */
public class MinecraftServer {
    private final class_3218 overworld = new class_3218(this);
    private final class_3324 playerManager = new class_3324();
    private final CommandDispatcher<class_2168> commands = new CommandDispatcher<>();
    private class_3222 player;
    private boolean running;

    protected MinecraftServer() {
    }

    /** Starts a new server and returns it once the operator player has joined. */
    public static MinecraftServer start() {
        FabricLoaderImpl.initializeMods();
        MinecraftServer server = new MinecraftServer();
        CommandRegistrationCallback.EVENT.invoker().register(server.commands, new class_7157() {},
                class_2170.class_5364.DEDICATED);
        server.running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        server.player = server.join("Player", 4);
        return server;
    }

    /**
     * A player joins at the spawn point with the given permission level (the game's offline UUID);
     * then JOIN fires.
     */
    public class_3222 join(String name, int permissionLevel) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_3222 p = new class_3222(this, overworld, new GameProfile(id, name));
        class_2338 spawn = overworld.getSpawnPos();
        p.method_5808(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, 0f, 0f);
        p.setPermissionLevel(permissionLevel);
        overworld.addPlayer(p);
        playerManager.method_14571().add(p);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(p), new PacketSender() {}, this);
        return p;
    }

    /** getOverworld */
    public class_3218 method_30002() {
        return overworld;
    }

    /** getWorlds */
    public Iterable<class_3218> method_3738() {
        return List.of(overworld);
    }

    /** getPlayerManager */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** The operator player that joined at start. */
    public class_3222 getPlayer() {
        return player;
    }

    /** One server tick: every world ticks, then END_SERVER_TICK fires. */
    public void tick() {
        for (class_3218 world : method_3738()) world.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void runTicks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Fires SERVER_STOPPING; the server does not tick afterwards. */
    public void stop() {
        if (!running) return;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        running = false;
    }

    /**
     * Runs a command line (a leading '/' is optional) for the source. A syntax error goes to the
     * source as an error line. Returns the command's result, 0 after an error.
     */
    public int execute(class_2168 source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        }
    }

    /** Runs a command line as the operator player; returns every line the player has received since last read. */
    public List<String> runCommand(String line) {
        return runCommand(line, player.getPermissionLevel());
    }

    /** The same at another permission level (e.g. 0 for a player who is not an operator). */
    public List<String> runCommand(String line, int permissionLevel) {
        execute(player.getCommandSource().method_9206(permissionLevel), line);
        return player.drainMessages();
    }

    /** Spawns an adult villager at the position; returns it. */
    public class_1646 spawnVillager(double x, double y, double z) {
        class_1646 villager = class_1299.field_6077.create(overworld);
        villager.method_5808(x, y, z, 0f, 0f);
        overworld.method_8649(villager);
        return villager;
    }
}
