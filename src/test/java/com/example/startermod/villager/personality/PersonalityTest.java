/*
 * Tests personality scores. randomize depends only on its Random and keeps all twelve scores in
 * 0..1 with a real spread. drift takes five deltas in O, C, E, A, N order, moves the derived
 * sociability along with E, and clamps the results. NBT round trips keep every score, and an empty
 * tag gives 0.5.
 */
package com.example.startermod.villager.personality;

import java.util.Random;

import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PersonalityTest {

    /**
     * Fixes the order of the twelve scores: indices 0 to 4 are the five deltas' traits in drift
     * order, and 5 to 11 are the others.
     */
    private static float[] all(Personality p) {
        return new float[] {p.getOpenness(), p.getConscientiousness(), p.getExtraversion(), p.getAgreeableness(),
                p.getNeuroticism(), p.getBravery(), p.getCuriosity(), p.getSociability(), p.getAnxietyProneness(),
                p.getWorkEthic(), p.getCreativity(), p.getEmotionalReactivity()};
    }

    @Test
    void randomizeDependsOnlyOnTheRandomAndStaysInRange() {
        assertArrayEquals(all(Personality.randomize(new Random(7))), all(Personality.randomize(new Random(7))));
        float[] lo = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, hi = new float[12];
        for (int seed = 0; seed < 50; seed++) {
            float[] v = all(Personality.randomize(new Random(seed)));
            for (int i = 0; i < 12; i++) { lo[i] = Math.min(lo[i], v[i]); hi[i] = Math.max(hi[i], v[i]); }
        }
        // Across 50 seeds, each score must stay within 0..1 and span more than 0.3.
        for (int i = 0; i < 12; i++) assertTrue(lo[i] >= 0f && hi[i] <= 1f && hi[i] - lo[i] > 0.3f, "trait " + i);
    }

    @Test
    void driftMovesTraitsInOceanOrderAndClamps() {
        Personality p = Personality.randomize(new Random(3));
        float[] before = all(p);
        // The third argument is E, so only extraversion moves by -0.1; openness and neuroticism
        // stay unchanged while sociability drops with E.
        p.drift(0f, 0f, -0.1f, 0f, 0f);
        float[] after = all(p);
        assertEquals(before[2] - 0.1f, after[2], 1e-6f);          // E
        assertTrue(after[7] < before[7]);                         // sociability follows E
        assertEquals(before[0], after[0]);
        assertEquals(before[4], after[4]);
        // Deltas of plus or minus 5 push each trait to 1 or 0, which shows the clamping.
        p.drift(5f, -5f, 0f, 5f, -5f);
        assertEquals(1f, p.getOpenness());
        assertEquals(0f, p.getConscientiousness());
        assertEquals(1f, p.getAgreeableness());
        assertEquals(0f, p.getNeuroticism());
    }

    @Test
    void nbtRoundTripsEveryScoreAndEmptyTagIsNeutral() {
        Personality p = Personality.randomize(new Random(11));
        // Drifts first so the saved values are not just the freshly randomized ones.
        p.drift(0.05f, 0f, 0f, -0.05f, 0.02f);
        assertArrayEquals(all(p), all(Personality.fromNbt(p.toNbt())));
        Personality empty = Personality.fromNbt(new class_2487());
        assertEquals(0.5f, empty.getOpenness());
        assertEquals(0.5f, empty.getBravery());
    }
}
