// Stand-in for Minecraft's Properties (net.minecraft.state.property.Properties), only what the mod calls.
package net.minecraft;

public final class class_2741 {
    private class_2741() {}

    /** HORIZONTAL_FACING: north, south, west or east. */
    public static final class_2754<class_2350> field_12481 =
            new class_2754<>("facing", class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034);

    /** OPEN, e.g. of a door. */
    public static final class_2746 field_12537 = new class_2746("open");
}
