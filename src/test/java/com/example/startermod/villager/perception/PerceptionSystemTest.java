package com.example.startermod.villager.perception;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PerceptionSystemTest {

    private final class_3218 world = new class_3218(null);

    private <T extends class_1297> T spawn(class_1299<T> type, double x, double z) {
        T e = type.create(world);
        e.method_5808(x, 64, z, 0f, 0f);
        world.method_8649(e);
        return e;
    }

    private static Stimulus find(List<Stimulus> stimuli, StimulusType type, class_1297 source) {
        return stimuli.stream().filter(s -> s.getType() == type && source.method_5667().equals(s.getSourceEntity()))
                .findFirst().orElse(null);
    }

    @Test
    void seesAVisibleHostileAsAThreatAndAVillagerAsANeighbour() {
        class_1646 self = spawn(class_1299.field_6077, 0.5, 0.5);
        class_1646 near = spawn(class_1299.field_6077, 0.5, 3.5);
        class_1588 seen = spawn(class_1299.field_6051, 6.5, 0.5);
        class_1588 hidden = spawn(class_1299.field_6051, 0.5, -6.5);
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
        assertEquals(List.of(near), p.getCachedNearbyVillagers());
    }

    @Test
    void freshQueriesAreNearestFirstWhileTheCacheWaitsForInvalidation() {
        class_1646 self = spawn(class_1299.field_6077, 0.5, 0.5);
        class_1646 far = spawn(class_1299.field_6077, 0.5, 10.5);
        PerceptionSystem p = new PerceptionSystem(self);
        p.perceive(null);
        class_1646 near = spawn(class_1299.field_6077, 2.5, 0.5);

        assertEquals(List.of(near, far), p.getNearbyVillagers(16));
        assertEquals(List.of(far), p.getCachedNearbyVillagers());
        p.invalidateNearbyCache();
        assertEquals(List.of(near, far), p.getCachedNearbyVillagers());
    }
}
