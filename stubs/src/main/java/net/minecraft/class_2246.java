// Stand-in for Minecraft's Blocks (net.minecraft.block.Blocks): the blocks the mod names, plus oak planks behind the planks item.
package net.minecraft;

public final class class_2246 {
    private class_2246() {}

    private static final int S = class_2248.SOLID, R = class_2248.REPLACEABLE, P = class_2248.PLANT, SOIL = class_2248.SOIL;

    private static class_2248 block(String id, int flags, String tool) { return new class_2248(id, id, flags, tool); }
    private static class_2248 facing(String id, int flags, String tool) { return new class_2383(id, flags, tool); }

    public static final class_2248 field_10124 = new class_2248("air", null, class_2248.AIR | R, null);
    public static final class_2248 field_10382 = new class_2248("water", null, class_2248.WATER | R, null);
    public static final class_2248 field_9987 = block("bedrock", S, null);

    // Stone and ores.
    public static final class_2248 field_10445 = block("cobblestone", S, "pickaxe");
    public static final class_2248 field_10340 = block("stone", S, "pickaxe").drops("cobblestone", 1);
    public static final class_2248 field_10474 = block("granite", S, "pickaxe");
    public static final class_2248 field_10508 = block("diorite", S, "pickaxe");
    public static final class_2248 field_10115 = block("andesite", S, "pickaxe");
    /**
     * Deepslate drops itself in this stub, while in Minecraft it drops cobbled deepslate unless
     * mined with Silk Touch.
     */
    public static final class_2248 field_28888 = block("deepslate", S, "pickaxe");
    public static final class_2248 field_27165 = block("tuff", S, "pickaxe");
    public static final class_2248 field_9989 = block("mossy_cobblestone", S, "pickaxe");
    public static final class_2248 field_10056 = block("stone_bricks", S, "pickaxe");
    public static final class_2248 field_10252 = block("cobblestone_wall", 0, "pickaxe");
    public static final class_2248 field_10418 = block("coal_ore", S, "pickaxe").drops("coal", 1);
    public static final class_2248 field_29219 = block("deepslate_coal_ore", S, "pickaxe").drops("coal", 1);
    /**
     * These metal ores and their deepslate forms drop their own block item here, while in
     * Minecraft they drop raw iron, raw copper or raw gold unless mined with Silk Touch.
     */
    public static final class_2248 field_10212 = block("iron_ore", S, "pickaxe");
    public static final class_2248 field_29027 = block("deepslate_iron_ore", S, "pickaxe");
    public static final class_2248 field_27120 = block("copper_ore", S, "pickaxe");
    public static final class_2248 field_29221 = block("deepslate_copper_ore", S, "pickaxe");
    public static final class_2248 field_10571 = block("gold_ore", S, "pickaxe");
    public static final class_2248 field_29026 = block("deepslate_gold_ore", S, "pickaxe");
    /**
     * Redstone and lapis ore drop themselves here, unlike Minecraft, where they drop several
     * redstone dust or lapis lazuli.
     */
    public static final class_2248 field_10080 = block("redstone_ore", S, "pickaxe");
    public static final class_2248 field_10090 = block("lapis_ore", S, "pickaxe");

    // Soil.
    public static final class_2248 field_10566 = block("dirt", S | SOIL, "shovel");
    public static final class_2248 field_10219 = block("grass_block", S | SOIL, "shovel").drops("dirt", 1);
    public static final class_2248 field_10253 = block("coarse_dirt", S | SOIL, "shovel");
    public static final class_2248 field_10520 = block("podzol", S | SOIL, "shovel").drops("dirt", 1);
    public static final class_2248 field_28685 = block("rooted_dirt", S | SOIL, "shovel");
    public static final class_2248 field_10362 = block("farmland", S | SOIL, "shovel").drops("dirt", 1);

