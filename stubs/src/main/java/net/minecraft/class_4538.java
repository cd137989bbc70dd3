// Stand-in for Minecraft's WorldView (net.minecraft.world.WorldView), only what the mod calls.
package net.minecraft;

public interface class_4538 extends class_1920 {
    /** isClient */
    boolean method_8608();

    /** getTopY: one above the highest block of the column that the heightmap counts. */
    int method_8624(class_2902.class_2903 heightmap, int x, int z);

    /** getLightLevel: combined sky and block light, 0..15. */
    int method_22339(class_2338 pos);
}
