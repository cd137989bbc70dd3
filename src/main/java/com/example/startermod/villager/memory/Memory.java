/*
 * Holds one remembered event: its kind, text, time, optional place, related entity and emotion,
 * plus a mutable strength. MemoryBank calls fade on each memory tick, reads strength directly to
 * forget weak memories and merge repeats, and ranks memories by salience. toNbt and fromNbt
 * round-trip every field, writing the optional ones only when they are present.
 */
package com.example.startermod.villager.memory;

import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.math.ResponseCurve;

import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2487;

/**
 * One remembered thing. Its strength starts at 1 and fades each memory tick, more slowly the
 * more emotionally intense it was; reinforcing it makes it fresh again.
 */
public class Memory {
    /** Strength lost per memory tick by a memory of intensity 0; intensity 1 fades ten times slower. */
    private static final float FADE = 0.01f;

    private final MemoryType type;
    private final String description;
    private final long timestamp;
    private final class_2338 location;
    private final UUID relatedEntity;
    private final Emotion emotionalTag;
    private final float emotionalIntensity;
    /**
     * Package-private so MemoryBank can drop memories by it and raise a surviving repeat to the
     * strongest copy's strength; fade never takes it below 0.
     */
    float strength = 1.0f;

    public Memory(MemoryType type, String description, long timestamp, class_2338 location,
                  UUID relatedEntity, Emotion emotionalTag, float emotionalIntensity) {
        this.type = type;
        this.description = description;
        this.timestamp = timestamp;
        this.location = location;
        this.relatedEntity = relatedEntity;
        this.emotionalTag = emotionalTag;
        this.emotionalIntensity = emotionalIntensity;
    }

    MemoryType getType() { return type; }
    long getTimestamp() { return timestamp; }
    public String getDescription() { return description; }
    public float getEmotionalIntensity() { return emotionalIntensity; }
    public float getStrength() { return strength; }
    /** May be null. */
    public Emotion getEmotionalTag() { return emotionalTag; }
    /** May be null. */
    public UUID getRelatedEntity() { return relatedEntity; }
    /** May be null. */
    public class_2338 getLocation() { return location; }

    /** intensity × strength: how much the memory still matters. */
    float salience() { return emotionalIntensity * strength; }

    /**
     * Only strength is reset; the timestamp keeps the original time, so age-based weighting such
     * as area danger still counts from the first occurrence.
     */
    public void reinforce() { strength = 1.0f; }

    void fade() {
        // Clamping keeps the loss between 0.001 and FADE even if intensity was stored outside
        // 0..1; for example, intensity 0.5 loses 0.01 × (1 − 0.45) = 0.0055 per tick.
        float intensity = ResponseCurve.clamp01(emotionalIntensity);
        strength = Math.max(0f, strength - FADE * (1f - 0.9f * intensity));
    }

    class_2487 toNbt() {
        class_2487 tag = new class_2487();
        tag.method_10582("type", type.name());
        tag.method_10582("desc", description);
        tag.method_10544("time", timestamp);
        // Stored as a packed long and unpacked in fromNbt.
        if (location != null) tag.method_10544("pos", location.method_10063());
        if (relatedEntity != null) tag.method_25927("entity", relatedEntity);
        if (emotionalTag != null) tag.method_10582("emotion", emotionalTag.name());
        tag.method_10548("intensity", emotionalIntensity);
        tag.method_10548("strength", strength);
        return tag;
    }

    static Memory fromNbt(class_2487 tag) {
        // An unknown type or emotion name makes valueOf throw IllegalArgumentException, which
        // escapes to the caller.
        Memory m = new Memory(MemoryType.valueOf(tag.method_10558("type")), tag.method_10558("desc"),
                tag.method_10537("time"),
                tag.method_10545("pos") ? class_2338.method_10092(tag.method_10537("pos")) : null,
                tag.method_10545("entity") ? tag.method_25926("entity") : null,
                tag.method_10545("emotion") ? Emotion.valueOf(tag.method_10558("emotion")) : null,
                tag.method_10583("intensity"));
        // A tag without a saved strength loads the memory at full strength.
        if (tag.method_10545("strength")) m.strength = tag.method_10583("strength");
        return m;
    }
}
