package com.example.startermod.villager.emotion;

/**
 * The 8 basic emotions, in Plutchik wheel order: each sits opposite the emotion four places
 * away, and two neighbours on the wheel blend into a compound emotion. The wheel starts at
 * SADNESS so that, where order breaks a tie (dominant emotion, nameplate colour), grief shows
 * through, as the private leak's sadness-before-fear choice does.
 */
public enum Emotion {
    SADNESS(0.03f, "sad"),
    DISGUST(0.04f, "disgusted"),
    ANGER(0.05f, "angry"),
    ANTICIPATION(0.04f, "eager"),
    JOY(0.04f, "happy"),
    TRUST(0.03f, "trusting"),
    FEAR(0.05f, "afraid"),
    SURPRISE(0.08f, "surprised");

    /** Primary dyads: constant i blends the wheel neighbours i and i+1. */
    public enum CompoundEmotion {
        REMORSE,        // SADNESS + DISGUST
        CONTEMPT,       // DISGUST + ANGER
        AGGRESSIVENESS, // ANGER + ANTICIPATION
        OPTIMISM,       // ANTICIPATION + JOY
        LOVE,           // JOY + TRUST
        SUBMISSION,     // TRUST + FEAR
        AWE,            // FEAR + SURPRISE
        DISAPPROVAL     // SURPRISE + SADNESS
    }

    private final float decayRate;
    private final String adjective;

    Emotion(float decayRate, String adjective) {
        this.decayRate = decayRate;
        this.adjective = adjective;
    }

    /** The emotion across the wheel (JOY/SADNESS, TRUST/DISGUST, FEAR/ANGER, SURPRISE/ANTICIPATION). */
    public Emotion getOpposite() {
        return values()[(ordinal() + 4) % 8];
    }

    /** Intensity lost per decay step (one step every 100 ticks). */
    public float getDecayRate() {
        return decayRate;
    }

    /** The compound of two wheel neighbours, in either order; null for any other pair. */
    public CompoundEmotion blendWith(Emotion other) {
        if ((ordinal() + 1) % 8 == other.ordinal()) return CompoundEmotion.values()[ordinal()];
        if ((other.ordinal() + 1) % 8 == ordinal()) return CompoundEmotion.values()[other.ordinal()];
        return null;
    }

    /** Lower-case adjective, as in "feeling happy". */
    public String adjective() {
        return adjective;
    }
}
