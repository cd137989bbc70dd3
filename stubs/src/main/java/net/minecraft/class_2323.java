// Stand-in for Minecraft's DoorBlock (net.minecraft.block.DoorBlock); the mod only tests for it, and no door block is defined.
package net.minecraft;

/** A door, closed by default. */
public class class_2323 extends class_2248 {
    class_2323(String id) {
        super(id, id, 0, "axe");
        prop(class_2741.field_12537, false);
    }
}
