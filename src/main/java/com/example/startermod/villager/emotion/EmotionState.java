package com.example.startermod.villager.emotion;

import com.example.startermod.villager.math.ResponseCurve;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_2487;

/**
 * Tracks a villager's current emotional state as intensity values (0-1) for each of the 8 basic emotions.
 * Emotions decay toward zero over time and can be triggered by stimuli.
 */
public class EmotionState {
    private final EnumMap<Emotion, Float> intensities;
    private final EnumMap<Emotion, Float> mood; // long-term baseline affected by prolonged emotions

    // How much the mood shifts toward current emotion per tick (very slow)
    private static final float MOOD_INERTIA = 0.995f;
    private static final float MOOD_INFLUENCE = 0.005f;

    // Composure masking: a composed villager shows only a fraction of Fear and Sadness.
    public static final float MASK_DEPTH = 0.85f;

    public EmotionState() {
        this.intensities = new EnumMap<>(Emotion.class);
        this.mood = new EnumMap<>(Emotion.class);
        // Every key is seeded with zero, so the later get calls never return null and fail on
        // unboxing.
        for (Emotion e : Emotion.values()) {
            intensities.put(e, 0f);
            mood.put(e, 0f);
        }
    }

    /**
     * Trigger an emotion spike. Also suppresses the opposite emotion by half
     * the triggered intensity.
     */
    public void trigger(Emotion emotion, float intensity) {
        float current = intensities.get(emotion);
        // Repeated triggers saturate at 1 rather than accumulating.
        float newVal = Math.min(1.0f, current + intensity);
        intensities.put(emotion, newVal);

        Emotion opposite = emotion.getOpposite();
        float oppCurrent = intensities.get(opposite);
        // Suppression uses the requested amount, not the amount actually added. At current 0.9, a
        // trigger of 0.4 raises this emotion only to 1.0 but still lowers the opposite by 0.2. The
        // opposite never drops below 0.
        intensities.put(opposite, Math.max(0f, oppCurrent - intensity * 0.5f));
    }

    /**
     * Contagion (mirror, not pail): move the emotion toward an observed ceiling by the
     * given fraction (clamped to [0,1]) of the remaining distance, never beyond it.
     */
    public void approachFromContagion(Emotion emotion, float ceiling, float fraction) {
        float current = intensities.get(emotion);
        // The early return also keeps contagion from lowering an emotion that is already above the
        // ceiling.
        if (current >= ceiling) return; // never amplify beyond the source
        // contagion can only push an emotion up, never pull one down — that is decay's job
        float f = Math.max(0f, Math.min(1f, fraction));
        float next = current + (ceiling - current) * f;
        // This clamp keeps the value at or below the ceiling even if float rounding pushes next
        // slightly over it.
        intensities.put(emotion, Math.min(ceiling, next));
    }

    /** Decay all emotions toward zero. Called each tick. */
    public void decay() {
        for (Emotion e : Emotion.values()) {
            float current = intensities.get(e);
            // Emotions at zero are left alone, and the decayed value is floored at zero.
            if (current > 0) {
                float decayed = current - e.getDecayRate();
                intensities.put(e, Math.max(0f, decayed));
            }
            // Update mood toward current state (very slowly)
            float currentMood = mood.get(e);
            // The mood update reads the value after decay, so a spike already counts at its
            // decayed level.
            float currentIntensity = intensities.get(e);
            float newMood = currentMood * MOOD_INERTIA + currentIntensity * MOOD_INFLUENCE;
            mood.put(e, Math.min(1f, newMood));
        }
    }

    public float getIntensity(Emotion emotion) {
        return intensities.get(emotion);
    }

    public float getMood(Emotion emotion) {
        return mood.get(emotion);
    }

    /**
     * Returns the dominant emotion — the one with the highest intensity.
     */
    public Emotion getDominantEmotion() {
        // JOY is only a placeholder. Any strictly higher value replaces it, and if the highest
        // value is 0.05 or below the method returns null instead.
        Emotion dominant = Emotion.JOY;
        float highest = 0f;
        for (Map.Entry<Emotion, Float> entry : intensities.entrySet()) {
            if (entry.getValue() > highest) {
                highest = entry.getValue();
                dominant = entry.getKey();
            }
        }
        return highest > 0.05f ? dominant : null; // null if nothing is triggered
    }

    /**
     * Returns the mood (long-term dominant) emotion.
     */
    public Emotion getDominantMood() {
        Emotion dominant = Emotion.JOY;
        float highest = 0f;
        for (Map.Entry<Emotion, Float> entry : mood.entrySet()) {
            if (entry.getValue() > highest) {
                highest = entry.getValue();
                dominant = entry.getKey();
            }
        }
        // Mood uses a lower cutoff than intensity, 0.02 against 0.05, before it reports a dominant
        // mood.
        return highest > 0.02f ? dominant : null;
    }

