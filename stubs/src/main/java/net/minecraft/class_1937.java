// Stand-in for Minecraft's World (net.minecraft.world.World), only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

/**
 * A flat world from y -64 to 319: bedrock at -64, stone up to 59, dirt 60..62, grass at 63, air
 * above; blocks set by the game are kept in a map over that layout. Holds the entities, the clock
 * (one day is 24000 ticks; day is time of day below 13000 or from 23000) and the weather flags.
 * Entities collide with full solid blocks, leaves, glass, panes and walls. As in the game, each block
 * that ticks randomly (crops, saplings) gets a random tick on 3 of 4096 world ticks on average.
 */
public abstract class class_1937 implements class_1924, class_4538 {
    public static final int BOTTOM_Y = -64, TOP_Y = 320, SURFACE_Y = 63;
    private static final int RANDOM_TICK_SPEED = 3;

    private final MinecraftServer server;
    private final Map<Long, class_2680> blocks = new HashMap<>();
    private final Map<Long, class_2586> blockEntities = new HashMap<>();
    private final Set<class_2338> randomTicking = new HashSet<>();
    /** Where blocks that give light stand, so the light level need not walk every placed block. */
    private final Set<class_2338> lightSources = new HashSet<>();
    private int highestSetY = SURFACE_Y;
    protected final List<class_1297> entities = new ArrayList<>();
    private final Map<UUID, class_1297> byUuid = new HashMap<>();
    private final class_8109 damageSources = new class_8109();
    private final Random random = new Random(0);
    protected long time, timeOfDay;
    protected boolean raining, thundering;

    protected class_1937(MinecraftServer server) {
        this.server = server;
    }

    /** getServer */
    public MinecraftServer method_8503() {
        return server;
    }

    /** isClient: this world is the server's. */
    public boolean method_8608() {
        return false;
    }

    public Random getRandom() {
        return random;
    }

    /** getDamageSources */
    public class_8109 method_48963() {
        return damageSources;
    }

    // ---- time and weather ----

    /** getTime: ticks since the world started. */
    public long method_8510() {
        return time;
    }

    /** getTimeOfDay */
    public long method_8532() {
        return timeOfDay;
    }

    /** isDay */
    public boolean method_8530() {
        long t = Math.floorMod(timeOfDay, 24000L);
        return t < 13000 || t >= 23000;
    }

    /** isRaining */
    public boolean method_8419() {
        return raining;
    }

    /** isThundering */
    public boolean method_8546() {
        return thundering;
    }

    // ---- blocks ----

    private static class_2680 layout(int y) {
        if (y == BOTTOM_Y) return class_2246.field_9987.method_9564();
        if (y < 60) return class_2246.field_10340.method_9564();
        if (y < SURFACE_Y) return class_2246.field_10566.method_9564();
        if (y == SURFACE_Y) return class_2246.field_10219.method_9564();
        return class_2246.field_10124.method_9564();
    }

    private static boolean outside(class_2338 pos) {
        return pos.method_10264() < BOTTOM_Y || pos.method_10264() >= TOP_Y;
    }

    /** getBlockState */
    @Override
    public class_2680 method_8320(class_2338 pos) {
        if (outside(pos)) return class_2246.field_10124.method_9564();
        class_2680 set = blocks.get(pos.method_10063());
        return set != null ? set : layout(pos.method_10264());
    }

