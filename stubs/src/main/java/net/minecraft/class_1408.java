// Stand-in for Minecraft's EntityNavigation (net.minecraft.entity.ai.pathing.EntityNavigation), only what the mod calls.
package net.minecraft;

/**
 * Straight-line navigation: each tick the move control walks the mob toward the path's end. The
 * path ends when the mob is within reach of it, on {@link #method_6340}, or when the mob has made
 * less than half a block of progress in 60 ticks (stuck).
 */
public class class_1408 {
    /** Targets beyond this distance are not reached by a path (the villager's follow range). */
    private static final double FOLLOW_RANGE = 48;

    private final class_1308 entity;
    private class_11 path;
    private double speed;
    private int ticksSinceCheck;
    private double checkX, checkZ;

    public class_1408(class_1308 entity) {
        this.entity = entity;
    }

    /** findPathTo: a straight path to the target's position. */
    public class_11 method_6349(class_1297 target, int distance) {
        return pathTo(target.method_23317(), target.method_23318(), target.method_23321(), distance);
    }

    private class_11 pathTo(double x, double y, double z, int distance) {
        boolean reaches = Math.sqrt(entity.method_5649(x, y, z)) <= FOLLOW_RANGE + distance;
        return new class_11(x, y, z, reaches);
    }

    /** startMovingAlong: false when there is no path. */
    public boolean method_6334(class_11 path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speed = speed;
        ticksSinceCheck = 0;
        checkX = entity.method_23317();
        checkZ = entity.method_23321();
        return true;
    }

    /** startMovingTo an entity's current position */
    public boolean method_6335(class_1297 target, double speed) {
        return method_6334(method_6349(target, 1), speed);
    }

    /** startMovingTo */
    public boolean method_6337(double x, double y, double z, double speed) {
        return method_6334(pathTo(x, y, z, 1), speed);
    }

    /** stop */
    public void method_6340() {
        path = null;
    }

    /** isIdle: no path being followed. */
    public boolean method_6357() {
        return path == null;
    }

    void tick() {
        if (path == null) return;
        double dx = path.x - entity.method_23317(), dz = path.z - entity.method_23321();
        double w = entity.method_5864().width;
        double reach = w > 0.75 ? w / 2 : 0.75 - w / 2;
        if (dx * dx + dz * dz < reach * reach && Math.abs(path.y - entity.method_23318()) < 1.5) {
            path = null;
            return;
        }
        if (++ticksSinceCheck >= 60) {
            double mx = entity.method_23317() - checkX, mz = entity.method_23321() - checkZ;
            if (mx * mx + mz * mz < 0.25) {
                path = null;
                return;
            }
            ticksSinceCheck = 0;
            checkX = entity.method_23317();
            checkZ = entity.method_23321();
        }
        entity.method_5962().method_6239(path.x, path.y, path.z, speed);
    }
}
