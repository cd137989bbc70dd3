/*
 * Tests Diagnostics, which appends lines to a log file. These cover events with a short villager
 * id and position, marks, exceptions, hazard and rally tallies that appear in the full report, and
 * a leak check. After close the file is null, and a later mark starts a new session; the previous
 * log then sits in diag.log.prev ending with SESSION END. A second test shows that nothing is
 * created or written while the config's enableDiagnostics is off.
 */
package com.example.startermod.villager.diagnostics;

import com.example.startermod.config.SapienceConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class DiagnosticsTest {

    /**
     * JUnit gives each test a fresh temporary folder, so the logs stay out of the game directory.
     */
    @TempDir
    Path dir;

    @Test
    void theLogHoldsEventsMarksExceptionsAndTheReport() throws Exception {
        Diagnostics d = new Diagnostics(dir.resolve("logs/diag.log"));
        class_1646 v = class_1299.field_6077.create(new class_3218(null));
        // Position 3.5, 64, -2.5 appears in the log as 3,64,-3, so coordinates are floored: -2.5
        // becomes -3, not -2.
        v.method_5808(3.5, 64, -2.5, 0f, 0f);
        d.event("BUILD_COMPLETE", v, "COTTAGE at 1, 2, 3");
        d.event("SHIELDTEST", "armed+engaged=2");
        d.mark("before the raid");
        d.exception("VillagerBrain.tick", new IllegalStateException("boom"));
        d.hazard(v, "lava", 4f);
        d.hazard(v, "lava", 2f);
        d.rally(v, 3, 1, Map.of("ok", 1));
        d.fullReport();
        d.leakCheck();

        String log = Files.readString(d.getFile());
        // The villager is tagged with the first eight characters of its method_5845 string, then
        // @x,y,z.
        assertTrue(log.contains("BUILD_COMPLETE " + v.method_5845().substring(0, 8) + "@3,64,-3 COTTAGE at 1, 2, 3"), log);
        assertTrue(log.contains("SHIELDTEST armed+engaged=2"));
        assertTrue(log.contains("MARK before the raid"));
        assertTrue(log.contains("EXCEPTION in VillagerBrain.tick: java.lang.IllegalStateException: boom"));
        assertTrue(log.contains("events {BUILD_COMPLETE=1, SHIELDTEST=1}"));
        // Two lava hazards are counted and their damage summed: 4 + 2 = 6.0.
        assertTrue(log.contains("hazards lava x2 (6.0 dmg)"));
        assertTrue(log.contains("rallies 1, allies 3, defenders 1, reasons {ok=1}"));
        assertTrue(log.contains("LEAKCHECK brains="));

        d.close();
        assertNull(d.getFile());
        d.mark("next session");
        // The mark after close opens a new session, and the previous log carries the SESSION END
        // line written on close.
        assertTrue(Files.readString(dir.resolve("logs/diag.log.prev")).contains("SESSION END"));
    }

    @Test
    void nothingIsWrittenWhenDiagnosticsAreOff() {
        // This changes the shared config instance, so finally sets the flag back to true for later
        // tests.
        SapienceConfig.get().enableDiagnostics = false;
        try {
            Diagnostics d = new Diagnostics(dir.resolve("diag.log"));
            d.mark("ignored");
            d.fullReport();
            assertNull(d.getFile());
            assertFalse(Files.exists(dir.resolve("diag.log")));
        } finally {
            SapienceConfig.get().enableDiagnostics = true;
        }
    }
}
