// Stand-in for Minecraft's ServerChunkManager (net.minecraft.server.world.ServerChunkManager), only what the mod calls.
package net.minecraft;

public class class_3215 {
    /** sendToOtherNearbyPlayers: packets only draw things on clients; the stand-in has none. */
    public void method_18754(class_1297 entity, class_2596 packet) {
    }
}
