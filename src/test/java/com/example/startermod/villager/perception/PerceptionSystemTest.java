/*
 * Tests what a villager's perception reports. It covers cooking and smoke smells from a campfire,
 * darkness away from light at night, a village alarm, visible hostiles as threats and nearby
 * villagers as neighbours. It also checks that a wall of blocks hides a hostile, and that fresh
 * nearby-villager queries differ from a cache that refreshes only when invalidated. The first test
 * runs a full server so village membership and world time apply; the others spawn entities
 * straight into a world built by the test.
 */
package com.example.startermod.villager.perception;

import com.example.startermod.villager.village.VillageManager;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PerceptionSystemTest {

    private final class_3218 world = new class_3218(null);

    /**
     * Creates an entity of the given type at height 64 and adds it to the test's own world.
     */
    private <T extends class_1297> T spawn(class_1299<T> type, double x, double z) {
        T e = type.create(world);
        e.method_5808(x, 64, z, 0f, 0f);
        world.method_8649(e);
        return e;
    }

    /**
     * Returns the first stimulus of the given type whose recorded source equals the entity's
     * method_5667 value, or null.
     */
    private static Stimulus find(List<Stimulus> stimuli, StimulusType type, class_1297 source) {
        return stimuli.stream().filter(s -> s.getType() == type && source.method_5667().equals(s.getSourceEntity()))
                .findFirst().orElse(null);
    }

    /**
     * Objects.equals lets a null location match stimuli that carry none, which the darkness checks
     * rely on.
     */
    private static boolean has(List<Stimulus> stimuli, StimulusType type, class_2338 at) {
        return stimuli.stream().anyMatch(s -> s.getType() == type && Objects.equals(at, s.getLocation()));
    }

    @Test
    void byALitCampfireAtNightSmellsCookingAndSmokeAwayFromLightIsInTheDarkAndHearsTheAlarm() {
        MinecraftServer server = MinecraftServer.start();
        try {
            // The villagers stand 12 blocks apart on x, so self is about 2.5 from the fire at x
            // 103 and far is about 9.5 past it.
            class_1646 self = server.spawnVillager(100.5, 64, 0.5), far = server.spawnVillager(112.5, 64, 0.5);
            server.tick(); // the two form a village
            class_3218 w = server.method_30002();
            w.method_29199(18000);
            class_2338 fire = new class_2338(103, 64, 0), alert = new class_2338(108, 64, 0);
            w.method_8501(fire, class_2246.field_17350.method_9564());

            List<Stimulus> byFire = new PerceptionSystem(self).perceive(null);
            assertTrue(has(byFire, StimulusType.SMELL_COOKING, fire) && has(byFire, StimulusType.SMELL_SMOKE, fire));
            // Beside the fire there is no DARKNESS stimulus, while the villager 9.5 blocks away
            // does perceive it.
            assertFalse(has(byFire, StimulusType.DARKNESS, null));
            assertTrue(has(new PerceptionSystem(far).perceive(null), StimulusType.DARKNESS, null));
            // The alert goes through the VillageManager instance, and self must then hear it at
            // the alert position.
            VillageManager.getInstance().raiseDefenseAlert(alert);
            assertTrue(has(new PerceptionSystem(self).perceive(null), StimulusType.SOUND_ALARM, alert));
        } finally {
            server.stop();
        }
    }

    @Test
    void seesAVisibleHostileAsAThreatAndAVillagerAsANeighbour() {
        // Self stands at the origin, one villager 3 blocks along +z, one hostile 6 blocks along +x
        // in the open, and another 7 blocks along -z.
        class_1646 self = spawn(class_1299.field_6077, 0.5, 0.5);
        class_1646 near = spawn(class_1299.field_6077, 0.5, 3.5);
        class_1588 seen = spawn(class_1299.field_6051, 6.5, 0.5);
        class_1588 hidden = spawn(class_1299.field_6051, 0.5, -6.5);
        // A 3 by 3 wall at z = -3, spanning x -1..1 and y 64..66, stands between self and the
        // hidden hostile.
        for (int x = -1; x <= 1; x++)
            for (int y = 64; y <= 66; y++) world.method_8501(new class_2338(x, y, -3), class_2246.field_10340.method_9564());

        PerceptionSystem p = new PerceptionSystem(self);
        List<Stimulus> stimuli = p.perceive(null);

        Stimulus threat = find(stimuli, StimulusType.HOSTILE_ENTITY_NEARBY, seen);
        assertNotNull(threat);
        assertTrue(threat.isThreatening());
        assertTrue(threat.getEffectiveSalience() > 0.5f);
        assertEquals(seen.method_24515(), threat.getLocation());
        assertNull(find(stimuli, StimulusType.HOSTILE_ENTITY_NEARBY, hidden));

        Stimulus neighbour = find(stimuli, StimulusType.VILLAGER_NEARBY, near);
        assertNotNull(neighbour);
        assertFalse(neighbour.isThreatening());
        // After perceive, the nearby-villager cache holds exactly the one other villager.
        assertEquals(List.of(near), p.getCachedNearbyVillagers());
    }

    @Test
    void freshQueriesAreNearestFirstWhileTheCacheWaitsForInvalidation() {
        class_1646 self = spawn(class_1299.field_6077, 0.5, 0.5);
        class_1646 far = spawn(class_1299.field_6077, 0.5, 10.5);
        PerceptionSystem p = new PerceptionSystem(self);
        // This first perceive fills the cache while only far exists.
        p.perceive(null);
        class_1646 near = spawn(class_1299.field_6077, 2.5, 0.5);

        // A direct query sees the newly spawned villager and orders it before far by distance, 2
        // blocks against 10.
        assertEquals(List.of(near, far), p.getNearbyVillagers(16));
        // The cache keeps the old result until invalidateNearbyCache is called.
        assertEquals(List.of(far), p.getCachedNearbyVillagers());
        p.invalidateNearbyCache();
        assertEquals(List.of(near, far), p.getCachedNearbyVillagers());
    }
}
