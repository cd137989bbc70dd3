package com.example.startermod.villager.family;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.communication.DramaDirector;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.genetics.Genome;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.village.Chronicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.IntSupplier;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2487;
import net.minecraft.class_3218;

/**
 * One villager's family life. A single adult approaches the villager it likes best nearby; if
 * the feeling is returned they court, and time spent together (scaled by familyPacing) leads to
 * an engagement and then a wedding, each step needing the partner's continued goodwill, else the
 * suitor is turned away. A married couple together may have children, up to
 * maxChildrenPerFamily, while the village is below maxVillagePopulation. Losing a partner leaves
 * a married villager widowed, to mourn before courting again.
 */
public class FamilySystem {
    public enum MarriageState { SINGLE, COURTING, ENGAGED, MARRIED, WIDOWED }

    static final double SEEK_RADIUS = 16.0;
    static final double TOGETHER_RADIUS = 8.0;
    /** Disposition needed to approach someone (shifted by extraversion), and to be let in. */
    static final float ATTRACTION = 0.5f, RECEPTIVE = 0.3f;
    /** The partner's disposition needed to say yes to an engagement or a wedding. */
    static final float WILLING = 0.5f;
    /** Courtship or engagement progress per family tick (40 ticks) spent together; 1 completes it. */
    static final float STEP = 0.01f;
    /** Game ticks (divided by familyPacing) between approaches, of mourning, and between children. */
    static final long SEEK_COOLDOWN = 2400, MOURNING = 72000, CHILD_INTERVAL = 24000;
    static final int FAMILY_TICK = 40;
    static final int BABY_AGE = -24000;

    private final class_1646 villager;
    private final Personality personality;
    private final SocialNetwork socialNetwork;
    private final EmotionState emotionState;

    private MarriageState state = MarriageState.SINGLE;
    private UUID partnerId, parentA, parentB;
    private final List<UUID> children = new ArrayList<>();
    private float progress;
    private float mourning;
    private long nextSeek, nextChild;

    public FamilySystem(class_1646 villager, Personality personality, SocialNetwork socialNetwork,
                        EmotionState emotionState) {
        this.villager = villager;
        this.personality = personality;
        this.socialNetwork = socialNetwork;
        this.emotionState = emotionState;
    }

    public MarriageState getMarriageState() { return state; }
    public boolean isMarried() { return state == MarriageState.MARRIED; }
    /** The one being courted, the betrothed or the spouse; null otherwise. */
    public UUID getPartnerId() { return partnerId; }
    public UUID getParentA() { return parentA; }
    public UUID getParentB() { return parentB; }
    public List<UUID> getChildren() { return Collections.unmodifiableList(children); }
    public boolean shouldBeNearPartner() { return partnerId != null; }

    private static double pacing() { return SapienceConfig.get().familyPacing; }

    /** Every 40 ticks (when enableMarriage): mourn, look for love, or court. */
    public void tick() {
        if (mourning > 0) mourning -= (float) (FAMILY_TICK * pacing());
        if (!(villager.method_37908() instanceof class_3218 world) || villager.method_6109()) return;
        long now = world.method_8510();
        if (state == MarriageState.COURTING || state == MarriageState.ENGAGED) court(world, now);
        else if (isAvailable() && now >= nextSeek) seek(now);
    }

    /** Free to court: single, or widowed with the mourning over. */
    boolean isAvailable() {
        return state == MarriageState.SINGLE || (state == MarriageState.WIDOWED && mourning <= 0);
    }

    /** Parent, child or sibling (a shared parent). */
    boolean isKin(UUID otherId, FamilySystem other) {
        if (otherId.equals(parentA) || otherId.equals(parentB) || children.contains(otherId)) return true;
        return (parentA != null && (parentA.equals(other.parentA) || parentA.equals(other.parentB)))
                || (parentB != null && (parentB.equals(other.parentA) || parentB.equals(other.parentB)));
    }

