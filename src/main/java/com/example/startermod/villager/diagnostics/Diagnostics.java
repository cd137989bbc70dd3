/*
 * Each public method is synchronized and first updates its in-memory counters, then passes one
 * formatted line to write, which checks enableDiagnostics and opens the file lazily on the first
 * line that passes the check. Counters grow from the first call until close, whether or not
 * anything is written. After close, the next written line opens a new file and rotates the closed
 * one to .prev. The shared instance uses the default path under the game directory, and the
 * package-private constructor lets a fixed file be given instead.
 */
package com.example.startermod.villager.diagnostics;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.communication.DebugOverlay;
import com.example.startermod.villager.communication.SpeechBubbles;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.village.VillageManager;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1646;

/**
 * The diagnostics log: a plain text file of events, exceptions and markers, plus counters that
 * {@link #fullReport()} and {@link #leakCheck()} write out. Gated by {@code enableDiagnostics}.
 * The file is opened on first use (the previous session's log is kept as {@code .prev}) and closed
 * by {@link #close()}. Every method swallows its own failures: callers sit in catch blocks.
 */
public final class Diagnostics {
    private static final Diagnostics INSTANCE = new Diagnostics(null);
    /**
     * Only the time of day goes on each line, with Locale.ROOT so the digits do not depend on the
     * system locale.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss.SSS", Locale.ROOT);

    public static Diagnostics get() { return INSTANCE; }

    /** Fixed file (tests), or null for logs/sapience-diagnostics.log under the game directory. */
    private final Path fixedFile;
    /**
     * Set when the file is opened and kept after close; getFile hides it once out is null.
     */
    private Path file;
    private BufferedWriter out;
    /**
     * Start of the session, used only for the session length in fullReport.
     */
    private long openedAtMillis;

    private long mobTicks;
    private long digDowns;
    private final Map<String, Integer> eventCounts = new TreeMap<>();
    private final Map<String, Integer> exceptionCounts = new TreeMap<>();
    /** Damage name -> {hits, total damage}. */
    private final Map<String, float[]> hazards = new TreeMap<>();
    /**
     * Running totals over every rally call, reset only by close.
     */
    private int rallies, rallyAllies, rallyDefenders;
    private final Map<String, Integer> rallyReasons = new TreeMap<>();

    Diagnostics(Path fixedFile) {
        this.fixedFile = fixedFile;
    }

    public synchronized void event(String kind, class_1646 villager, String detail) {
        // The count is kept even when diagnostics are off, because only write checks the flag.
        eventCounts.merge(kind, 1, Integer::sum);
        write(kind + " " + who(villager) + " " + detail);
    }

    public synchronized void event(String kind, String detail) {
        eventCounts.merge(kind, 1, Integer::sum);
        write(kind + " " + detail);
    }

    public synchronized void exception(String where, Throwable t) {
        exceptionCounts.merge(where, 1, Integer::sum);
        StringWriter trace = new StringWriter();
        // A null throwable leaves the trace empty, so the logged line ends right after the colon.
        if (t != null) t.printStackTrace(new PrintWriter(trace));
        write("EXCEPTION in " + where + ": " + trace.toString().stripTrailing());
    }

    public synchronized void noteMobTick() { mobTicks++; }

    public synchronized void noteDigDown() { digDowns++; }

    /** Environmental damage (no attacker), tallied by damage name for the report. */
    public synchronized void hazard(class_1646 villager, String damageName, float amount) {
        // String.valueOf turns a null name into the key "null", since a TreeMap with natural
        // ordering throws on a null key.
        float[] h = hazards.computeIfAbsent(String.valueOf(damageName), k -> new float[2]);
        // Slot 0 counts hits as a float; fullReport casts it back to int.
        h[0]++;
        h[1] += amount;
    }

    /** One call for help: allies in range, how many came, and why the others did not. */
    public synchronized void rally(class_1646 victim, int alliesInRange, int defenders, Map<String, Integer> reasons) {
        rallies++;
        rallyAllies += alliesInRange;
        rallyDefenders += defenders;
        // The totals merge each reason's count, while the written line shows only this call's map,
        // or "null" when none was given.
        if (reasons != null) reasons.forEach((k, v) -> rallyReasons.merge(k, v, Integer::sum));
        write(String.format(Locale.ROOT, "RALLY %s allies=%d defenders=%d reasons=%s",
                who(victim), alliesInRange, defenders, reasons));
    }

    public synchronized void mark(String note) {
        write("MARK " + note);
    }

