// Stand-in for Minecraft's HorizontalFacingBlock (net.minecraft.block.HorizontalFacingBlock), only what the mod calls.
package net.minecraft;

/** A block that faces one of the four horizontal directions. */
public class class_2383 extends class_2248 {
    public static final class_2754<class_2350> field_11177 = class_2741.field_12481;

    class_2383(String id, int flags, String tool) { this(id, id, flags, tool); }

    class_2383(String id, String itemId, int flags, String tool) {
        super(id, itemId, flags, tool);
        prop(field_11177, class_2350.field_11043);
    }
}
