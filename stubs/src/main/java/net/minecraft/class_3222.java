// Stand-in for Minecraft's ServerPlayerEntity (net.minecraft.server.network.ServerPlayerEntity), only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

/**
 * A player on the server. Every line it receives (chat, command feedback, errors, action bar) is
 * kept in order until read with {@link #drainMessages()}.
 */
public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    private final List<String> inbox = new ArrayList<>();
    private int permissionLevel;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.server = server;
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        receive((overlay ? "[action bar] " : "") + message.getString());
    }

    public void receive(String line) {
        inbox.add(line);
    }

    /** The lines received since the last call. */
    public List<String> drainMessages() {
        List<String> out = new ArrayList<>(inbox);
        inbox.clear();
        return out;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    /** This player's command source, at its permission level; replies go to the player. */
    public class_2168 getCommandSource() {
        return new class_2168(server, (class_3218) method_37908(), method_19538(), this, permissionLevel, this::receive);
    }

    /** Death: every player reads the death message; the player respawns at once at the world spawn. */
    @Override
    public void onDeath(class_1282 source) {
        class_1297 killer = source.method_5529();
        String line = method_5477().getString()
                + (killer != null ? " was slain by " + killer.method_5477().getString() : " died");
        for (class_3222 p : server.method_3760().method_14571()) p.method_7353(class_2561.method_43470(line), false);
        class_2338 spawn = ((class_3218) method_37908()).getSpawnPos();
        method_5808(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, 0f, 0f);
        method_18799(class_243.field_1353);
        setHealth(method_6063());
    }
}