    // Wood.
    public static final class_2248 field_10431 = new class_2465("oak_log");
    public static final class_2248 field_10511 = new class_2465("birch_log");
    public static final class_2248 field_10037 = new class_2465("spruce_log");
    public static final class_2248 field_10306 = new class_2465("jungle_log");
    public static final class_2248 field_10533 = new class_2465("acacia_log");
    public static final class_2248 field_10010 = new class_2465("dark_oak_log");
    public static final class_2248 field_37545 = new class_2465("mangrove_log");
    public static final class_2248 field_42729 = new class_2465("cherry_log");
    public static final class_2248 field_10161 = block("oak_planks", S, "axe");
    public static final class_2248 field_10503 = new class_2397("oak_leaves");
    public static final class_2248 field_10394 = new class_2473("oak_sapling", field_10431);
    public static final class_2248 field_10575 = new class_2473("birch_sapling", field_10511);
    public static final class_2248 field_10217 = new class_2473("spruce_sapling", field_10037);
    public static final class_2248 field_10276 = new class_2473("jungle_sapling", field_10306);
    public static final class_2248 field_10385 = new class_2473("acacia_sapling", field_10533);
    public static final class_2248 field_10160 = new class_2473("dark_oak_sapling", field_10010);
    public static final class_2248 field_42727 = new class_2473("cherry_sapling", field_42729);

    // Plants and natural cover.
    public static final class_2248 field_10479 = block("short_grass", R | P, null).drops(null, 0);
    public static final class_2248 field_10214 = block("tall_grass", R | P, null).drops(null, 0);
    public static final class_2248 field_10112 = block("fern", R | P, null).drops(null, 0);
    public static final class_2248 field_10313 = block("large_fern", R | P, null).drops(null, 0);
    /**
     * A dead bush drops nothing here, while in Minecraft it can drop sticks.
     */
    public static final class_2248 field_10428 = block("dead_bush", R | P, null).drops(null, 0);
    public static final class_2248 field_10597 = block("vine", R, null).drops(null, 0);
    /**
     * Snow drops nothing here even when mined with a shovel, while in Minecraft a shovel gets
     * snowballs from it.
     */
    public static final class_2248 field_10477 = block("snow", R, "shovel").drops(null, 0);
    public static final class_2248 field_16999 = new class_2248("sweet_berry_bush", "sweet_berries", P, null);
    /**
     * Sugar cane here needs only soil under it, while Minecraft also requires water beside the
     * block below it.
     */
    public static final class_2248 field_10424 = block("sugar_cane", P, null);
    public static final class_2248 field_10449 = block("poppy", P, null);
    public static final class_2248 field_10293 = new class_2302("wheat", "wheat_seeds", "wheat");
    public static final class_2248 field_10247 = crop("potatoes", "potato", 1);
    public static final class_2248 field_10609 = crop("carrots", "carrot", 3);

    // Built and crafted blocks.
    public static final class_2248 field_10033 = block("glass", 0, null).drops(null, 0);
    public static final class_2248 field_10504 = block("bookshelf", S, "axe").drops("book", 3);
    public static final class_2248 field_9980 = block("crafting_table", S, "axe");
    public static final class_2248 field_16334 = block("smithing_table", S, "axe");
    public static final class_2248 field_16328 = block("barrel", S, "axe");
    public static final class_2248 field_10181 = new class_2363("furnace");
    public static final class_2248 field_16332 = new class_2363("smoker");
    public static final class_2248 field_16333 = new class_2363("blast_furnace");
    public static final class_2248 field_10333 = block("brewing_stand", 0, "pickaxe");
    public static final class_2248 field_10593 = block("cauldron", 0, "pickaxe");
    public static final class_2248 field_16541 = block("lantern", 0, "pickaxe").glows(15);
    public static final class_2248 field_10336 = block("torch", 0, null).glows(14);
    public static final class_2248 field_10099 = new class_2383("wall_torch", "torch", 0, null).glows(14);
    public static final class_2248 field_9983 = facing("ladder", 0, "axe");
    public static final class_2248 field_17350 = new class_3922("campfire");
    public static final class_2248 field_10069 = new class_2244("red_bed");
    public static final class_2248 field_10034 = new class_2383("chest", "chest", 0, "axe") {
        @Override public class_2586 method_10123(class_2338 pos, class_2680 state) { return new class_2595(pos, state); }
    };
    public static final class_2248 field_10121 = new class_2248("oak_sign", "oak_sign", 0, "axe") {
        @Override public class_2586 method_10123(class_2338 pos, class_2680 state) { return new class_2625(pos, state); }
    };

    /** A crop whose seed is also its produce, and a food. */
    private static class_2248 crop(String id, String item, int nutrition) {
        class_2248 crop = new class_2302(id, item, item);
        crop.method_8389().food(nutrition);
        return crop;
    }
}
