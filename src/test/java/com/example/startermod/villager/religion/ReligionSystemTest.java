/*
 * Tests the shared ReligionSystem with the enableReligion switch forced on. It checks that each
 * death gets one funeral within a time window, that the village belief follows the most honoured
 * faith, that devotion is capped and forgotten at death, and that turning the switch off silences
 * every call. The config and the singleton both persist across tests, so each test restores the
 * switch and clears the singleton.
 */
package com.example.startermod.villager.religion;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.religion.ReligionSystem.Faith;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ReligionSystemTest {
    private final ReligionSystem rel = ReligionSystem.getInstance();
    private final boolean enabled = SapienceConfig.get().enableReligion;

    @BeforeEach
    void on() { SapienceConfig.get().enableReligion = true; }

    @AfterEach
    void reset() {
        SapienceConfig.get().enableReligion = enabled;
        rel.clear();
    }

    @Test
    void oneFuneralPerDeathHoweverManyMournersCall() {
        UUID dead = UUID.randomUUID();
        assertTrue(rel.beginFuneral(dead, 100));
        // Tick 150 lies inside the funeral begun at 100, so the same death returns false instead
        // of a second rite.
        assertFalse(rel.beginFuneral(dead, 150), "a second mourner joins the same funeral");
        assertTrue(rel.isRitualActive());
        // Another death at exactly 100 + FUNERAL_TICKS is accepted, so the earlier rite no longer
        // blocks a new one at that tick.
        assertTrue(rel.beginFuneral(UUID.randomUUID(), 100 + ReligionSystem.FUNERAL_TICKS));
    }

    @Test
    void theVillageBelievesWhatItHonoursMost() {
        assertEquals(Faith.ANCESTORS, rel.getVillageBelief());
        rel.honour(Faith.HARVEST, 1f);
        rel.honour(Faith.FORGE, 0.5f);
        assertEquals(Faith.HARVEST, rel.getVillageBelief());
        rel.beginFuneral(UUID.randomUUID(), 0);
        rel.beginFuneral(UUID.randomUUID(), 0);
        // Three funerals outweigh HARVEST's honour of 1 and turn the belief back to ANCESTORS.
        rel.beginFuneral(UUID.randomUUID(), 0);
        assertEquals(Faith.ANCESTORS, rel.getVillageBelief());
    }

    @Test
    void devotionIsCappedAndForgottenAtDeath() {
        UUID id = UUID.randomUUID();
        rel.addDevotion(id, 0.7f);
        rel.addDevotion(id, 0.7f);
        // 0.7 + 0.7 would be 1.4, but the level is clamped to 1.
        assertEquals(1f, rel.getDevotion(id));
        rel.onVillagerDeath(id);
        assertEquals(0f, rel.getDevotion(id));
    }

    @Test
    void disabledReligionHasNoFaithfulAndNoRites() {
        UUID id = UUID.randomUUID();
        rel.addDevotion(id, 0.5f);
        SapienceConfig.get().enableReligion = false;
        assertEquals(0f, rel.getDevotion(id));
        assertFalse(rel.beginFuneral(UUID.randomUUID(), 0));
        assertFalse(rel.isRitualActive());
        rel.honour(Faith.VALOR, 5f);
        SapienceConfig.get().enableReligion = true;
        // The honour given to VALOR while the switch was off was dropped, so VALOR does not win
        // once the switch is back on.
        assertNotEquals(Faith.VALOR, rel.getVillageBelief());
    }
}
