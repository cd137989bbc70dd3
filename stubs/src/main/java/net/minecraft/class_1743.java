// Stand-in for Minecraft's AxeItem (net.minecraft.item.AxeItem), only what the mod calls.
package net.minecraft;

public class class_1743 extends class_1792 {
    class_1743(String id, float miningSpeed) { super(id); tool("axe", miningSpeed); }
}
