// Stand-in for Minecraft's VillagerEntity (net.minecraft.entity.passive.VillagerEntity), only what the mod calls.
// The six methods the mod's mixin targets keep their yarn names, so no refmap is needed.
package net.minecraft;

/** A villager. Its vanilla AI here is a slow random stroll; the mod's mixin replaces it. */
public class class_1646 extends class_1296 {

    public class_1646(class_1299<? extends class_1646> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void initDataTracker(class_2945.class_9222 builder) {
        super.initDataTracker(builder);
    }

    /** Vanilla AI: now and then stroll to a random spot within 8 blocks. */
    @Override
    protected void mobTick() {
        if (method_6113() || !method_5942().method_6357()) return;
        java.util.Random random = method_37908().getRandom();
        if (random.nextInt(120) != 0) return;
        method_5942().method_6337(method_23317() + random.nextInt(17) - 8, method_23318(),
                method_23321() + random.nextInt(17) - 8, 0.5);
    }

    /**
     * Vanilla right-click: a spawn egg makes a baby villager here and is used up unless the player
     * is in creative mode. Name tags carry no name in the stand-in, so they do nothing; anything
     * else would open trading, which the stand-in does not have.
     */
    public class_1269 interactMob(class_1657 player, class_1268 hand) {
        class_1799 held = player.method_5998(hand);
        if (held.method_7909() instanceof class_1826) {
            class_1646 baby = new class_1646(class_1299.field_6077, method_37908());
            baby.method_5614(-24000);
            baby.method_5808(method_23317(), method_23318(), method_23321(), 0f, 0f);
            method_37908().method_8649(baby);
            if (!player.method_31549().field_7477) held.method_7934(1);
        }
        return class_1269.field_5812;
    }

    @Override
    public void writeCustomDataToNbt(class_2487 nbt) {
        super.writeCustomDataToNbt(nbt);
    }

    @Override
    public void readCustomDataFromNbt(class_2487 nbt) {
        super.readCustomDataFromNbt(nbt);
    }

    @Override
    public void onDeath(class_1282 source) {
        super.onDeath(source);
    }
}
