// Stand-in for Minecraft's AbstractBlockState (net.minecraft.block.AbstractBlock$AbstractBlockState), only what the mod calls.
package net.minecraft;

import java.util.Map;

/** The block-specific questions a state answers; each comes from its block. */
public abstract class class_4971 extends class_2688<class_2248, class_2680> {
    protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) { super(block, entries); }

    public class_2248 method_26204() { return owner; }
    public boolean method_27852(class_2248 block) { return owner == block; }
    public boolean method_26164(class_6862<class_2248> tag) { return tag.members.contains(owner); }

    public boolean method_26215() { return owner.has(class_2248.AIR); }
    public boolean method_45474() { return owner.has(class_2248.REPLACEABLE); }
    /** A full solid block, whatever the world and position. */
    public boolean method_26212(class_1922 world, class_2338 pos) { return owner.has(class_2248.SOLID); }
    public class_3610 method_26227() { return owner.has(class_2248.WATER) ? class_3610.WATER : class_3610.EMPTY; }
    public class_2498 method_26231() { return owner.soundGroup; }
    /** getLuminance: the light the block gives, 0..15. */
    public int method_26213() { return owner.luminance(this); }

    public boolean method_26184(class_4538 world, class_2338 pos) { return owner.canPlaceAt(world, pos); }

    @Override class_2680 withEntries(Map<class_2769<?>, Comparable<?>> entries) { return owner.state(entries); }
}
