// Stand-in for Minecraft's AnimalEntity (net.minecraft.entity.passive.AnimalEntity), only what the mod calls.
package net.minecraft;

import java.util.List;

/** A farm animal (cow, sheep, pig or chicken by its type) that can be put in love with its food. */
public class class_1429 extends class_1296 {
    private int loveTicks;

    public class_1429(class_1299<? extends class_1429> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void tickAi() {
        super.tickAi();
        if (loveTicks > 0) loveTicks--;
    }

    /** setLoveTicks */
    public void method_6476(int ticks) {
        loveTicks = ticks;
    }

    /** isInLove */
    public boolean method_6479() {
        return loveTicks > 0;
    }

    /** isBreedingItem: wheat for cows and sheep; carrot, potato, beetroot for pigs; seeds for chickens. */
    public boolean method_6481(class_1799 stack) {
        class_1299<?> type = method_5864();
        List<class_1792> food = type == class_1299.field_6093
                ? List.of(class_1802.field_8179, class_1802.field_8567, class_1802.field_8186)
                : type == class_1299.field_6132 ? List.of(class_1802.field_8317, class_1802.field_8309)
                : List.of(class_1802.field_8861);
        return food.contains(stack.method_7909());
    }

    @Override
    public void writeCustomDataToNbt(class_2487 nbt) {
        super.writeCustomDataToNbt(nbt);
        nbt.method_10569("InLove", loveTicks);
    }

    @Override
    public void readCustomDataFromNbt(class_2487 nbt) {
        super.readCustomDataFromNbt(nbt);
        loveTicks = nbt.method_10550("InLove");
    }
}
