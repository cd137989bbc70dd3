package com.example.startermod.villager.social;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.math.ResponseCurve;

import net.minecraft.class_2487;

/**
 * One villager's feelings toward one other entity (player or villager). Affection and trust run
 * -1..1 and blend into the overall disposition; familiarity runs 0..1 and grows with every
 * contact. Rises shrink as a value nears 1 and falls shrink as it nears -1, so values never leave
 * their range. Every change is scaled by the config's socialBondSpeed.
 */
public class Relationship {
    /** Kin bonds (set by FamilySystem) win; otherwise the type follows disposition and familiarity. */
    public enum Type { STRANGER, ACQUAINTANCE, FRIEND, ENEMY, ROMANTIC_PARTNER, FAMILY }

    /** Trust must climb back above this before a betrayal stops counting. */
    private static final float TRUST_REBUILT = 0.3f;
    /** Social ticks (200 game ticks each) without contact before feelings start to fade: one day. */
    private static final int QUIET_BEFORE_FADE = 120;
    private static final float FADE = 0.001f;

    private float affection;
    private float trust;
    private float familiarity;
    private int interactionCount;
    private long lastInteraction;
    private boolean betrayed;
    private Type kin;          // ROMANTIC_PARTNER or FAMILY, else null
    private int quietTicks;
    int lastTier;              // tier seen at the last SocialNetwork.tick

    Relationship(float baseTrust) {
        this.trust = clamp(baseTrust);
        this.lastTier = tier();
    }

    public float getOverallDisposition() { return affection * 0.6f + trust * 0.4f; }
    public float getAffection() { return affection; }
    public float getFamiliarity() { return familiarity; }
    public int getInteractionCount() { return interactionCount; }
    public long getLastInteraction() { return lastInteraction; }
    public boolean wasBetrayed() { return betrayed; }

    public Type getType() {
        if (kin != null) return kin;
        float d = getOverallDisposition();
        if (d < -0.35f) return Type.ENEMY;
        if (d > 0.3f) return Type.FRIEND;
        return familiarity < 0.1f ? Type.STRANGER : Type.ACQUAINTANCE;
    }

    /** Sets or clears (null) a kin bond; only ROMANTIC_PARTNER and FAMILY are kept. */
    public void setKin(Type type) {
        kin = (type == Type.ROMANTIC_PARTNER || type == Type.FAMILY) ? type : null;
    }

    /** A partner, kin, or a trusted friend whose trust was never broken. */
    public boolean wouldDefend() {
        return kin != null || (!betrayed && getOverallDisposition() > 0.4f);
    }

    /** Stamps the world tick of this contact (read back by getLastInteraction). */
    public void noteContact(long now) { lastInteraction = now; }

    /** A gift: v around 0.03..3; 1 - e^(-0.3v) turns it into a 0..1 step (v = 3 gives 0.59). */
    public void onGift(float value) {
        float g = 1f - (float) Math.exp(-0.3 * Math.max(0f, value));
        warm(g, g * 0.5f);
    }

    public void onPositiveInteraction(float amount) { warm(amount, amount * 0.5f); }

    public void onNegativeInteraction(float amount) { cool(amount, amount * 0.5f); }

    public void onNeutralInteraction() { touch(); }

    /** Being hurt: trust falls harder than affection. severity 0..1. */
    public void onHurt(float severity) { cool(severity * 0.5f, severity * 0.8f); }

    /** A trusted one turned on us: trust is wiped out and the betrayal stays on record. */
    public void onBetrayal() {
        betrayed = true;
        trust = Math.min(trust, 0f);
        cool(0.3f, 0.5f);
    }

    private void warm(float dAffection, float dTrust) {
        float s = speed();
        affection = raise(affection, dAffection * s);
        trust = raise(trust, dTrust * s);
        if (betrayed && trust > TRUST_REBUILT) betrayed = false;
        touch();
    }

    private void cool(float dAffection, float dTrust) {
        float s = speed();
        affection = lower(affection, dAffection * s);
        trust = lower(trust, dTrust * s);
        touch();
    }

    private void touch() {
        interactionCount++;
        familiarity = Math.min(1f, familiarity + 0.05f * speed() * (1f - familiarity));
        quietTicks = 0;
    }

    /** One social tick: after a day without contact, affection and trust fade toward neutral. */
    void fade() {
        if (++quietTicks <= QUIET_BEFORE_FADE) return;
        affection -= affection * FADE;
        trust -= trust * FADE;
    }

    /** Bond tier: -1 hostile (below -0.35), else VillagerBrain.bondTier (1 above 0.3, 2 above 0.6). */
    int tier() {
        float d = getOverallDisposition();
        return d < -0.35f ? -1 : VillagerBrain.bondTier(d);
    }

    private static float raise(float x, float d) { return clamp(x + ResponseCurve.clamp01(d) * (1f - x)); }
    private static float lower(float x, float d) { return clamp(x - ResponseCurve.clamp01(d) * (1f + x)); }
    private static float clamp(float v) { return Math.max(-1f, Math.min(1f, v)); }
    private static float speed() { return (float) SapienceConfig.get().socialBondSpeed; }

    class_2487 toNbt() {
        class_2487 t = new class_2487();
        t.method_10548("affection", affection);
        t.method_10548("trust", trust);
        t.method_10548("familiarity", familiarity);
        t.method_10569("count", interactionCount);
        t.method_10544("last", lastInteraction);
        t.method_10569("quiet", quietTicks);
        if (betrayed) t.method_10556("betrayed", true);
        if (kin != null) t.method_10582("kin", kin.name());
        return t;
    }

    void loadFromNbt(class_2487 t) {
        affection = clamp(t.method_10583("affection"));
        trust = clamp(t.method_10583("trust"));
        familiarity = ResponseCurve.clamp01(t.method_10583("familiarity"));
        interactionCount = t.method_10550("count");
        lastInteraction = t.method_10537("last");
        quietTicks = t.method_10550("quiet");
        betrayed = t.method_10577("betrayed");
        kin = null;
        if (t.method_10545("kin")) {
            try { setKin(Type.valueOf(t.method_10558("kin"))); } catch (IllegalArgumentException ignored) { }
        }
        lastTier = tier();
    }
}
