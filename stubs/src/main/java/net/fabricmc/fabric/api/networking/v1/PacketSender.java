// Stand-in for Fabric API's PacketSender (net.fabricmc.fabric.api.networking.v1.PacketSender): the mod sends no packets.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
