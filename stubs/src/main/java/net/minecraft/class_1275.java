// Stand-in for Minecraft's Nameable (net.minecraft.util.Nameable), only what the mod calls.
package net.minecraft;

public interface class_1275 {
    /** getName */
    class_2561 method_5477();

    /** getCustomName */
    class_2561 method_5797();
}
