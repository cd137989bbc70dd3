package com.example.startermod.villager.inventory;

import com.example.startermod.config.SapienceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1304;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1829;
import net.minecraft.class_2248;
import net.minecraft.class_2465;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * What a villager carries: up to {@link #SLOTS} stacks. Getters that name a stack return the live
 * stack, so a caller shrinking it uses the item up; every getter returns the empty stack when
 * nothing matches. Worn and held gear are copies; the inventory keeps the originals.
 */
public class VillagerInventory {

    static final int SLOTS = 27;

    /** Best first, as the held-item lists of the brain order them. */
    private static final List<class_1792> PICKAXES = List.of(class_1802.field_22024, class_1802.field_8377,
            class_1802.field_8403, class_1802.field_8387, class_1802.field_8647);
    private static final List<class_1792> AXES = List.of(class_1802.field_22025, class_1802.field_8556,
            class_1802.field_8475, class_1802.field_8062, class_1802.field_8406);
    private static final List<class_1792> HOES = List.of(class_1802.field_22026, class_1802.field_8527,
            class_1802.field_8609, class_1802.field_8431, class_1802.field_8167);
    private static final List<class_1792> SWORDS = List.of(class_1802.field_8371, class_1802.field_8528);
    /** Helmet, chestplate, leggings, boots, with their slots below. */
    private static final List<class_1792> ARMOR = List.of(class_1802.field_8743, class_1802.field_8523,
            class_1802.field_8396, class_1802.field_8660);
    private static final List<class_1304> ARMOR_SLOTS = List.of(class_1304.field_6169, class_1304.field_6174,
            class_1304.field_6172, class_1304.field_6166);
    /** Blocks that count as building material besides logs. */
    private static final Set<class_1792> BUILDING = Set.of(class_1802.field_20412, class_1802.field_20391,
            class_1802.field_20395, class_1802.field_8118);

    private final class_1646 villager;
    private final List<class_1799> stacks = new ArrayList<>();

    public VillagerInventory(class_1646 villager) {
        this.villager = villager;
    }

    // ── Adding and removing ──

    /** Adds the whole stack, or nothing and false when it does not all fit. */
    public boolean addItem(class_1799 stack) {
        if (stack.method_7960()) return true;
        if (room(stack.method_7909()) < stack.method_7947()) return false;
        put(stack.method_7909(), stack.method_7947());
        return true;
    }

    /** Adds what fits and drops the rest into the world at the villager. */
    public void addOrDrop(class_1799 stack) {
        if (stack.method_7960()) return;
        int fit = Math.min(room(stack.method_7909()), stack.method_7947());
        put(stack.method_7909(), fit);
        if (fit < stack.method_7947() && villager.method_37908() instanceof class_3218 world) {
            drop(world, stack.method_46651(stack.method_7947() - fit));
        }
    }

    /** Takes up to {@code count} of the item; the empty stack when none is carried. */
    public class_1799 removeItem(class_1792 item, int count) {
        int taken = 0;
        for (int i = stacks.size() - 1; i >= 0 && taken < count; i--) {
            class_1799 s = stacks.get(i);
            if (!s.method_31574(item)) continue;
            int n = Math.min(count - taken, s.method_7947());
            s.method_7934(n);
            taken += n;
        }
        prune();
        return taken > 0 ? new class_1799(item, taken) : class_1799.field_8037;
    }

    /** Drops every carried stack at the villager (on death) and empties the inventory. */
    public void dropAll(class_3218 world) {
        prune();
        for (class_1799 s : stacks) drop(world, s);
        stacks.clear();
    }

    // ── Queries ──

    public boolean hasItem(class_1792 item) { return countItem(item) > 0; }

    public boolean hasItem(class_1792 item, int count) { return countItem(item) >= count; }

    public int countItem(class_1792 item) {
        int n = 0;
        for (class_1799 s : stacks) if (s.method_31574(item)) n += s.method_7947();
        return n;
    }

    /** No free slot left (stacks of the same item may still have room). */
    public boolean isFull() {
        prune();
        return stacks.size() >= SLOTS;
    }

    public boolean hasAnyFood() { return !getBestFood().method_7960(); }

    public int countFood() {
        int n = 0;
        for (class_1799 s : stacks) if (isFood(s)) n += s.method_7947();
        return n;
    }

    /** The most nourishing food stack (live). */
    public class_1799 getBestFood() {
        class_1799 best = class_1799.field_8037;
        int bestNutrition = -1;
        for (class_1799 s : stacks) {
            if (!isFood(s)) continue;
            int n = s.method_57824(class_9334.field_50075).comp_2491();
            if (n > bestNutrition) { best = s; bestNutrition = n; }
        }
        return best;
    }

    /** Cobblestone, stone, stone bricks, planks and logs. */
    public int countBuildingBlocks() {
        int n = 0;
        for (class_1799 s : stacks) if (isBuildingBlock(s)) n += s.method_7947();
        return n;
    }

    /** The largest building block stack (live). */
    public class_1799 getAnyBuildingBlock() {
        class_1799 best = class_1799.field_8037;
        for (class_1799 s : stacks) {
            if (isBuildingBlock(s) && s.method_7947() > best.method_7947()) best = s;
        }
        return best;
    }

    /** A stack (live) of the item that places this block. */
    public class_1799 getBlockStack(class_2248 block) {
        for (class_1799 s : stacks) {
            if (!s.method_7960() && s.method_7909() instanceof class_1747 bi && bi.method_7711() == block) return s;
        }
        return class_1799.field_8037;
    }

    public class_1799 findPickaxe() { return firstOf(PICKAXES); }

    public class_1799 findAxe() { return firstOf(AXES); }

    public class_1799 findHoe() { return firstOf(HOES); }

    /** The best sword carried; other items do not count as weapons (only swords add damage). */
    public class_1799 getBestWeapon() {
        class_1799 s = firstOf(SWORDS);
        if (!s.method_7960()) return s;
        for (class_1799 any : stacks) if (!any.method_7960() && any.method_7909() instanceof class_1829) return any;
        return class_1799.field_8037;
    }

    // ── Equipment ──

    /** Holds a copy of the best weapon; an unarmed villager's hand is left as it is. */
    public void equipBestWeapon() {
        class_1799 w = getBestWeapon();
        if (!w.method_7960()) villager.method_5673(class_1304.field_6173, new class_1799(w.method_7909()));
    }

    public void unequipWeapon() {
        villager.method_5673(class_1304.field_6173, class_1799.field_8037);
    }

    /** Wears a copy of each carried armour piece in its empty slot, if {@code enableVillagerArmor}. */
    public void equipBestArmor() {
        if (!SapienceConfig.get().enableVillagerArmor) return;
        for (int i = 0; i < ARMOR.size(); i++) {
            class_1304 slot = ARMOR_SLOTS.get(i);
            if (hasItem(ARMOR.get(i)) && villager.method_6118(slot).method_7960()) {
                villager.method_5673(slot, new class_1799(ARMOR.get(i)));
            }
        }
    }

    // ── Saving ──

    public class_2487 toNbt() {
        prune();
        class_2487 nbt = new class_2487();
        nbt.method_10569("size", stacks.size());
        for (int i = 0; i < stacks.size(); i++) {
            class_1799 s = stacks.get(i);
            class_2487 e = new class_2487();
            e.method_10582("id", class_7923.field_41178.method_10221(s.method_7909()).toString());
            e.method_10569("count", s.method_7947());
            nbt.method_10566(String.valueOf(i), e);
        }
        return nbt;
    }

    /** Replaces the contents; entries of unknown items are skipped. */
    public void loadFromNbt(class_2487 nbt) {
        stacks.clear();
        int size = Math.min(SLOTS, nbt.method_10550("size"));
        for (int i = 0; i < size; i++) {
            class_2487 e = nbt.method_10562(String.valueOf(i));
            class_1799 s = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(e.method_10558("id"))),
                    e.method_10550("count"));
            if (!s.method_7960()) stacks.add(s);
        }
    }

    // ── Rules ──

    /** Logs (pillar blocks) and the stone and plank items above. */
    public static boolean isBuildingBlock(class_1799 s) {
        if (s.method_7960()) return false;
        return BUILDING.contains(s.method_7909())
                || s.method_7909() instanceof class_1747 bi && bi.method_7711() instanceof class_2465;
    }

    static boolean isFood(class_1799 s) {
        return !s.method_7960() && s.method_57826(class_9334.field_50075);
    }

    /** Tools, weapons and armour do not stack. */
    static int maxCount(class_1792 item) {
        boolean gear = PICKAXES.contains(item) || AXES.contains(item) || HOES.contains(item)
                || ARMOR.contains(item) || item instanceof class_1829 || item == class_1802.field_8255
                || item == class_1802.field_8102 || item == class_1802.field_8399;
        return gear ? 1 : 64;
    }

    private class_1799 firstOf(List<class_1792> preference) {
        for (class_1792 item : preference) {
            for (class_1799 s : stacks) if (s.method_31574(item)) return s;
        }
        return class_1799.field_8037;
    }

    /** How many of the item fit: room on its stacks plus free slots. */
    private int room(class_1792 item) {
        prune();
        int max = maxCount(item);
        int n = (SLOTS - stacks.size()) * max;
        for (class_1799 s : stacks) if (s.method_31574(item)) n += max - s.method_7947();
        return n;
    }

    /** Adds {@code count} that are known to fit: tops up existing stacks, then fills free slots. */
    private void put(class_1792 item, int count) {
        int max = maxCount(item);
        for (int i = 0; i < stacks.size() && count > 0; i++) {
            class_1799 s = stacks.get(i);
            if (!s.method_31574(item) || s.method_7947() >= max) continue;
            int n = Math.min(count, max - s.method_7947());
            stacks.set(i, s.method_46651(s.method_7947() + n));
            count -= n;
        }
        while (count > 0) {
            int n = Math.min(count, max);
            stacks.add(new class_1799(item, n));
            count -= n;
        }
    }

    /** Forgets stacks callers used up. */
    private void prune() {
        stacks.removeIf(class_1799::method_7960);
    }

    private void drop(class_3218 world, class_1799 stack) {
        world.method_8649(new class_1542(world, villager.method_23317(), villager.method_23318() + 0.5,
                villager.method_23321(), stack));
    }
}
