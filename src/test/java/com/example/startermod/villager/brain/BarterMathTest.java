package com.example.startermod.villager.brain;

import com.example.startermod.villager.inventory.VillagerInventory;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BarterMathTest {

    private static VillagerInventory holding(Object... itemCounts) {
        VillagerInventory inv = new VillagerInventory(null);
        for (int i = 0; i < itemCounts.length; i += 2) {
            inv.addItem(new class_1799((class_1792) itemCounts[i], (Integer) itemCounts[i + 1]));
        }
        return inv;
    }

    @Test
    void eachSideOffersWhatItHasMostMoreOf() {
        VillagerInventory farmer = holding(class_1802.field_8567, 12, class_1802.field_20412, 3);
        VillagerInventory miner = holding(class_1802.field_20412, 20, class_1802.field_8567, 2);
        assertEquals(class_1802.field_8567, BarterMath.surplusItem(farmer, miner));
        assertEquals(class_1802.field_20412, BarterMath.surplusItem(miner, farmer));
        assertTrue(BarterMath.canTrade(farmer, miner));
    }

    @Test
    void noTradeWithoutSurplusOnBothSides() {
        VillagerInventory rich = holding(class_1802.field_8567, 12);
        // A single item is too little to offer (half of it rounds to nothing).
        VillagerInventory poor = holding(class_1802.field_20412, 1);
        assertNull(BarterMath.surplusItem(poor, rich));
        assertFalse(BarterMath.canTrade(rich, poor));
        // Holding the same goods, only more of them, is no reason for the other side to trade.
        assertFalse(BarterMath.canTrade(rich, holding(class_1802.field_8567, 4)));
    }

    @Test
    void aLeadNoBiggerThanTheTradeIsNoSurplus() {
        // 4 against 2: trading half (2) would leave 2 against 4, and the next call would send
        // them straight back.
        VillagerInventory a = holding(class_1802.field_8229, 4, class_1802.field_8861, 2);
        VillagerInventory b = holding(class_1802.field_8229, 2, class_1802.field_8861, 4);
        assertNull(BarterMath.surplusItem(a, b));
        assertFalse(BarterMath.canTrade(a, b));
    }
}
