package com.example.startermod.villager.genetics;

import com.example.startermod.villager.math.ResponseCurve;

import java.util.Random;

import net.minecraft.class_2487;

/**
 * Heritable genes, fixed for life: a hue (0..1 around the colour wheel), warmth (0..1, 0.5
 * neutral; how lively) and vigor (0..1; how hardy).
 */
public final class Genome {
    private static final String[] HUES = {"red", "orange", "gold", "green", "teal", "blue", "violet", "rose"};

    private final float hue, warmth, vigor;
    private final int color;

    private Genome(float hue, float warmth, float vigor) {
        this.hue = hue;
        this.warmth = warmth;
        this.vigor = vigor;
        this.color = tint(hue, warmth);
    }

    /** Draws the genes from rng; the same seed gives the same genome. */
    public static Genome fromSeed(Random rng) {
        float hue = rng.nextFloat();
        // Warmth and vigor cluster around the middle.
        float warmth = (rng.nextFloat() + rng.nextFloat()) / 2f;
        float vigor = (rng.nextFloat() + rng.nextFloat()) / 2f;
        return new Genome(hue, warmth, vigor);
    }

    /**
     * A child's genes: each the mean of its parents' give or take 0.05, the hue taken the shorter
     * way round the colour wheel.
     */
    public static Genome inherit(Genome a, Genome b, Random rng) {
        float dh = b.hue - a.hue;
        float hue = a.hue + (dh - Math.round(dh)) / 2f + vary(rng);
        return new Genome(hue - (float) Math.floor(hue), ResponseCurve.clamp01((a.warmth + b.warmth) / 2f + vary(rng)),
                ResponseCurve.clamp01((a.vigor + b.vigor) / 2f + vary(rng)));
    }

    private static float vary(Random rng) {
        return (rng.nextFloat() - 0.5f) * 0.1f;
    }

    /** Reads saved genes; a missing gene is neutral (0.5). */
    public static Genome fromNbt(class_2487 tag) {
        return new Genome(read(tag, "hue"), read(tag, "warmth"), read(tag, "vigor"));
    }

    private static float read(class_2487 tag, String key) {
        return tag.method_10545(key) ? ResponseCurve.clamp01(tag.method_10583(key)) : 0.5f;
    }

    public class_2487 toNbt() {
        class_2487 tag = new class_2487();
        tag.method_10548("hue", hue);
        tag.method_10548("warmth", warmth);
        tag.method_10548("vigor", vigor);
        return tag;
    }

    /** Opaque ARGB tint (never 0): the hue, more saturated the warmer the genome. */
    public int packColor() {
        return color;
    }

    private static int tint(float hue, float warmth) {
        float s = 0.25f + 0.5f * warmth, v = 0.9f;
        float h = (hue % 1f) * 6f;
        int sector = (int) h;
        float f = h - sector, p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
        float r, g, b;
        switch (sector) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return 0xFF000000 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    public float warmth() {
        return warmth;
    }

    public float getVigor() {
        return vigor;
    }

    /** Fatigue multiplier: 1.0 at vigor 0.5, 0.7 for the hardiest, 1.3 for the frailest. */
    public float vigorDecayFactor() {
        return 1.3f - 0.6f * vigor;
    }

    /** One colour word for the hue, e.g. "teal". */
    public String hueName() {
        return HUES[Math.min(HUES.length - 1, (int) (hue * HUES.length))];
    }

    /** "hardy" above 0.66 vigor, "frail" below 0.34, otherwise "sound". */
    public String vigorName() {
        return vigor > 0.66f ? "hardy" : vigor < 0.34f ? "frail" : "sound";
    }
}
