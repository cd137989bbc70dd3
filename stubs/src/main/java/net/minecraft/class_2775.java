// Stand-in for Minecraft's ItemPickupAnimationS2CPacket (net.minecraft.network.packet.s2c.play.ItemPickupAnimationS2CPacket).
package net.minecraft;

/** Tells clients that an entity picked up an item entity (the pickup animation). */
public record class_2775(int entityId, int collectorId, int stackAmount) implements class_2596 {
}
