/*
 * Tests a habit tracker keyed by schedule phase and goal type. Recording a completion raises that
 * pair's strength while keeping it below 1, and lowers rival types in the same phase. Other phases
 * stay at 0. Strengths survive an NBT round trip, and loading an empty tag resets them.
 */
package com.example.startermod.villager.goals;

import com.example.startermod.villager.schedule.DailySchedule.Phase;

import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HabitTrackerTest {

    @Test
    void repetitionStrengthensAHabitAndWeakensItsRivals() {
        HabitTracker h = new HabitTracker();
        assertEquals(0f, h.habitStrength(Phase.WORK, Goal.Type.FARM));
        // MINE is recorded once first, so its strength can later be shown to fall while FARM is
        // repeated in the same WORK phase.
        h.recordCompletion(Phase.WORK, Goal.Type.MINE);
        float mine = h.habitStrength(Phase.WORK, Goal.Type.MINE);
        float last = 0f;
        for (int i = 0; i < 20; i++) {
            h.recordCompletion(Phase.WORK, Goal.Type.FARM);
            float s = h.habitStrength(Phase.WORK, Goal.Type.FARM);
            // Each of the 20 repetitions must raise FARM strictly while still leaving it below 1.
            assertTrue(s > last && s < 1f);
            last = s;
        }
        assertTrue(h.habitStrength(Phase.WORK, Goal.Type.MINE) < mine);
        assertEquals(0f, h.habitStrength(Phase.SOCIAL, Goal.Type.FARM));
    }

    @Test
    void habitsSurviveNbtRoundTripAndEmptyTagClearsThem() {
        HabitTracker h = new HabitTracker();
        h.recordCompletion(Phase.EVENING_EAT, Goal.Type.EAT);
        h.recordCompletion(Phase.WORK, Goal.Type.CHOP_WOOD);
        HabitTracker loaded = new HabitTracker();
        loaded.loadFromNbt(h.toNbt());
        assertEquals(h.habitStrength(Phase.EVENING_EAT, Goal.Type.EAT), loaded.habitStrength(Phase.EVENING_EAT, Goal.Type.EAT));
        assertEquals(h.habitStrength(Phase.WORK, Goal.Type.CHOP_WOOD), loaded.habitStrength(Phase.WORK, Goal.Type.CHOP_WOOD));
        // Loading an empty compound must wipe the habits restored just before, not merge with
        // them.
        loaded.loadFromNbt(new class_2487());
        assertEquals(0f, loaded.habitStrength(Phase.WORK, Goal.Type.CHOP_WOOD));
    }
}
