package com.example.startermod.villager.economy;

import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Economy and crafting system.
 * Villagers craft, store and use items.
 * Crafting speed scales with the relevant skill level.
 */
public class EconomySystem {

    public enum Workshop {
        BLACKSMITH ("Blacksmith",  SkillType.CRAFTING, class_2246.field_9980),
        BAKERY     ("Bakery",      SkillType.COOKING,  class_2246.field_10181),
        BREWERY    ("Brewery",     SkillType.COOKING,  class_2246.field_10333),
        CARPENTRY  ("Carpentry",   SkillType.BUILDING, class_2246.field_9980),
        STONEWORKS ("Stoneworks",  SkillType.MINING,   class_2246.field_9980),
        TANNERY    ("Tannery",     SkillType.CRAFTING, class_2246.field_10593);

        public final String name;
        public final SkillType requiredSkill;
        public final class_2248 workstation;

        Workshop(String name, SkillType skill, class_2248 block) {
            this.name = name;
            this.requiredSkill = skill;
            this.workstation = block;
        }
    }

    /** Recipes with explicit input items and counts per slot. */
    public record Recipe(
        String name,
        class_1792[] inputs,
        int[] inputCounts,
        class_1792 output,
        int outputCount,
        Workshop workshop,
        float skillRequired
    ) {}

    /**
     * Each recipe's inputs and inputCounts are parallel arrays and must have the same length. List
     * order decides which recipe recipeProducing picks.
     */
    private static final List<Recipe> RECIPES = List.of(
        // Food
        new Recipe("Bread",          new class_1792[]{class_1802.field_8861},          new int[]{3},  class_1802.field_8229, 1, Workshop.CARPENTRY,  0.1f),
        new Recipe("Cooked Beef",    new class_1792[]{class_1802.field_8046},          new int[]{1},  class_1802.field_8176, 1, Workshop.BAKERY,     0.2f),
        // Weapons
        new Recipe("Stone Sword",    new class_1792[]{class_1802.field_20412, class_1802.field_8600}, new int[]{2, 1}, class_1802.field_8528, 1, Workshop.BLACKSMITH, 0.2f),
        new Recipe("Iron Sword",     new class_1792[]{class_1802.field_8620,  class_1802.field_8600}, new int[]{2, 1}, class_1802.field_8371, 1, Workshop.BLACKSMITH, 0.4f),
        // Armour
        new Recipe("Iron Helmet",    new class_1792[]{class_1802.field_8620},          new int[]{5},  class_1802.field_8743, 1, Workshop.BLACKSMITH, 0.5f),
        new Recipe("Iron Chestplate",new class_1792[]{class_1802.field_8620},          new int[]{8},  class_1802.field_8523, 1, Workshop.BLACKSMITH, 0.6f),
        // Tools
        new Recipe("Stone Pickaxe",  new class_1792[]{class_1802.field_20412, class_1802.field_8600}, new int[]{3, 2}, class_1802.field_8387, 1, Workshop.BLACKSMITH, 0.2f),
        new Recipe("Iron Pickaxe",   new class_1792[]{class_1802.field_8620,  class_1802.field_8600}, new int[]{3, 2}, class_1802.field_8403, 1, Workshop.BLACKSMITH, 0.5f),
        new Recipe("Stone Axe",      new class_1792[]{class_1802.field_20412, class_1802.field_8600}, new int[]{3, 2}, class_1802.field_8062, 1, Workshop.BLACKSMITH, 0.2f),
        // Basic materials
        new Recipe("Planks",         new class_1792[]{class_1802.field_8583},          new int[]{1},  class_1802.field_8118, 4, Workshop.CARPENTRY,  0.05f),
        new Recipe("Stick",          new class_1792[]{class_1802.field_8118},          new int[]{2},  class_1802.field_8600, 4, Workshop.CARPENTRY,  0.05f),
        new Recipe("Bookshelf",      new class_1792[]{class_1802.field_8118, class_1802.field_8529}, new int[]{6, 3}, class_1802.field_8536, 1, Workshop.CARPENTRY, 0.4f),
        new Recipe("Torch",          new class_1792[]{class_1802.field_8600, class_1802.field_8713}, new int[]{1, 1}, class_1802.field_8810, 4, Workshop.CARPENTRY,  0.05f),
        new Recipe("Stone Bricks",   new class_1792[]{class_1802.field_20391},         new int[]{4},  class_1802.field_20395, 4, Workshop.STONEWORKS, 0.2f)
    );

    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skills;

