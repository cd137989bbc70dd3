/*
 * Tests needs built from a fixed-seed personality. Each tick drains every need except SAFETY by a
 * small positive amount. satisfy clamps to 0..1 and accepts negative amounts. Urgency is the unmet
 * part of satisfaction, and the most urgent need is reported only when one is pressing. The vigor
 * factor changes only REST drain, and NBT round trips keep every need while an empty tag keeps the
 * defaults.
 */
package com.example.startermod.villager.needs;

import com.example.startermod.villager.personality.Personality;

import java.util.Random;

import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NeedSystemTest {

    /**
     * Seed 5 gives the same personality on every call, so any two fresh systems start out equal.
     */
    private static NeedSystem fresh() {
        return new NeedSystem(Personality.randomize(new Random(5)));
    }

    @Test
    void needsDrainSlowerThanTheSmallestActionRefillsButSafetyHolds() {
        NeedSystem n = fresh();
        for (NeedType t : NeedType.values()) {
            float before = n.getSatisfaction(t);
            n.tick();
            float drained = before - n.getSatisfaction(t);
            if (t == NeedType.SAFETY) assertEquals(0f, drained, t.name());
            else assertTrue(drained > 0f && drained < 0.0005f, t.name());
        }
    }

    @Test
    void satisfyClampsAndAcceptsNegativeAmounts() {
        NeedSystem n = fresh();
        n.satisfy(NeedType.SOCIAL, 5f);
        assertEquals(1f, n.getSatisfaction(NeedType.SOCIAL));
        n.satisfy(NeedType.SOCIAL, -0.3f);
        // 1 - 0.3 = 0.7, compared with a float tolerance.
        assertEquals(0.7f, n.getSatisfaction(NeedType.SOCIAL), 1e-6f);
        n.satisfy(NeedType.SOCIAL, -5f);
        assertEquals(0f, n.getSatisfaction(NeedType.SOCIAL));
    }

    @Test
    void urgencyIsTheUnmetPartAndPicksTheMostUrgent() {
        NeedSystem n = fresh();
        for (NeedType t : NeedType.values()) n.satisfy(t, 1f);
        assertNull(n.getMostUrgent());                  // nothing pressing
        n.satisfy(NeedType.REST, -0.5f);
        n.satisfy(NeedType.HUNGER, -0.9f);
        // HUNGER falls to 0.1 satisfaction, giving urgency 0.9, which is critical; REST at 0.5 is
        // less urgent and not critical.
        assertEquals(0.9f, n.getUrgency(NeedType.HUNGER), 1e-6f);
        assertEquals(n.getUrgency(NeedType.HUNGER), n.getUrgency01(NeedType.HUNGER));
        assertEquals(NeedType.HUNGER, n.getMostUrgent());
        assertTrue(n.isCritical(NeedType.HUNGER));
        assertFalse(n.isCritical(NeedType.REST));
    }

    @Test
    void vigorFactorScalesOnlyRestDrain() {
        NeedSystem slow = fresh(), fast = fresh();
        fast.setVigorDecayFactor(1.3f);
        slow.setVigorDecayFactor(0.7f);
        // After 1000 ticks the 1.3 factor has drained REST further than the 0.7 factor, while
        // HUNGER is identical in both systems.
        for (int i = 0; i < 1000; i++) { slow.tick(); fast.tick(); }
        assertTrue(fast.getSatisfaction(NeedType.REST) < slow.getSatisfaction(NeedType.REST));
        assertEquals(slow.getSatisfaction(NeedType.HUNGER), fast.getSatisfaction(NeedType.HUNGER));
    }

    @Test
    void nbtRoundTripsEveryNeedAndEmptyTagKeepsDefaults() {
        NeedSystem n = fresh();
        int i = 0;
        // Lowers each need by 0.1 times its enum position, so the values differ and any mix-up
        // between needs would show.
        for (NeedType t : NeedType.values()) n.satisfy(t, -0.1f * i++);
        NeedSystem loaded = fresh();
        loaded.loadFromNbt(n.toNbt());
        NeedSystem untouched = fresh();
        // Loading an empty tag into a fresh system must leave its starting values untouched.
        untouched.loadFromNbt(new class_2487());
        for (NeedType t : NeedType.values()) {
            assertEquals(n.getSatisfaction(t), loaded.getSatisfaction(t));
            assertEquals(fresh().getSatisfaction(t), untouched.getSatisfaction(t));
        }
    }
}
