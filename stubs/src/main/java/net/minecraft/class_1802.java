// Stand-in for Minecraft's Items (net.minecraft.item.Items): the items the mod names, plus what blocks drop.
package net.minecraft;

public final class class_1802 {
    private class_1802() {}

    /**
     * Each item here is recorded only in a plain map keyed by its bare id, such as "bread", with
     * no "minecraft:" namespace, and a repeated id throws. The game instead registers items in its
     * item registry under namespaced ids, where an unknown id gives the air item rather than null.
     */
    private static class_1792 item(String id) { return new class_1792(id); }
    private static class_1792 food(String id, int nutrition) { return new class_1792(id).food(nutrition); }
    private static class_1792 pickaxe(String id, float speed) { return new class_1792(id).tool("pickaxe", speed); }
    private static class_1792 hoe(String id, float speed) { return new class_1792(id).tool("hoe", speed); }

    // Food and farming.
    public static final class_1792 field_8229 = food("bread", 5);
    public static final class_1792 field_8046 = food("beef", 3);
    public static final class_1792 field_8176 = food("cooked_beef", 8);
    public static final class_1792 field_8429 = food("cod", 2);
    public static final class_1792 field_8209 = food("salmon", 2);
    public static final class_1792 field_8186 = food("beetroot", 1);
    public static final class_1792 field_8179 = class_2246.field_10609.method_8389();
    public static final class_1792 field_8567 = class_2246.field_10247.method_8389();
    public static final class_1792 field_8317 = class_2246.field_10293.method_8389();
    public static final class_1792 field_8861 = item("wheat");
    public static final class_1792 field_8309 = item("beetroot_seeds");

    // Materials and blocks.
    public static final class_1792 field_20412 = class_2246.field_10445.method_8389();
    public static final class_1792 field_20391 = class_2246.field_10340.method_8389();
    public static final class_1792 field_20395 = class_2246.field_10056.method_8389();
    public static final class_1792 field_8583 = class_2246.field_10431.method_8389();
    public static final class_1792 field_8118 = class_2246.field_10161.method_8389();
    public static final class_1792 field_8536 = class_2246.field_10504.method_8389();
    public static final class_1792 field_8810 = class_2246.field_10336.method_8389();
    public static final class_1792 field_8600 = item("stick");
    public static final class_1792 field_8713 = item("coal");
    public static final class_1792 field_8620 = item("iron_ingot");
    public static final class_1792 field_8695 = item("gold_ingot");
    public static final class_1792 field_8477 = item("diamond");
    public static final class_1792 field_8687 = item("emerald");
    public static final class_1792 field_27063 = item("amethyst_shard");
    public static final class_1792 field_8529 = item("book");
    public static final class_1792 field_8674 = item("writable_book");
    public static final class_1792 field_8360 = item("written_book");
    public static final class_1792 field_8598 = item("enchanted_book");

    // Tools: mining speed by tier, wood 2, stone 4, iron 6, diamond 8, netherite 9.
    public static final class_1792 field_8647 = pickaxe("wooden_pickaxe", 2);
    public static final class_1792 field_8387 = pickaxe("stone_pickaxe", 4);
    public static final class_1792 field_8403 = pickaxe("iron_pickaxe", 6);
    public static final class_1792 field_8377 = pickaxe("diamond_pickaxe", 8);
    public static final class_1792 field_22024 = pickaxe("netherite_pickaxe", 9);
    public static final class_1792 field_8406 = new class_1743("wooden_axe", 2);
    public static final class_1792 field_8062 = new class_1743("stone_axe", 4);
    public static final class_1792 field_8475 = new class_1743("iron_axe", 6);
    public static final class_1792 field_8556 = new class_1743("diamond_axe", 8);
    public static final class_1792 field_22025 = new class_1743("netherite_axe", 9);
    public static final class_1792 field_8167 = hoe("wooden_hoe", 2);
    public static final class_1792 field_8431 = hoe("stone_hoe", 4);
    public static final class_1792 field_8609 = hoe("iron_hoe", 6);
    public static final class_1792 field_8527 = hoe("diamond_hoe", 8);
    public static final class_1792 field_22026 = hoe("netherite_hoe", 9);

    // Weapons and armour.
    public static final class_1792 field_8528 = new class_1829("stone_sword");
    public static final class_1792 field_8371 = new class_1829("iron_sword");
    public static final class_1792 field_8102 = item("bow");
    public static final class_1792 field_8399 = item("crossbow");
    public static final class_1792 field_8255 = item("shield");
    public static final class_1792 field_8743 = item("iron_helmet");
    public static final class_1792 field_8523 = item("iron_chestplate");
    public static final class_1792 field_8396 = item("iron_leggings");
    public static final class_1792 field_8660 = item("iron_boots");

    // Flowers.
    public static final class_1792 field_8880 = class_2246.field_10449.method_8389();
    public static final class_1792 field_8491 = item("dandelion");
    public static final class_1792 field_17499 = item("blue_orchid");
    public static final class_1792 field_17500 = item("allium");
    public static final class_1792 field_17501 = item("azure_bluet");
    public static final class_1792 field_17502 = item("red_tulip");
    public static final class_1792 field_17509 = item("orange_tulip");
    public static final class_1792 field_17510 = item("white_tulip");
    public static final class_1792 field_17511 = item("pink_tulip");
    public static final class_1792 field_17512 = item("oxeye_daisy");
    public static final class_1792 field_17513 = item("cornflower");
    public static final class_1792 field_17514 = item("lily_of_the_valley");
    public static final class_1792 field_17525 = item("sunflower");
    public static final class_1792 field_17526 = item("lilac");
    public static final class_1792 field_17527 = item("rose_bush");
    public static final class_1792 field_17529 = item("peony");

    // Items whose use on a villager stays with the game.
    public static final class_1792 field_8086 = new class_1826("villager_spawn_egg");
    public static final class_1792 field_8448 = new class_1807("name_tag");

    /** The item with this id (e.g. "bread", "oak_log"), or null. Stand-in for a registry lookup. */
    public static class_1792 byId(String id) { return class_1792.BY_ID.get(id); }
}
