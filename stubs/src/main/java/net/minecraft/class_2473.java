// Stand-in for Minecraft's SaplingBlock (net.minecraft.block.SaplingBlock).
package net.minecraft;

import java.util.Random;

/** A sapling on soil that, on a seventh of its random ticks, grows into a small tree of its wood. */
public class class_2473 extends class_2248 {
    private final class_2248 log;

    class_2473(String id, class_2248 log) {
        super(id, id, PLANT, null);
        this.log = log;
    }

    @Override boolean ticksRandomly() { return true; }

    /** The tree: a column of four logs under a small crown of leaves, which only go into air. */
    @Override void randomTick(class_1937 world, class_2338 pos, class_2680 state, Random random) {
        if (random.nextInt(7) != 0) return;
        for (int y = 0; y < 4; y++) world.method_8501(pos.method_10086(y), log.method_9564());
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = 2; dy <= 4; dy++) {
                    class_2338 leaf = pos.method_10069(dx, dy, dz);
                    if (Math.abs(dx) + Math.abs(dz) + Math.abs(dy - 3) <= 2 && world.method_8320(leaf).method_26215())
                        world.method_8501(leaf, class_2246.field_10503.method_9564());
                }
    }
}
