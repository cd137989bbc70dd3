// Stand-in for Minecraft's AnimalEntity (net.minecraft.entity.passive.AnimalEntity), only what the mod calls.
package net.minecraft;

import java.util.List;

/**
 * A farm animal (cow, sheep, pig or chicken by its type) that can be put in love with its food. As in
 * the game, a grown animal in love walks to a grown mate of its type in love within 8 blocks; once
 * close they make one baby, their love ends and both get a breeding cooldown.
 */
public class class_1429 extends class_1296 {
    private static final int BABY_AGE = -24000, BREED_COOLDOWN = 6000;
    private int loveTicks;

    public class_1429(class_1299<? extends class_1429> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void tickAi() {
        super.tickAi();
        if (loveTicks > 0) loveTicks--;
        if (loveTicks <= 0 || method_5618() != 0) return;
        for (class_1429 mate : method_37908().method_8390(class_1429.class, method_5829().method_1014(8),
                a -> a != this && a.method_5864() == method_5864() && a.method_6479() && a.method_5618() == 0)) {
            if (method_5858(mate) > 9) {
                method_5942().method_6335(mate, 1.0);
                return;
            }
            class_1429 baby = (class_1429) method_5864().create(method_37908());
            baby.method_5614(BABY_AGE);
            baby.method_5808(method_23317(), method_23318(), method_23321(), 0f, 0f);
            method_37908().method_8649(baby);
            for (class_1429 parent : new class_1429[] {this, mate}) {
                parent.loveTicks = 0;
                parent.method_5614(BREED_COOLDOWN);
            }
            return;
        }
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
