// Stand-in for Minecraft's ActionResult (net.minecraft.util.ActionResult), only what the mod calls.
package net.minecraft;

/** The outcome of an interaction. */
public interface class_1269 {
    class_9860 field_5812 = new class_9860();

    /** The interaction happened. */
    final class class_9860 implements class_1269 {
        private class_9860() {}
    }
}
