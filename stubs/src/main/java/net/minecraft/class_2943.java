// Stand-in for Minecraft's TrackedDataHandlerRegistry (net.minecraft.entity.data.TrackedDataHandlerRegistry), only what the mod calls.
package net.minecraft;

public final class class_2943 {
    private class_2943() {}

    /** INTEGER */
    public static final class_2941<Integer> field_13327 = new class_2941<>("integer");
}
