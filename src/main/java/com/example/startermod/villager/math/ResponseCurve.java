package com.example.startermod.villager.math;

/** Small numeric helpers shared by the villager models. */
public final class ResponseCurve {
    private ResponseCurve() {}

    /** Clamps v into [0,1]. */
    public static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(v, 1f);
    }
}
