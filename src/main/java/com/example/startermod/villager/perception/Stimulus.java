package com.example.startermod.villager.perception;

import com.example.startermod.villager.math.ResponseCurve;

import java.util.UUID;

import net.minecraft.class_2338;

/**
 * One perceived event or presence: its type, where and from whom, how strong (0..1) and when.
 * Whether it threatens or pleases follows from its type unless perception decided otherwise
 * for this one source (a hated villager close by threatens; a liked player pleases).
 */
public final class Stimulus {

    /** Threats draw this much more attention than their type alone would. */
    private static final float THREAT_ATTENTION = 1.25f;

    private final StimulusType type;
    private final class_2338 location;
    private final UUID sourceEntity;
    private final float intensity;
    private final long timestamp;
    private final boolean threatening;
    private final boolean positive;

    public Stimulus(StimulusType type, class_2338 location, UUID sourceEntity, float intensity, long timestamp) {
        this(type, location, sourceEntity, intensity, timestamp, type.threatening, type.positive);
    }

    Stimulus(StimulusType type, class_2338 location, UUID sourceEntity, float intensity, long timestamp,
             boolean threatening, boolean positive) {
        this.type = type;
        this.location = location;
        this.sourceEntity = sourceEntity;
        this.intensity = ResponseCurve.clamp01(intensity);
        this.timestamp = timestamp;
        this.threatening = threatening;
        this.positive = positive && !threatening;
    }

    public StimulusType getType() { return type; }
    public float getIntensity() { return intensity; }
    /** Nullable. */
    public class_2338 getLocation() { return location; }
    /** Nullable. */
    public UUID getSourceEntity() { return sourceEntity; }
    public boolean isThreatening() { return threatening; }
    public boolean isPositive() { return positive; }

    /** How much attention this draws, 0..1: intensity weighted by type, more for a threat. */
    public float getEffectiveSalience() {
        float s = intensity * type.salience * (threatening ? THREAT_ATTENTION : 1f);
        return Math.min(1f, s);
    }
}
