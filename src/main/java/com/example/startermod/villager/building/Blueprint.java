package com.example.startermod.villager.building;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2742;

/**
 * A structure plan: block states at positions counted from the origin, the first air block above
 * the ground. Columns span x in [0, sizeX) and z in [0, sizeZ); everything but the dugout builds
 * from dy 0 up. The layout depends only on the type, so a blueprint rebuilt from type and origin
 * lists the same placements in the same order.
 */
public class Blueprint {

    public enum Type {
        DUGOUT(4, 4), COTTAGE(5, 5), FARM_PLOT(7, 7), STORAGE_HUT(5, 5), TOWN_HALL(7, 7), TEMPLE(7, 7),
        BARRACKS(7, 5), WAREHOUSE(7, 5), TAVERN(7, 5), MARKET_STALL(3, 3), BLACKSMITH_SHOP(5, 5),
        LIBRARY(5, 5), MANOR(9, 7), MONUMENT(3, 3), WELL(3, 3), WATCHTOWER(3, 3), CAMPFIRE_AREA(5, 5),
        WALL_SEGMENT(5, 1);

        public final int sizeX;
        public final int sizeZ;

        Type(int sizeX, int sizeZ) {
            this.sizeX = sizeX;
            this.sizeZ = sizeZ;
        }
    }

    public record BlockPlacement(class_2338 pos, class_2680 state) {}

    /** Layouts relative to the origin, built once per type. */
    private static final Map<Type, List<BlockPlacement>> LAYOUTS = new EnumMap<>(Type.class);
    private static final Map<Type, Integer> CONSUMABLE = new EnumMap<>(Type.class);

    private final Type type;
    private final class_2338 origin;
    private final List<BlockPlacement> placements;

    public Blueprint(Type type, class_2338 origin) {
        this.type = type;
        this.origin = origin;
        List<BlockPlacement> out = new ArrayList<>();
        for (BlockPlacement p : layout(type)) {
            class_2338 r = p.pos();
            out.add(new BlockPlacement(origin.method_10069(r.method_10263(), r.method_10264(), r.method_10260()), p.state()));
        }
        this.placements = Collections.unmodifiableList(out);
    }

    public List<BlockPlacement> getPlacements() { return placements; }

    public Type getType() { return type; }

    public class_2338 getOrigin() { return origin; }

    public int getTotalBlocks() { return placements.size(); }

    /**
     * Placements that cost an item when built: everything except air, beds and the blocks
     * BuildingSystem places for free.
     */
    public static int getConsumableBlockCount(Type type) {
        return CONSUMABLE.computeIfAbsent(type, t -> {
            int n = 0;
            for (BlockPlacement p : layout(t)) if (costsMaterial(p.state())) n++;
            return n;
        });
    }

    static boolean costsMaterial(class_2680 s) {
        if (s.method_26215() || s.method_26204() instanceof class_2244) return false;
        for (class_2248 free : FREE) if (s.method_27852(free)) return false;
        return true;
    }

    /** Mirrors BuildingSystem.placeBlock's free list: water, campfire, torch, chest, ladder,
     *  farmland, crafting table, furnace. */
    private static final class_2248[] FREE = {class_2246.field_10382, class_2246.field_17350, class_2246.field_10336,
            class_2246.field_10034, class_2246.field_9983, class_2246.field_10362, class_2246.field_9980, class_2246.field_10181};

    // ── Layouts ──

    private static final class_2248 AIR = class_2246.field_10124, COBBLE = class_2246.field_10445,
            STONE_BRICKS = class_2246.field_10056, LOG = class_2246.field_10431, GLASS = class_2246.field_10033,
            BOOKSHELF = class_2246.field_10504,
            WATER = class_2246.field_10382, FARMLAND = class_2246.field_10362, CHEST = class_2246.field_10034,
            TORCH = class_2246.field_10336, LADDER = class_2246.field_9983, CAMPFIRE = class_2246.field_17350,
            CRAFTING = class_2246.field_9980, FURNACE = class_2246.field_10181, BED = class_2246.field_10069;

