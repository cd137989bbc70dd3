// Stand-in for Minecraft's BlockEntity (net.minecraft.block.entity.BlockEntity), only what the mod calls.
package net.minecraft;

/** Extra data kept for one placed block; the world creates it through {@link class_2248#method_10123}. */
public abstract class class_2586 {
    protected class_2586(class_2338 pos, class_2680 state) {}

    /** Flags unsaved changes; the stand-in world keeps block entities in memory only, so there is nothing to flag. */
    public void method_5431() {}
}
