// Stand-in for Minecraft's Path (net.minecraft.entity.ai.pathing.Path), only what the mod calls.
package net.minecraft;

/** A straight-line path to one target point; the stand-in does no real path finding. */
public class class_11 {
    final double x, y, z;
    private final boolean reaches;

    public class_11(double x, double y, double z, boolean reaches) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.reaches = reaches;
    }

    /** reachesTarget: whether the path ends within the requested distance of the target. */
    public boolean method_21655() {
        return reaches;
    }
}
