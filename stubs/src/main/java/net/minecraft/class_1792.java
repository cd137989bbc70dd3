// Stand-in for Minecraft's Item (net.minecraft.item.Item), only what the mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** A kind of item, known by its id (e.g. "bread"). Food items carry a food component; tools a mining speed. */
public class class_1792 {
    static final Map<String, class_1792> BY_ID = new LinkedHashMap<>();

    private final String id;
    class_4174 food;
    private String tool;
    private float miningSpeed;

    public class_1792(String id) {
        this.id = id;
        if (BY_ID.putIfAbsent(id, this) != null) throw new IllegalStateException("Duplicate item " + id);
    }

    class_1792 food(int nutrition) { this.food = new class_4174(nutrition); return this; }

    /** Mines blocks of the {@code kind} tool ("pickaxe", "axe", "hoe") at {@code speed}. */
    class_1792 tool(String kind, float speed) { this.tool = kind; this.miningSpeed = speed; return this; }

    float miningSpeed(class_2680 state) { return tool != null && tool.equals(state.method_26204().tool) ? miningSpeed : 1.0f; }

    /** "wheat_seeds" → "Wheat Seeds". */
    String displayName() {
        StringBuilder sb = new StringBuilder();
        for (String w : id.split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1));
        }
        return sb.toString();
    }

    @Override public String toString() { return id; }
}
