// Stand-in for Minecraft's EntityAttributes (net.minecraft.entity.attribute.EntityAttributes), only what the mod calls.
package net.minecraft;

public final class class_5134 {
    private class_5134() {}

    /** MOVEMENT_SPEED; the value is the default base when an entity type gives none. */
    public static final class_6880<Double> field_23719 = new class_6880<>("movement_speed", 0.7);
}