    /** Writes every counter of this session as one block. */
    public synchronized void fullReport() {
        StringBuilder r = new StringBuilder("REPORT\n");
        // Zero when no file is open, for example while diagnostics are off; otherwise whole
        // seconds since open.
        long secs = out == null ? 0 : (System.currentTimeMillis() - openedAtMillis) / 1000;
        r.append(String.format(Locale.ROOT, "  session %ds, mob ticks %d, dig-downs %d%n", secs, mobTicks, digDowns));
        r.append("  events ").append(eventCounts).append('\n');
        r.append("  exceptions ").append(exceptionCounts).append('\n');
        StringBuilder hz = new StringBuilder();
        hazards.forEach((k, v) -> hz.append(String.format(Locale.ROOT, " %s x%d (%.1f dmg)", k, (int) v[0], v[1])));
        r.append("  hazards").append(hz.length() == 0 ? " none" : hz).append('\n');
        r.append(String.format(Locale.ROOT, "  rallies %d, allies %d, defenders %d, reasons %s%n",
                rallies, rallyAllies, rallyDefenders, rallyReasons));
        r.append(String.format(Locale.ROOT, "  brains %d (active %d), villages %d, under attack %b, day %d",
                SmartVillagerManager.getInstance().getAllBrains().size(),
                SmartVillagerManager.getInstance().getActiveBrainCount(),
                VillageManager.getInstance().getVillageCount(), VillageManager.getInstance().isUnderAttack(),
                VillageManager.getInstance().getDayAge()));
        write(r.toString());
    }

    /**
     * Looks for state that outlives what it tracks: brains whose villager is gone, claims and
     * speech bubbles still held.
     */
    public synchronized void leakCheck() {
        int brains = 0, stale = 0;
        StringBuilder staleIds = new StringBuilder();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            brains++;
            class_1646 v = b.getVillager();
            // A brain counts as stale when it has no villager, or its villager has been removed or
            // is no longer alive.
            if (v == null || v.method_31481() || !v.method_5805()) {
                stale++;
                // Only the first ten stale villagers are named, but stale counts all of them.
                if (stale <= 10) staleIds.append(' ').append(v == null ? "null" : who(v));
            }
        }
        write(String.format(Locale.ROOT,
                "LEAKCHECK brains=%d stale=%d%s claims=%d bubbles=%d overlay=%b",
                brains, stale, staleIds, TaskClaimRegistry.get().size(), SpeechBubbles.count(),
                DebugOverlay.isEnabled()));
    }

    /** The log file of this session, or null when none was opened. */
    public synchronized Path getFile() { return out != null ? file : null; }

    /** Ends the session: closes the file and clears the counters. */
    public synchronized void close() {
        try {
            if (out != null) {
                write("SESSION END");
                out.close();
            }
        } catch (Throwable ignored) {
        }
        // Cleared even if closing threw, so the next write opens a new file rather than reusing a
        // broken writer.
        out = null;
        mobTicks = digDowns = 0;
        eventCounts.clear();
        exceptionCounts.clear();
        hazards.clear();
        rallies = rallyAllies = rallyDefenders = 0;
        rallyReasons.clear();
    }

    private void write(String line) {
        try {
            // The flag is checked before open, so no file is created or rotated while diagnostics
            // are off.
            if (!SapienceConfig.get().enableDiagnostics || !open()) return;
            out.write(LocalTime.now().format(CLOCK) + " " + line);
            out.newLine();
            // Each line is flushed at once, so the log is complete up to the last event even if
            // the game stops without close.
            out.flush();
        } catch (Throwable ignored) {
            // Diagnostics never break the caller.
        }
    }

    private boolean open() throws Exception {
        if (out != null) return true;
        file = fixedFile != null ? fixedFile : defaultFile();
        // toAbsolutePath gives a bare file name a parent directory to create.
        Path dir = file.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
        // Only one earlier log is kept: REPLACE_EXISTING overwrites any older .prev.
        if (Files.exists(file)) {
            Files.move(file, file.resolveSibling(file.getFileName() + ".prev"), StandardCopyOption.REPLACE_EXISTING);
        }
        out = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
        openedAtMillis = System.currentTimeMillis();
        out.write("SESSION START " + java.time.LocalDateTime.now().withNano(0));
        out.newLine();
        return true;
    }

    private static Path defaultFile() {
        Path dir;
        try {
            dir = FabricLoader.getInstance().getGameDir();
        } catch (Throwable t) {
            dir = Path.of("");
        }
        return dir.resolve("logs").resolve("sapience-diagnostics.log");
    }

    private static String who(class_1646 v) {
        if (v == null) return "?";
        // Uses the custom name when one is set, else the first eight characters of the UUID
        // string; a villager named Bob at 12, 64, -3 prints as Bob@12,64,-3.
        String name = v.method_5797() != null ? v.method_5797().getString() : v.method_5845().substring(0, 8);
        return String.format(Locale.ROOT, "%s@%d,%d,%d", name, v.method_31477(), v.method_31478(), v.method_31479());
    }
}
