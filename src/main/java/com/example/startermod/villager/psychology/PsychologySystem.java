package com.example.startermod.villager.psychology;

import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.math.ResponseCurve;
import com.example.startermod.villager.personality.Personality;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2487;

/**
 * The longer-lived mind under the emotions: stress, morale, pride, loneliness and paranoia,
 * the traumas a villager carries, grief for the dead, grudges and loyalty toward particular
 * players and villagers, and the outlook (ideology) its personality formed.
 * All levels are 0..1. {@link #tick()} runs every 10 ticks and lets things heal and fade.
 */
public class PsychologySystem {

    /** Stages of grief in the order they are lived through. */
    public enum GriefStage {
        NONE(0), DENIAL(120), ANGER(180), BARGAINING(180), DEPRESSION(360), ACCEPTANCE(240);

        /** Length of the stage in tick() calls for a closeness of 0.5. */
        final int calls;

        GriefStage(int calls) { this.calls = calls; }
    }

    /** How far a grudge has gone; only ENEMY wants the target dead. */
    public enum GrudgeTier { NONE, RESENT, VENDETTA, ENEMY }

    /** A villager's outlook, formed from its personality; NEUTRAL has no motto. */
    public enum Ideology {
        NEUTRAL(null),
        PACIFIST("There is always a better way than violence."),
        MILITANT("Strength is what keeps this village standing."),
        TRADITIONALIST("The old ways kept us alive."),
        FREETHINKER("There's more to the world than this village.");

        public final String motto;

        Ideology(String motto) { this.motto = motto; }
    }

    /** A lasting wound. Its effective severity fades with time and with therapy. */
    public static class Trauma {
        public final String cause;
        long time;
        float severity;
        float healed;

        Trauma(String cause, long time, float severity) {
            this.cause = cause;
            this.time = time;
            this.severity = severity;
        }

        public float getEffectiveSeverity() { return Math.max(0f, severity - healed); }
    }

    // Grudge tier thresholds (a grudge of 0.85 or more is beyond any apology).
    private static final float RESENT_ABOVE = 0.25f;
    private static final float VENDETTA_ABOVE = 0.6f;
    private static final float ENEMY_FROM = 0.85f;
    /** The smallest grudge that counts as a grievance. */
    private static final float GRIEVANCE = 0.12f;
    /** Grudge lost per tick() at agreeableness 0.5. */
    private static final float GRUDGE_FADE = 0.0005f;
    /** Ticks after a vendetta attempt before the same target is pursued again. */
    private static final long VENDETTA_COOLDOWN = 2400L;
    /** Trauma severity lost per tick() by time alone. */
    private static final float TRAUMA_FADE = 0.0001f;
    /** Trauma severity healed per unit of therapy. */
    private static final float THERAPY_HEALING = 0.002f;
    /** Grief-stage progress (tick() calls) per unit of therapy. */
    private static final float THERAPY_GRIEF = 20f;
    /** A trauma of the same cause within this many ticks deepens the last one. */
    private static final long TRAUMA_MERGE_TICKS = 1200L;
    private static final int MAX_TRAUMAS = 16;
    /** Consecutive tick() calls at stress above 0.8 that burn a villager out. */
    private static final int BURNOUT_CALLS = 60;

    private final Personality personality;
    private final EmotionState emotions;

    private float stress;
    private float morale = 0.6f;
    private float pride = 0.5f;
    private float loneliness;
    private float paranoia;
    private int highStressCalls;
    private boolean burnedOut;

    private final List<Trauma> traumas = new ArrayList<>();

    private GriefStage griefStage = GriefStage.NONE;
    private float griefCloseness;
    private float griefProgress;

    private final Map<UUID, Float> grudges = new HashMap<>();
    private final Map<UUID, Long> vendettaAttempts = new HashMap<>();
    private final Map<UUID, Float> loyalty = new HashMap<>();

    private Ideology ideology;

    public PsychologySystem(Personality personality, EmotionState emotionState) {
        this.personality = personality;
        this.emotions = emotionState;
        this.ideology = ideologyOf(personality);
    }

