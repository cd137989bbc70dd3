package com.example.startermod.villager.personality;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * A named, notable side of a personality. A trait applies when its score is beyond its
 * threshold: above HIGH for the high pole of a score, below LOW for the low pole.
 */
public enum Trait {
    BOLD("Bold", Personality::getBravery, true),
    TIMID("Timid", Personality::getBravery, false),
    CURIOUS("Curious", Personality::getCuriosity, true),
    FRIENDLY("Friendly", Personality::getSociability, true),
    RESERVED("Reserved", Personality::getExtraversion, false),
    KIND("Kind", Personality::getAgreeableness, true),
    GRUFF("Gruff", Personality::getAgreeableness, false),
    DILIGENT("Diligent", Personality::getWorkEthic, true),
    INVENTIVE("Inventive", Personality::getCreativity, true),
    ANXIOUS("Anxious", Personality::getNeuroticism, true),
    SERENE("Serene", Personality::getNeuroticism, false);

    private static final float HIGH = 0.7f, LOW = 0.3f;

    /** Capitalised adjective, e.g. "Bold". */
    public final String label;
    private final ToDoubleFunction<Personality> score;
    private final boolean high;

    Trait(String label, ToDoubleFunction<Personality> score, boolean high) {
        this.label = label;
        this.score = score;
        this.high = high;
    }

    /** How far past its threshold the trait is; positive when it applies. */
    private float margin(Personality p) {
        float s = (float) score.applyAsDouble(p);
        return high ? s - HIGH : LOW - s;
    }

    /** The traits that apply, most pronounced first (ties in declaration order); may be empty. */
    public static List<Trait> of(Personality p) {
        List<Trait> out = new ArrayList<>();
        for (Trait t : values()) if (t.margin(p) > 0) out.add(t);
        out.sort(Comparator.comparingDouble((Trait t) -> t.margin(p)).reversed());
        return out;
    }

    /** "the Bold" style epithet from the dominant trait, or null when no trait applies. */
    public static String epithetOf(Personality p) {
        List<Trait> traits = of(p);
        return traits.isEmpty() ? null : "the " + traits.get(0).label;
    }

    /** The applying traits as text, e.g. "Bold, Curious"; "Even-tempered" when none applies. */
    public static String describe(Personality p) {
        List<String> labels = new ArrayList<>();
        for (Trait t : of(p)) labels.add(t.label);
        return labels.isEmpty() ? "Even-tempered" : String.join(", ", labels);
    }
}
