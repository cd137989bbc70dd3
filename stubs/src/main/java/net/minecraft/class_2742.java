// Stand-in for Minecraft's BedPart (net.minecraft.block.enums.BedPart), only what the mod calls.
package net.minecraft;

/** Head and foot half of a bed. */
public enum class_2742 { field_12560, field_12557 }
