// Stand-in for Minecraft's Packet (net.minecraft.network.packet.Packet): a message to clients.
package net.minecraft;

public interface class_2596 {
}