    private static Ideology ideologyOf(Personality p) {
        if (p.getAgreeableness() > 0.7f && p.getBravery() < 0.5f) return Ideology.PACIFIST;
        if (p.getBravery() > 0.7f && p.getAgreeableness() < 0.4f) return Ideology.MILITANT;
        if (p.getConscientiousness() > 0.65f && p.getOpenness() < 0.4f) return Ideology.TRADITIONALIST;
        if (p.getOpenness() > 0.7f) return Ideology.FREETHINKER;
        return Ideology.NEUTRAL;
    }

    // ── Time ────────────────────────────────────────────────────────────────

    /** Every 10 ticks: recovery, drift of morale and pride, fading of grudges and traumas, grief. */
    public void tick() {
        stress = ResponseCurve.clamp01(stress - 0.002f * (1.5f - personality.getNeuroticism()));

        if (stress > 0.8f) {
            if (++highStressCalls >= BURNOUT_CALLS) burnedOut = true;
        } else {
            highStressCalls = 0;
            if (stress < 0.4f) burnedOut = false;
        }

        float traumaLoad = 0f;
        for (Trauma t : traumas) {
            t.healed += TRAUMA_FADE;
            traumaLoad = Math.max(traumaLoad, t.getEffectiveSeverity());
        }
        traumas.removeIf(t -> t.getEffectiveSeverity() <= 0f);
        // Old wounds keep a villager on edge.
        paranoia = Math.max(ResponseCurve.clamp01(paranoia - 0.002f), traumaLoad * 0.5f);

        tickGrief();

        float griefDrag = isGrieving() ? griefCloseness * (griefStage == GriefStage.DEPRESSION ? 0.4f : 0.2f) : 0f;
        float target = ResponseCurve.clamp01(0.7f - 0.4f * stress - 0.3f * loneliness - griefDrag + 0.2f * (pride - 0.5f));
        morale += (target - morale) * 0.02f;
        pride += (0.5f - pride) * 0.002f;

        float fade = GRUDGE_FADE * (0.5f + personality.getAgreeableness());
        grudges.replaceAll((id, g) -> g - fade);
        grudges.values().removeIf(g -> g <= 0f);
    }

    private void tickGrief() {
        if (griefStage == GriefStage.NONE) return;
        griefProgress += 1f;
        switch (griefStage) {
            case ANGER -> emotions.trigger(Emotion.ANGER, 0.01f * griefCloseness);
            case DEPRESSION -> emotions.trigger(Emotion.SADNESS, 0.01f * griefCloseness);
            default -> {}
        }
        advanceGrief();
    }

    /** Moves on through as many stages as the progress covers; after ACCEPTANCE grief ends. */
    private void advanceGrief() {
        while (griefStage != GriefStage.NONE) {
            float length = griefStage.calls * (0.5f + griefCloseness);
            if (griefProgress < length) return;
            griefProgress -= length;
            griefStage = griefStage == GriefStage.ACCEPTANCE
                    ? GriefStage.NONE : GriefStage.values()[griefStage.ordinal() + 1];
        }
        griefProgress = 0f;
        griefCloseness = 0f;
    }

    // ── Stress, morale, pride ───────────────────────────────────────────────

    public void addStress(float amount)     { stress = ResponseCurve.clamp01(stress + amount); }
    public void relieveStress(float amount) { stress = ResponseCurve.clamp01(stress - amount); }
    public float getStress()   { return stress; }
    public float getMorale()   { return morale; }
    public float getPride()    { return pride; }
    public void addPride(float amount) { pride = ResponseCurve.clamp01(pride + amount); }

    /** Shame eats into pride and, at half the rate, into morale. */
    public void addShame(float amount) {
        pride = ResponseCurve.clamp01(pride - amount);
        morale = ResponseCurve.clamp01(morale - amount * 0.5f);
    }

    /** Self-control: the disciplined have more, stress and low morale wear it down. */
    public float getWillpower() {
        return ResponseCurve.clamp01(0.2f + 0.6f * personality.getConscientiousness() + 0.2f * morale - 0.4f * stress);
    }

    /** Stress above 0.8 held for 60 calls; lifts once stress falls below 0.4. */
    public boolean isBurnedOut() { return burnedOut; }