    private Workshop currentWorkshop;
    private Recipe currentRecipe;
    private class_2338 workshopLocation;
    private int craftingTicks;
    private int craftFailTicks;
    private int craftedCount;

    private static final int BASE_CRAFT_TIME = 40;  // ticks
    private static final int CRAFT_REACH_TIMEOUT = 120; // ~6s to reach the workstation, then give up

    public EconomySystem(class_1646 villager,
                         VillagerInventory inventory, SkillSystem skills) {
        this.villager = villager;
        this.inventory = inventory;
        this.skills = skills;
    }

    // ─── Crafting ────────────────────────────────────────────────────────────

    public boolean startCrafting(Recipe recipe, class_2338 location) {
        // A null location is accepted here. tickCrafting then returns false at once, while
        // isCrafting() still reports true.
        if (recipe == null) return false;
        // Workshop is recorded; the villager travels to it before crafting begins
        currentWorkshop = recipe.workshop;
        currentRecipe = recipe;
        workshopLocation = location;
        // craftedCount is not reset; it counts completions over the system's whole life.
        craftingTicks = 0;
        craftFailTicks = 0;
        return true;
    }

    private void abandonCraft() {
        currentRecipe = null;
        currentWorkshop = null;
        craftingTicks = 0;
        craftFailTicks = 0;
    }

    /** Tick crafting; returns true if still crafting */
    public boolean tickCrafting() {
        if (currentRecipe == null || workshopLocation == null) return false;

        // Verify the workstation still exists
        if (currentWorkshop != null
                && !villager.method_37908().method_8320(workshopLocation)
                        .method_27852(currentWorkshop.workstation)) {
            // This runs every tick, including while travelling, so a removed workstation cancels
            // the craft before arrival.
            abandonCraft();
            return false;
        }

        // Travel to the workstation until close enough to "use" it
        if (villager.method_24515().method_10262(workshopLocation) > 4) {
            villager.method_5942().method_6337(
                workshopLocation.method_10263() + 0.5, workshopLocation.method_10264(),
                workshopLocation.method_10260() + 0.5, 0.6);
            villager.method_5988().method_6230(
                workshopLocation.method_10263() + 0.5, workshopLocation.method_10264() + 0.5,
                workshopLocation.method_10260() + 0.5, 30, 30);
            // The counter grows only while out of range and is reset on any tick in range. After
            // 120 consecutive far ticks, the craft is dropped.
            if (++craftFailTicks > CRAFT_REACH_TIMEOUT) { abandonCraft(); return false; }
            return true;
        }
        craftFailTicks = 0;

        villager.method_5942().method_6340();
        villager.method_5988().method_6230(
            workshopLocation.method_10263() + 0.5, workshopLocation.method_10264() + 0.5,
            workshopLocation.method_10260() + 0.5, 30, 30);

        craftingTicks++;

        // Visible work cycle — villager swings "hammer" periodically
        if (craftingTicks % 8 == 0) {
            villager.method_6104(class_1268.field_5808);
        }

        // Crafting time shrinks with skill level
        float speedMod = skills.getSpeed(currentWorkshop.requiredSkill);
        // Time scales inversely with skill speed. At speed 2.0 this gives 40 / 2.0 = 20 ticks, and
        // at 0.5 it gives 80 ticks. A speed of 0 yields Infinity, which the int cast turns into
        // Integer.MAX_VALUE.
        int requiredTicks = (int)(BASE_CRAFT_TIME / speedMod);

        // This returns false even when completeCraft has chained into another recipe, so
        // isCrafting() can still report true afterwards.
        if (craftingTicks >= requiredTicks) {
            completeCraft();
            return false;
        }

        // Emit work particles
        if (craftingTicks % 10 == 0 && villager.method_37908() instanceof class_3218 sw) {
            sw.method_65096(class_2398.field_11251,
                workshopLocation.method_10263() + 0.5, workshopLocation.method_10264() + 1,
                workshopLocation.method_10260() + 0.5, 3, 0.2, 0.2, 0.2, 0.01);
        }

        return true;
    }