    /**
     * Overall emotional valence: positive = happy-ish, negative = unhappy-ish.
     * Range approx [-1, 1].
     */
    public float getValence() {
        float positive = intensities.get(Emotion.JOY) + intensities.get(Emotion.TRUST) + intensities.get(Emotion.ANTICIPATION);
        float negative = intensities.get(Emotion.SADNESS) + intensities.get(Emotion.FEAR) + intensities.get(Emotion.ANGER) + intensities.get(Emotion.DISGUST);
        // Dividing by at least 1 keeps weak feelings from being inflated. Joy 0.2 alone gives 0.2,
        // not 1.0. Surprise counts toward neither side.
        return (positive - negative) / Math.max(1f, positive + negative);
    }

    /**
     * Activation level: how emotionally "activated" the villager is (excited or panicked).
     */
    public float getArousal() {
        float high = intensities.get(Emotion.FEAR) + intensities.get(Emotion.ANGER)
                + intensities.get(Emotion.SURPRISE) + intensities.get(Emotion.JOY);
        float low = intensities.get(Emotion.SADNESS) + intensities.get(Emotion.TRUST);
        // This uses the same normalisation as valence. Anticipation and disgust count toward
        // neither side.
        return (high - low) / Math.max(1f, high + low);
    }

    /**
     * The feeling an observer sees, after composure masking. Only Fear and Sadness are
     * masked on display; all other emotions are shown as felt.
     *
     * Only attenuates, never fabricates: felt × (1 − composure × 0.85).
     */
    public static float expressedIntensity(Emotion e, float felt, float composure) {
        if (e != Emotion.FEAR && e != Emotion.SADNESS) return felt;
        float c = Math.max(0f, Math.min(1f, composure));
        // Composure 1 shows 15% of the felt value, and composure 0.5 shows 57.5%. Composure is
        // clamped, so out-of-range input can neither amplify nor invert the value.
        return felt * (1f - c * MASK_DEPTH);
    }

    /**
     * The overall emotional intensity: mean intensity across all emotions (0-1).
     */
    public float getOverallIntensity() {
        float total = 0f;
        for (float val : intensities.values()) {
            total += val;
        }
        // This divides by the number of emotions, not by the number of active ones.
        return total / Emotion.values().length;
    }

    /**
     * Returns true if the villager is in a calm emotional state.
     */
    public boolean isCalm() {
        return getOverallIntensity() < 0.1f;
    }

    /**
     * Returns true if the villager is distressed (high fear, sadness or anger).
     */
    public boolean isDistressed() {
        return intensities.get(Emotion.FEAR) > 0.5f || intensities.get(Emotion.SADNESS) > 0.6f
                || intensities.get(Emotion.ANGER) > 0.6f;
    }

    /**
     * Returns the dominant compound (blended) emotion, if two emotions are
     * both significantly active. Returns null if only one emotion or none is dominant.
     */
    public Emotion.CompoundEmotion getCompoundEmotion() {
        Emotion first = null;
        Emotion second = null;
        float firstVal = 0f;
        float secondVal = 0f;

        for (Map.Entry<Emotion, Float> entry : intensities.entrySet()) {
            // EnumMap iterates in enum order. A value equal to the current first value falls
            // through to the second slot.
            if (entry.getValue() > firstVal) {
                second = first;
                secondVal = firstVal;
                first = entry.getKey();
                firstVal = entry.getValue();
            } else if (entry.getValue() > secondVal) {
                second = entry.getKey();
                secondVal = entry.getValue();
            }
        }

        // Only blend if both are strong enough to be felt
        if (first != null && second != null && firstVal > 0.3f && secondVal > 0.2f) {
            return first.blendWith(second);
        }
        return null;
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        class_2487 intensityNbt = new class_2487();
        class_2487 moodNbt = new class_2487();
        for (Emotion e : Emotion.values()) {
            // The keys are enum constant names, so renaming a constant orphans its saved values.
            intensityNbt.method_10548(e.name(), intensities.get(e));
            moodNbt.method_10548(e.name(), mood.get(e));
        }
        nbt.method_10566("intensities", intensityNbt);
        nbt.method_10566("mood", moodNbt);
        return nbt;
    }

    public static EmotionState fromNbt(class_2487 nbt) {
        EmotionState state = new EmotionState();
        state.loadFromNbt(nbt);
        return state;
    }

    public void loadFromNbt(class_2487 nbt) {
        class_2487 intensityNbt = nbt.method_10562("intensities");
        class_2487 moodNbt = nbt.method_10562("mood");
        for (Emotion e : Emotion.values()) {
            // A missing key keeps whatever value is already held. That is zero after construction,
            // but can be a prior value when loading into an existing state. Loaded values are
            // clamped into the 0–1 range.
            if (intensityNbt.method_10545(e.name())) {
                intensities.put(e, ResponseCurve.clamp01(intensityNbt.method_10583(e.name())));
            }
            if (moodNbt.method_10545(e.name())) {
                mood.put(e, ResponseCurve.clamp01(moodNbt.method_10583(e.name())));
            }
        }
    }
}
