package com.example.startermod.villager.brain;

import net.minecraft.class_1646;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide registry of villager brains, keyed by villager UUID. Brains are ticked by the
 * villager's own mobTick; this class only finds them. Only death removes a brain, so an unloaded
 * villager's brain stays until the server stops and {@link #clear()} empties the registry.
 */
public class SmartVillagerManager {

    private static final SmartVillagerManager INSTANCE = new SmartVillagerManager();

    /** Insertion order, so iteration order is stable between calls. Server thread only. */
    private final Map<UUID, VillagerBrain> brains = new LinkedHashMap<>();

    private SmartVillagerManager() {}

    public static SmartVillagerManager getInstance() { return INSTANCE; }

    /**
     * The brain of this villager, created with {@code new VillagerBrain(v)} when none is registered
     * or the registered one drives another entity object with the same UUID (a reloaded villager).
     */
    public VillagerBrain getOrCreateBrain(class_1646 v) {
        UUID id = v.method_5667();
        VillagerBrain brain = brains.get(id);
        if (brain == null || brain.getVillager() != v) {
            brain = new VillagerBrain(v);
            brains.put(id, brain);
        }
        return brain;
    }

    /** Lookup only: the registered brain of this villager, or null. */
    public VillagerBrain getBrain(class_1646 v) {
        return brains.get(v.method_5667());
    }

    /** Lookup only: the registered brain for this UUID, or null. */
    public VillagerBrain getBrain(UUID id) {
        return brains.get(id);
    }

    /** Registers (or replaces) the brain for this UUID, e.g. one just rebuilt from NBT. */
    public void setBrain(UUID id, VillagerBrain brain) {
        brains.put(id, brain);
    }

    public void removeBrain(UUID id) {
        brains.remove(id);
    }

    /**
     * A snapshot of every registered brain in registration order, so callers may tick brains or
     * let villagers die while iterating. Includes brains of dead or unloaded villagers.
     */
    public Collection<VillagerBrain> getAllBrains() {
        return new ArrayList<>(brains.values());
    }

    /** Brains whose villager is alive and loaded. */
    public int getActiveBrainCount() {
        int n = 0;
        for (VillagerBrain b : brains.values()) if (isActive(b)) n++;
        return n;
    }

    /** Active villagers currently building. */
    public int countBuilding() {
        int n = 0;
        for (VillagerBrain b : brains.values()) {
            if (isActive(b) && b.getBuildingSystem().isBuilding()) n++;
        }
        return n;
    }

    /** Forgets every brain; called when the server stops so no entity of an old world is kept. */
    public void clear() {
        brains.clear();
    }

    private static boolean isActive(VillagerBrain b) {
        class_1646 v = b.getVillager();
        return v != null && v.method_5805() && !v.method_31481();
    }
}
