// Stand-in for Minecraft's SwordItem (net.minecraft.item.SwordItem), only what the mod calls.
package net.minecraft;

public class class_1829 extends class_1792 {
    class_1829(String id) { super(id); }
}
