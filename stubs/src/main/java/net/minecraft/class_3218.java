// Stand-in for Minecraft's ServerWorld (net.minecraft.server.world.ServerWorld), only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** The server's world: its players, spawn point and server-only calls. */
public class class_3218 extends class_1937 {
    private final List<class_3222> players = new ArrayList<>();
    private final class_3215 chunkManager = new class_3215();
    private final class_2338 spawnPos = new class_2338(0, SURFACE_Y + 1, 0);
    private int rainTicks;

    public class_3218(MinecraftServer server) {
        super(server);
    }

    public class_2338 getSpawnPos() {
        return spawnPos;
    }

    /** Puts a joining player into the world at its position. */
    public void addPlayer(class_3222 player) {
        players.add(player);
        method_8649(player);
    }

    /** getPlayers */
    @Override
    public List<class_3222> method_18456() {
        return players;
    }

    /** getEntity */
    public class_1297 method_14190(UUID uuid) {
        return entityByUuid(uuid);
    }

    /** iterateEntities */
    public Iterable<class_1297> method_27909() {
        return liveEntities();
    }

    /**
     * setWeather: rain (and thunder) last {@code rainDuration} ticks, clear weather stays; the
     * stand-in has no other weather cycle.
     */
    public void method_27910(int clearDuration, int rainDuration, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
        this.rainTicks = rainDuration;
    }

    /** Rain and thunder end when their time runs out, then the world ticks. */
    @Override
    public void tick() {
        if (raining && --rainTicks <= 0) raining = thundering = false;
        super.tick();
    }

    /** setTimeOfDay */
    public void method_29199(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    /** spawnParticles: accepted; there are no clients to show them. Returns the players reached (none). */
    public <T extends class_2394> int method_65096(T particle, double x, double y, double z, int count,
                                                    double deltaX, double deltaY, double deltaZ, double speed) {
        return 0;
    }

    /** getChunkManager */
    public class_3215 method_14178() {
        return chunkManager;
    }
}
