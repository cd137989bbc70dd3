/*
 * Tests FamilySystem, the per-villager side of a couple. Courtship and marriage go through static
 * beginCourtship and advance calls on both partners, and children are limited by a family cap, a
 * village population cap and an interval. It also covers kinship, what happens on a partner's or
 * child's death, and NBT save and load. Most tests build FamilySystem with null first arguments
 * and no world; one builds real villagers through SmartVillagerManager to check inherited genes.
 * Tests change fields of the shared SapienceConfig, so the original values are kept and restored
 * after each test.
 */
package com.example.startermod.villager.family;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem.MarriageState;
import com.example.startermod.villager.genetics.Genome;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The couple's transitions without a world; seeking and spawning need the stand-in world. */
class FamilySystemTest {
    /**
     * JUnit creates a new instance for each test, so these originals are read before that test's
     * changes.
     */
    private final SapienceConfig cfg = SapienceConfig.get();
    private final int maxChildren = cfg.maxChildrenPerFamily, maxPop = cfg.maxVillagePopulation;
    private final double pacing = cfg.familyPacing;
    private final UUID idA = UUID.randomUUID(), idB = UUID.randomUUID();
    private final SocialNetwork netA = new SocialNetwork();
    private final EmotionState moodA = new EmotionState();
    /**
     * a's network and mood sit in fields so tests can read its relationships and sadness; b uses
     * its own.
     */
    private final FamilySystem a = new FamilySystem(null, null, netA, moodA), b = family();

    private static FamilySystem family() {
        return new FamilySystem(null, null, new SocialNetwork(), new EmotionState());
    }

    @AfterEach
    void restore() {
        cfg.maxChildrenPerFamily = maxChildren;
        cfg.maxVillagePopulation = maxPop;
        cfg.familyPacing = pacing;
    }

    private void marry() {
        // Marrying sets pacing to 1.0 and moves both sides straight to MARRIED with advance.
        cfg.familyPacing = 1.0;
        FamilySystem.beginCourtship(a, idA, b, idB);
        FamilySystem.advance(a, b, MarriageState.MARRIED);
    }

    @Test
    void courtshipPairsBothAsRomanticPartnersAndBreakingOffUndoesIt() {
        // beginCourtship puts both sides in COURTING with each other's id as partner.
        FamilySystem.beginCourtship(a, idA, b, idB);
        assertEquals(MarriageState.COURTING, a.getMarriageState());
        assertEquals(idB, a.getPartnerId());
        assertEquals(idA, b.getPartnerId());
        assertTrue(b.shouldBeNearPartner());
        assertFalse(a.isAvailable());
        // single is called on a only; only a's state is checked afterwards.
        a.single();
        assertNull(a.getPartnerId());
        assertEquals(MarriageState.SINGLE, a.getMarriageState());
    }

    @Test
    void childrenStopAtTheFamilyAndVillageCapsAndWaitTheInterval() {
        cfg.maxChildrenPerFamily = 2;
        cfg.maxVillagePopulation = 50;
        // childAllowed takes the current tick and a population supplier; without a marriage it is
        // false even with room.
        assertFalse(a.childAllowed(0, () -> 10), "not married");
        marry();
        assertTrue(a.childAllowed(0, () -> 10));
        // A population of 50 against a maximum of 50 already counts as full.
        assertFalse(a.childAllowed(0, () -> 50), "village full");
        FamilySystem kid = family();
        UUID kidId = UUID.randomUUID();
        // welcomeChild at tick 0 records the child on both parents, sets the child's parents and
        // adds a FAMILY relationship in a's network.
        FamilySystem.welcomeChild(a, idA, b, idB, kid, kidId, 0);
        assertEquals(List.of(kidId), b.getChildren());
        assertEquals(idA, kid.getParentA());
        assertEquals(Relationship.Type.FAMILY, netA.get(kidId).getType());
        // 1000 ticks after the last child is less than CHILD_INTERVAL, so it is refused.
        assertFalse(a.childAllowed(1000, () -> 10), "too soon");
        // Exactly CHILD_INTERVAL after the last child is allowed, so the boundary counts as
        // waited.
        assertTrue(a.childAllowed(FamilySystem.CHILD_INTERVAL, () -> 10));
        FamilySystem.welcomeChild(a, idA, b, idB, family(), UUID.randomUUID(), FamilySystem.CHILD_INTERVAL);
        // Two children reach the cap of 2, so no wait is long enough.
        assertFalse(a.childAllowed(10 * FamilySystem.CHILD_INTERVAL, () -> 10), "family cap");
    }