    /** Comfort from rest and company: heals traumas, carries grief onward and lifts morale. */
    public void receiveTherapy(float amount) {
        if (amount <= 0f) return;
        for (Trauma t : traumas) t.healed += amount * THERAPY_HEALING;
        if (griefStage != GriefStage.NONE) {
            griefProgress += amount * THERAPY_GRIEF;
            advanceGrief();
        }
        morale = ResponseCurve.clamp01(morale + amount * 0.5f);
    }

    // ── Loneliness, paranoia, threat ────────────────────────────────────────

    /**
     * Every 100 ticks: a close friend eases loneliness, having none lets it grow. It lingers: a
     * friendless villager of middling sociability passes 0.6 (where the brain starts eroding
     * extraversion) after about two and a half days, as friendships take days to form.
     */
    public void updateLoneliness(boolean hasCloseFriend) {
        if (hasCloseFriend) loneliness = ResponseCurve.clamp01(loneliness - 0.05f);
        else loneliness = ResponseCurve.clamp01(loneliness + 0.001f * (0.5f + personality.getSociability()));
    }

    public float getLoneliness() { return loneliness; }
    public float getParanoia()   { return paranoia; }

    /** Each scan with a threat in sight: the anxious grow wary fastest. */
    public void onThreatPerceived() {
        paranoia = ResponseCurve.clamp01(paranoia + 0.01f * (0.5f + personality.getAnxietyProneness()));
        addStress(0.005f);
    }

    /** Will to fight: bravery and anger push, fear and burnout hold back; pacifists halve it. */
    public float getCombatMotivation() {
        float m = 0.6f * personality.getBravery()
                + 0.3f * emotions.getIntensity(Emotion.ANGER)
                - 0.3f * emotions.getIntensity(Emotion.FEAR)
                + 0.2f * (pride - 0.5f)
                - (burnedOut ? 0.2f : 0f);
        if (ideology == Ideology.PACIFIST) m *= 0.5f;
        return ResponseCurve.clamp01(m);
    }

    // ── Trauma ──────────────────────────────────────────────────────────────

    /** A new wound; the same cause again soon after deepens the last wound instead. */
    public void addTrauma(String cause, long worldTime, float severity) {
        severity = ResponseCurve.clamp01(severity);
        if (severity <= 0f) return;
        for (int i = traumas.size() - 1; i >= 0; i--) {
            Trauma t = traumas.get(i);
            if (t.cause.equals(cause) && worldTime - t.time <= TRAUMA_MERGE_TICKS) {
                t.severity = ResponseCurve.clamp01(t.severity + severity * 0.5f);
                t.time = worldTime;
                return;
            }
        }
        traumas.add(new Trauma(cause, worldTime, severity));
        paranoia = ResponseCurve.clamp01(paranoia + severity * 0.3f);
        if (traumas.size() > MAX_TRAUMAS) {
            Trauma weakest = Collections.min(traumas,
                    (a, b) -> Float.compare(a.getEffectiveSeverity(), b.getEffectiveSeverity()));
            traumas.remove(weakest);
        }
    }

    /** Read-only view of the traumas carried; may be empty. */
    public List<Trauma> getTraumas() { return Collections.unmodifiableList(traumas); }

    // ── Grief ───────────────────────────────────────────────────────────────

    /** A loss: grief starts over at DENIAL, as deep as the closest loss it holds. */
    public void beginGrief(float closeness) {
        griefCloseness = Math.max(isGrieving() ? griefCloseness : 0f, ResponseCurve.clamp01(closeness));
        griefStage = GriefStage.DENIAL;
        griefProgress = 0f;
        morale = ResponseCurve.clamp01(morale - 0.2f * griefCloseness);
    }

    /** In grief until it reaches acceptance. */
    public boolean isGrieving() {
        return griefStage != GriefStage.NONE && griefStage != GriefStage.ACCEPTANCE;
    }

    /** Never null: NONE when not grieving. */
    public GriefStage getGriefStage() { return griefStage; }

    // ── Grudges ─────────────────────────────────────────────────────────────

