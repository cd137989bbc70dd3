package com.example.startermod.villager.spatial;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;

/** Geometry queries against the world. */
public final class SpatialQuery {
    private SpatialQuery() {}

    /** Heights tried around the ring point, nearest first. */
    private static final int[] HEIGHTS = {0, 1, -1, 2, -2};

    /**
     * Slot {@code index} of {@code total} evenly spaced slots on a ring around {@code center}, the
     * ring turned by {@code baseTurns} of a full turn, snapped to a standable block: a solid, dry
     * floor with dry air at the spot and above it. Null when no nearby height is standable.
     */
    public static class_2338 ringSlot(class_1937 world, class_243 center, double radius, int index, int total, double baseTurns) {
        double angle = 2.0 * Math.PI * (baseTurns + (double) index / Math.max(1, total));
        int x = (int) Math.floor(center.field_1352 + radius * Math.cos(angle));
        int z = (int) Math.floor(center.field_1350 + radius * Math.sin(angle));
        int y = (int) Math.floor(center.field_1351);
        for (int dy : HEIGHTS) {
            class_2338 p = new class_2338(x, y + dy, z);
            if (isStandable(world, p)) return p;
        }
        return null;
    }

    private static boolean isStandable(class_1937 world, class_2338 p) {
        class_2338 floor = p.method_10074();
        class_2680 below = world.method_8320(floor);
        if (!below.method_26212(world, floor) || !below.method_26227().method_15769()) return false;
        class_2680 at = world.method_8320(p);
        if (!at.method_26215() || !at.method_26227().method_15769()) return false;
        return world.method_8320(p.method_10084()).method_26215();
    }
}
