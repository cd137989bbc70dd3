/*
 * Tests beliefs held about subjects keyed by UUID and topic. Beliefs come from first-hand
 * witnessing or from discounted hearsay, and together they set a sentiment score. The system picks
 * gossip to share with a listener, decays hearsay sooner than witnessed beliefs, and persists
 * beliefs through NBT, where loading replaces what was held.
 */
package com.example.startermod.villager.knowledge;

import com.example.startermod.villager.knowledge.KnowledgeSystem.Belief;
import com.example.startermod.villager.knowledge.KnowledgeSystem.Topic;

import java.util.UUID;

import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class KnowledgeSystemTest {
    private final UUID player = UUID.randomUUID();

    @Test
    void witnessedBeliefsAreKnownAndColourSentiment() {
        KnowledgeSystem k = new KnowledgeSystem();
        k.witness(player, Topic.IS_KIND, 10);
        assertTrue(k.knows(player, Topic.IS_KIND));
        assertFalse(k.knows(player, Topic.DANGEROUS));
        // One kind act must lift sentiment above 0.15. Two harmful topics then pull it below -0.15
        // without going under -1.
        assertTrue(k.sentimentToward(player) > 0.15f);
        k.witness(player, Topic.HARMED_VILLAGER, 20);
        k.witness(player, Topic.DANGEROUS, 20);
        assertTrue(k.sentimentToward(player) < -0.15f);
        assertTrue(k.sentimentToward(player) >= -1f);
        // Three distinct topics about one subject count as three beliefs.
        assertEquals(3, k.beliefCount());
    }

    @Test
    void hearsayIsDiscountedAndNeverOverridesWhatWasSeen() {
        KnowledgeSystem k = new KnowledgeSystem();
        // hear reports whether anything changed: a 0.5 rumour is new, a weaker 0.4 one adds
        // nothing, and a full-confidence one strengthens it.
        assertTrue(k.hear(player, Topic.DANGEROUS, 0.5f, 0));
        assertFalse(k.hear(player, Topic.DANGEROUS, 0.4f, 0), "weaker rumour adds nothing");
        assertTrue(k.hear(player, Topic.DANGEROUS, 1f, 0));
        k.witness(player, Topic.IS_KIND, 0);
        // A topic already witnessed rejects hearsay even at confidence 1.
        assertFalse(k.hear(player, Topic.IS_KIND, 1f, 0));
        assertTrue(k.knows(player, Topic.DANGEROUS));
    }

    @Test
    void gossipSkipsTheHearerAndWhatTheyKnowAndFadesOverHops() {
        UUID hearerId = UUID.randomUUID();
        KnowledgeSystem teller = new KnowledgeSystem(), hearer = new KnowledgeSystem();
        teller.witness(hearerId, Topic.HARMED_VILLAGER, 0);
        // The teller's only belief is about the hearer themself, so there is nothing to offer.
        assertNull(teller.pickGossipFor(hearer, hearerId));
        teller.witness(player, Topic.GOOD_WORKER, 0);
        teller.witness(player, Topic.HARMED_VILLAGER, 0);
        // Of GOOD_WORKER and HARMED_VILLAGER, the teller offers HARMED_VILLAGER first.
        Belief b = teller.pickGossipFor(hearer, hearerId);
        assertEquals(Topic.HARMED_VILLAGER, b.topic, "the most charged news goes first");
        assertTrue(hearer.hear(b.subject, b.topic, b.confidence, 0));
        // Once the hearer holds HARMED_VILLAGER, the next pick moves on to what the hearer still
        // lacks.
        assertEquals(Topic.GOOD_WORKER, teller.pickGossipFor(hearer, hearerId).topic);

        KnowledgeSystem from = new KnowledgeSystem();
        from.witness(player, Topic.DIED, 0);
        int hops = 0;
        Belief next;
        // Each hop retells the belief to a brand-new system through hear until pickGossipFor
        // returns null. The chain must end within 3 to 8 hops, so retelling has to wear the rumour
        // out.
        while ((next = from.pickGossipFor(new KnowledgeSystem(), hearerId)) != null) {
            KnowledgeSystem to = new KnowledgeSystem();
            to.hear(next.subject, next.topic, next.confidence, 0);
            from = to;
            hops++;
        }
        assertTrue(hops >= 3 && hops <= 8, "rumour died after " + hops + " hops");
    }

    @Test
    void hearsayFadesFasterAndFaintBeliefsAreForgotten() {
        KnowledgeSystem k = new KnowledgeSystem();
        UUID other = UUID.randomUUID();
        k.witness(player, Topic.IS_KIND, 0);
        k.hear(other, Topic.IS_KIND, 1f, 0);
        // After 250 decay steps the witnessed belief remains while the full-confidence hearsay is
        // gone; 400 more remove both.
        for (int i = 0; i < 250; i++) k.decay();
        assertTrue(k.knows(player, Topic.IS_KIND));
        assertFalse(k.knows(other, Topic.IS_KIND));
        for (int i = 0; i < 400; i++) k.decay();
        assertEquals(0, k.beliefCount());
    }

    @Test
    void nbtRoundTripKeepsBeliefsAndEmptyTagKnowsNothing() {
        KnowledgeSystem k = new KnowledgeSystem();
        k.witness(player, Topic.DANGEROUS, 5);
        k.hear(player, Topic.IS_KIND, 0.9f, 6);
        KnowledgeSystem l = new KnowledgeSystem();
        l.witness(UUID.randomUUID(), Topic.DIED, 0);
        // l holds an unrelated belief before loading, so a count of 2 shows that loading replaces
        // beliefs rather than adding to them.
        l.loadFromNbt(k.toNbt());
        assertEquals(2, l.beliefCount());
        assertEquals(k.sentimentToward(player), l.sentimentToward(player), 1e-6);
        // DANGEROUS keeps its witnessed status after reload, so hearsay at confidence 1 is still
        // refused.
        assertFalse(l.hear(player, Topic.DANGEROUS, 1f, 7), "first-hand flag survives");
        l.loadFromNbt(new class_2487());
        assertEquals(0, l.beliefCount());
    }
}
