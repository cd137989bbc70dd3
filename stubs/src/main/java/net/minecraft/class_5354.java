// Stand-in for Minecraft's Angerable (net.minecraft.entity.mob.Angerable), only what the mod calls.
package net.minecraft;

public interface class_5354 {
    /** getAttacker */
    class_1309 method_6065();
}
