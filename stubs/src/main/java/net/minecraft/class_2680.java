// Stand-in for Minecraft's BlockState (net.minecraft.block.BlockState), only what the mod calls.
package net.minecraft;

import java.util.Map;

/** A block with values for its properties; get one through {@link class_2248#method_9564} and with(...). */
public final class class_2680 extends class_4971 {
    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) { super(block, entries); }
}
