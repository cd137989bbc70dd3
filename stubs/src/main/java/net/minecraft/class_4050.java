// Stand-in for Minecraft's EntityPose (net.minecraft.entity.EntityPose), only what the mod calls.
package net.minecraft;

public enum class_4050 {
    /** STANDING */
    field_18076,
    /** SLEEPING */
    field_18078
}
