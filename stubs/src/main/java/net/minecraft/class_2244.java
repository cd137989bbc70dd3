// Stand-in for Minecraft's BedBlock (net.minecraft.block.BedBlock), only what the mod calls.
package net.minecraft;

/** A two-block bed: the foot half and, one step in the facing direction, the head half. */
public class class_2244 extends class_2383 {
    public static final class_2754<class_2742> field_9967 = new class_2754<>("part", class_2742.field_12560, class_2742.field_12557);

    class_2244(String id) {
        super(id, 0, null);
        prop(field_9967, class_2742.field_12557);
    }
}
