// Stand-in for Minecraft's SoundCategory (net.minecraft.sound.SoundCategory), only what the mod calls.
package net.minecraft;

/** Sound volume groups: blocks, hostile, neutral. */
public enum class_3419 { field_15245, field_15251, field_15254 }
