// Stand-in for Minecraft's Formatting (net.minecraft.util.Formatting), only what the mod calls.
package net.minecraft;

/** Text colours; only those the mod names. */
public enum class_124 {
    field_1077("dark_green"), field_1065("gold"), field_1080("gray"), field_1060("green"),
    field_1075("aqua"), field_1061("red"), field_1054("yellow"), field_1068("white");

    private final String name;

    class_124(String name) { this.name = name; }

    /** The lower-case colour name, as used in JSON text. */
    public String method_537() { return name; }
}
