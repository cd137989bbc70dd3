// Stand-in for Minecraft's Formatting (net.minecraft.util.Formatting), only what the mod calls.
package net.minecraft;

/** Text colours; only those the mod names. */
public enum class_124 {
    field_1077("dark_green", '2'), field_1065("gold", '6'), field_1080("gray", '7'), field_1060("green", 'a'),
    field_1075("aqua", 'b'), field_1061("red", 'c'), field_1054("yellow", 'e'), field_1068("white", 'f');

    private final String name;
    /** The letter after § that stands for this colour in a formatted string. */
    final char code;

    class_124(String name, char code) { this.name = name; this.code = code; }

    /** The lower-case colour name, as used in JSON text. */
    public String method_537() { return name; }
}
