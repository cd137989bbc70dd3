// Stand-in for Minecraft's Text (net.minecraft.text.Text), only what the mod calls.
package net.minecraft;

/** A chat component. */
public interface class_2561 {
    /** The plain text, formatting codes in the literal included. */
    String getString();

    /** A literal text component. */
    static class_5250 method_43470(String text) { return new class_5250(text); }
}
