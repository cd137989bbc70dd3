// Stand-in for Minecraft's PlayerAbilities (net.minecraft.entity.player.PlayerAbilities), only what the mod calls.
package net.minecraft;

public class class_1656 {
    /** creativeMode */
    public boolean field_7477;
}
