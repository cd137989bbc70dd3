// Stand-in for Minecraft's Block (net.minecraft.block.Block), only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A kind of block. Flags say what the block is (air, full solid block, water, replaceable, a plant
 * that needs soil, soil itself); {@code tool} is the tool kind that mines it quickly.
 */
public class class_2248 {
    static final int AIR = 1, SOLID = 2, WATER = 4, REPLACEABLE = 8, PLANT = 16, SOIL = 32;

    private final String id;
    private final int flags;
    final String tool;
    final class_2498 soundGroup;
    private final class_1792 item;
    private String dropId;
    private int dropCount = 1;
    private int light;
    private final Map<class_2769<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();

    /**
     * @param itemId the block's item: null for none, an existing item's id to share it (e.g. wall
     *               torch → torch), otherwise a new block item with that id
     */
    class_2248(String id, String itemId, int flags, String tool) {
        this.id = id;
        this.flags = flags;
        this.tool = tool;
        this.soundGroup = tool == null ? class_2498.GRASS : switch (tool) {
            case "pickaxe" -> class_2498.STONE;
            case "axe" -> class_2498.WOOD;
            default -> class_2498.GRAVEL;
        };
        class_1792 existing = itemId == null ? null : class_1792.BY_ID.get(itemId);
        this.item = itemId == null ? null : existing != null ? existing : new class_1747(itemId, this);
        this.dropId = itemId;
    }

    boolean has(int flag) { return (flags & flag) != 0; }

    /** Adds a property with its default value. */
    <T extends Comparable<T>> class_2248 prop(class_2769<T> property, T value) { defaults.put(property, value); return this; }

    /** The block gives this much light, 0..15. */
    class_2248 glows(int light) { this.light = light; return this; }

    /** The light the state gives; blocks that can be lit or not override it. */
    int luminance(class_4971 state) { return light; }

    /** Breaking drops {@code count} of the item {@code itemId}; null drops nothing. */
    class_2248 drops(String itemId, int count) { dropId = itemId; dropCount = count; return this; }

    public class_2680 method_9564() { return state(defaults); }

    /** The block's item, or null for blocks without one (air, water). */
    public class_1792 method_8389() { return item; }

    /** The block entity this block carries, or null; the world calls this when the block is placed. */
    public class_2586 method_10123(class_2338 pos, class_2680 state) { return null; }

    /** What breaking the block yields. */
    public static List<class_1799> method_9562(class_2680 state, class_3218 world, class_2338 pos, class_2586 blockEntity) {
        return state.method_26204().drops(state);
    }

    List<class_1799> drops(class_2680 state) {
        List<class_1799> out = new ArrayList<>();
        if (dropId != null) out.add(new class_1799(class_1802.byId(dropId), dropCount));
        return out;
    }

    /** Whether the world gives this block random ticks ({@link #randomTick}). */
    boolean ticksRandomly() { return false; }

    /** randomTick: what the block does when the world picks it now and then. */
    void randomTick(class_1937 world, class_2338 pos, class_2680 state, Random random) {
    }

    /** Plants need soil right below them. */
    boolean canPlaceAt(class_4538 world, class_2338 pos) {
        return !has(PLANT) || world.method_8320(pos.method_10074()).method_26204().has(SOIL);
    }

    class_2680 state(Map<class_2769<?>, Comparable<?>> entries) {
        return states.computeIfAbsent(Map.copyOf(entries), e -> new class_2680(this, e));
    }

    @Override public String toString() { return id; }
}