    /** 0 for anyone not resented. */
    public float getGrudge(UUID id) { return grudges.getOrDefault(id, 0f); }

    /** Resentment toward a player or any other attacker. */
    public void addGrudge(UUID id, float amount) {
        if (id == null || amount <= 0f) return;
        grudges.put(id, ResponseCurve.clamp01(getGrudge(id) + amount));
    }

    /** Resentment toward another villager; the same rule as {@link #addGrudge}. */
    public void addVillagerGrudge(UUID id, float amount) { addGrudge(id, amount); }

    /** Holds the grudge toward id at most at max. */
    public void capGrudge(UUID id, float max) {
        Float g = grudges.get(id);
        if (g != null && g > max) grudges.put(id, Math.max(0f, max));
    }

    /** Letting go: the grudge halves (vanishing once below a grievance) and stress eases. */
    public void catharticRelease(UUID id) {
        Float g = grudges.get(id);
        if (g == null) return;
        float left = g * 0.5f;
        if (left < GRIEVANCE / 2f) grudges.remove(id);
        else grudges.put(id, left);
        relieveStress(0.05f);
    }

    /** Whom this villager resents most, if anyone beyond a passing grievance; else null. */
    public UUID getWorstGrudge() {
        UUID worst = null;
        float best = GRIEVANCE;
        for (Map.Entry<UUID, Float> e : grudges.entrySet()) {
            if (e.getValue() > best) { best = e.getValue(); worst = e.getKey(); }
        }
        return worst;
    }

    public GrudgeTier tierOf(float grudge) {
        if (grudge >= ENEMY_FROM) return GrudgeTier.ENEMY;
        if (grudge > VENDETTA_ABOVE) return GrudgeTier.VENDETTA;
        if (grudge > RESENT_ABOVE) return GrudgeTier.RESENT;
        return GrudgeTier.NONE;
    }

    public GrudgeTier tierFor(UUID id) { return tierOf(getGrudge(id)); }

    /** False until {@link #VENDETTA_COOLDOWN} ticks have passed since the last attempt on id. */
    public boolean canPursueVendetta(UUID id, long now) {
        Long last = vendettaAttempts.get(id);
        return last == null || now - last >= VENDETTA_COOLDOWN;
    }

    public void recordVendettaAttempt(UUID id, long now) { vendettaAttempts.put(id, now); }

    public void debugSetGrudge(UUID id, float value) {
        if (value <= 0f) grudges.remove(id);
        else grudges.put(id, ResponseCurve.clamp01(value));
    }

    // ── Loyalty ─────────────────────────────────────────────────────────────

    public float getLoyalty(UUID id) { return loyalty.getOrDefault(id, 0f); }

    public void addLoyalty(UUID id, float amount) {
        if (id == null) return;
        float v = ResponseCurve.clamp01(getLoyalty(id) + amount);
        if (v <= 0f) loyalty.remove(id);
        else loyalty.put(id, v);
    }

    public void debugSetLoyalty(UUID id, float value) {
        if (value <= 0f) loyalty.remove(id);
        else loyalty.put(id, ResponseCurve.clamp01(value));
    }

    // ── Ideology ────────────────────────────────────────────────────────────

    /** Never null. */
    public Ideology getIdeology() { return ideology; }

    // ── Persistence ─────────────────────────────────────────────────────────

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10548("stress", stress);
        nbt.method_10548("morale", morale);
        nbt.method_10548("pride", pride);
        nbt.method_10548("loneliness", loneliness);
        nbt.method_10548("paranoia", paranoia);
        nbt.method_10569("highStress", highStressCalls);
        nbt.method_10556("burnedOut", burnedOut);
        nbt.method_10582("ideology", ideology.name());
        nbt.method_10582("grief", griefStage.name());
        nbt.method_10548("griefCloseness", griefCloseness);
        nbt.method_10548("griefProgress", griefProgress);

        class_2487 tr = new class_2487();
        for (int i = 0; i < traumas.size(); i++) {
            Trauma t = traumas.get(i);
            class_2487 e = new class_2487();
            e.method_10582("cause", t.cause);
            e.method_10544("time", t.time);
            e.method_10548("severity", t.severity);
            e.method_10548("healed", t.healed);
            tr.method_10566(Integer.toString(i), e);
        }
        tr.method_10569("size", traumas.size());
        nbt.method_10566("traumas", tr);

