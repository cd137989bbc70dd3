// Stand-in for Minecraft's RaycastContext (net.minecraft.world.RaycastContext), only what the mod calls.
package net.minecraft;

/** A ray from start to end; the world's raycast walks it. The mod only casts collider rays that ignore fluids. */
public class class_3959 {
    private final class_243 start, end;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start; this.end = end;
    }

    public class_243 method_17750() { return start; }
    public class_243 method_17747() { return end; }

    /** Which block shape stops the ray: the collision shape. */
    public enum class_3960 { field_17558 }

    /** Which fluids stop the ray: none. */
    public enum class_242 { field_1348 }
}
