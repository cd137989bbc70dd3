/*
 * Checks how the singleton SmartVillagerManager maps villagers to VillagerBrain objects by UUID.
 * getBrain only looks up, getOrCreateBrain returns the same brain for the same entity, and a new
 * entity object with a known UUID gets a new brain that replaces the old one under that UUID.
 */
package com.example.startermod.villager.brain;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_3218;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class SmartVillagerManagerTest {

    /**
     * The manager is one shared instance, so brains made here outlive the test unless cleared.
     */
    private final SmartVillagerManager mgr = SmartVillagerManager.getInstance();
    private final class_3218 world = new class_3218(null);

    @AfterEach
    void forget() {
        // Clearing after each test keeps brains from one test out of the next one's counts and
        // lookups.
        mgr.clear();
    }

    @Test
    void lookupNeverCreatesButGetOrCreateIsIdempotent() {
        class_1646 v = new class_1646(class_1299.field_6077, world);
        // A lookup before any creation returns null, so getBrain must not create.
        assertNull(mgr.getBrain(v));
        VillagerBrain brain = mgr.getOrCreateBrain(v);
        assertSame(brain, mgr.getOrCreateBrain(v));
        assertSame(brain, mgr.getBrain(v.method_5667()));
        assertEquals(1, mgr.getAllBrains().size());
    }

    /** A reloaded villager is a new entity object with the old UUID; its brain must drive it. */
    @Test
    void newEntityWithSameUuidGetsItsOwnBrain() {
        class_1646 old = new class_1646(class_1299.field_6077, world);
        VillagerBrain stale = mgr.getOrCreateBrain(old);
        class_1646 reloaded = new class_1646(class_1299.field_6077, world);
        // The reloaded entity takes the old UUID, so the manager sees the same key with a
        // different entity object.
        reloaded.setUuid(old.method_5667());
        VillagerBrain fresh = mgr.getOrCreateBrain(reloaded);
        assertNotSame(stale, fresh);
        assertSame(reloaded, fresh.getVillager());
        // The UUID now resolves to the new brain; the stale one is no longer reachable by lookup.
        assertSame(fresh, mgr.getBrain(old.method_5667()));
    }
}