        nbt.method_10566("grudges", floatsToNbt(grudges));
        nbt.method_10566("loyalty", floatsToNbt(loyalty));
        class_2487 va = new class_2487();
        int i = 0;
        for (Map.Entry<UUID, Long> e : vendettaAttempts.entrySet()) {
            class_2487 en = new class_2487();
            en.method_25927("id", e.getKey());
            en.method_10544("t", e.getValue());
            va.method_10566(Integer.toString(i++), en);
        }
        va.method_10569("size", i);
        nbt.method_10566("vendettas", va);
        return nbt;
    }

    /** Restores the saved state; anything missing keeps its default. */
    public void loadFromNbt(class_2487 nbt) {
        if (nbt.method_10545("stress")) stress = ResponseCurve.clamp01(nbt.method_10583("stress"));
        if (nbt.method_10545("morale")) morale = ResponseCurve.clamp01(nbt.method_10583("morale"));
        if (nbt.method_10545("pride")) pride = ResponseCurve.clamp01(nbt.method_10583("pride"));
        if (nbt.method_10545("loneliness")) loneliness = ResponseCurve.clamp01(nbt.method_10583("loneliness"));
        if (nbt.method_10545("paranoia")) paranoia = ResponseCurve.clamp01(nbt.method_10583("paranoia"));
        highStressCalls = nbt.method_10550("highStress");
        burnedOut = nbt.method_10577("burnedOut");
        Ideology ideo = enumOr(Ideology.class, nbt.method_10558("ideology"), null);
        if (ideo != null) ideology = ideo;
        griefStage = enumOr(GriefStage.class, nbt.method_10558("grief"), GriefStage.NONE);
        griefCloseness = ResponseCurve.clamp01(nbt.method_10583("griefCloseness"));
        griefProgress = Math.max(0f, nbt.method_10583("griefProgress"));

        traumas.clear();
        class_2487 tr = nbt.method_10562("traumas");
        for (int i = 0, n = tr.method_10550("size"); i < n; i++) {
            class_2487 e = tr.method_10562(Integer.toString(i));
            Trauma t = new Trauma(e.method_10558("cause"), e.method_10537("time"), ResponseCurve.clamp01(e.method_10583("severity")));
            t.healed = Math.max(0f, e.method_10583("healed"));
            if (t.getEffectiveSeverity() > 0f) traumas.add(t);
        }

        floatsFromNbt(nbt.method_10562("grudges"), grudges);
        floatsFromNbt(nbt.method_10562("loyalty"), loyalty);
        vendettaAttempts.clear();
        class_2487 va = nbt.method_10562("vendettas");
        for (int i = 0, n = va.method_10550("size"); i < n; i++) {
            class_2487 en = va.method_10562(Integer.toString(i));
            if (en.method_10545("id")) vendettaAttempts.put(en.method_25926("id"), en.method_10537("t"));
        }
    }

    private static class_2487 floatsToNbt(Map<UUID, Float> map) {
        class_2487 nbt = new class_2487();
        int i = 0;
        for (Map.Entry<UUID, Float> e : map.entrySet()) {
            class_2487 en = new class_2487();
            en.method_25927("id", e.getKey());
            en.method_10548("v", e.getValue());
            nbt.method_10566(Integer.toString(i++), en);
        }
        nbt.method_10569("size", i);
        return nbt;
    }

    private static void floatsFromNbt(class_2487 nbt, Map<UUID, Float> into) {
        into.clear();
        for (int i = 0, n = nbt.method_10550("size"); i < n; i++) {
            class_2487 en = nbt.method_10562(Integer.toString(i));
            float v = ResponseCurve.clamp01(en.method_10583("v"));
            if (en.method_10545("id") && v > 0f) into.put(en.method_25926("id"), v);
        }
    }

    private static <E extends Enum<E>> E enumOr(Class<E> type, String name, E fallback) {
        try {
            return name == null || name.isEmpty() ? fallback : Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