    private void completeCraft() {
        if (currentRecipe == null) return;

        // Verify all inputs are present (crafting time can outlast an inventory change)
        for (int i = 0; i < currentRecipe.inputs.length; i++) {
            // Returning here leaves the recipe and tick count as they are, so each later tick
            // reaches completeCraft again and repeats this check.
            if (inventory.countItem(currentRecipe.inputs[i]) < currentRecipe.inputCounts[i]) return;
        }

        // Inputs are removed only after every count has passed the check above, so a short
        // inventory never loses part of a recipe.
        for (int i = 0; i < currentRecipe.inputs.length; i++) {
            inventory.removeItem(currentRecipe.inputs[i], currentRecipe.inputCounts[i]);
        }
        // On a non-server world, output that does not fit in the inventory is not dropped
        // anywhere.
        class_1799 out = new class_1799(currentRecipe.output, currentRecipe.outputCount);

        // Anything that doesn't fit in the inventory is dropped at the workstation
        if (!inventory.addItem(out) && !out.method_7960()
                && villager.method_37908() instanceof class_3218 dropW) {
            dropW.method_8649(new class_1542(dropW,
                workshopLocation.method_10263() + 0.5, workshopLocation.method_10264() + 1,
                workshopLocation.method_10260() + 0.5, out));
        }

        // Practice the skill
        skills.practice(currentWorkshop.requiredSkill);
        // The skill is practised and the count increased even when the output had to be dropped.
        craftedCount++;

        // Play completion effect
        if (villager.method_37908() instanceof class_3218 sw) {
            sw.method_8396(null, workshopLocation,
                class_3417.field_14559,
                class_3419.field_15245, 0.4f, 1.2f);
            sw.method_65096(class_2398.field_11211,
                workshopLocation.method_10263() + 0.5, workshopLocation.method_10264() + 1.5,
                workshopLocation.method_10260() + 0.5, 5, 0.3, 0.3, 0.3, 0.0);
        }

        // Chain directly into the next craft at the *same* workstation if one is wanted
        // and doable right now — avoids re-walking to the workshop between crafts.
        Recipe next = inventory.isFull() ? null : planNextCraft();
        // This compares workstation blocks, not workshops, so a chain can cross workshops that
        // share a block. Blacksmith, Carpentry and Stoneworks all use the same one. The chained
        // craft keeps the current workshopLocation.
        if (next != null && next.workshop.workstation == currentWorkshop.workstation) {
            currentRecipe = next;
            currentWorkshop = next.workshop;
            craftingTicks = 0;
        } else {
            currentRecipe = null;
            currentWorkshop = null;
        }
    }

    /**
     * What the villager wants to own, in priority order: sword, pickaxe,
     * axe, then food.
     */
    private Recipe desiredItem() {
        boolean hasSword = inventory.hasItem(class_1802.field_8528) || inventory.hasItem(class_1802.field_8371);
        if (!hasSword) return recipeByName("Stone Sword");

        boolean hasPick = inventory.hasItem(class_1802.field_8387) || inventory.hasItem(class_1802.field_8403);
        if (!hasPick) return recipeByName("Stone Pickaxe");

        boolean hasAxe = inventory.hasItem(class_1802.field_8062) || inventory.hasItem(class_1802.field_8475);
        if (!hasAxe) return recipeByName("Stone Axe");

        if (!inventory.hasAnyFood()) return recipeByName("Bread");
        return null;
    }

    /** True if there's anything worth making right now. */
    public boolean wantsToCraft() {
        return desiredItem() != null;
    }

    /**
     * Next concrete step toward {@link #desiredItem()}: the goal itself if
     * craftable now, otherwise the sub-recipe that unlocks it. Returns null when
     * there's no goal or the goal can't be reached.
     */
    public Recipe planNextCraft() {
        Recipe goal = desiredItem();
        if (goal == null) return null;
        // The depth of 3 is enough for the deepest chain here. For example, resolve(Stone Sword,
        // 3) goes to Stick at depth 2, then Planks at depth 1, then reports Planks' missing input
        // as raw.
        return resolve(goal, 3).step;
    }

    /** The raw resource the current goal still needs (e.g. cobblestone), or null if not raw-limited. */
    public class_1792 neededRawMaterial() {
        Recipe goal = desiredItem();
        return goal == null ? null : resolve(goal, 3).missingRaw;
    }

