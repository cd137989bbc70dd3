// Stand-in for Minecraft's ModifiableWorld (net.minecraft.world.ModifiableWorld), only what the mod calls.
package net.minecraft;

public interface class_1945 {
    /** breakBlock */
    boolean method_22352(class_2338 pos, boolean drop);

    /** spawnEntity */
    boolean method_8649(class_1297 entity);

    /** setBlockState with update flags (the stand-in has no block updates) */
    boolean method_8652(class_2338 pos, class_2680 state, int flags);
}
