// Stand-in for Minecraft's SpawnEggItem (net.minecraft.item.SpawnEggItem); the mod only tests for it.
package net.minecraft;

public class class_1826 extends class_1792 {
    class_1826(String id) { super(id); }
}