    private static List<BlockPlacement> layout(Type type) {
        return LAYOUTS.computeIfAbsent(type, t -> {
            Layout l = new Layout();
            switch (t) {
                case DUGOUT -> {
                    // Dug in: the interior is cleared two deep, then roofed at ground level with a
                    // ladder shaft in one corner. Air comes first so later entries land in air.
                    l.fill(0, -2, 0, 3, -1, 3, AIR);
                    l.fill(0, 0, 0, 3, 0, 3, COBBLE);
                    l.remove(0, 0, 0);
                    l.set(0, -2, 0, LADDER).set(0, -1, 0, LADDER);
                    l.bed(2, -2, 1).set(3, -2, 3, TORCH);
                }
                case COTTAGE -> l.hut(5, 5, 2, COBBLE, LOG, COBBLE).bed(1, 0, 2).bed(3, 0, 2).set(2, 0, 3, TORCH)
                        .window(0, 1, 2).window(4, 1, 2);
                case FARM_PLOT -> {
                    l.ring(0, 0, 7, 7, LOG);
                    l.fill(1, 0, 1, 5, 0, 5, FARMLAND);
                    l.remove(3, 0, 3);
                    l.set(3, 0, 3, WATER);
                }
                case STORAGE_HUT -> l.hut(5, 5, 2, COBBLE, LOG, LOG).set(1, 0, 3, CHEST).set(3, 0, 3, CHEST)
                        .set(1, 0, 1, TORCH);
                case TOWN_HALL -> l.hut(7, 7, 3, STONE_BRICKS, LOG, COBBLE).set(3, 0, 5, CRAFTING)
                        .set(1, 0, 5, TORCH).set(5, 0, 5, TORCH).window(0, 1, 3).window(6, 1, 3);
                case TEMPLE -> l.hut(7, 7, 3, STONE_BRICKS, STONE_BRICKS, STONE_BRICKS).set(3, 0, 5, CAMPFIRE)
                        .set(1, 0, 1, TORCH).set(5, 0, 1, TORCH).set(1, 0, 5, TORCH).set(5, 0, 5, TORCH)
                        .window(0, 1, 2).window(0, 1, 4).window(6, 1, 2).window(6, 1, 4);
                case BARRACKS -> l.hut(7, 5, 2, COBBLE, LOG, COBBLE).bed(1, 0, 1).bed(2, 0, 1).bed(4, 0, 1).bed(5, 0, 1)
                        .set(3, 0, 3, TORCH);
                case WAREHOUSE -> l.hut(7, 5, 3, COBBLE, LOG, LOG).set(1, 0, 3, CHEST).set(2, 0, 3, CHEST)
                        .set(4, 0, 3, CHEST).set(5, 0, 3, CHEST).set(3, 0, 3, TORCH);
                case TAVERN -> l.hut(7, 5, 2, LOG, LOG, COBBLE).set(1, 0, 3, CRAFTING).set(5, 0, 3, FURNACE)
                        .set(3, 0, 3, CAMPFIRE).set(1, 0, 1, TORCH).set(5, 0, 1, TORCH);
                case MARKET_STALL -> {
                    l.post(0, 0, 0, 2, LOG).post(2, 0, 0, 2, LOG).post(0, 0, 2, 2, LOG).post(2, 0, 2, 2, LOG);
                    l.fill(0, 2, 0, 2, 2, 2, COBBLE);
                    l.set(1, 0, 1, CRAFTING);
                }
                case BLACKSMITH_SHOP -> l.hut(5, 5, 2, COBBLE, COBBLE, COBBLE).set(1, 0, 3, FURNACE)
                        .set(3, 0, 3, FURNACE).set(3, 0, 1, CRAFTING).set(1, 0, 1, TORCH);
                case LIBRARY -> l.hut(5, 5, 2, COBBLE, LOG, COBBLE).set(1, 0, 3, BOOKSHELF).set(2, 0, 3, BOOKSHELF)
                        .set(3, 0, 3, BOOKSHELF).set(1, 1, 3, BOOKSHELF).set(3, 1, 3, BOOKSHELF).set(3, 0, 1, TORCH);
                case MANOR -> l.hut(9, 7, 3, STONE_BRICKS, LOG, COBBLE).bed(1, 0, 1).bed(7, 0, 1)
                        .set(1, 0, 5, FURNACE).set(2, 0, 5, CRAFTING).set(7, 0, 5, TORCH).set(1, 0, 3, TORCH)
                        .window(0, 1, 3).window(8, 1, 3);
                case MONUMENT -> {
                    l.fill(0, 0, 0, 2, 0, 2, COBBLE);
                    l.post(1, 1, 1, 4, STONE_BRICKS);
                    l.set(1, 5, 1, TORCH);
                }
                case WELL -> {
                    // The shaft is cleared one below the origin and filled with water, inside a
                    // ring and under a small roof.
                    l.ring(0, 0, 3, 3, COBBLE);
                    l.set(1, -1, 1, AIR).set(1, -1, 1, WATER);
                    l.post(0, 1, 0, 2, LOG).post(2, 1, 0, 2, LOG).post(0, 1, 2, 2, LOG).post(2, 1, 2, 2, LOG);
                    l.fill(0, 3, 0, 2, 3, 2, COBBLE);
                }
                case WATCHTOWER -> {
                    // A solid north face carries the ladder; two posts hold the platform.
                    l.fill(0, 0, 0, 2, 4, 0, COBBLE);
                    l.post(0, 0, 2, 5, LOG).post(2, 0, 2, 5, LOG);
                    l.fill(0, 5, 0, 2, 5, 2, COBBLE);
                    l.remove(1, 5, 1);
                    for (int y = 0; y <= 5; y++) l.set(1, y, 1, LADDER);
                    l.set(0, 6, 0, TORCH).set(2, 6, 0, TORCH).set(0, 6, 2, TORCH).set(2, 6, 2, TORCH);
                }
                case CAMPFIRE_AREA -> l.set(2, 0, 2, CAMPFIRE).set(2, 0, 0, LOG).set(0, 0, 2, LOG).set(4, 0, 2, LOG)
                        .set(2, 0, 4, LOG).set(0, 0, 0, TORCH).set(4, 0, 0, TORCH).set(0, 0, 4, TORCH).set(4, 0, 4, TORCH);
                case WALL_SEGMENT -> {
                    l.fill(0, 0, 0, 4, 1, 0, COBBLE);
                    l.set(2, 2, 0, TORCH);
                }
            }
            return Collections.unmodifiableList(l.out);
        });
    }

