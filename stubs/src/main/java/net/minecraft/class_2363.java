// Stand-in for Minecraft's AbstractFurnaceBlock (net.minecraft.block.AbstractFurnaceBlock), only what the mod calls.
package net.minecraft;

/** A furnace, smoker or blast furnace: unlit when placed; a lit one gives light 13. */
public class class_2363 extends class_2383 {
    /** LIT */
    public static final class_2746 field_11105 = new class_2746("lit");

    class_2363(String id) {
        super(id, SOLID, "pickaxe");
        prop(field_11105, false);
    }

    @Override int luminance(class_4971 state) { return state.method_11654(field_11105) ? 13 : 0; }
}
