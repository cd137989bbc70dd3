package com.example.startermod.villager.personality;

import com.example.startermod.villager.math.ResponseCurve;

import java.util.Random;

import net.minecraft.class_2487;

/**
 * Big Five personality (openness, conscientiousness, extraversion, agreeableness, neuroticism),
 * every score in 0..1. Each facet blends its parent Big Five trait with a per-villager leaning,
 * so drifting a trait also moves the facets built on it.
 */
public class Personality {
    // Share of a facet that follows its parent trait; the rest is the villager's own leaning.
    private static final float PARENT_WEIGHT = 0.6f;
    private static final String[] KEYS = {"O", "C", "E", "A", "N",
            "bravery", "curiosity", "sociability", "anxiety", "workEthic", "creativity", "reactivity"};

    private float openness, conscientiousness, extraversion, agreeableness, neuroticism;
    // Facet leanings, in KEYS order from index 5.
    private final float[] leaning = new float[7];

    private Personality() {
        openness = conscientiousness = extraversion = agreeableness = neuroticism = 0.5f;
        java.util.Arrays.fill(leaning, 0.5f);
    }

    /** A random personality; scores cluster around the middle (mean of two draws). */
    public static Personality randomize(Random rng) {
        Personality p = new Personality();
        float[] v = new float[KEYS.length];
        for (int i = 0; i < v.length; i++) v[i] = (rng.nextFloat() + rng.nextFloat()) / 2f;
        p.set(v);
        return p;
    }

    /** Reads a saved personality; missing scores (empty or older tags) stay at the neutral 0.5. */
    public static Personality fromNbt(class_2487 tag) {
        Personality p = new Personality();
        float[] v = p.values();
        for (int i = 0; i < KEYS.length; i++) {
            if (tag.method_10545(KEYS[i])) v[i] = ResponseCurve.clamp01(tag.method_10583(KEYS[i]));
        }
        p.set(v);
        return p;
    }

    public class_2487 toNbt() {
        class_2487 tag = new class_2487();
        float[] v = values();
        for (int i = 0; i < KEYS.length; i++) tag.method_10548(KEYS[i], v[i]);
        return tag;
    }

    /** Shifts the Big Five by the given amounts (order O, C, E, A, N), staying inside 0..1. */
    public void drift(float dO, float dC, float dE, float dA, float dN) {
        openness = ResponseCurve.clamp01(openness + dO);
        conscientiousness = ResponseCurve.clamp01(conscientiousness + dC);
        extraversion = ResponseCurve.clamp01(extraversion + dE);
        agreeableness = ResponseCurve.clamp01(agreeableness + dA);
        neuroticism = ResponseCurve.clamp01(neuroticism + dN);
    }

    public float getOpenness() { return openness; }
    public float getConscientiousness() { return conscientiousness; }
    public float getExtraversion() { return extraversion; }
    public float getAgreeableness() { return agreeableness; }
    public float getNeuroticism() { return neuroticism; }

    /** Courage: the calm side of neuroticism. */
    public float getBravery() { return facet(1f - neuroticism, 0); }
    public float getCuriosity() { return facet(openness, 1); }
    public float getSociability() { return facet(extraversion, 2); }
    public float getAnxietyProneness() { return facet(neuroticism, 3); }
    public float getWorkEthic() { return facet(conscientiousness, 4); }
    public float getCreativity() { return facet(openness, 5); }

    /** Multiplier on felt stimuli, 0.5..1: everyone feels something, the neurotic more. */
    public float getEmotionalReactivity() { return 0.5f + 0.5f * facet(neuroticism, 6); }

    private float facet(float parent, int i) {
        return PARENT_WEIGHT * parent + (1f - PARENT_WEIGHT) * leaning[i];
    }

    private float[] values() {
        float[] v = new float[KEYS.length];
        v[0] = openness; v[1] = conscientiousness; v[2] = extraversion; v[3] = agreeableness; v[4] = neuroticism;
        System.arraycopy(leaning, 0, v, 5, leaning.length);
        return v;
    }

    private void set(float[] v) {
        openness = v[0]; conscientiousness = v[1]; extraversion = v[2]; agreeableness = v[3]; neuroticism = v[4];
        System.arraycopy(v, 5, leaning, 0, leaning.length);
    }
}