    /** Collects relative placements in the order given. */
    private static final class Layout {
        final List<BlockPlacement> out = new ArrayList<>();

        Layout set(int x, int y, int z, class_2248 block) {
            return set(x, y, z, block.method_9564());
        }

        Layout set(int x, int y, int z, class_2680 state) {
            out.add(new BlockPlacement(new class_2338(x, y, z), state));
            return this;
        }

        /** Drops every placement at that spot (for openings cut into a fill). */
        Layout remove(int x, int y, int z) {
            out.removeIf(p -> p.pos().method_10263() == x && p.pos().method_10264() == y && p.pos().method_10260() == z);
            return this;
        }

        Layout fill(int x0, int y0, int z0, int x1, int y1, int z1, class_2248 block) {
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++)
                    for (int z = z0; z <= z1; z++) set(x, y, z, block);
            return this;
        }

        /** The outline of a w×d rectangle at one height. */
        Layout ring(int x0, int y, int w, int d, class_2248 block) {
            for (int x = x0; x < x0 + w; x++)
                for (int z = 0; z < d; z++)
                    if (x == x0 || x == x0 + w - 1 || z == 0 || z == d - 1) set(x, y, z, block);
            return this;
        }

        /** Swaps the wall block at that spot for glass. */
        Layout window(int x, int y, int z) {
            return remove(x, y, z).set(x, y, z, GLASS);
        }

        Layout post(int x, int y, int z, int height, class_2248 block) {
            for (int i = 0; i < height; i++) set(x, y + i, z, block);
            return this;
        }

        /**
         * A w×d building: corner posts and walls {@code wallHeight} high, a two-high doorway in
         * the middle of the z=0 side and a flat roof on top.
         */
        Layout hut(int w, int d, int wallHeight, class_2248 wall, class_2248 corner, class_2248 roof) {
            for (int y = 0; y < wallHeight; y++)
                for (int x = 0; x < w; x++)
                    for (int z = 0; z < d; z++) {
                        boolean edgeX = x == 0 || x == w - 1, edgeZ = z == 0 || z == d - 1;
                        if (!edgeX && !edgeZ) continue;
                        if (z == 0 && x == w / 2 && y < 2) continue;
                        set(x, y, z, edgeX && edgeZ ? corner : wall);
                    }
            return fill(0, wallHeight, 0, w - 1, wallHeight, d - 1, roof);
        }

        /** A south-facing bed: foot at (x, y, z), then head, so placing the list in order gives a whole bed. */
        Layout bed(int x, int y, int z) {
            class_2680 bed = BED.method_9564().method_11657(class_2741.field_12481, class_2350.field_11035);
            return set(x, y, z, bed.method_11657(class_2244.field_9967, class_2742.field_12557))
                    .set(x, y, z + 1, bed.method_11657(class_2244.field_9967, class_2742.field_12560));
        }
    }
}
