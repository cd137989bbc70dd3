// Stand-in for Minecraft's MutableText (net.minecraft.text.MutableText), only what the mod calls.
package net.minecraft;

/** A literal text with an optional colour. */
public class class_5250 implements class_2561 {
    private final String text;
    private class_124 color;

    class_5250(String text) { this.text = text; }

    /** Sets the colour on this text and returns it. */
    public class_5250 method_27692(class_124 formatting) { this.color = formatting; return this; }

    @Override public String getString() { return text; }

    /** The text as a formatted string: its colour's § code, if any, before the literal. */
    public String withColourCode() { return color == null ? text : "§" + color.code + text; }

    /** The colour, or null. */
    class_124 color() { return color; }
}
