/*
 * Tests Emotion as a wheel. Each emotion's opposite differs from it and leads back to it, and
 * neighbours blend to a CompoundEmotion in either order, while non-neighbours or an emotion with
 * itself give null. EmotionState.decay keeps a full trigger above half after one step and brings
 * it to exactly zero within 40 steps.
 */
package com.example.startermod.villager.emotion;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EmotionTest {

    @Test
    void oppositesPairAcrossTheWheel() {
        for (Emotion e : Emotion.values()) {
            assertNotEquals(e, e.getOpposite());
            assertEquals(e, e.getOpposite().getOpposite());
        }
        assertEquals(Emotion.SADNESS, Emotion.JOY.getOpposite());
        assertEquals(Emotion.ANGER, Emotion.FEAR.getOpposite());
    }

    @Test
    void neighboursBlendInEitherOrderOthersDoNot() {
        assertEquals(Emotion.CompoundEmotion.LOVE, Emotion.JOY.blendWith(Emotion.TRUST));
        assertEquals(Emotion.CompoundEmotion.LOVE, Emotion.TRUST.blendWith(Emotion.JOY));
        assertEquals(Emotion.CompoundEmotion.OPTIMISM, Emotion.JOY.blendWith(Emotion.ANTICIPATION));
        assertEquals(Emotion.CompoundEmotion.REMORSE, Emotion.DISGUST.blendWith(Emotion.SADNESS));
        assertNull(Emotion.JOY.blendWith(Emotion.FEAR));
        assertNull(Emotion.ANGER.blendWith(Emotion.ANGER));
    }

    @Test
    void fullSpikeFadesWithinMinutesButNotAtOnce() {
        for (Emotion e : Emotion.values()) {
            EmotionState s = new EmotionState();
            s.trigger(e, 1f);
            s.decay();
            // After one decay step a full spike must still be above 0.5, so decay is gradual.
            assertTrue(s.getIntensity(e) > 0.5f, e.name());
            for (int i = 1; i < 40; i++) s.decay();   // 40 steps of 100 ticks ≈ 3.3 min
            // Exactly zero, not just small, so decay ends at zero instead of only approaching it.
            assertEquals(0f, s.getIntensity(e), e.name());
        }
    }
}
