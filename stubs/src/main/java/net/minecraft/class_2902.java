// Stand-in for Minecraft's Heightmap (net.minecraft.world.Heightmap), only what the mod calls.
package net.minecraft;

import java.util.function.Predicate;

public final class class_2902 {
    private class_2902() {}

    /** Which blocks a column's top counts. */
    public enum class_2903 {
        /** MOTION_BLOCKING_NO_LEAVES: solid blocks and fluids, leaves excluded. */
        field_13203(s -> (s.method_26204().has(class_2248.SOLID) || s.method_26204().has(class_2248.WATER))
                && !(s.method_26204() instanceof class_2397));

        private final Predicate<class_2680> blocks;

        class_2903(Predicate<class_2680> blocks) { this.blocks = blocks; }

        /** True when the state counts as the column's top for this heightmap. */
        public Predicate<class_2680> method_16402() { return blocks; }
    }
}
