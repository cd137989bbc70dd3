// Stand-in for Minecraft's CropBlock (net.minecraft.block.CropBlock), only what the mod calls.
package net.minecraft;

import java.util.List;
import java.util.Random;

/** A crop on farmland, growing through ages 0..7. Its item is the seed it is planted from. */
public class class_2302 extends class_2248 {
    public static final class_2758 field_10835 = new class_2758("age", 0, 7);

    private final String produce;

    class_2302(String id, String seed, String produce) {
        super(id, seed, PLANT, null);
        this.produce = produce;
        prop(field_10835, 0);
    }

    public boolean method_9825(class_2680 state) { return state.method_11654(field_10835) >= 7; }

    @Override boolean ticksRandomly() { return true; }

    /** An unripe crop ages one step on a third of its random ticks. */
    @Override void randomTick(class_1937 world, class_2338 pos, class_2680 state, Random random) {
        int age = state.method_11654(field_10835);
        if (age < 7 && random.nextInt(3) == 0) world.method_8501(pos, state.method_11657(field_10835, age + 1));
    }

    /** Mature: one produce and two seeds (for carrots and potatoes the same item, so three). Unripe: one seed. */
    @Override List<class_1799> drops(class_2680 state) {
        class_1792 seed = method_8389();
        if (!method_9825(state)) return List.of(new class_1799(seed));
        class_1792 crop = class_1802.byId(produce);
        return crop == seed ? List.of(new class_1799(seed, 3)) : List.of(new class_1799(crop), new class_1799(seed, 2));
    }
}
