// Stand-in for Minecraft's NbtCompound (net.minecraft.nbt.NbtCompound), only what the mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Named values: numbers, strings, UUIDs and nested elements. As in the game, a getter for a missing
 * key (or a key of another type) returns 0, "", false or an empty compound; booleans are stored as bytes.
 */
public class class_2487 implements class_2520 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean method_10545(String key) { return values.containsKey(key); }

    /** Stores {@code element}; returns the element it replaced, if any. */
    public class_2520 method_10566(String key, class_2520 element) {
        return values.put(key, element) instanceof class_2520 old ? old : null;
    }
    public void method_10569(String key, int v) { values.put(key, v); }
    public void method_10544(String key, long v) { values.put(key, v); }
    public void method_10548(String key, float v) { values.put(key, v); }
    public void method_10556(String key, boolean v) { values.put(key, (byte) (v ? 1 : 0)); }
    public void method_10582(String key, String v) { values.put(key, v); }
    public void method_25927(String key, UUID v) { values.put(key, v); }

    public int method_10550(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    public long method_10537(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }
    public float method_10583(String key) { return values.get(key) instanceof Number n ? n.floatValue() : 0f; }
    public boolean method_10577(String key) { return values.get(key) instanceof Number n && n.byteValue() != 0; }
    public String method_10558(String key) { return values.get(key) instanceof String s ? s : ""; }
    public class_2487 method_10562(String key) { return values.get(key) instanceof class_2487 c ? c : new class_2487(); }

    /** The UUID under {@code key}; callers check {@link #method_10545} first. */
    public UUID method_25926(String key) {
        if (values.get(key) instanceof UUID u) return u;
        throw new IllegalArgumentException("Expected a UUID under " + key);
    }
}
