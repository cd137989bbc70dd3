// Stand-in for Fabric Loader's mod metadata reader (net.fabricmc.loader.impl.metadata), only the fields used here.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** One mod read from a {@code fabric.mod.json}: its id, version, mixin configs and main entrypoints. */
record ModInfo(String id, String version, List<String> mixinConfigs, List<String> mainEntrypoints)
        implements ModContainer, ModMetadata {

    static ModInfo parse(Reader json) {
        JsonObject o = JsonParser.parseReader(json).getAsJsonObject();
        String id = o.get("id").getAsString();
        JsonObject entrypoints = o.has("entrypoints") ? o.getAsJsonObject("entrypoints") : new JsonObject();
        return new ModInfo(id, o.get("version").getAsString(), strings(o.getAsJsonArray("mixins")),
                strings(entrypoints.getAsJsonArray("main")));
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) {
            // Entries must be plain strings here; Fabric Loader also accepts objects for mixins
            // and for entrypoints.
            for (JsonElement e : array) out.add(e.getAsString());
        }
        return List.copyOf(out);
    }

    @Override public ModMetadata getMetadata() { return this; }
    @Override public Version getVersion() { return () -> version; }
}
