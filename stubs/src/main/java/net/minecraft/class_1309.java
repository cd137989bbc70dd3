// Stand-in for Minecraft's LivingEntity (net.minecraft.entity.LivingEntity), only what the mod calls.
package net.minecraft;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

/**
 * A living entity: health and damage (with the game's 10-tick hurt cooldown and shield blocking),
 * death, equipment, item use, sleeping and walking input.
 */
public abstract class class_1309 extends class_1297 {
    private float health;
    private boolean dead;
    private final Map<class_6880<Double>, class_1324> attributes = new HashMap<>();
    private final EnumMap<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private class_1268 activeHand = class_1268.field_5808;
    private class_1799 activeStack;
    private int itemUseTicks;
    private class_1309 attacker;
    private int lastAttackedTime;
    private int timeUntilRegen;
    private float lastDamageTaken;
    private class_2338 sleepingPosition;
    /** Walking input, set by the move control each tick. */
    protected float forwardSpeed, sidewaysSpeed, movementSpeed;
    protected boolean jumping;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        health = method_6063();
    }

    @Override
    public void tick() {
        field_6012++;
        if (timeUntilRegen > 0) timeUntilRegen--;
        if (attacker != null && (!attacker.method_5805() || field_6012 - lastAttackedTime > 100)) attacker = null;
        if (activeStack != null) {
            if (method_5998(activeHand) != activeStack) method_6021();
            else itemUseTicks++;
        }
        tickAi();
        if (method_6113()) return;
        if (jumping) {
            if (method_5799()) method_18800(method_18798().field_1352, method_18798().field_1351 + 0.04, method_18798().field_1350);
            else if (onGround) method_18800(method_18798().field_1352, 0.42, method_18798().field_1350);
        }
        // On a ladder, as the game climbs: up while jumping or pushing against a wall, else a slow slide.
        if (method_37908().method_8320(method_24515()).method_26204() == class_2246.field_9983) {
            class_243 v = method_18798();
            method_18800(v.field_1352, jumping || horizontalCollision ? 0.2 : Math.max(v.field_1351, -0.15), v.field_1350);
        }
        double f = forwardSpeed, s = sidewaysSpeed, len = Math.sqrt(f * f + s * s);
        if (len > 1) {
            f /= len;
            s /= len;
        }
        double scale = onGround && !method_5799() ? movementSpeed : 0.02;
        double sin = Math.sin(Math.toRadians(yaw)), cos = Math.cos(Math.toRadians(yaw));
        travel((s * cos - f * sin) * scale, (f * cos + s * sin) * scale);
    }

    /** The entity's own decisions for this tick (mobs run their AI here). */
    protected void tickAi() {
    }

    // ---- health, damage, death ----

    /** getHealth */
    public float method_6032() {
        return health;
    }

    /** getMaxHealth */
    public float method_6063() {
        return method_5864().maxHealth;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, method_6063()));
    }

    @Override
    public boolean method_5805() {
        return !method_31481() && health > 0;
    }

    /** getAttacker: the last living attacker, forgotten 100 ticks after its last hit. */
    public class_1309 method_6065() {
        return attacker;
    }

    /**
     * damage: a frontal hit on a raised shield is blocked; within the hurt cooldown only the
     * excess over the last hit counts. Fires AFTER_DAMAGE when the entity survives; otherwise
     * calls {@link #onDeath}.
     */
    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        if (method_31481() || dead || health <= 0) return false;
        if (method_6113()) method_18400();
        float base = amount;
        boolean blocked = amount > 0 && blocksFrom(source);
        if (blocked) amount = 0;
        if (timeUntilRegen > 10) {
            if (amount <= lastDamageTaken) return false;
            float excess = amount - lastDamageTaken;
            lastDamageTaken = amount;
            amount = excess;
        } else {
            lastDamageTaken = amount;
            timeUntilRegen = 20;
        }
        health = Math.max(0, health - amount);
        if (source.method_5529() instanceof class_1309 by) {
            attacker = by;
            lastAttackedTime = field_6012;
        }
        if (health <= 0) {
            onDeath(source);
        } else {
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, base, amount, blocked);
        }
        return !blocked;
    }

    /** Whether a raised shield faces the attacker. */
    private boolean blocksFrom(class_1282 source) {
        class_1297 by = source.method_5529();
        if (!method_6039() || by == null) return false;
        double dx = method_23317() - by.method_23317(), dz = method_23321() - by.method_23321();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1e-7) return false;
        class_243 look = method_5828(1.0f);
        return (dx * look.field_1352 + dz * look.field_1350) / len < 0;
    }

    /** onDeath: marks the entity dead and removes it from the world. */
    public void onDeath(class_1282 source) {
        if (dead) return;
        dead = true;
        method_31472();
    }

    // ---- attributes ----

    /** getAttributeInstance: created on first use with the entity type's default. */
    public class_1324 method_5996(class_6880<Double> attribute) {
        return attributes.computeIfAbsent(attribute, a -> new class_1324(
                a == class_5134.field_23719 ? method_5864().movementSpeed : a.comp_349()));
    }

    // ---- equipment and hands ----

    /** getEquippedStack */
    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    /** equipStack */
    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }

    /** getStackInHand */
    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    /** getMainHandStack */
    public class_1799 method_6047() {
        return method_6118(class_1304.field_6173);
    }

    /** swingHand: an animation only. */
    public void method_6104(class_1268 hand) {
    }

    /** setCurrentHand: starts using the stack in that hand, unless empty or already using one. */
    public void method_6019(class_1268 hand) {
        class_1799 stack = method_5998(hand);
        if (stack.method_7960() || activeStack != null) return;
        activeHand = hand;
        activeStack = stack;
        itemUseTicks = 0;
    }

    /** getActiveHand */
    public class_1268 method_6058() {
        return activeHand;
    }

    /** isUsingItem */
    public boolean method_6115() {
        return activeStack != null;
    }

    /** clearActiveItem */
    public void method_6021() {
        activeStack = null;
        itemUseTicks = 0;
    }

    /** isBlocking: a shield raised for at least 5 ticks. */
    public boolean method_6039() {
        return activeStack != null && activeStack.method_31574(class_1802.field_8255) && itemUseTicks >= 5;
    }

    // ---- movement, sight, sleep ----

    /** takeKnockback: pushes away from the direction (x, z) and up a little when on the ground. */
    public void method_6005(double strength, double x, double z) {
        if (strength <= 0) return;
        double len = Math.sqrt(x * x + z * z);
        if (len < 1e-5) return;
        class_243 v = method_18798();
        method_18800(v.field_1352 / 2 - x / len * strength,
                onGround ? Math.min(0.4, v.field_1351 / 2 + strength) : v.field_1351,
                v.field_1350 / 2 - z / len * strength);
    }

    /** canSee: no colliding block between the two eye positions, within 128 blocks. */
    public boolean method_6057(class_1297 other) {
        if (other.method_37908() != method_37908() || method_5858(other) > 128 * 128) return false;
        return method_37908().firstBlockHit(method_33571(), other.method_33571()) == null;
    }

    /** isBaby */
    public boolean method_6109() {
        return false;
    }

    /** sleep: lie in the bed at {@code pos}. */
    public void method_18403(class_2338 pos) {
        method_18380(class_4050.field_18078);
        method_5814(pos.method_10263() + 0.5, pos.method_10264() + 0.6875, pos.method_10260() + 0.5);
        method_18402(pos);
        method_18799(class_243.field_1353);
    }

    /** setSleepingPosition */
    public void method_18402(class_2338 pos) {
        sleepingPosition = pos;
    }

    /** isSleeping */
    public boolean method_6113() {
        return sleepingPosition != null;
    }

    /** wakeUp: stand up on top of the bed. */
    public void method_18400() {
        if (sleepingPosition != null) {
            method_5814(sleepingPosition.method_10263() + 0.5, sleepingPosition.method_10264() + 1.1,
                    sleepingPosition.method_10260() + 0.5);
        }
        method_18380(class_4050.field_18076);
        sleepingPosition = null;
    }

    // ---- NBT ----

    @Override
    public void writeCustomDataToNbt(class_2487 nbt) {
        super.writeCustomDataToNbt(nbt);
        nbt.method_10548("Health", health);
        class_2487 items = new class_2487();
        equipment.forEach((slot, stack) -> {
            if (!stack.method_7960()) items.method_10566(slot.name(), ItemNbt.write(stack));
        });
        nbt.method_10566("Equipment", items);
        if (sleepingPosition != null) {
            nbt.method_10569("SleepingX", sleepingPosition.method_10263());
            nbt.method_10569("SleepingY", sleepingPosition.method_10264());
            nbt.method_10569("SleepingZ", sleepingPosition.method_10260());
        }
    }

    @Override
    public void readCustomDataFromNbt(class_2487 nbt) {
        super.readCustomDataFromNbt(nbt);
        if (nbt.method_10545("Health")) health = nbt.method_10583("Health");
        class_2487 items = nbt.method_10562("Equipment");
        equipment.clear();
        for (class_1304 slot : class_1304.values()) {
            if (items.method_10545(slot.name())) equipment.put(slot, ItemNbt.read(items.method_10562(slot.name())));
        }
        sleepingPosition = nbt.method_10545("SleepingX") ? new class_2338(nbt.method_10550("SleepingX"),
                nbt.method_10550("SleepingY"), nbt.method_10550("SleepingZ")) : null;
    }
}
