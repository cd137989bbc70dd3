package com.example.startermod.config;

import com.example.startermod.StarterMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Single source of truth for every Sapience tunable. Loaded from
 * {@code config/sapience.json}; {@link #reload()} re-reads it.
 *
 * Design rules:
 * - Safe to edit by hand. Unknown keys are ignored; missing keys take the
 *   field defaults below; out-of-range numeric values are clamped on load.
 * - Behaviour is gated at the call site via {@link #get()}.
 *
 * Fields use default initialisers so that GSON missing-key behaviour falls
 * back to these defaults rather than leaving the field unset.
 */
public class SapienceConfig {

    /**
     * Pretty printing keeps the written file readable, since it is meant to be edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Volatile so an instance swapped in by load() on one thread is seen by other threads calling
     * get(). Starts as defaults so get() works before any load().
     */
    private static volatile SapienceConfig INSTANCE = new SapienceConfig();

    // ── Master ──
    public boolean enabled = true;

    /** Config schema version; older files are migrated on load. */
    public int configVersion = 0;
    /**
     * A file whose configVersion is below this is migrated once and rewritten with this number.
     * The field defaults to 0, so a file without the key counts as the oldest version.
     */
    private static final int CURRENT_CONFIG_VERSION = 2;

    // ── Autonomy ──
    public boolean enableSpeech            = true;
    public boolean enableBuilding          = true;
    public boolean enableStructureRepair   = true;
    public boolean enableGathering         = true;
    public boolean allowTerrainModification = true;

    // ── Combat / Safety ──
    public boolean enableCombat            = true;
    public boolean enableLethalVillagerFeuds = false;
    public boolean enableCombatVsPlayers   = false;
    public boolean preventZombieConversion = true;

    // ── Social ──
    public boolean tutorialMode            = true;

    public boolean enableFollowing         = false;
    public boolean enableMarriage          = true;
    public boolean enableChildren          = true;
    public boolean enableReligion          = true;
    public boolean enablePolitics          = true;
    public boolean enableMilitary          = true;
    public boolean nameVillagers           = true;
    public boolean alwaysShowNames         = true;
    public boolean showWelcome             = true;

    // ── Consciousness ──
    public boolean enableConsciousness     = true;
    public boolean showInteractionAnalysis = false;

    // ── Cosmetic toggles ──
    public boolean enableVillagerArmor     = true;
    public boolean enableHeldItems         = false;
    public boolean enableGeneColors        = false;

    // ── Tuning ──
    public double introspectionFrequency   = 0.7;
    public int    simulationDistance       = 96;
    public double villageClusterRadius     = 64.0;
    public boolean performanceMode         = false;
    public boolean forceActive             = false;
    public boolean enableDiagnostics       = true;

    // ── Family ──
    /** Max children to produce for any single family. */
    public int    maxChildrenPerFamily     = 3;
    public int    maxVillagePopulation     = 50;

    // ── Pacing / cadence multipliers (higher == faster) ──
    public double speechFrequency          = 1.0;
    /** Radius (blocks) within which villagers speak to nearby players. Clamped 4..64. */
    public int speechRadius                = 16;
    public double socialBondSpeed          = 1.0;
    public double familyPacing             = 1.0;

    // ═══════════════════════════════════════════════════════════════

    public static SapienceConfig get() { return INSTANCE; }

    /**
     * Resolved on every call rather than cached.
     */
    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("sapience.json");
    }

    /** Load the config, or write the defaults if no file exists yet; false when it fell back to defaults. */
    public static boolean load() {
        Path p = path();
        try {
            if (Files.exists(p)) {
                String json = Files.readString(p);
                SapienceConfig loaded = GSON.fromJson(json, SapienceConfig.class);
                // If the JSON yields null, the current INSTANCE is kept and only the "loaded" line
                // is logged.
                if (loaded != null) {
                    INSTANCE = loaded;
                    // Clamping runs on every load, but clamped values reach disk only when a
                    // migration or first run triggers save().
                    INSTANCE.clamp();
                    // Migrate old configs — bump version, set safe defaults.
                    if (INSTANCE.configVersion < CURRENT_CONFIG_VERSION) {
                        INSTANCE.migrate();
                        INSTANCE.configVersion = CURRENT_CONFIG_VERSION;
                        // save() writes the whole instance, so clamped values and defaults for
                        // missing keys are persisted along with the new version.
                        save();
                        StarterMod.LOGGER.info("Sapience: migrated config to v{}", CURRENT_CONFIG_VERSION);
                    }
                }
                StarterMod.LOGGER.info("Sapience: config loaded from {}", p);
            } else {
                // Writes whatever INSTANCE holds now. That is the defaults on first run, or the
                // last loaded values if the file was deleted later. It is written at the current
                // version, so the next start does not migrate (and overwrite) a fresh file.
                INSTANCE.configVersion = CURRENT_CONFIG_VERSION;
                save();
                StarterMod.LOGGER.info("Sapience: wrote default config to {}", p);
            }
            return true;
        } catch (Exception e) {
            StarterMod.LOGGER.error("Sapience: failed to load config, using defaults", e);
            // Any failure, including malformed JSON, falls back to fresh defaults without
            // clamping. The file on disk is left as it was.
            INSTANCE = new SapienceConfig();
            return false;
        }
    }

    public static void save() {
        try {
            Files.createDirectories(path().getParent());
            Files.writeString(path(), GSON.toJson(INSTANCE));
        } catch (IOException e) {
            // Failure is only logged; callers cannot tell that the write did not happen.
            StarterMod.LOGGER.error("Sapience: failed to save config", e);
        }
    }

    /** Re-reads the config; returns false if loading failed. */
    public static boolean reload() {
        try { return load(); } catch (Exception e) { return false; }
    }

    /**
     * Overwrites these three fields regardless of the file's values. It runs only when
     * configVersion is below CURRENT_CONFIG_VERSION.
     */
    private void migrate() {
        // v1→v2: ensure newer optional fields have proper defaults
        enableSpeech = true;
        alwaysShowNames = true;
        enableGeneColors = false;
    }

    /**
     * Each value is pinned into its range. For example, simulationDistance 8 becomes 16 and 500
     * becomes 256. maxChildrenPerFamily has only a lower bound. speechFrequency may be 0, but
     * socialBondSpeed and familyPacing have a floor of 0.1.
     */
    private void clamp() {
        if (simulationDistance < 16) simulationDistance = 16;
        if (simulationDistance > 256) simulationDistance = 256;
        if (villageClusterRadius < 20) villageClusterRadius = 20;
        if (villageClusterRadius > 200) villageClusterRadius = 200;
        if (maxChildrenPerFamily < 0) maxChildrenPerFamily = 0;
        if (maxVillagePopulation < 4) maxVillagePopulation = 4;
        if (maxVillagePopulation > 300) maxVillagePopulation = 300;
        if (speechFrequency < 0) speechFrequency = 0;
        if (speechFrequency > 10) speechFrequency = 10;
        if (introspectionFrequency < 0) introspectionFrequency = 0;
        if (introspectionFrequency > 10) introspectionFrequency = 10;
        if (socialBondSpeed < 0.1) socialBondSpeed = 0.1;
        if (socialBondSpeed > 10) socialBondSpeed = 10;
        if (familyPacing < 0.1) familyPacing = 0.1;
        if (familyPacing > 10) familyPacing = 10;
        if (speechRadius < 4) speechRadius = 4;
        if (speechRadius > 64) speechRadius = 64;
    }
}
