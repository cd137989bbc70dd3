// Stand-in for Minecraft's PillarBlock (net.minecraft.block.PillarBlock): logs.
package net.minecraft;

public class class_2465 extends class_2248 {
    class_2465(String id) { super(id, id, SOLID, "axe"); }
}
