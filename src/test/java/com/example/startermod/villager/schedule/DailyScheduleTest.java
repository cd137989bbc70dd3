/*
 * Drives DailySchedule through update(time) and checks which phase and flags hold at given ticks.
 * It also checks that time wraps every 24000 ticks and that both the seed and one personality
 * value can move the day earlier.
 */
package com.example.startermod.villager.schedule;

import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.schedule.DailySchedule.Phase;

import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DailyScheduleTest {

    private static Personality neutral() { return Personality.fromNbt(new class_2487()); }

    /** Seed 200 gives no shift, so a neutral villager keeps the base day (sleep from 13400). */
    private static DailySchedule at(DailySchedule s, long time) { s.update(time); return s; }

    @Test
    void phasesFollowTheTimeOfDay() {
        DailySchedule s = new DailySchedule(neutral(), 200);
        assertTrue(at(s, 500).shouldEat());
        assertEquals(Phase.MORNING_EAT, s.getCurrentPhase());
        // 29000 wraps to tick 5000 of the next day, which is inside the work phase.
        assertTrue(at(s, 24000 + 5000).shouldWork());
        assertTrue(at(s, 10000).isFreeTime());
        assertFalse(s.shouldWork());
        assertEquals(Phase.EVENING_EAT, at(s, 11500).getCurrentPhase());
        assertTrue(at(s, 12500).shouldSocialize());
        assertTrue(s.isFreeTime());
        assertEquals(Phase.SLEEP, s.getNextPhase());
        assertTrue(at(s, 23999).shouldSleep());
        assertEquals(0f, s.getActivityModifier());
        assertEquals(Phase.MORNING_EAT, s.getNextPhase());
    }

    @Test
    void remainingTicksCountToTheEndOfThePhase() {
        DailySchedule s = new DailySchedule(neutral(), 200);
        // From 12000 the socialize phase runs until sleep starts at 13400, which is 1400 ticks
        // away.
        assertEquals(1400, s.remainingTicksInPhase(12000));
        // 47999 wraps to 23999, one tick before the day and its sleep phase end.
        assertEquals(1, s.remainingTicksInPhase(48000 - 1));
    }

    @Test
    void seedAndDisciplineShiftTheDay() {
        class_2487 tag = new class_2487();
        tag.method_10548("C", 1f);
        // 200 ticks earlier for full conscientiousness; seed 0 moves another 200 earlier.
        assertTrue(at(new DailySchedule(Personality.fromNbt(tag), 200), 800).shouldWork());
        assertTrue(at(new DailySchedule(neutral(), 0), 800).shouldWork());
        // The neutral base day is still eating at 800, so either 200-tick shift on its own is
        // enough to start work by then.
        assertTrue(at(new DailySchedule(neutral(), 200), 800).shouldEat());
    }
}
