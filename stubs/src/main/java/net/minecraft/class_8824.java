// Stand-in for Minecraft's TextCodecs (net.minecraft.text.TextCodecs), only what the mod calls.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;

/** Text to and from JSON components of the form {"text": ..., "color": ...}. */
public final class class_8824 {
    private class_8824() {}

    public static final Codec<class_2561> field_46597 = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2561 text) {
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("text"), ops.createString(text.getString()));
            if (text instanceof class_5250 m && m.color() != null)
                map.put(ops.createString("color"), ops.createString(m.color().method_537()));
            return DataResult.success(ops.createMap(map));
        }
    };

    /** Reads back a component written by {@link #field_46597}, or a bare JSON string. */
    public static class_2561 fromJson(String json) {
        JsonElement e = JsonParser.parseString(json);
        if (!e.isJsonObject()) return class_2561.method_43470(e.getAsString());
        JsonObject o = e.getAsJsonObject();
        class_5250 text = class_2561.method_43470(o.has("text") ? o.get("text").getAsString() : "");
        String color = o.has("color") ? o.get("color").getAsString() : null;
        for (class_124 f : class_124.values()) if (f.method_537().equals(color)) text.method_27692(f);
        return text;
    }
}
