/*
 * Tests how a Relationship taken from a fresh SocialNetwork responds to gifts, hurt, betrayal,
 * neutral contact and kin bonds. It also checks that socialBondSpeed in the shared config scales
 * each change. Disposition is expected to stay between -1 and 1 throughout.
 */
package com.example.startermod.villager.social;

import com.example.startermod.config.SapienceConfig;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RelationshipTest {

    private static Relationship fresh() { return new SocialNetwork().getOrCreate(UUID.randomUUID()); }

    @Test
    void bigGiftsReachDevotionQuicklyAndSmallOnesStillWarm() {
        Relationship r = fresh();
        for (int i = 0; i < 3; i++) r.onGift(3.0f);
        // Three gifts of 3.0 must lift the disposition to at least 0.65.
        assertTrue(r.getOverallDisposition() >= 0.65f, "kindtest needs 0.65");
        Relationship s = fresh();
        float before = s.getOverallDisposition();
        s.onGift(0.03f);
        assertTrue(s.getOverallDisposition() > before);
        for (int i = 0; i < 200; i++) s.onGift(3.0f);
        assertTrue(s.getOverallDisposition() <= 1f);
    }

    @Test
    void hurtAndNegativeInteractionsTurnHostileWithinBounds() {
        Relationship r = fresh();
        r.onHurt(0.3f);
        assertTrue(r.getOverallDisposition() < 0f);
        for (int i = 0; i < 100; i++) r.onNegativeInteraction(1f);
        // A hundred strong negative interactions pin the disposition at -1, which classifies the
        // bond as ENEMY.
        assertEquals(-1f, r.getOverallDisposition(), 1e-4);
        assertEquals(Relationship.Type.ENEMY, r.getType());
    }

    @Test
    void betrayalSticksUntilTrustIsRebuilt() {
        Relationship r = fresh();
        r.onGift(3f);
        r.onGift(3f);
        assertTrue(r.wouldDefend());
        float trusted = r.getOverallDisposition();
        r.onBetrayal();
        assertTrue(r.wasBetrayed());
        assertFalse(r.wouldDefend());
        // Betrayal costs more than 0.3 of disposition and also removes the willingness to defend.
        assertTrue(r.getOverallDisposition() < trusted - 0.3f);
        r.onPositiveInteraction(0.1f);
        assertTrue(r.wasBetrayed(), "one kind word does not undo a betrayal");
        for (int i = 0; i < 5; i++) r.onGift(3f);
        assertFalse(r.wasBetrayed());
    }

    @Test
    void contactBuildsFamiliarityButNotFeeling() {
        Relationship r = fresh();
        assertEquals(0, r.getInteractionCount());
        assertEquals(Relationship.Type.STRANGER, r.getType());
        for (int i = 0; i < 5; i++) r.onNeutralInteraction();
        assertEquals(5, r.getInteractionCount());
        assertTrue(r.getFamiliarity() > 0.2f);
        // Five neutral contacts raise familiarity past 0.2 and move the type to ACQUAINTANCE,
        // while the disposition stays exactly 0.
        assertEquals(0f, r.getOverallDisposition());
        assertEquals(Relationship.Type.ACQUAINTANCE, r.getType());
    }

    @Test
    void kinBondOutranksDispositionAndAlwaysDefends() {
        Relationship r = fresh();
        r.onHurt(1f);
        r.setKin(Relationship.Type.ROMANTIC_PARTNER);
        assertEquals(Relationship.Type.ROMANTIC_PARTNER, r.getType());
        assertTrue(r.wouldDefend());
        r.setKin(Relationship.Type.FRIEND);
        // Passing a non-kin type leaves no kin bond, so the type is once again derived from the
        // disposition that onHurt(1f) drove down.
        assertEquals(Relationship.Type.ENEMY, r.getType(), "only kin types can be set");
    }

    @Test
    void bondSpeedScalesChange() {
        SapienceConfig c = SapienceConfig.get();
        double old = c.socialBondSpeed;
        try {
            c.socialBondSpeed = 1.0;
            Relationship slow = fresh();
            slow.onPositiveInteraction(0.1f);
            c.socialBondSpeed = 3.0;
            Relationship fast = fresh();
            fast.onPositiveInteraction(0.1f);
            // With bond speed 3, the same 0.1 interaction gives exactly three times the affection
            // it gives at speed 1.
            assertEquals(3f * slow.getAffection(), fast.getAffection(), 1e-4);
        } finally {
            // The config is global, so the old speed is restored even when an assertion fails.
            c.socialBondSpeed = old;
        }
    }
}
