// Stand-in for Minecraft's Hand (net.minecraft.util.Hand), only what the mod calls.
package net.minecraft;

/** Main hand and off hand. */
public enum class_1268 { field_5808, field_5810 }
