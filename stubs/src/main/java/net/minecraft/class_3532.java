// Stand-in for Minecraft's MathHelper (net.minecraft.util.math.MathHelper), only what the mod calls.
package net.minecraft;

public final class class_3532 {
    private class_3532() {}

    /** Linear interpolation from {@code start} to {@code end} by {@code delta}. */
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }
}
