// Stand-in for Minecraft's ItemEntity (net.minecraft.entity.ItemEntity), only what the mod calls.
package net.minecraft;

/**
 * An item stack lying in the world. After its pickup delay a player touching it takes it; it
 * disappears after 6000 ticks.
 */
public class class_1542 extends class_1297 {
    private class_1799 stack = class_1799.field_8037;
    private int pickupDelay;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
        super(type, world);
    }

    /** Drops {@code stack} at the point with the game's small random toss. */
    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.field_6052, world);
        method_5814(x, y, z);
        this.stack = stack;
        java.util.Random random = world.getRandom();
        method_18800(random.nextDouble() * 0.2 - 0.1, 0.2, random.nextDouble() * 0.2 - 0.1);
    }

    /** getStack */
    public class_1799 method_6983() {
        return stack;
    }

    /** setPickupDelay */
    public void method_6982(int ticks) {
        pickupDelay = ticks;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        if (stack.method_7960() || field_6012 >= 6000) {
            method_31472();
            return;
        }
        if (pickupDelay > 0) return;
        class_238 reach = method_5829().method_1014(1.0);
        for (class_1657 p : method_37908().method_18456()) {
            if (!p.method_5805() || !p.method_5829().method_994(reach)) continue;
            p.method_7270(stack);
            if (stack.method_7960()) {
                method_31472();
                return;
            }
        }
    }

    @Override
    public void writeCustomDataToNbt(class_2487 nbt) {
        super.writeCustomDataToNbt(nbt);
        nbt.method_10569("PickupDelay", pickupDelay);
        nbt.method_10569("Age", field_6012);
        if (!stack.method_7960()) nbt.method_10566("Item", ItemNbt.write(stack));
    }

    @Override
    public void readCustomDataFromNbt(class_2487 nbt) {
        super.readCustomDataFromNbt(nbt);
        pickupDelay = nbt.method_10550("PickupDelay");
        field_6012 = nbt.method_10550("Age");
        stack = nbt.method_10545("Item") ? ItemNbt.read(nbt.method_10562("Item")) : class_1799.field_8037;
    }
}
