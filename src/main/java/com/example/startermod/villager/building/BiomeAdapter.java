package com.example.startermod.villager.building;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;

/**
 * Fits blueprint materials to the surroundings. The palette is read from the ground cover around
 * a spot: snow means a snowy palette, dead bushes an arid one. No block the mod knows marks
 * badlands ground, so that palette is never read from the terrain.
 */
public final class BiomeAdapter {
    private BiomeAdapter() {}

    public enum Palette { TEMPERATE, SNOW, SANDSTONE, BADLANDS }

    /** Block swaps per palette; blocks not listed (air, beds, furnishings) are kept as they are. */
    private static final Map<Palette, Map<class_2248, class_2248>> SWAPS = new EnumMap<>(Map.of(
            Palette.TEMPERATE, Map.of(),
            Palette.SNOW, Map.of(class_2246.field_10431, class_2246.field_10037),
            Palette.SANDSTONE, Map.of(class_2246.field_10431, class_2246.field_10511),
            Palette.BADLANDS, Map.of(class_2246.field_10431, class_2246.field_10010)));

    /** Sample columns are this far apart, on a 3×3 grid around the spot. */
    private static final int SAMPLE_STEP = 8;

    /** The state to place instead of a blueprint state at pos; the same state when nothing swaps. */
    public static class_2680 adapt(class_3218 world, class_2338 pos, class_2680 state) {
        class_2248 swap = SWAPS.get(paletteFor(world, pos)).get(state.method_26204());
        return swap == null ? state : swap.method_9564();
    }

    /** The palette whose cover (snow or dead bushes) shows on most sampled columns; temperate when neither does. */
    public static Palette paletteFor(class_1937 world, class_2338 pos) {
        int snow = 0, arid = 0;
        for (int dx = -SAMPLE_STEP; dx <= SAMPLE_STEP; dx += SAMPLE_STEP) {
            for (int dz = -SAMPLE_STEP; dz <= SAMPLE_STEP; dz += SAMPLE_STEP) {
                int x = pos.method_10263() + dx, z = pos.method_10260() + dz;
                int top = world.method_8624(class_2902.class_2903.field_13203, x, z);
                class_2680 cover = world.method_8320(new class_2338(x, top, z));
                if (cover.method_27852(class_2246.field_10477)) snow++;
                else if (cover.method_27852(class_2246.field_10428)) arid++;
            }
        }
        if (snow == 0 && arid == 0) return Palette.TEMPERATE;
        return snow >= arid ? Palette.SNOW : Palette.SANDSTONE;
    }
}
