// Stand-in for Minecraft's NbtElement (net.minecraft.nbt.NbtElement): the type of a nested NBT value.
package net.minecraft;

public interface class_2520 {
}
