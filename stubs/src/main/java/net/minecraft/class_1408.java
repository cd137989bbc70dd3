// Stand-in for Minecraft's EntityNavigation (net.minecraft.entity.ai.pathing.EntityNavigation), only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Land navigation: an A* search over block cells (walk, step up one, drop up to three, climb
 * ladders) gives waypoints that the move control walks one after another. A target it cannot
 * reach gets a path to the nearest cell found. The path ends at its last point, on
 * {@link #method_6340}, or when the mob has moved less than half a block in 60 ticks (stuck).
 */
public class class_1408 {
    /** Targets beyond this distance are not reached by a path (the villager's follow range). */
    private static final double FOLLOW_RANGE = 48;
    /** Cells the search may open before it settles for the nearest one found. */
    private static final int MAX_NODES = 3000;
    private static final int MAX_DROP = 3;
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private final class_1308 entity;
    private class_11 path;
    private double speed;
    private int ticksSinceCheck;
    private double checkX, checkY, checkZ;
    /** The last search that fell short, kept so repeated requests from the same cell reuse it. */
    private class_2338 shortFrom, shortTarget;
    private class_11 shortPath;

    public class_1408(class_1308 entity) {
        this.entity = entity;
    }

    /** findPathTo: a path to the target's position. */
    public class_11 method_6349(class_1297 target, int distance) {
        return pathTo(target.method_23317(), target.method_23318(), target.method_23321(), distance);
    }

    private class_11 pathTo(double x, double y, double z, int distance) {
        class_2338 goal = new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        // As the game does: a request for the target the current path already leads to keeps it.
        if (path != null && goal.equals(path.target)) return path;
        class_2338 start = entity.method_24515();
        if (shortPath != null && start.equals(shortFrom) && goal.equals(shortTarget)) return fresh(shortPath);
        class_11 p = search(start, goal, x, y, z, distance);
        if (!p.method_21655()) {
            shortFrom = start;
            shortTarget = goal;
            shortPath = p;
        }
        return p;
    }

    private static class_11 fresh(class_11 p) {
        return new class_11(p.points, p.target, p.method_21655());
    }

    private class_11 search(class_2338 start, class_2338 goal, double x, double y, double z, int distance) {
        Map<Long, Long> cameFrom = new HashMap<>();
        Map<Long, Integer> cost = new HashMap<>();
        PriorityQueue<long[]> open = new PriorityQueue<>((a, b) -> Long.compare(a[1], b[1]));
        long s = start.method_10063();
        cost.put(s, 0);
        open.add(new long[] {s, h(start, goal)});
        long best = s;
        int bestH = h(start, goal);
        boolean found = false;
        int opened = 0;
        while (!open.isEmpty() && opened++ < MAX_NODES) {
            long cur = open.poll()[0];
            class_2338 c = class_2338.method_10092(cur);
            int ch = h(c, goal);
            if (ch < bestH) { bestH = ch; best = cur; }
            if (Math.max(Math.abs(c.method_10263() - goal.method_10263()), Math.abs(c.method_10260() - goal.method_10260())) <= distance
                    && Math.abs(c.method_10264() - goal.method_10264()) <= 1) {
                best = cur;
                found = true;
                break;
            }
            int g = cost.get(cur);
            for (class_2338 n : neighbours(c)) {
                if (Math.sqrt(n.method_10262(start)) > FOLLOW_RANGE + distance) continue;
                long k = n.method_10063();
                Integer old = cost.get(k);
                if (old != null && old <= g + 1) continue;
                cost.put(k, g + 1);
                cameFrom.put(k, cur);
                open.add(new long[] {k, g + 1 + h(n, goal)});
            }
        }
        List<double[]> points = new ArrayList<>();
        // The exact target closes the path only on the level the search reached.
        if (found && Math.abs(y - class_2338.method_10092(best).method_10264()) < 1) points.add(new double[] {x, y, z});
        for (long k = best; k != s; k = cameFrom.get(k)) {
            class_2338 p = class_2338.method_10092(k);
            points.add(new double[] {p.method_10263() + 0.5, p.method_10264(), p.method_10260() + 0.5});
        }
        Collections.reverse(points);
        return new class_11(points, goal, found);
    }

    private static int h(class_2338 a, class_2338 b) {
        return Math.abs(a.method_10263() - b.method_10263()) + Math.abs(a.method_10264() - b.method_10264())
                + Math.abs(a.method_10260() - b.method_10260());
    }

    private List<class_2338> neighbours(class_2338 c) {
        List<class_2338> out = new ArrayList<>(6);
        int x = c.method_10263(), y = c.method_10264(), z = c.method_10260();
        if (ladder(x, y, z)) {
            if (fits(x, y + 1, z) && (ladder(x, y + 1, z) || stands(x, y + 1, z))) out.add(new class_2338(x, y + 1, z));
            if (fits(x, y - 1, z) && stands(x, y - 1, z)) out.add(new class_2338(x, y - 1, z));
        }
        boolean headroom = fits(x, y + 1, z);
        for (int[] d : SIDES) {
            int nx = x + d[0], nz = z + d[1];
            if (fits(nx, y, nz)) {
                if (stands(nx, y, nz)) { out.add(new class_2338(nx, y, nz)); continue; }
                for (int dy = 1; dy <= MAX_DROP && fits(nx, y - dy, nz); dy++) {
                    if (stands(nx, y - dy, nz)) { out.add(new class_2338(nx, y - dy, nz)); break; }
                }
            } else if (headroom && fits(nx, y + 1, nz) && stands(nx, y + 1, nz)) {
                out.add(new class_2338(nx, y + 1, nz));
            }
        }
        return out;
    }

    private class_1937 world() {
        return entity.method_37908();
    }

    /** The mob's body fits with its feet in this cell. */
    private boolean fits(int x, int y, int z) {
        int h = (int) Math.ceil(entity.method_17682());
        for (int i = 0; i < h; i++) if (world().collides(new class_2338(x, y + i, z))) return false;
        return true;
    }

    /** Something holds the mob up here: solid ground below, a ladder, or water. */
    private boolean stands(int x, int y, int z) {
        class_2338 p = new class_2338(x, y, z);
        return world().collides(p.method_10074()) || ladder(x, y, z) || world().isWater(p);
    }

    private boolean ladder(int x, int y, int z) {
        return world().method_8320(new class_2338(x, y, z)).method_26204() == class_2246.field_9983;
    }

    /** startMovingAlong: false when there is no path. */
    public boolean method_6334(class_11 path, double speed) {
        this.speed = speed;
        if (path == this.path && path != null) return true;
        if (path == null || path.points.isEmpty()) {
            this.path = null;
            return false;
        }
        this.path = path;
        ticksSinceCheck = 0;
        checkX = entity.method_23317();
        checkY = entity.method_23318();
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
        double w = entity.method_5864().width;
        double reach = w > 0.75 ? w / 2 : 0.75 - w / 2;
        double[] p = path.points.get(path.next);
        double dx = p[0] - entity.method_23317(), dz = p[2] - entity.method_23321();
        while (dx * dx + dz * dz < reach * reach && Math.abs(p[1] - entity.method_23318()) < 1.5) {
            if (++path.next >= path.points.size()) {
                path = null;
                return;
            }
            p = path.points.get(path.next);
            dx = p[0] - entity.method_23317();
            dz = p[2] - entity.method_23321();
        }
        if (++ticksSinceCheck >= 60) {
            double mx = entity.method_23317() - checkX, my = entity.method_23318() - checkY, mz = entity.method_23321() - checkZ;
            if (mx * mx + my * my + mz * mz < 0.25) {
                path = null;
                return;
            }
            ticksSinceCheck = 0;
            checkX = entity.method_23317();
            checkY = entity.method_23318();
            checkZ = entity.method_23321();
        }
        // Up a ladder: climb (the game's climbing rule lifts a mob that jumps while on one).
        if (p[1] > entity.method_23318() + 0.5 && ladder(entity.method_24515().method_10263(),
                entity.method_24515().method_10264(), entity.method_24515().method_10260())) {
            entity.method_5993().method_6233();
        }
        entity.method_5962().method_6239(p[0], p[1], p[2], speed);
    }
}
