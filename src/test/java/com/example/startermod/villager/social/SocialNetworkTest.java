/*
 * Tests how SocialNetwork looks up and creates relationships. It also covers the queue of tier
 * changes that tick(time) fills and drainTierShifts() empties, the fading of neglected bonds,
 * friend selection and NBT round trips. The friend test registers a villager brain in the shared
 * SmartVillagerManager and removes it afterwards.
 */
package com.example.startermod.villager.social;

import com.example.startermod.villager.brain.SmartVillagerManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SocialNetworkTest {

    @Test
    void getNeverCreatesAndNewcomersStartFromStrangerTrust() {
        SocialNetwork n = new SocialNetwork();
        n.setStrangerBaseTrust(-0.1f);
        UUID id = UUID.randomUUID();
        assertNull(n.get(id));
        assertEquals(0, n.getRelationshipCount());
        Relationship r = n.getOrCreate(id);
        assertSame(r, n.getOrCreate(id));
        assertSame(r, n.get(id));
        // The relationship starts from the -0.1 stranger trust that was set before it was created,
        // so it begins below zero.
        assertTrue(r.getOverallDisposition() < 0f);
    }

    @Test
    void tierCrossingsAreQueuedOnceAndBounded() {
        SocialNetwork n = new SocialNetwork();
        UUID id = UUID.randomUUID();
        for (int i = 0; i < 3; i++) n.getOrCreate(id).onGift(3f);
        n.tick(200);
        // Three gifts of 3 move the bond from tier 0 to tier 2, and the next tick queues this as
        // one shift.
        assertEquals(List.of(new SocialNetwork.TierShift(id, 0, 2)), n.drainTierShifts());
        n.tick(400);
        assertTrue(n.drainTierShifts().isEmpty());
        for (int i = 0; i < 20; i++) n.getOrCreate(UUID.randomUUID()).onHurt(1f);
        n.tick(600);
        List<SocialNetwork.TierShift> shifts = n.drainTierShifts();
        // Twenty relationships turned hostile produce more shifts than the queue holds, so it
        // stops at MAX_QUEUED_SHIFTS.
        assertEquals(SocialNetwork.MAX_QUEUED_SHIFTS, shifts.size());
        assertEquals(-1, shifts.get(0).to());
    }

    @Test
    void neglectedBondsFadeOnlyAfterADay() {
        SocialNetwork n = new SocialNetwork();
        Relationship r = n.getOrCreate(UUID.randomUUID());
        r.onGift(3f);
        float warm = r.getAffection();
        for (int i = 0; i < 120; i++) n.tick(i * 200L);
        assertEquals(warm, r.getAffection());
        // Ticks 0 through 23800 left the affection untouched; this tick at 24000 is the first one
        // that fades it.
        n.tick(120 * 200L);
        assertTrue(r.getAffection() < warm);
    }

    @Test
    void friendsAreThoseAboveThePointThreeBandButPlayersAreNoBestFriend() {
        SocialNetwork n = new SocialNetwork();
        class_1646 v = new class_1646(class_1299.field_6077, new class_3218(null));
        SmartVillagerManager.getInstance().getOrCreateBrain(v);
        UUID villager = v.method_5667(), player = UUID.randomUUID(); // no brain is registered for the player
        n.getOrCreate(villager).onGift(2f);
        n.getOrCreate(player).onGift(3f);
        n.getOrCreate(UUID.randomUUID()).onGift(1f);
        assertEquals(List.of(villager, player), n.getFriends());
        // The player received the larger gift, yet only the villager, which has a brain, becomes
        // best friend; the gift of 1 falls below the friend band.
        assertEquals(villager, n.getBestFriend());
        SmartVillagerManager.getInstance().removeBrain(villager);
    }

    @Test
    void nbtRoundTripKeepsEveryBondAndRaisesNoFalseShifts() {
        SocialNetwork n = new SocialNetwork();
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        Relationship ra = n.getOrCreate(a);
        ra.onGift(3f);
        ra.onBetrayal();
        ra.noteContact(1234L);
        n.getOrCreate(b).setKin(Relationship.Type.FAMILY);

        SocialNetwork m = new SocialNetwork();
        // m already holds one unrelated bond; loading replaces it, so the count afterwards is 2,
        // not 3.
        m.getOrCreate(UUID.randomUUID());
        m.loadFromNbt(n.toNbt());
        assertEquals(2, m.getRelationshipCount());
        Relationship la = m.get(a);
        assertEquals(ra.getOverallDisposition(), la.getOverallDisposition(), 1e-6);
        assertEquals(ra.getFamiliarity(), la.getFamiliarity(), 1e-6);
        assertEquals(ra.getInteractionCount(), la.getInteractionCount());
        assertEquals(1234L, la.getLastInteraction());
        assertTrue(la.wasBetrayed());
        assertEquals(Relationship.Type.FAMILY, m.get(b).getType());
        m.tick(0);
        // The tiers restored by loading act as the baseline, so the first tick reports no change.
        assertTrue(m.drainTierShifts().isEmpty());

        m.loadFromNbt(new class_2487());
        assertEquals(0, m.getRelationshipCount());
    }
}
