// Stand-in for Minecraft's LeavesBlock (net.minecraft.block.LeavesBlock): leaves, which drop nothing here.
package net.minecraft;

public class class_2397 extends class_2248 {
    class_2397(String id) {
        super(id, id, 0, "hoe");
        drops(null, 0);
    }
}