    private record CraftPlan(Recipe step, class_1792 missingRaw) {}

    /** Walk a recipe's inputs down to the first missing sub-recipe (depth-limited), tracking the raw gap. */
    private CraftPlan resolve(Recipe r, int depth) {
        if (canCraftRecipe(r)) return new CraftPlan(r, null);
        // If the depth is exhausted, this reports neither a step nor a raw gap, which callers
        // cannot tell apart from "goal unreachable".
        if (depth <= 0) return new CraftPlan(null, null);
        for (int i = 0; i < r.inputs.length; i++) {
            if (!inventory.hasItem(r.inputs[i], r.inputCounts[i])) {
                Recipe sub = recipeProducing(r.inputs[i]);
                // Inputs are checked in array order, so the first input that is both missing and
                // has no recipe is the one reported as raw, even if later inputs are also short.
                if (sub == null) return new CraftPlan(null, r.inputs[i]);   // raw material needed
                CraftPlan p = resolve(sub, depth - 1);
                // A (null, null) sub-plan means the depth ran out below it, so the search moves on
                // to this recipe's next input instead of stopping.
                if (p.step != null || p.missingRaw != null) return p;
            }
        }
        return new CraftPlan(null, null);
    }

    private Recipe recipeByName(String name) {
        // desiredItem looks up recipes by exact name. A renamed recipe returns null here, which
        // desiredItem treats as "nothing wanted" and so also skips the lower priorities.
        for (Recipe r : RECIPES) if (r.name.equals(name)) return r;
        return null;
    }

    /** The recipe that produces a given output item, or null */
    private Recipe recipeProducing(class_1792 output) {
        // The first recipe in list order wins, so adding a second producer of an item after the
        // existing one has no effect here.
        for (Recipe r : RECIPES) if (r.output == output) return r;
        return null;
    }

    /** True if this villager has every input a given recipe needs, right now. */
    private boolean canCraftRecipe(Recipe recipe) {
        for (int i = 0; i < recipe.inputs.length; i++) {
            if (!inventory.hasItem(recipe.inputs[i], recipe.inputCounts[i])) return false;
        }
        return true;
    }

    // ─── Workshop Discovery ───────────────────────────────────────────────────

    // Throttle: one scan serves all callers for 40 ticks.
    private long lastWorkshopScanTime = Long.MIN_VALUE;
    private class_2338 lastWorkshopResult;
    private Workshop lastWorkshopType;

    /** Returns the nearest matching workstation block within 10 blocks, or null */
    public class_2338 findWorkshopBlock(Workshop type) {
        long now = villager.method_37908().method_8510();
        // The cache is keyed on type alone, not on villager position, and a null result is cached
        // too. The first call works only because lastWorkshopType starts null: now -
        // Long.MIN_VALUE wraps negative, so the time test alone would pass.
        if (type == lastWorkshopType && now - lastWorkshopScanTime < 40) return lastWorkshopResult;
        lastWorkshopScanTime = now;
        lastWorkshopType = type;

        class_2338 center = villager.method_24515();
        // The scan covers a box, not a sphere: 21 x 7 x 21 = 3087 blocks. Corner hits can lie up
        // to about 14.5 blocks away.
        int bx = center.method_10263(), by = center.method_10264(), bz = center.method_10260(), range = 10;
        class_2338.class_2339 cursor = new class_2338.class_2339();
        class_2338 nearest = null;
        double bestDist = Double.MAX_VALUE;
        class_1937 world = villager.method_37908();
        for (int x = -range; x <= range; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -range; z <= range; z++) {
                    cursor.method_10103(bx + x, by + y, bz + z);
                    if (!world.method_8320(cursor).method_27852(type.workstation)) continue;
                    double d = x * x + y * y + z * z;
                    // The strict < keeps the first block found when two are equally near.
                    if (d < bestDist) { bestDist = d; nearest = cursor.method_10062(); }
                }
            }
        }
        lastWorkshopResult = nearest;
        return nearest;
    }

    public boolean isCrafting() { return currentRecipe != null; }
    public int getCraftedCount() { return craftedCount; }
    public Recipe getCurrentRecipe() { return currentRecipe; }
}
