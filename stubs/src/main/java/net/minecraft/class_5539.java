// Stand-in for Minecraft's HeightLimitView (net.minecraft.world.HeightLimitView), only what the mod calls.
package net.minecraft;

public interface class_5539 {
    /** getBottomY */
    int method_31607();
}