    private void seek(long now) {
        nextSeek = now + (long) (SEEK_COOLDOWN / pacing());
        float bar = ATTRACTION + 0.1f * (0.5f - personality.getExtraversion());
        VillagerBrain best = null;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || v == villager || !v.method_5805() || v.method_6109()
                    || v.method_37908() != villager.method_37908() || villager.method_5739(v) > SEEK_RADIUS) continue;
            FamilySystem f = b.getFamilySystem();
            if (!f.isAvailable() || isKin(v.method_5667(), f)) continue;
            Relationship r = socialNetwork.get(v.method_5667());
            if (r != null && r.getOverallDisposition() > bar) { bar = r.getOverallDisposition(); best = b; }
        }
        if (best == null) return;
        UUID self = villager.method_5667(), other = best.getVillager().method_5667();
        Relationship theirs = best.getSocialNetwork().get(self);
        if (theirs != null && theirs.getOverallDisposition() > RECEPTIVE) {
            beginCourtship(this, self, best.getFamilySystem(), other);
        } else {
            turnedAway(best, false);
        }
    }

    private void court(class_3218 world, long now) {
        VillagerBrain pb = SmartVillagerManager.getInstance().getBrain(partnerId);
        if (pb == null || pb.getVillager() == null) return;   // partner away: wait
        UUID self = villager.method_5667();
        FamilySystem pf = pb.getFamilySystem();
        if (!self.equals(pf.partnerId)) { single(); return; }
        if (villager.method_5739(pb.getVillager()) > TOGETHER_RADIUS) return;
        progress += (float) (STEP * pacing());
        if (progress < 1f) return;
        Relationship theirs = pb.getSocialNetwork().get(self);
        if (theirs == null || theirs.getOverallDisposition() <= WILLING) {
            single();
            pf.single();
            turnedAway(pb, true);
        } else if (state == MarriageState.COURTING) {
            advance(this, pf, MarriageState.ENGAGED);
            emotionState.trigger(Emotion.JOY, 0.4f);
            pb.getEmotionState().trigger(Emotion.JOY, 0.4f);
        } else {
            advance(this, pf, MarriageState.MARRIED);
            nextChild = pf.nextChild = now;
            emotionState.trigger(Emotion.JOY, 0.6f);
            pb.getEmotionState().trigger(Emotion.JOY, 0.6f);
            String a = nameOf(self), b = nameOf(partnerId);
            Chronicle.record(Chronicle.Category.BOND, self, partnerId, 1, a + " and " + b + " were married.");
            DramaDirector.submit(world, "§d" + a + " and " + b + " are married!",
                    villager.method_23317(), villager.method_23318(), villager.method_23321(), 34.0);
        }
    }

    static void beginCourtship(FamilySystem a, UUID aId, FamilySystem b, UUID bId) {
        a.partnerId = bId;
        b.partnerId = aId;
        a.socialNetwork.getOrCreate(bId).setKin(Relationship.Type.ROMANTIC_PARTNER);
        b.socialNetwork.getOrCreate(aId).setKin(Relationship.Type.ROMANTIC_PARTNER);
        advance(a, b, MarriageState.COURTING);
    }

    static void advance(FamilySystem a, FamilySystem b, MarriageState to) {
        a.state = b.state = to;
        a.progress = b.progress = 0f;
    }

    /** Back to single: the courtship or engagement is off. */
    void single() {
        if (partnerId != null) {
            Relationship r = socialNetwork.get(partnerId);
            if (r != null) r.setKin(null);
        }
        partnerId = null;
        progress = 0f;
        state = MarriageState.SINGLE;
    }

    private void turnedAway(VillagerBrain rejecter, boolean wasCourting) {
        VillagerBrain me = SmartVillagerManager.getInstance().getBrain(villager.method_5667());
        if (me == null) return;
        String name = rejecter.getVillagerName() != null ? rejecter.getVillagerName() : "someone";
        me.onRomanticRejection(rejecter.getVillager().method_5667(), name, wasCourting);
    }

    /**
     * Called every tick of the romance goal while married, so cheap checks come first. Spawns a
     * baby villager beside the couple when they are together and childAllowed, with genes from
     * both; true if born.
     */
    public boolean tryHaveChild() {
        if (state != MarriageState.MARRIED || !(villager.method_37908() instanceof class_3218 world)) return false;
        long now = world.method_8510();
        if (!childAllowed(now, SmartVillagerManager.getInstance()::getActiveBrainCount)) return false;
        VillagerBrain pb = SmartVillagerManager.getInstance().getBrain(partnerId);
        if (pb == null || pb.getVillager() == null || villager.method_5739(pb.getVillager()) > TOGETHER_RADIUS) return false;
        class_1646 baby = new class_1646(class_1299.field_6077, world);
        baby.method_5614(BABY_AGE);
        baby.method_5808(villager.method_23317(), villager.method_23318(), villager.method_23321(),
                villager.method_36454(), 0f);
        if (!world.method_8649(baby)) return false;
        UUID self = villager.method_5667();
        VillagerBrain cb = SmartVillagerManager.getInstance().getOrCreateBrain(baby);
        cb.setGenome(Genome.inherit(SmartVillagerManager.getInstance().getOrCreateBrain(villager).getGenome(),
                pb.getGenome(), new Random(baby.method_5667().hashCode())));
        welcomeChild(this, self, pb.getFamilySystem(), partnerId, cb.getFamilySystem(), baby.method_5667(), now);
        emotionState.trigger(Emotion.JOY, 0.7f);
        pb.getEmotionState().trigger(Emotion.JOY, 0.7f);
        Chronicle.record(Chronicle.Category.BOND, self, partnerId, 1,
                nameOf(self) + " and " + nameOf(partnerId) + " welcomed a child.");
        return true;
    }

    /**
     * Married, under the per-family and village caps, and the last child long enough ago. The
     * population (a walk over every brain) is counted only when everything else allows a child.
     */
    boolean childAllowed(long now, IntSupplier population) {
        SapienceConfig c = SapienceConfig.get();
        return state == MarriageState.MARRIED && children.size() < c.maxChildrenPerFamily
                && now >= nextChild && population.getAsInt() < c.maxVillagePopulation;
    }

    static void welcomeChild(FamilySystem a, UUID aId, FamilySystem b, UUID bId,
                             FamilySystem child, UUID childId, long now) {
        long next = now + (long) (CHILD_INTERVAL / pacing());
        for (FamilySystem p : new FamilySystem[]{a, b}) {
            p.children.add(childId);
            p.nextChild = next;
            p.socialNetwork.getOrCreate(childId).setKin(Relationship.Type.FAMILY);
        }
        child.parentA = aId;
        child.parentB = bId;
        child.socialNetwork.getOrCreate(aId).setKin(Relationship.Type.FAMILY);
        child.socialNetwork.getOrCreate(bId).setKin(Relationship.Type.FAMILY);
    }

    /** The partner died. Safe to call twice: the second call finds no partner. */
    public void onPartnerDeath() {
        if (partnerId == null) return;
        boolean wasMarried = state == MarriageState.MARRIED;
        partnerId = null;
        progress = 0f;
        state = wasMarried ? MarriageState.WIDOWED : MarriageState.SINGLE;
        if (wasMarried) mourning = MOURNING;
        emotionState.trigger(Emotion.SADNESS, wasMarried ? 0.7f : 0.5f);
    }

    public void onChildDeath(UUID childId) {
        if (children.remove(childId)) emotionState.trigger(Emotion.SADNESS, 0.8f);
    }

    private static String nameOf(UUID id) {
        VillagerBrain b = SmartVillagerManager.getInstance().getBrain(id);
        return b != null && b.getVillagerName() != null ? b.getVillagerName() : "A villager";
    }

    public class_2487 toNbt() {
        class_2487 t = new class_2487();
        t.method_10582("state", state.name());
        if (partnerId != null) t.method_25927("partner", partnerId);
        if (parentA != null) t.method_25927("parentA", parentA);
        if (parentB != null) t.method_25927("parentB", parentB);
        t.method_10569("children", children.size());
        for (int i = 0; i < children.size(); i++) t.method_25927("child" + i, children.get(i));
        t.method_10548("progress", progress);
        t.method_10548("mourning", mourning);
        t.method_10544("nextSeek", nextSeek);
        t.method_10544("nextChild", nextChild);
        return t;
    }

    /** Restores the saved family; an empty tag leaves a single villager with no kin. */
    public void loadFromNbt(class_2487 t) {
        try {
            state = MarriageState.valueOf(t.method_10558("state"));
        } catch (IllegalArgumentException e) {
            state = MarriageState.SINGLE;
        }
        partnerId = t.method_10545("partner") ? t.method_25926("partner") : null;
        parentA = t.method_10545("parentA") ? t.method_25926("parentA") : null;
        parentB = t.method_10545("parentB") ? t.method_25926("parentB") : null;
        if (partnerId == null && state != MarriageState.WIDOWED) state = MarriageState.SINGLE;
        children.clear();
        int n = t.method_10550("children");
        for (int i = 0; i < n; i++) if (t.method_10545("child" + i)) children.add(t.method_25926("child" + i));
        progress = t.method_10583("progress");
        mourning = t.method_10583("mourning");
        nextSeek = t.method_10537("nextSeek");
        nextChild = t.method_10537("nextChild");
    }
}
