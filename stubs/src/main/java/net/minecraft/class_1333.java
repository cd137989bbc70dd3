// Stand-in for Minecraft's LookControl (net.minecraft.entity.ai.control.LookControl), only what the mod calls.
package net.minecraft;

/** Turns the mob toward a point for one tick, by at most the given degrees per tick. */
public class class_1333 {
    private final class_1308 entity;
    private double x, y, z;
    private float maxYaw, maxPitch;
    private boolean active;

    public class_1333(class_1308 entity) {
        this.entity = entity;
    }

    /** lookAt an entity's eyes */
    public void method_6226(class_1297 target, float maxYawChange, float maxPitchChange) {
        method_6230(target.method_23317(), target.method_23320(), target.method_23321(), maxYawChange, maxPitchChange);
    }

    /** lookAt with the default turn speeds */
    public void method_20248(double x, double y, double z) {
        method_6230(x, y, z, 10f, 40f);
    }

    /** lookAt */
    public void method_6230(double x, double y, double z, float maxYawChange, float maxPitchChange) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.maxYaw = maxYawChange;
        this.maxPitch = maxPitchChange;
        active = true;
    }

    /** Walking keeps the body's heading; the pitch still follows the target. */
    void tick() {
        if (!active) return;
        active = false;
        double dx = x - entity.method_23317(), dy = y - entity.method_23320(), dz = z - entity.method_23321();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (!entity.method_5962().movedThisTick && horizontal > 1e-5) {
            entity.yaw = turn(entity.yaw, (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f, maxYaw);
        }
        entity.pitch = turn(entity.pitch, (float) -Math.toDegrees(Math.atan2(dy, horizontal)), maxPitch);
    }

    private static float turn(float from, float to, float max) {
        float delta = (((to - from) % 360f) + 540f) % 360f - 180f;
        return from + Math.max(-max, Math.min(max, delta));
    }
}
