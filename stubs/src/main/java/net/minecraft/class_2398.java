// Stand-in for Minecraft's ParticleTypes (net.minecraft.particle.ParticleTypes), only the particles the mod shows.
package net.minecraft;

/**
 * Unlike the game's ParticleTypes, these particle types are plain objects known by their id and
 * are never put into a registry.
 */
public final class class_2398 {
    private class_2398() {}

    public static final class_2400 field_11201 = new class_2400("heart");
    public static final class_2400 field_11211 = new class_2400("happy_villager");
    public static final class_2400 field_11231 = new class_2400("angry_villager");
    public static final class_2400 field_18306 = new class_2400("falling_water");
    public static final class_2400 field_11202 = new class_2400("splash");
    public static final class_2400 field_11244 = new class_2400("fishing");
    public static final class_2400 field_11204 = new class_2400("enchant");
    public static final class_2400 field_11205 = new class_2400("crit");
    public static final class_2400 field_11209 = new class_2400("damage_indicator");
    public static final class_2400 field_11215 = new class_2400("witch");
    public static final class_2400 field_11251 = new class_2400("smoke");
    public static final class_2396<class_2392> field_11218 = new class_2396<>("item");
}
