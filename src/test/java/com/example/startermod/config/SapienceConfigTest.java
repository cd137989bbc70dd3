/*
 * Tests how SapienceConfig.load reads, clamps, migrates and writes the JSON config file, with
 * SapienceConfig.get returning the values it loaded. The class saves any file already there before
 * all tests and restores or deletes it after them, so a user's own config survives the run. Before
 * each test it puts a fresh default object into the static INSTANCE by reflection and deletes the
 * file. That way each test starts from defaults and decides for itself which file exists. All
 * tests share that one file and that one static instance.
 */
package com.example.startermod.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Works on the real {@code config/sapience.json}; a file that was there before is put back afterwards. */
class SapienceConfigTest {

    /**
     * Plain Gson builds the expected default tree for comparison; comparing JSON trees rather than
     * text ignores whitespace and field order.
     */
    private static final Gson GSON = new Gson();
    private static final Path DIR = FabricLoader.getInstance().getGameDir().resolve("config");
    private static final Path FILE = DIR.resolve("sapience.json");
    /**
     * Whether the config folder existed before the run; when it did not, the after-all step
     * removes it again.
     */
    private static boolean hadDir;
    /**
     * Bytes of the file that was there before the run, or null when there was none; null selects
     * deleting over restoring.
     */
    private static byte[] saved;

    @BeforeAll
    static void keepExistingFile() throws IOException {
        hadDir = Files.isDirectory(DIR);
        // Read once, before any test deletes or overwrites the file.
        saved = Files.exists(FILE) ? Files.readAllBytes(FILE) : null;
    }

    @AfterAll
    static void restoreExistingFile() throws IOException {
        if (saved != null) Files.write(FILE, saved);
        else Files.deleteIfExists(FILE);
        if (!hadDir) Files.deleteIfExists(DIR);
    }

    @BeforeEach
    void startFromDefaultsWithoutFile() throws Exception {
        // INSTANCE is reached by reflection so that values loaded or clamped by an earlier test do
        // not carry into the next one.
        Field instance = SapienceConfig.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, new SapienceConfig());
        // Deleted after the reset, so each test's load sees only what that test writes.
        Files.deleteIfExists(FILE);
    }

    @Test
    void writesDefaultsWhenNoFileExistsAtTheCurrentVersion() throws IOException {
        SapienceConfig.load();
        JsonObject written = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
        // remove both checks the version and drops it, so the comparison below covers only the
        // settings.
        assertEquals(2, written.remove("configVersion").getAsInt());
        // The expected object is a new SapienceConfig serialized by the same Gson; its version is
        // dropped too, to match the written tree.
        JsonObject defaults = GSON.toJsonTree(new SapienceConfig()).getAsJsonObject();
        defaults.remove("configVersion");
        assertEquals(defaults, written);
        // The replace only works if the written file contains exactly "enableGeneColors": false
        // with a space after the colon; otherwise it changes nothing and the next assertion fails.
        Files.writeString(FILE, Files.readString(FILE).replace("\"enableGeneColors\": false", "\"enableGeneColors\": true"));
        SapienceConfig.load();
        assertTrue(SapienceConfig.get().enableGeneColors, "an edit to a fresh file survives the next start");
    }

    @Test
    void clampsOutOfRangeValuesInMemoryOnly() throws IOException {
        // Each value lies outside its range: simulationDistance 8 becomes 16, villageClusterRadius
        // 500 becomes 200.0, socialBondSpeed 0 becomes 0.1, speechFrequency -1 becomes 0.0, and
        // maxChildrenPerFamily -3 becomes 0. Version 2 means no migration runs.
        String json = "{\"configVersion\": 2, \"simulationDistance\": 8, \"villageClusterRadius\": 500,"
                + " \"socialBondSpeed\": 0, \"speechFrequency\": -1, \"maxChildrenPerFamily\": -3}";
        Files.writeString(FILE, json);
        SapienceConfig.load();
        SapienceConfig c = SapienceConfig.get();
        assertEquals(16, c.simulationDistance);
        assertEquals(200.0, c.villageClusterRadius);
        assertEquals(0.1, c.socialBondSpeed);
        assertEquals(0.0, c.speechFrequency);
        assertEquals(0, c.maxChildrenPerFamily);
        // An exact text match shows that clamping happened only in memory and the file was neither
        // rewritten nor reformatted.
        assertEquals(json, Files.readString(FILE), "a current-version file is not rewritten");
    }

    @Test
    void migratesAnOldConfigVersionAndRewritesTheFile() throws IOException {
        // Version 1 triggers migration, which forces enableSpeech to true and enableGeneColors to
        // false whatever the file says; enableCombat is not part of it.
        Files.writeString(FILE, "{\"configVersion\": 1, \"enableSpeech\": false, \"enableGeneColors\": true,"
                + " \"enableCombat\": false}");
        SapienceConfig.load();
        SapienceConfig c = SapienceConfig.get();
        assertTrue(c.enableSpeech);
        assertFalse(c.enableGeneColors);
        assertFalse(c.enableCombat, "fields outside the migration keep the file's value");
        JsonObject written = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
        // The rewritten file carries version 2 and the migrated value, and keeps the untouched
        // field as it was.
        assertEquals(2, written.get("configVersion").getAsInt());
        assertTrue(written.get("enableSpeech").getAsBoolean());
        assertFalse(written.get("enableCombat").getAsBoolean());
    }

    @Test
    void malformedJsonFallsBackToDefaultsAndLeavesTheFile() throws IOException {
        // A valid file with enabled false is loaded first so the in-memory state differs from
        // defaults; otherwise a fallback to defaults could not be told apart from keeping the old
        // state.
        Files.writeString(FILE, "{\"configVersion\": 2, \"enabled\": false, \"speechRadius\": 30}");
        SapienceConfig.load();
        assertFalse(SapienceConfig.get().enabled);
        Files.writeString(FILE, "{\"enabled\": ");
        SapienceConfig.load();
        // Comparing Gson trees checks every serialized field of the loaded config against a new
        // default object.
        assertEquals(GSON.toJsonTree(new SapienceConfig()), GSON.toJsonTree(SapienceConfig.get()));
        // The broken file is left byte for byte as it was.
        assertEquals("{\"enabled\": ", Files.readString(FILE));
    }
}
