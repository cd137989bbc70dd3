/*
 * Tests a villager's slot inventory inside a world the test builds itself. Adding is
 * all-or-nothing and tops up an open stack, and removing takes whatever is present. Overflow and
 * dropAll send items into the world. Food and building-block counts and lookups hand back live
 * stacks, tool and weapon lookups pick the better item, and contents survive an NBT save and load.
 * The constructor places the villager and adds it to the world, because droppedCount searches a
 * region derived from that villager.
 */
package com.example.startermod.villager.inventory;

import net.minecraft.class_1299;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VillagerInventoryTest {

    private final class_3218 world = new class_3218(null);
    private final class_1646 villager = class_1299.field_6077.create(world);
    private final VillagerInventory inv = new VillagerInventory(villager);

    VillagerInventoryTest() {
        villager.method_5808(0.5, 64, 0.5, 0f, 0f);
        world.method_8649(villager);
    }

    /**
     * Totals the stack counts of every class_1542 entity the world returns for the region around
     * the villager with a margin of 4, so each test can compare how many items were dropped.
     */
    private int droppedCount() {
        return world.method_8390(class_1542.class, villager.method_5829().method_1014(4), e -> true).stream()
                .mapToInt(e -> e.method_6983().method_7947()).sum();
    }

    @Test
    void addItemIsAllOrNothingAndRemoveTakesWhatThereIs() {
        // Fills all but one slot with a single item each, leaving exactly one free slot for the
        // 40-stack.
        for (int i = 0; i < VillagerInventory.SLOTS - 1; i++) assertTrue(inv.addItem(new class_1799(class_1802.field_8387)));
        assertTrue(inv.addItem(new class_1799(class_1802.field_20412, 40)));
        // The 24 merge into the open 40-stack to make 64, so the add succeeds even though no slot
        // is free.
        assertTrue(inv.addItem(new class_1799(class_1802.field_20412, 24)), "tops up the open stack");
        assertTrue(inv.isFull());
        // With every slot used and the open stack at 64, even a single extra item is refused
        // rather than partly taken.
        assertFalse(inv.addItem(new class_1799(class_1802.field_20412, 1)));
        assertEquals(64, inv.countItem(class_1802.field_20412));

        // Asking for 70 when only 64 are held returns all 64 instead of failing.
        class_1799 taken = inv.removeItem(class_1802.field_20412, 70);
        assertEquals(64, taken.method_7947());
        assertFalse(inv.hasItem(class_1802.field_20412));
        // Removing an item that was never added yields an empty stack, not null.
        assertTrue(inv.removeItem(class_1802.field_8229, 1).method_7960());
    }

    @Test
    void overflowAndDeathDropIntoTheWorld() {
        for (int i = 0; i < VillagerInventory.SLOTS; i++) inv.addItem(new class_1799(class_1802.field_8062));
        // Every slot is taken, so addOrDrop puts the whole 5-stack into the world and none of it
        // into the inventory.
        inv.addOrDrop(new class_1799(class_1802.field_8229, 5));
        assertEquals(5, droppedCount());
        assertFalse(inv.hasItem(class_1802.field_8229));

        // dropAll empties each slot into the world, so the SLOTS single items join the 5 already
        // dropped.
        inv.dropAll(world);
        assertEquals(5 + VillagerInventory.SLOTS, droppedCount());
        assertFalse(inv.isFull());
        assertEquals(0, inv.countItem(class_1802.field_8062));
    }

    @Test
    void foodAndBuildingBlocksAreCountedAndTheLiveStackIsShrunkByTheCaller() {
        inv.addItem(new class_1799(class_1802.field_8229, 2));
        inv.addItem(new class_1799(class_1802.field_8176, 3));
        inv.addItem(new class_1799(class_1802.field_8317, 6));
        inv.addItem(new class_1799(class_1802.field_8583, 4));
        inv.addItem(new class_1799(class_1802.field_20412, 10));
        // Food is the 2 + 3 of the first two stacks and building blocks the 4 + 10 of the last
        // two, while the 6-stack counts as neither.
        assertEquals(5, inv.countFood());
        assertEquals(14, inv.countBuildingBlocks());

        // getBestFood returns the live 3-stack itself, so shrinking it by 1 leaves 2 in the
        // inventory.
        class_1799 best = inv.getBestFood();
        assertTrue(best.method_31574(class_1802.field_8176));
        best.method_7934(1);
        assertEquals(2, inv.countItem(class_1802.field_8176));

        // The block lookup also returns the live stack; using all 4 drops building blocks from 14
        // to 10 and leaves the 10-stack as the only candidate for getAnyBuildingBlock.
        inv.getBlockStack(class_2246.field_10431).method_7934(4);
        assertEquals(10, inv.countBuildingBlocks());
        assertTrue(inv.getAnyBuildingBlock().method_31574(class_1802.field_20412));
        assertTrue(inv.getBlockStack(class_2246.field_10431).method_7960());
    }

    @Test
    void toolsAndWeaponsArePickedBestFirst() {
        inv.addItem(new class_1799(class_1802.field_8647));
        inv.addItem(new class_1799(class_1802.field_8403));
        inv.addItem(new class_1799(class_1802.field_8062));
        assertTrue(inv.findPickaxe().method_31574(class_1802.field_8403));
        assertTrue(inv.getBestWeapon().method_7960(), "an axe is not a weapon");
        // A weapon appears only after these two items are added, and field_8371 is chosen over
        // field_8528.
        inv.addItem(new class_1799(class_1802.field_8528));
        inv.addItem(new class_1799(class_1802.field_8371));
        assertTrue(inv.getBestWeapon().method_31574(class_1802.field_8371));
        // None of the five items counts as a hoe, so the lookup returns an empty stack.
        assertTrue(inv.findHoe().method_7960());
    }

    @Test
    void contentsSurviveASaveAndLoad() {
        inv.addItem(new class_1799(class_1802.field_8229, 5));
        // The 70 are added in one call and must total 70 again after reload.
        inv.addItem(new class_1799(class_1802.field_20412, 70));
        inv.addItem(new class_1799(class_1802.field_8387));
        VillagerInventory loaded = new VillagerInventory(villager);
        loaded.loadFromNbt(inv.toNbt());
        assertEquals(5, loaded.countItem(class_1802.field_8229));
        assertEquals(70, loaded.countItem(class_1802.field_20412));
        assertTrue(loaded.findPickaxe().method_31574(class_1802.field_8387));
    }
}
