// Stand-in for Minecraft's PaneBlock (net.minecraft.block.PaneBlock); the mod only tests for it, and no pane block is defined.
package net.minecraft;

public class class_2389 extends class_2248 {
    class_2389(String id) { super(id, id, 0, null); }
}
