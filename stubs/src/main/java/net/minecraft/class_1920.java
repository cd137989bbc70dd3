// Stand-in for Minecraft's BlockRenderView (net.minecraft.world.BlockRenderView), only what the mod calls.
package net.minecraft;

public interface class_1920 extends class_1922 {
    /** isSkyVisible */
    boolean method_8311(class_2338 pos);
}
