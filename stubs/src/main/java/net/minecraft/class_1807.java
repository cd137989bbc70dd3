// Stand-in for Minecraft's NameTagItem (net.minecraft.item.NameTagItem); the mod only tests for it.
package net.minecraft;

public class class_1807 extends class_1792 {
    class_1807(String id) { super(id); }
}