    /** getFluidState */
    public class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_26227();
    }

    /** getBlockEntity */
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos.method_10063());
    }

    /** setBlockState: false when outside the world or unchanged. A new block gets its block entity. */
    public boolean method_8501(class_2338 pos, class_2680 state) {
        if (outside(pos)) return false;
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        long key = pos.method_10063();
        if (state == layout(pos.method_10264())) blocks.remove(key);
        else blocks.put(key, state);
        highestSetY = Math.max(highestSetY, pos.method_10264());
        if (state.method_26204().ticksRandomly()) randomTicking.add(pos.method_10062());
        else randomTicking.remove(pos);
        if (state.method_26213() > 0) lightSources.add(pos.method_10062());
        else lightSources.remove(pos);
        if (old.method_26204() != state.method_26204()) {
            blockEntities.remove(key);
            class_2586 entity = state.method_26204().method_10123(pos.method_10062(), state);
            if (entity != null) blockEntities.put(key, entity);
        }
        return true;
    }

    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return method_8501(pos, state);
    }

    /** breakBlock: air in its place; with {@code drop}, its drops fall as item entities. */
    public boolean method_22352(class_2338 pos, boolean drop) {
        class_2680 state = method_8320(pos);
        if (state.method_26215()) return false;
        if (drop && this instanceof class_3218 sw) {
            for (class_1799 stack : class_2248.method_9562(state, sw, pos, method_8321(pos))) {
                method_8649(new class_1542(this, pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                        pos.method_10260() + 0.5, stack));
            }
        }
        return method_8501(pos, class_2246.field_10124.method_9564());
    }

    /** setBlockBreakingInfo: the crack animation, nothing to show here. */
    public void method_8517(int entityId, class_2338 pos, int progress) {
    }

    /** getChunk: every chunk of the flat world is always loaded. */
    public void method_8497(int chunkX, int chunkZ) {
    }

    /** getBottomY */
    public int method_31607() {
        return BOTTOM_Y;
    }

    /** getTopY */
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        for (int y = Math.min(highestSetY, TOP_Y - 1); y >= BOTTOM_Y; y--) {
            if (heightmap.method_16402().test(method_8320(new class_2338(x, y, z)))) return y + 1;
        }
        return BOTTOM_Y;
    }

    /** isSkyVisible: no block above. */
    public boolean method_8311(class_2338 pos) {
        for (int y = Math.min(highestSetY, TOP_Y - 1); y > pos.method_10264(); y--) {
            if (!method_8320(new class_2338(pos.method_10263(), y, pos.method_10260())).method_26215()) return false;
        }
        return true;
    }

    /**
     * getLightLevel: open sky gives 15 by day and 4 by night; a block that gives light lights pos
     * with its light less one per block of (Manhattan) distance, through anything between.
     */
    public int method_22339(class_2338 pos) {
        int light = method_8311(pos) ? (method_8530() ? 15 : 4) : 0;
        for (class_2338 p : lightSources) {
            int own = method_8320(p).method_26213();
            if (own <= light) continue;
            light = Math.max(light, own - Math.abs(p.method_10263() - pos.method_10263())
                    - Math.abs(p.method_10264() - pos.method_10264()) - Math.abs(p.method_10260() - pos.method_10260()));
        }
        return light;
    }

    /** Whether entities collide with the block at {@code pos} (and rays stop there). */
    public boolean collides(class_2338 pos) {
        class_2680 s = method_8320(pos);
        class_2248 b = s.method_26204();
        return s.method_26212(this, pos) || b instanceof class_2397 || b instanceof class_2389
                || b == class_2246.field_10034
                || b == class_2246.field_10033 || b == class_2246.field_10252;
    }

    public boolean isWater(class_2338 pos) {
        return !method_8316(pos).method_15769();
    }

    /** raycast against colliding blocks. */
    public class_3965 method_17742(class_3959 context) {
        class_243 end = context.method_17747();
        class_2338 hit = firstBlockHit(context.method_17750(), end);
        class_2338 endPos = new class_2338((int) Math.floor(end.field_1352), (int) Math.floor(end.field_1351),
                (int) Math.floor(end.field_1350));
        return hit == null ? class_3965.method_17778(end, class_2350.field_11043, endPos)
                : new class_3965(class_243.method_24953(hit), class_2350.field_11043, hit, false);
    }

    /** The first colliding block on the segment, walking cell by cell from {@code from}; null if none. */
    public class_2338 firstBlockHit(class_243 from, class_243 to) {
        double[] p = {from.field_1352, from.field_1351, from.field_1350};
        double[] d = {to.field_1352 - p[0], to.field_1351 - p[1], to.field_1350 - p[2]};
        int[] cell = new int[3], step = new int[3], last = new int[3];
        double[] tMax = new double[3], tDelta = new double[3];
        for (int a = 0; a < 3; a++) {
            cell[a] = (int) Math.floor(p[a]);
            last[a] = (int) Math.floor(p[a] + d[a]);
            step[a] = d[a] > 0 ? 1 : d[a] < 0 ? -1 : 0;
            tDelta[a] = step[a] == 0 ? Double.MAX_VALUE : Math.abs(1 / d[a]);
            double edge = step[a] > 0 ? cell[a] + 1 - p[a] : p[a] - cell[a];
            tMax[a] = step[a] == 0 ? Double.MAX_VALUE : edge * tDelta[a];
        }
        while (true) {
            class_2338 pos = new class_2338(cell[0], cell[1], cell[2]);
            if (collides(pos)) return pos;
            if (cell[0] == last[0] && cell[1] == last[1] && cell[2] == last[2]) return null;
            int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            if (tMax[a] > 1) return null;
            cell[a] += step[a];
            tMax[a] += tDelta[a];
        }
    }

    // ---- sounds (accepted, nothing plays) ----

    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    /** playSound at a point */
    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category,
                             float volume, float pitch) {
    }

    // ---- entities ----

    /** spawnEntity: false when an entity with the same UUID is already here. */
    public boolean method_8649(class_1297 entity) {
        class_1297 present = byUuid.get(entity.method_5667());
        if (present != null && !present.method_31481()) return false;
        entities.add(entity);
        byUuid.put(entity.method_5667(), entity);
        return true;
    }

    /** The live entity with this UUID, or null. */
    protected class_1297 entityByUuid(UUID uuid) {
        class_1297 e = byUuid.get(uuid);
        return e == null || e.method_31481() ? null : e;
    }

    /** Every live entity, as a copy safe to change the world while iterating. */
    protected List<class_1297> liveEntities() {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entities) if (!e.method_31481()) out.add(e);
        return out;
    }

    /** One world tick: the clock advances, random ticks fall, every entity ticks, removed entities leave. */
    public void tick() {
        time++;
        timeOfDay++;
        for (class_2338 pos : List.copyOf(randomTicking)) {
            class_2680 state = method_8320(pos);
            if (random.nextInt(4096) < RANDOM_TICK_SPEED) state.method_26204().randomTick(this, pos, state, random);
        }
        for (class_1297 e : liveEntities()) {
            if (!e.method_31481()) e.tick();
        }
        entities.removeIf(e -> {
            if (!e.method_31481()) return false;
            byUuid.remove(e.method_5667(), e);
            return true;
        });
    }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e != except && !e.method_31481() && e.method_5829().method_994(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    public List<class_1297> method_8335(class_1297 except, class_238 box) {
        return method_8333(except, box, e -> !e.method_7325());
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : method_8333(null, box, type::isInstance)) {
            T t = type.cast(e);
            if (predicate.test(t)) out.add(t);
        }
        return out;
    }

    public class_1657 method_18459(double x, double y, double z, double maxDistance, boolean ignoreCreative) {
        class_1657 best = null;
        double bestD = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (class_1657 p : method_18456()) {
            if (p.method_7325() || !p.method_5805() || ignoreCreative && p.method_31549().field_7477) continue;
            double d = p.method_5649(x, y, z);
            if (d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    public class_1657 method_18460(class_1297 entity, double maxDistance) {
        return method_18459(entity.method_23317(), entity.method_23318(), entity.method_23321(), maxDistance, false);
    }

    public class_1657 method_18470(UUID uuid) {
        for (class_1657 p : method_18456()) if (p.method_5667().equals(uuid)) return p;
        return null;
    }
}
