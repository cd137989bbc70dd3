package com.example.startermod.villager.needs;

import com.example.startermod.villager.math.ResponseCurve;
import com.example.startermod.villager.personality.Personality;

import java.util.EnumMap;

import net.minecraft.class_2487;

/**
 * Satisfaction (0..1) for each need. Every tick each need drains at its own rate, scaled by
 * personality, and actions refill it through satisfy. Urgency is the unmet part, 1 - satisfaction.
 */
public class NeedSystem {
    /** Satisfaction below this is critical (urgency above 0.85). */
    private static final float CRITICAL = 0.15f;
    /** A need counts as pressing for getMostUrgent above this urgency. */
    private static final float PRESSING = 0.25f;
    private static final float START = 0.8f;

    private final Personality personality;
    private final EnumMap<NeedType, Float> satisfaction = new EnumMap<>(NeedType.class);
    private float vigorDecayFactor = 1.0f;

    public NeedSystem(Personality personality) {
        this.personality = personality;
        for (NeedType n : NeedType.values()) satisfaction.put(n, START);
    }

    /** Per-tick drain, far below the per-tick gains of the matching actions (none for SAFETY). */
    private float drain(NeedType n) {
        return switch (n) {
            // Full to empty in about a day and a half.
            case HUNGER -> 0.000028f;
            // Fatigue follows the genome's vigor: from full to tired (0.35) in about a day.
            case REST -> 0.000027f * vigorDecayFactor;
            // Only guard duty and fighting restore safety, so time alone does not wear it down:
            // a steady drain would leave every civilian feeling unsafe in a village at peace.
            case SAFETY -> 0f;
            case SOCIAL -> 0.00004f * (0.5f + personality.getExtraversion());
            case PURPOSE -> 0.00003f * (0.5f + personality.getConscientiousness());
            case COMFORT -> 0.00003f;
            case CURIOSITY -> 0.00003f * (0.5f + personality.getOpenness());
        };
    }

    /** Drains every need by one tick. */
    public void tick() {
        for (NeedType n : NeedType.values()) satisfy(n, -drain(n));
    }

    public float getSatisfaction(NeedType n) {
        return satisfaction.get(n);
    }

    /** Adds amount (negative drains) to the need's satisfaction, kept inside 0..1. */
    public void satisfy(NeedType n, float amount) {
        satisfaction.put(n, ResponseCurve.clamp01(satisfaction.get(n) + amount));
    }

    /** How pressing the need is, 0..1. */
    public float getUrgency(NeedType n) {
        return 1f - satisfaction.get(n);
    }

    /** Same reading as getUrgency, named for callers that want the 0..1 range explicit. */
    public float getUrgency01(NeedType n) {
        return getUrgency(n);
    }

    /** The most urgent need (earlier constant on ties), or null when none is pressing. */
    public NeedType getMostUrgent() {
        NeedType best = null;
        float bestUrgency = PRESSING;
        for (NeedType n : NeedType.values()) {
            if (getUrgency(n) > bestUrgency) {
                bestUrgency = getUrgency(n);
                best = n;
            }
        }
        return best;
    }

    public boolean isCritical(NeedType n) {
        return satisfaction.get(n) < CRITICAL;
    }

    /** The genome's fatigue multiplier on REST drain; 1.0 is neutral. */
    public void setVigorDecayFactor(float f) {
        this.vigorDecayFactor = f;
    }

    public class_2487 toNbt() {
        class_2487 tag = new class_2487();
        for (NeedType n : NeedType.values()) tag.method_10548(n.name(), satisfaction.get(n));
        return tag;
    }

    /** Missing needs keep their current value. */
    public void loadFromNbt(class_2487 tag) {
        for (NeedType n : NeedType.values()) {
            if (tag.method_10545(n.name())) satisfaction.put(n, ResponseCurve.clamp01(tag.method_10583(n.name())));
        }
    }
}
