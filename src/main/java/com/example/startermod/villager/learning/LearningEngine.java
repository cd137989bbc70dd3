package com.example.startermod.villager.learning;

import com.example.startermod.villager.math.ResponseCurve;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2487;

/**
 * Learns from outcomes which actions pay off in which situations. Each (situation, action)
 * pair keeps a running average of the rewards seen; the planner reads it back as a confidence,
 * where 0.375 is the neutral prior of an untried pair.
 */
public class LearningEngine {

    /** Confidence of an untried pair; the planner's multiplier is 1.0 here. */
    public static final float NEUTRAL_CONFIDENCE = 0.375f;
    /** Confidence per unit of average reward: an average of 0.5 reaches 1, -0.3 reaches 0. */
    private static final float REWARD_SCALE = 1.25f;
    /** Floor of the averaging rate, so old experience keeps giving way to new. */
    private static final float MIN_RATE = 0.1f;
    /** Observations at which half the learned deviation from neutral is trusted. */
    private static final float HALF_TRUST = 3f;

    private static final class Stat {
        float value;
        int count;
    }

    private final Map<String, Stat> stats = new HashMap<>();

    public LearningEngine() {}

    private static String key(String situation, String action) {
        return situation + "|" + action;
    }

    /** Records one outcome of doing action in situation. */
    public void learnFromObservation(String situation, String action, float reward) {
        Stat s = stats.computeIfAbsent(key(situation, action), k -> new Stat());
        s.count++;
        float rate = Math.max(MIN_RATE, 1f / s.count);
        s.value += (reward - s.value) * rate;
    }

    /** 0..1; few observations stay close to the neutral prior. */
    public float getActionConfidence(String situation, String action) {
        Stat s = stats.get(key(situation, action));
        if (s == null) return NEUTRAL_CONFIDENCE;
        float trust = s.count / (s.count + HALF_TRUST);
        float conf = NEUTRAL_CONFIDENCE + s.value * REWARD_SCALE * trust;
        return ResponseCurve.clamp01(conf);
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        int i = 0;
        for (Map.Entry<String, Stat> e : stats.entrySet()) {
            class_2487 entry = new class_2487();
            entry.method_10582("k", e.getKey());
            entry.method_10548("v", e.getValue().value);
            entry.method_10569("n", e.getValue().count);
            nbt.method_10566(Integer.toString(i++), entry);
        }
        nbt.method_10569("size", i);
        return nbt;
    }

    /** Replaces everything learned with the saved state; an empty tag leaves nothing learned. */
    public void loadFromNbt(class_2487 nbt) {
        stats.clear();
        int size = nbt.method_10550("size");
        for (int i = 0; i < size; i++) {
            class_2487 entry = nbt.method_10562(Integer.toString(i));
            String k = entry.method_10558("k");
            if (k.isEmpty()) continue;
            Stat s = new Stat();
            s.value = entry.method_10583("v");
            s.count = Math.max(1, entry.method_10550("n"));
            stats.put(k, s);
        }
    }
}
