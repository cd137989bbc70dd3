package com.example.startermod.villager.knowledge;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2487;

/**
 * What one villager believes about others: seen first-hand (confidence 1) or heard as gossip (the
 * teller's confidence, discounted). Beliefs fade on every decay call, hearsay faster, and are
 * forgotten below a floor; passing a rumour on weakens it, so gossip dies out after a few hops.
 */
public class KnowledgeSystem {
    /** What a belief says about its subject; sentiment is how it colours feeling toward them. */
    public enum Topic {
        DANGEROUS(-0.5f), HARMED_VILLAGER(-0.8f), IS_KIND(0.5f), HELPED_VILLAGER(0.7f),
        GOOD_WORKER(0.3f), DIED(0f);

        public final float sentiment;

        Topic(float sentiment) { this.sentiment = sentiment; }
    }

    /** One belief about one subject. */
    public static class Belief {
        public final UUID subject;
        public final Topic topic;
        public float confidence;
        public boolean firstHand;

        Belief(UUID subject, Topic topic, float confidence, boolean firstHand) {
            this.subject = subject;
            this.topic = topic;
            this.confidence = confidence;
            this.firstHand = firstHand;
        }
    }

    /** A heard belief is held at this share of the teller's confidence. */
    static final float HEARSAY_DISCOUNT = 0.8f;
    /** Rumours weaker than this are not worth passing on. */
    static final float MIN_GOSSIP_CONFIDENCE = 0.3f;
    /** Beliefs below this are forgotten. */
    static final float FORGET_BELOW = 0.1f;
    static final float FIRST_HAND_RETAIN = 0.995f;
    static final float HEARSAY_RETAIN = 0.99f;

    private final Map<UUID, EnumMap<Topic, Belief>> beliefs = new HashMap<>();

    private Belief find(UUID subject, Topic topic) {
        EnumMap<Topic, Belief> m = beliefs.get(subject);
        return m != null ? m.get(topic) : null;
    }

    private void put(Belief b) {
        beliefs.computeIfAbsent(b.subject, k -> new EnumMap<>(Topic.class)).put(b.topic, b);
    }

    /** Saw it happen: a full-confidence first-hand belief, refreshed if already held. */
    public void witness(UUID subject, Topic topic, long now) {
        if (subject == null) return;
        put(new Belief(subject, topic, 1f, true));
    }

    /**
     * Heard it from someone. Accepted (true) only if it would raise what this villager already
     * believes; something seen first-hand is never overwritten by hearsay.
     */
    public boolean hear(UUID subject, Topic topic, float confidence, long now) {
        float c = Math.min(1f, confidence) * HEARSAY_DISCOUNT;
        Belief held = find(subject, topic);
        if (c < FORGET_BELOW || (held != null && (held.firstHand || held.confidence >= c))) return false;
        put(new Belief(subject, topic, c, false));
        return true;
    }

    public boolean knows(UUID subject, Topic topic) { return find(subject, topic) != null; }

    /** Sum of sentiment times confidence over every belief about the subject, within -1..1. */
    public float sentimentToward(UUID subject) {
        EnumMap<Topic, Belief> m = beliefs.get(subject);
        if (m == null) return 0f;
        float s = 0f;
        for (Belief b : m.values()) s += b.topic.sentiment * b.confidence;
        return Math.max(-1f, Math.min(1f, s));
    }

    public int beliefCount() {
        int n = 0;
        for (EnumMap<Topic, Belief> m : beliefs.values()) n += m.size();
        return n;
    }

    /**
     * The most telling belief the hearer would accept: not about the hearer, strong enough to pass
     * on, and held more firmly here than there. Weighted by confidence and how charged the topic
     * is (news of a death still counts). Null when there is nothing to share.
     */
    public Belief pickGossipFor(KnowledgeSystem hearer, UUID hearerId) {
        Belief best = null;
        float bestScore = 0f;
        for (EnumMap<Topic, Belief> m : beliefs.values()) {
            for (Belief b : m.values()) {
                if (b.confidence < MIN_GOSSIP_CONFIDENCE || b.subject.equals(hearerId)) continue;
                Belief theirs = hearer.find(b.subject, b.topic);
                if (theirs != null && (theirs.firstHand || theirs.confidence >= b.confidence * HEARSAY_DISCOUNT)) continue;
                float score = b.confidence * (Math.abs(b.topic.sentiment) + 0.1f);
                if (score > bestScore) { bestScore = score; best = b; }
            }
        }
        return best;
    }

    /** Every 200 ticks: beliefs fade (hearsay faster) and the faint ones are forgotten. */
    public void decay() {
        Iterator<EnumMap<Topic, Belief>> it = beliefs.values().iterator();
        while (it.hasNext()) {
            EnumMap<Topic, Belief> m = it.next();
            m.values().removeIf(b -> (b.confidence *= b.firstHand ? FIRST_HAND_RETAIN : HEARSAY_RETAIN) < FORGET_BELOW);
            if (m.isEmpty()) it.remove();
        }
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        int i = 0;
        for (EnumMap<Topic, Belief> m : beliefs.values()) {
            for (Belief b : m.values()) {
                class_2487 t = new class_2487();
                t.method_25927("subject", b.subject);
                t.method_10582("topic", b.topic.name());
                t.method_10548("confidence", b.confidence);
                t.method_10556("firstHand", b.firstHand);
                nbt.method_10566("b" + i++, t);
            }
        }
        nbt.method_10569("count", i);
        return nbt;
    }

    /** Replaces all beliefs with the saved ones; entries with an unknown topic are skipped. */
    public void loadFromNbt(class_2487 nbt) {
        beliefs.clear();
        int n = nbt.method_10550("count");
        for (int i = 0; i < n; i++) {
            class_2487 t = nbt.method_10562("b" + i);
            if (!t.method_10545("subject")) continue;
            Topic topic;
            try { topic = Topic.valueOf(t.method_10558("topic")); } catch (IllegalArgumentException e) { continue; }
            float c = Math.min(1f, t.method_10583("confidence"));
            if (c >= FORGET_BELOW) put(new Belief(t.method_25926("subject"), topic, c, t.method_10577("firstHand")));
        }
    }
}
