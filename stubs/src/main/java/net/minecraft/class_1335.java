// Stand-in for Minecraft's MoveControl (net.minecraft.entity.ai.control.MoveControl), only what the mod calls.
package net.minecraft;

/**
 * Walks the mob toward a point for one tick per {@link #method_6239} call: faces it and, as the
 * game does, sets the forward input to the movement speed (speed x movement speed attribute),
 * less when the remaining distance needs less.
 * A mob blocked by a wall while walking tries to jump.
 */
public class class_1335 {
    private final class_1308 entity;
    private double x, y, z, speed;
    private boolean moving;
    boolean movedThisTick;

    public class_1335(class_1308 entity) {
        this.entity = entity;
    }

    /** moveTo */
    public void method_6239(double x, double y, double z, double speed) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.speed = speed;
        moving = true;
    }

    void tick() {
        movedThisTick = false;
        if (!moving) {
            entity.forwardSpeed = 0;
            return;
        }
        moving = false;
        double dx = x - entity.method_23317(), dz = z - entity.method_23321();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double attr = entity.method_5996(class_5134.field_23719).method_6201();
        entity.movementSpeed = (float) (speed * attr);
        if (dist < 1e-3 || speed <= 0) {
            entity.forwardSpeed = 0;
            return;
        }
        entity.yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        // The walk settles at about 2.2 x movement speed x forward input per tick; do not overshoot.
        entity.forwardSpeed = (float) Math.min(entity.movementSpeed, dist / (2.2 * entity.movementSpeed));
        movedThisTick = true;
        if (entity.horizontalCollision && entity.method_24828()) entity.method_5993().method_6233();
    }
}
