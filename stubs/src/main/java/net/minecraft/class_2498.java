// Stand-in for Minecraft's BlockSoundGroup (net.minecraft.sound.BlockSoundGroup), only what the mod calls.
package net.minecraft;

/** The sounds of a block material. */
public final class class_2498 {
    static final class_2498 STONE = new class_2498("stone"), WOOD = new class_2498("wood"),
            GRAVEL = new class_2498("gravel"), GRASS = new class_2498("grass");

    private final class_3414 placeSound;

    private class_2498(String material) { this.placeSound = new class_3414("block." + material + ".place"); }

    public class_3414 method_10598() { return placeSound; }
}
