package com.example.startermod.villager.social;

import com.example.startermod.villager.brain.SmartVillagerManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2487;

/**
 * One villager's relationships, keyed by the other's UUID (players and villagers alike). The
 * social tick fades neglected bonds and queues every bond-tier change for drainTierShifts.
 */
public class SocialNetwork {
    /** A bond moved from one tier to another (tiers as in Relationship: -1, 0, 1, 2). */
    public record TierShift(UUID otherId, int from, int to) { }

    /** Only the active branch drains shifts, so the queue keeps just the newest ones. */
    static final int MAX_QUEUED_SHIFTS = 16;

    private final Map<UUID, Relationship> relationships = new LinkedHashMap<>();
    private final List<TierShift> tierShifts = new ArrayList<>();
    private float strangerBaseTrust;

    /** Starting trust for every relationship created from now on. */
    public void setStrangerBaseTrust(float trust) { this.strangerBaseTrust = trust; }

    /** The relationship with this entity, or null if there is none; never creates one. */
    public Relationship get(UUID id) { return relationships.get(id); }

    public Relationship getOrCreate(UUID id) {
        return relationships.computeIfAbsent(id, k -> new Relationship(strangerBaseTrust));
    }

    public int getRelationshipCount() { return relationships.size(); }

    /** Every 200 ticks: fade neglected bonds and note tier crossings. */
    public void tick(long worldTime) {
        for (Map.Entry<UUID, Relationship> e : relationships.entrySet()) {
            Relationship r = e.getValue();
            r.fade();
            int tier = r.tier();
            if (tier != r.lastTier) {
                if (tierShifts.size() >= MAX_QUEUED_SHIFTS) tierShifts.remove(0);
                tierShifts.add(new TierShift(e.getKey(), r.lastTier, tier));
                r.lastTier = tier;
            }
        }
    }

    /** The queued tier shifts, oldest first; the queue is emptied. */
    public List<TierShift> drainTierShifts() {
        List<TierShift> out = new ArrayList<>(tierShifts);
        tierShifts.clear();
        return out;
    }

    /** Everyone (player or villager) this villager counts a friend (disposition above 0.3). */
    public List<UUID> getFriends() {
        List<UUID> out = new ArrayList<>();
        for (Map.Entry<UUID, Relationship> e : relationships.entrySet())
            if (e.getValue().getOverallDisposition() > 0.3f) out.add(e.getKey());
        return out;
    }

    /** The best-liked villager with a live brain, if liked above 0.3; else null. */
    public UUID getBestFriend() {
        UUID best = null;
        float bestDisp = 0.3f;
        for (Map.Entry<UUID, Relationship> e : relationships.entrySet()) {
            float d = e.getValue().getOverallDisposition();
            if (d > bestDisp && isVillager(e.getKey())) { bestDisp = d; best = e.getKey(); }
        }
        return best;
    }

    /** The most disliked villager with a live brain, if below -0.35 (hostile); else null. */
    public UUID getWorstEnemy() {
        UUID worst = null;
        float worstDisp = -0.35f;
        for (Map.Entry<UUID, Relationship> e : relationships.entrySet()) {
            float d = e.getValue().getOverallDisposition();
            if (d < worstDisp && isVillager(e.getKey())) { worstDisp = d; worst = e.getKey(); }
        }
        return worst;
    }

    /** Players share the map, but callers of best friend / worst enemy look for a villager. */
    private static boolean isVillager(UUID id) {
        return SmartVillagerManager.getInstance().getBrain(id) != null;
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        int i = 0;
        for (Map.Entry<UUID, Relationship> e : relationships.entrySet()) {
            class_2487 t = e.getValue().toNbt();
            t.method_25927("id", e.getKey());
            nbt.method_10566("r" + i++, t);
        }
        nbt.method_10569("count", i);
        return nbt;
    }

    /** Replaces all relationships with the saved ones; an empty tag leaves none. */
    public void loadFromNbt(class_2487 nbt) {
        relationships.clear();
        tierShifts.clear();
        int n = nbt.method_10550("count");
        for (int i = 0; i < n; i++) {
            class_2487 t = nbt.method_10562("r" + i);
            if (!t.method_10545("id")) continue;
            Relationship r = new Relationship(strangerBaseTrust);
            r.loadFromNbt(t);
            relationships.put(t.method_25926("id"), r);
        }
    }
}
