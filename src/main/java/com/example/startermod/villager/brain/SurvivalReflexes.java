package com.example.startermod.villager.brain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2902;

/**
 * The body's own reflexes, standing in for the vanilla villager tasks that stop running while
 * Sapience cancels mobTick: stay afloat, make for water when burning, climb back out of the void,
 * and open doors on the way (closing them again once through). Each runs every tick, so each
 * returns at once unless its condition holds.
 */
public class SurvivalReflexes {

    /** Upward push per tick while submerged, like swimming up. */
    private static final double SWIM_UP = 0.04;
    /** Horizontal reach of the water search while burning. */
    private static final int WATER_SEARCH = 6;
    /** Ticks between water searches while burning. */
    private static final int WATER_RESCAN = 20;
    /** Squared distance from an opened door past which it is closed again. */
    private static final double DOOR_CLOSE_SQ = 2.5 * 2.5;

    private final VillagerBrain brain;

    private class_2338 waterTarget;
    private long nextWaterScan = Long.MIN_VALUE;
    /** Lower halves of the doors this villager opened and has not closed yet. */
    private final List<class_2338> openedDoors = new ArrayList<>(2);

    public SurvivalReflexes(VillagerBrain brain) {
        this.brain = brain;
    }

    /** In water: swim up while submerged, otherwise keep bobbing at the surface. */
    public void avoidDrowning() {
        class_1646 v = brain.villager;
        if (!v.method_5799()) return;
        if (v.method_5869()) {
            class_243 vel = v.method_18798();
            v.method_18800(vel.field_1352, Math.max(vel.field_1351, 0.0) + SWIM_UP, vel.field_1350);
        } else {
            v.method_5993().method_6233();
        }
    }

    /** Burning and out of water: run for the nearest water within reach, if there is any. */
    public void avoidFire() {
        class_1646 v = brain.villager;
        if (!v.method_5809() || v.method_5799()) {
            waterTarget = null;
            return;
        }
        class_1937 world = v.method_37908();
        long now = world.method_8510();
        if (now >= nextWaterScan) {
            nextWaterScan = now + WATER_RESCAN;
            waterTarget = nearestWater(world, v.method_24515());
        }
        if (waterTarget != null) {
            v.method_5942().method_6337(waterTarget.method_10263() + 0.5, waterTarget.method_10264(),
                    waterTarget.method_10260() + 0.5, 1.0);
        }
    }

    /** Fallen below the world: put the villager back on the surface above where it fell. */
    public void rescueFromVoid() {
        class_1646 v = brain.villager;
        class_1937 world = v.method_37908();
        if (v.method_23318() >= world.method_31607()) return;
        int x = v.method_31477();
        int z = v.method_31479();
        int top = world.method_8624(class_2902.class_2903.field_13203, x, z);
        // An empty column has nothing to stand on; try the remembered home instead.
        if (top <= world.method_31607()) {
            class_2338 home = brain.memoryBank.recallLocation("home");
            if (home == null) return;
            x = home.method_10263();
            z = home.method_10260();
            top = world.method_8624(class_2902.class_2903.field_13203, x, z);
            if (top <= world.method_31607()) return;
        }
        v.method_18800(0.0, 0.0, 0.0);
        v.method_5942().method_6340();
        v.method_5808(x + 0.5, top, z + 0.5, v.method_36454(), v.method_36455());
    }

    /**
     * Opens a closed door the villager stands in or walks into while moving, and closes the doors
     * it opened once it has moved past them.
     */
    public void handleDoors() {
        class_1646 v = brain.villager;
        class_1937 world = v.method_37908();
        if (!openedDoors.isEmpty()) {
            class_243 pos = v.method_19538();
            for (Iterator<class_2338> it = openedDoors.iterator(); it.hasNext(); ) {
                class_2338 door = it.next();
                if (class_243.method_24953(door).method_1025(pos) > DOOR_CLOSE_SQ) {
                    setDoor(world, door, false);
                    it.remove();
                }
            }
        }
        if (v.method_5942().method_6357()) return;
        class_2338 feet = v.method_24515();
        openIfClosed(world, feet);
        openIfClosed(world, feet.method_10093(v.method_5735()));
    }

    private void openIfClosed(class_1937 world, class_2338 pos) {
        if (!(world.method_8320(pos).method_26204() instanceof class_2323)) return;
        class_2338 lower = world.method_8320(pos.method_10074()).method_26204() instanceof class_2323
                ? pos.method_10074() : pos;
        if (world.method_8320(lower).method_11654(class_2741.field_12537)) return;
        setDoor(world, lower, true);
        brain.villager.method_6104(class_1268.field_5808);
        if (!openedDoors.contains(lower)) openedDoors.add(lower.method_10062());
    }

    /** Sets both halves of the door whose lower half is at {@code lower}, if it is still a door. */
    private static void setDoor(class_1937 world, class_2338 lower, boolean open) {
        for (class_2338 p : new class_2338[]{lower, lower.method_10084()}) {
            class_2680 s = world.method_8320(p);
            if (s.method_26204() instanceof class_2323) {
                world.method_8501(p, s.method_11657(class_2741.field_12537, open));
            }
        }
    }

    private static class_2338 nearestWater(class_1937 world, class_2338 center) {
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = -WATER_SEARCH; x <= WATER_SEARCH; x++) {
            for (int z = -WATER_SEARCH; z <= WATER_SEARCH; z++) {
                for (int y = -2; y <= 1; y++) {
                    class_2338 p = center.method_10069(x, y, z);
                    double d = x * x + y * y + z * z;
                    if (d < bestDist && world.method_8320(p).method_27852(class_2246.field_10382)) {
                        bestDist = d;
                        best = p;
                    }
                }
            }
        }
        return best;
    }
}
