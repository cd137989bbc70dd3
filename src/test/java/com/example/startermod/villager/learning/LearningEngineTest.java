/*
 * Tests a reward-driven confidence table keyed by a context string and an action name. Unseen
 * pairs read NEUTRAL_CONFIDENCE. Positive rewards lift confidence further with repetition but
 * never above 1, and repeated negative rewards drive it to 0. The table survives an NBT round
 * trip, and an empty tag restores neutral values.
 */
package com.example.startermod.villager.learning;

import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LearningEngineTest {

    @Test
    void confidenceFollowsRewardsAndGrowsWithExperience() {
        LearningEngine l = new LearningEngine();
        assertEquals(LearningEngine.NEUTRAL_CONFIDENCE, l.getActionConfidence("day", "FARM"));
        l.learnFromObservation("day", "FARM", 0.5f);
        float once = l.getActionConfidence("day", "FARM");
        for (int i = 0; i < 30; i++) l.learnFromObservation("day", "FARM", 0.5f);
        float often = l.getActionConfidence("day", "FARM");
        assertTrue(once > LearningEngine.NEUTRAL_CONFIDENCE && often > once && often <= 1f);
        for (int i = 0; i < 30; i++) l.learnFromObservation("night", "MINE", -0.5f);
        // Thirty rewards of -0.5 bring night/MINE to exactly 0, the floor.
        assertEquals(0f, l.getActionConfidence("night", "MINE"));
        // Learning MINE under night leaves FARM under night at neutral, so entries are kept per
        // pair, not per context.
        assertEquals(LearningEngine.NEUTRAL_CONFIDENCE, l.getActionConfidence("night", "FARM"));
    }

    @Test
    void learningSurvivesNbtRoundTripAndEmptyTagForgets() {
        LearningEngine l = new LearningEngine();
        l.learnFromObservation("need_HUNGER", "EAT", 0.4f);
        l.learnFromObservation("danger_hurt", "FIGHT", -0.5f);
        LearningEngine loaded = new LearningEngine();
        loaded.loadFromNbt(l.toNbt());
        assertEquals(l.getActionConfidence("need_HUNGER", "EAT"), loaded.getActionConfidence("need_HUNGER", "EAT"));
        assertEquals(l.getActionConfidence("danger_hurt", "FIGHT"), loaded.getActionConfidence("danger_hurt", "FIGHT"));
        // An empty tag must drop the entries loaded just before.
        loaded.loadFromNbt(new class_2487());
        assertEquals(LearningEngine.NEUTRAL_CONFIDENCE, loaded.getActionConfidence("need_HUNGER", "EAT"));
    }
}
