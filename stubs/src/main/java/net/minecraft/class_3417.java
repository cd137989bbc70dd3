// Stand-in for Minecraft's SoundEvents (net.minecraft.sound.SoundEvents), only the sounds the mod plays.
package net.minecraft;

public final class class_3417 {
    private class_3417() {}

    public static final class_3414 field_15175 = new class_3414("entity.villager.ambient");
    public static final class_3414 field_14815 = new class_3414("entity.villager.yes");
    public static final class_3414 field_15008 = new class_3414("entity.villager.no");
    public static final class_3414 field_15197 = new class_3414("entity.item.pickup");
    public static final class_3414 field_14660 = new class_3414("entity.fishing_bobber.splash");
    public static final class_3414 field_14846 = new class_3414("item.hoe.till");
    public static final class_3414 field_14559 = new class_3414("block.anvil.use");
    public static final class_3414 field_14706 = new class_3414("entity.player.attack.strong");
    /** A registry entry, as the game holds this sound. */
    public static final class_6880<class_3414> field_20614 = new class_6880<>("entity.generic.eat", new class_3414("entity.generic.eat"));
}
