// Stand-in for Minecraft's Path (net.minecraft.entity.ai.pathing.Path), only what the mod calls.
package net.minecraft;

import java.util.List;

/** Waypoints (block-centre feet positions, the last one the target itself when reached). */
public class class_11 {
    final List<double[]> points;
    final class_2338 target;
    private final boolean reaches;
    int next;

    class_11(List<double[]> points, class_2338 target, boolean reaches) {
        this.points = points;
        this.target = target;
        this.reaches = reaches;
    }

    /** reachesTarget: whether the path ends within the requested distance of the target. */
    public boolean method_21655() {
        return reaches;
    }
}
