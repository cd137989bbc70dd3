package com.example.startermod.villager.brain;

import com.example.startermod.villager.inventory.VillagerInventory;

import net.minecraft.class_1792;
import net.minecraft.class_1802;

/**
 * Barter rules between two villagers. Only village goods change hands (crops, bread, wood,
 * stone, sticks, coal, iron); tools and gear never do. Each side offers its surplus: the good it
 * holds the most more of than the other side, and at least {@link #MIN_OFFER} of it. The lead
 * must exceed what the trade moves (half the holding, at most {@link #MAX_MOVED}), so every
 * trade narrows the gap and the same goods never flow back on the next call.
 */
public final class BarterMath {

    /** Fewest units of a good a side must hold to offer it (the trade moves half of them). */
    static final int MIN_OFFER = 2;
    /** Most units one barter moves (tryBarter's cap). */
    static final int MAX_MOVED = 8;

    /** Goods that can be bartered; on equal surplus the earlier one is offered. */
    private static final class_1792[] GOODS = {
            class_1802.field_8229,  // bread
            class_1802.field_8861,  // wheat
            class_1802.field_8317,  // seeds
            class_1802.field_8179,  // carrot
            class_1802.field_8567,  // potato
            class_1802.field_8186,  // beetroot
            class_1802.field_8309,  // beetroot seeds
            class_1802.field_8583,  // oak log
            class_1802.field_8118,  // oak planks
            class_1802.field_20412, // cobblestone
            class_1802.field_20391, // stone
            class_1802.field_8600,  // stick
            class_1802.field_8713,  // coal
            class_1802.field_8620   // iron ingot
    };

    private BarterMath() {}

    /** True when each side has a surplus to offer the other (the two always differ). */
    public static boolean canTrade(VillagerInventory mine, VillagerInventory theirs) {
        return surplusItem(mine, theirs) != null && surplusItem(theirs, mine) != null;
    }

    /**
     * The good {@code from} holds the most more of than {@code other}, held at least
     * {@link #MIN_OFFER} times; null when it has no such surplus.
     */
    public static class_1792 surplusItem(VillagerInventory from, VillagerInventory other) {
        class_1792 best = null;
        int bestLead = 0;
        for (class_1792 item : GOODS) {
            int have = from.countItem(item);
            if (have < MIN_OFFER) continue;
            int lead = have - other.countItem(item);
            if (lead <= Math.min(MAX_MOVED, have / 2)) continue;
            if (lead > bestLead) {
                bestLead = lead;
                best = item;
            }
        }
        return best;
    }
}
