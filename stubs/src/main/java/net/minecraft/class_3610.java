// Stand-in for Minecraft's FluidState (net.minecraft.fluid.FluidState), only what the mod calls.
package net.minecraft;

/** The fluid in a block: none, or water. */
public final class class_3610 {
    static final class_3610 EMPTY = new class_3610(true), WATER = new class_3610(false);

    private final boolean empty;

    private class_3610(boolean empty) { this.empty = empty; }

    public boolean method_15769() { return empty; }
}
