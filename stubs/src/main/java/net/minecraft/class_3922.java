// Stand-in for Minecraft's CampfireBlock (net.minecraft.block.CampfireBlock), only what the mod calls.
package net.minecraft;

/** A campfire: lit when placed; a lit one gives light 15. */
public class class_3922 extends class_2383 {
    /** LIT */
    public static final class_2746 field_17352 = new class_2746("lit");

    class_3922(String id) {
        super(id, 0, "axe");
        prop(field_17352, true);
    }

    @Override int luminance(class_4971 state) { return state.method_11654(field_17352) ? 15 : 0; }
}
