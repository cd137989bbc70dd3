/*
 * Tests a villager's psychology built from a personality and a new emotion state. It covers stress
 * bounds and a grief that walks through five stages and ends sooner with therapy. It checks grudge
 * tiers, caps, release, decay and vendetta cooldowns, and traumas that deepen on repeats and ease
 * with therapy. It also covers an ideology chosen from traits, and NBT persistence with empty-tag
 * defaults.
 */
package com.example.startermod.villager.psychology;

import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem.GriefStage;
import com.example.startermod.villager.psychology.PsychologySystem.GrudgeTier;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PsychologySystemTest {

    private static final UUID A = new UUID(1, 1);

    /** Every trait at the neutral 0.5 unless given as key/value pairs ("A", 0.9f ...). */
    private static PsychologySystem psych(Object... traits) {
        class_2487 tag = new class_2487();
        // Even indices must be String keys and odd ones Float values; anything else fails the
        // casts with ClassCastException.
        for (int i = 0; i < traits.length; i += 2) tag.method_10548((String) traits[i], (Float) traits[i + 1]);
        return new PsychologySystem(Personality.fromNbt(tag), new EmotionState());
    }

    @Test
    void stressStaysWithinZeroToOne() {
        PsychologySystem p = psych();
        // Stress clamps at 1 going up and at 0 going down.
        p.addStress(1.5f);
        assertEquals(1f, p.getStress());
        p.relieveStress(3f);
        assertEquals(0f, p.getStress());
    }

    @Test
    void griefPassesThroughEveryStageInOrderThenEnds() {
        PsychologySystem p = psych();
        p.beginGrief(0.5f);
        List<GriefStage> seen = new ArrayList<>(List.of(p.getGriefStage()));
        // The 5000-tick cap ends the loop even if grief never finishes; each stage change is
        // recorded once.
        for (int i = 0; i < 5000 && p.getGriefStage() != GriefStage.NONE; i++) {
            p.tick();
            if (seen.get(seen.size() - 1) != p.getGriefStage()) seen.add(p.getGriefStage());
            // During ACCEPTANCE the villager no longer counts as grieving, although the stage is
            // not yet NONE.
            if (p.getGriefStage() == GriefStage.ACCEPTANCE) assertFalse(p.isGrieving());
        }
        assertEquals(List.of(GriefStage.DENIAL, GriefStage.ANGER, GriefStage.BARGAINING,
                GriefStage.DEPRESSION, GriefStage.ACCEPTANCE, GriefStage.NONE), seen);
    }

    @Test
    void therapyShortensGrief() {
        PsychologySystem alone = psych(), comforted = psych();
        alone.beginGrief(0.8f);
        comforted.beginGrief(0.8f);
        int a = 0, c = 0;
        while (alone.getGriefStage() != GriefStage.NONE) { alone.tick(); a++; }
        // Therapy of 0.05 every tick must end the 0.8 grief in fewer ticks than grieving alone.
        while (comforted.getGriefStage() != GriefStage.NONE) { comforted.tick(); comforted.receiveTherapy(0.05f); c++; }
        assertTrue(c < a, c + " vs " + a);
    }

    @Test
    void grudgeTiersRiseWithTheGrudge() {
        PsychologySystem p = psych();
        // 0.25 stays NONE while 0.3 already resents, so the first threshold lies above 0.25 and no
        // higher than 0.3.
        assertEquals(GrudgeTier.NONE, p.tierOf(0.25f));
        assertEquals(GrudgeTier.RESENT, p.tierOf(0.3f));
        assertEquals(GrudgeTier.VENDETTA, p.tierOf(0.7f));
        assertEquals(GrudgeTier.ENEMY, p.tierOf(0.85f));
        // Both calls add to the same grudge: 0.6 + 0.6 clamps to 1, which is ENEMY.
        p.addVillagerGrudge(A, 0.6f);
        p.addGrudge(A, 0.6f);
        assertEquals(1f, p.getGrudge(A));
        assertEquals(GrudgeTier.ENEMY, p.tierFor(A));
    }

    @Test
    void grudgeIsCappedReleasedAndFadesAway() {
        PsychologySystem p = psych();
        p.addGrudge(A, 0.375f);
        // Capping the 0.375 grudge at 0.3 lowers it to exactly 0.3.
        p.capGrudge(A, 0.3f);
        assertEquals(0.3f, p.getGrudge(A), 1e-6);
        assertEquals(A, p.getWorstGrudge());
        p.catharticRelease(A);
        assertTrue(p.getGrudge(A) < 0.3f);
        // 1000 ticks wear the remaining grudge down to 0, after which there is no worst grudge
        // left.
        for (int i = 0; i < 1000; i++) p.tick();
        assertEquals(0f, p.getGrudge(A));
        assertNull(p.getWorstGrudge());
    }

    @Test
    void vendettaWaitsForItsCooldown() {
        PsychologySystem p = psych();
        assertTrue(p.canPursueVendetta(A, 0));
        // After an attempt at 1000, a try at 2000 is refused and one at 3400 is allowed, so the
        // cooldown ends after more than 1000 ticks and no later than 2400.
        p.recordVendettaAttempt(A, 1000);
        assertFalse(p.canPursueVendetta(A, 2000));
        assertTrue(p.canPursueVendetta(A, 3400));
    }

    @Test
    void repeatedTraumaDeepensAndTherapyHealsIt() {
        PsychologySystem p = psych();
        p.addTrauma("attacked", 0, 0.4f);
        // A repeat of attacked merges into the first trauma, raising it from 0.4 to 0.6, while the
        // different cause adds a second entry.
        p.addTrauma("attacked", 100, 0.4f);
        p.addTrauma("witnessed_death", 100, 0.5f);
        assertEquals(2, p.getTraumas().size());
        assertEquals(0.6f, p.getTraumas().get(0).getEffectiveSeverity(), 1e-6);
        // A large dose of therapy lowers that merged severity.
        p.receiveTherapy(100f);
        assertTrue(p.getTraumas().get(0).getEffectiveSeverity() < 0.6f);
    }

    @Test
    void agreeableTimidVillagerBecomesPacifist() {
        // High agreeableness and neuroticism with low bravery give PACIFIST, while all-neutral
        // traits give NEUTRAL.
        PsychologySystem pacifist = psych("A", 0.95f, "N", 0.9f, "bravery", 0.2f);
        assertEquals(PsychologySystem.Ideology.PACIFIST, pacifist.getIdeology());
        assertEquals(PsychologySystem.Ideology.NEUTRAL, psych().getIdeology());
    }

    @Test
    void stateSurvivesNbtRoundTrip() {
        PsychologySystem p = psych("A", 0.95f, "N", 0.9f, "bravery", 0.2f);
        p.addStress(0.4f);
        p.addShame(0.2f);
        p.addGrudge(A, 0.7f);
        p.addLoyalty(A, 0.3f);
        p.recordVendettaAttempt(A, 500);
        p.addTrauma("betrayed", 10, 0.8f);
        p.beginGrief(0.9f);
        // 200 ticks move grief and the other values forward before saving.
        for (int i = 0; i < 200; i++) p.tick();

        PsychologySystem q = psych();
        // q starts from a neutral personality, so a PACIFIST ideology after loading must come from
        // the saved state.
        q.loadFromNbt(p.toNbt());
        assertEquals(p.getStress(), q.getStress());
        assertEquals(p.getMorale(), q.getMorale());
        assertEquals(p.getPride(), q.getPride());
        assertEquals(p.getGrudge(A), q.getGrudge(A));
        assertEquals(p.getLoyalty(A), q.getLoyalty(A));
        // The vendetta attempt at 500 is still cooling down at 600 after reload.
        assertFalse(q.canPursueVendetta(A, 600));
        assertEquals(p.getGriefStage(), q.getGriefStage());
        assertEquals("betrayed", q.getTraumas().get(0).cause);
        assertEquals(p.getTraumas().get(0).getEffectiveSeverity(), q.getTraumas().get(0).getEffectiveSeverity());
        assertEquals(PsychologySystem.Ideology.PACIFIST, q.getIdeology());
    }

    @Test
    void emptyTagLoadsDefaults() {
        PsychologySystem fresh = psych(), loaded = psych();
        // Defaults after an empty load are compared with a system that never loaded at all.
        loaded.loadFromNbt(new class_2487());
        assertEquals(fresh.getStress(), loaded.getStress());
        assertEquals(fresh.getMorale(), loaded.getMorale());
        assertEquals(fresh.getPride(), loaded.getPride());
        assertEquals(GriefStage.NONE, loaded.getGriefStage());
        assertEquals(PsychologySystem.Ideology.NEUTRAL, loaded.getIdeology());
        assertTrue(loaded.getTraumas().isEmpty());
    }
}
