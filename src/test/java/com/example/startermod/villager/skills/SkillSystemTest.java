/*
 * Tests SkillSystem's practice growth, mastery reporting and NBT round trips. Every system is
 * built from a personality randomized with a fixed seed, so levels from separate fresh() systems
 * can be compared directly.
 */
package com.example.startermod.villager.skills;

import com.example.startermod.villager.personality.Personality;

import java.util.Random;
import java.util.Set;

import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SkillSystemTest {

    private static SkillSystem fresh() {
        return new SkillSystem(Personality.randomize(new Random(9)));
    }

    @Test
    void practiceRaisesWithDiminishingReturnsUpToOne() {
        SkillSystem s = fresh();
        float l0 = s.getLevel(SkillType.MINING);
        s.practice(SkillType.MINING);
        float firstGain = s.getLevel(SkillType.MINING) - l0;
        assertTrue(firstGain > 0f);
        for (int i = 0; i < 500; i++) s.practice(SkillType.MINING);
        float l1 = s.getLevel(SkillType.MINING);
        s.practice(SkillType.MINING);
        // After 500 more practices, a single step must gain less than the very first step did,
        // which shows diminishing returns.
        assertTrue(s.getLevel(SkillType.MINING) - l1 < firstGain);
        for (int i = 0; i < 20000; i++) s.practice(SkillType.MINING);
        assertTrue(s.getLevel(SkillType.MINING) <= 1f);
        // Near level 1 the speed reaches 2, within 0.01.
        assertEquals(2f, s.getSpeed(SkillType.MINING), 0.01f);
    }

    @Test
    void masteryIsReportedOnceAndBestSkillFollowsPractice() {
        SkillSystem s = fresh();
        assertNotNull(s.getBestSkill());
        assertTrue(s.consumeJustMastered().isEmpty());
        while (s.getLevel(SkillType.FISHING) < 0.85f) s.practice(SkillType.FISHING);
        assertEquals(Set.of(SkillType.FISHING), s.consumeJustMastered());
        assertTrue(s.consumeJustMastered().isEmpty());
        s.practice(SkillType.FISHING);
        assertTrue(s.consumeJustMastered().isEmpty());
        assertEquals(SkillType.FISHING, s.getBestSkill());
    }

    @Test
    void nbtRoundTripsEveryLevelAndEmptyTagKeepsDefaults() {
        SkillSystem s = fresh();
        for (SkillType t : SkillType.values()) {
            // Practising 40 × ordinal times gives each skill a different level; the first type
            // gets no practice and stays at its starting level.
            for (int i = 0; i < 40 * t.ordinal(); i++) s.practice(t);
        }
        SkillSystem loaded = fresh(), untouched = fresh();
        loaded.loadFromNbt(s.toNbt());
        untouched.loadFromNbt(new class_2487());
        for (SkillType t : SkillType.values()) {
            assertEquals(s.getLevel(t), loaded.getLevel(t));
            assertEquals(fresh().getLevel(t), untouched.getLevel(t));
        }
        // Loading sets the levels without queueing any mastery announcements.
        assertTrue(loaded.consumeJustMastered().isEmpty());
    }
}