    @Test
    void aChildsGenesLieBetweenItsParents() {
        // This test needs a world and the manager, because tryHaveChild creates the child as a
        // villager with its own brain.
        class_3218 world = new class_3218(null);
        SmartVillagerManager mgr = SmartVillagerManager.getInstance();
        VillagerBrain[] p = new VillagerBrain[2];
        for (int i = 0; i < 2; i++) {
            class_1646 v = class_1299.field_6077.create(world);
            world.method_8649(v);
            p[i] = mgr.getOrCreateBrain(v);
            class_2487 genes = new class_2487();
            genes.method_10548("warmth", 0.2f * i);
            // Parent 0 has warmth 0 and vigor 0.8, and parent 1 has warmth 0.2 and vigor 1.0; the
            // child must lie strictly between, so warmth is in (0, 0.2) and vigor in (0.8, 1).
            genes.method_10548("vigor", 0.8f + 0.2f * i);
            p[i].setGenome(Genome.fromNbt(genes));
        }
        FamilySystem fa = p[0].getFamilySystem(), fb = p[1].getFamilySystem();
        FamilySystem.beginCourtship(fa, p[0].getVillager().method_5667(), fb, p[1].getVillager().method_5667());
        FamilySystem.advance(fa, fb, MarriageState.MARRIED);

        assertTrue(fa.tryHaveChild());
        // The child's genome is reached through its brain, found by the first child id recorded on
        // the parent.
        Genome child = mgr.getBrain(fa.getChildren().get(0)).getGenome();
        // Clearing before the assertions keeps brains out of the shared manager even when an
        // assertion fails.
        mgr.clear();
        assertTrue(child.warmth() > 0f && child.warmth() < 0.2f, "warmth " + child.warmth());
        assertTrue(child.getVigor() > 0.8f && child.getVigor() < 1f, "vigor " + child.getVigor());
    }

    @Test
    void siblingsParentsAndChildrenAreKin() {
        marry();
        FamilySystem kid1 = family(), kid2 = family();
        UUID k1 = UUID.randomUUID(), k2 = UUID.randomUUID();
        FamilySystem.welcomeChild(a, idA, b, idB, kid1, k1, 0);
        FamilySystem.welcomeChild(a, idA, b, idB, kid2, k2, 0);
        // Siblings share parents, so they are kin, and parent and child are kin in both
        // directions; a stranger with a fresh family is not.
        assertTrue(kid1.isKin(k2, kid2));
        assertTrue(kid1.isKin(idA, a));
        assertTrue(a.isKin(k1, kid1));
        assertFalse(kid1.isKin(UUID.randomUUID(), family()));
    }

    @Test
    void partnerDeathWidowsTheMarriedOnceAndFreesSuitors() {
        marry();
        a.onPartnerDeath();
        float sadness = moodA.getIntensity(Emotion.SADNESS);
        // A second call must change nothing: the sadness from the first call stays the same.
        a.onPartnerDeath();
        assertEquals(MarriageState.WIDOWED, a.getMarriageState());
        assertNull(a.getPartnerId());
        assertEquals(sadness, moodA.getIntensity(Emotion.SADNESS), "second call is a no-op");
        // A widow is not available right away.
        assertFalse(a.isAvailable(), "still mourning");

        FamilySystem c = family(), d = family();
        // c is only courting, so a partner's death returns c to SINGLE instead of WIDOWED.
        FamilySystem.beginCourtship(c, UUID.randomUUID(), d, UUID.randomUUID());
        c.onPartnerDeath();
        assertEquals(MarriageState.SINGLE, c.getMarriageState());
    }

    @Test
    void childDeathRemovesTheChild() {
        marry();
        UUID kid = UUID.randomUUID();
        FamilySystem.welcomeChild(a, idA, b, idB, family(), kid, 0);
        // Removing the same child twice does no harm; only a's list changes, and b keeps its
        // record.
        a.onChildDeath(kid);
        a.onChildDeath(kid);
        assertTrue(a.getChildren().isEmpty());
        assertEquals(1, b.getChildren().size());
    }

    @Test
    void nbtRoundTripAndEmptyTagGivesASingleVillager() {
        marry();
        FamilySystem kid = family();
        UUID kidId = UUID.randomUUID();
        FamilySystem.welcomeChild(a, idA, b, idB, kid, kidId, 500);
        FamilySystem l = family();
        l.loadFromNbt(a.toNbt());
        assertEquals(MarriageState.MARRIED, l.getMarriageState());
        assertEquals(idB, l.getPartnerId());
        assertEquals(List.of(kidId), l.getChildren());
        // The last child was born at tick 500, so at 600 only 100 ticks have passed; the loaded
        // interval still refuses a child.
        assertFalse(l.childAllowed(600, () -> 1), "child interval survives");
        FamilySystem lk = family();
        // The child's parent ids are saved and loaded too.
        lk.loadFromNbt(kid.toNbt());
        assertEquals(idB, lk.getParentB());
        // Loading an empty tag into a filled object resets everything, so loading replaces the
        // state rather than merging into it.
        l.loadFromNbt(new class_2487());
        assertEquals(MarriageState.SINGLE, l.getMarriageState());
        assertNull(l.getPartnerId());
        assertTrue(l.getChildren().isEmpty());
    }
}
