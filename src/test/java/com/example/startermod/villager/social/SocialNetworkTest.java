package com.example.startermod.villager.social;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2487;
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
        assertTrue(r.getOverallDisposition() < 0f);
    }

    @Test
    void tierCrossingsAreQueuedOnceAndBounded() {
        SocialNetwork n = new SocialNetwork();
        UUID id = UUID.randomUUID();
        for (int i = 0; i < 3; i++) n.getOrCreate(id).onGift(3f);
        n.tick(200);
        assertEquals(List.of(new SocialNetwork.TierShift(id, 0, 2)), n.drainTierShifts());
        n.tick(400);
        assertTrue(n.drainTierShifts().isEmpty());
        for (int i = 0; i < 20; i++) n.getOrCreate(UUID.randomUUID()).onHurt(1f);
        n.tick(600);
        List<SocialNetwork.TierShift> shifts = n.drainTierShifts();
        assertEquals(SocialNetwork.MAX_QUEUED_SHIFTS, shifts.size());
        assertEquals(-1, shifts.get(0).to());
    }

    @Test
    void neglectedBondsFadeOnlyAfterADay() {
        SocialNetwork n = new SocialNetwork();
        Relationship r = n.getOrCreate(UUID.randomUUID());
        r.onGift(3f);
        float warm = r.getAffection();
        for (int i = 0; i < 120; i++) n.tick(i);
        assertEquals(warm, r.getAffection());
        for (int i = 0; i < 200; i++) n.tick(i);
        assertTrue(r.getAffection() < warm);
    }

    @Test
    void friendsAreThoseAboveThePointThreeBandButPlayersAreNoBestFriend() {
        SocialNetwork n = new SocialNetwork();
        UUID friend = UUID.randomUUID();
        n.getOrCreate(friend).onGift(3f);
        n.getOrCreate(UUID.randomUUID()).onPositiveInteraction(0.05f);
        assertEquals(List.of(friend), n.getFriends());
        // no brain is registered for this id, so it is not a villager to seek out
        assertNull(n.getBestFriend());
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
        assertTrue(m.drainTierShifts().isEmpty());

        m.loadFromNbt(new class_2487());
        assertEquals(0, m.getRelationshipCount());
    }
}
