// Stand-in for Minecraft's CommandRegistryAccess (net.minecraft.command.CommandRegistryAccess): registry access
// handed to command registration; the mod's commands need none.
package net.minecraft;

public interface class_7157 {
}
