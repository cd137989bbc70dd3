/*
 * Exercises the /villager command and the informational, debug and staging /sapience commands by
 * typing them on a fresh server that is started before each test and stopped after it. Replies are
 * read in one of two ways: as the joined lines returned by runCommand, or by draining the operator
 * player's message queue. Each test drains the welcome first so that it reads only its own output.
 * The config file on disk is saved once before all tests and written back or removed after them,
 * because showcase and reload overwrite it. The overlay flag is switched off after each test so
 * the next one starts with it off.
 */
package com.example.startermod.command;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.building.Blueprint;
import com.example.startermod.villager.communication.DebugOverlay;
import com.example.startermod.villager.personality.Trait;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.society.SocietySystem;
import com.example.startermod.villager.village.VillageManager;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_8113;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * /villager and the informational, debug and staging /sapience commands, typed as the operator
 * player on the stand-in server. The config file is put back afterwards (showcase saves it).
 */
class SapienceCommandsInfoTest {

    /**
     * The live config file in the loader's config directory. The showcase and reload tests write
     * to it, so its contents are kept and restored around the whole class.
     */
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("sapience.json");
    /**
     * The raw bytes of the config file before any test ran, or null if no file existed.
     * restoreConfig uses the null case to choose between writing the bytes back and deleting the
     * file.
     */
    private static byte[] savedConfig;
    private MinecraftServer server;

    @BeforeAll
    static void keepConfig() throws Exception {
        savedConfig = Files.exists(CONFIG) ? Files.readAllBytes(CONFIG) : null;
    }

    @AfterAll
    static void restoreConfig() throws Exception {
        if (savedConfig != null) Files.write(CONFIG, savedConfig);
        else Files.deleteIfExists(CONFIG);
        // Reloading makes the in-memory settings match the restored file. When no file existed
        // before, the second delete removes any file present after the load.
        SapienceConfig.load();
        if (savedConfig == null) Files.deleteIfExists(CONFIG);
    }

    @BeforeEach
    void start() {
        server = MinecraftServer.start();
        inbox(); // the welcome
    }

    @AfterEach
    void stop() {
        // The overlay flag is read and toggled through static calls rather than through the
        // server. Switching it off here keeps a test that left it on from affecting the next test.
        if (DebugOverlay.isEnabled()) DebugOverlay.toggleOverlay();
        server.stop();
    }

    /**
     * Joins the reply lines with newlines so that a test can use contains, startsWith or a regex
     * on one string.
     */
    private String run(String command) {
        return String.join("\n", server.runCommand(command));
    }

    /**
     * Draining empties the queue, so each call returns only the messages sent since the previous
     * call.
     */
    private String inbox() {
        return String.join("\n", server.getPlayer().drainMessages());
    }

    /**
     * Runs the command as the player's command source and returns the command's integer result
     * instead of its text. The reply text goes to the player's inbox.
     */
    private int result(String command) {
        return server.execute(server.getPlayer().getCommandSource(), command);
    }

    /**
     * Scans every entity in the method_30002 world, the same world the tests read blocks from, and
     * keeps those that pass the filter.
     */
    private List<class_1297> entities(Predicate<class_1297> filter) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : server.method_30002().method_27909()) if (filter.test(e)) out.add(e);
        return out;
    }

    private List<String> labels() {
        List<String> out = new ArrayList<>();
        // Collects the text of every nested class_8113.class_8123 entity. The overlay and bubble
        // tests search these strings.
        for (class_1297 e : entities(e -> e instanceof class_8113.class_8123)) out.add(((class_8113.class_8123) e).getText().getString());
        return out;
    }

    private VillagerBrain brainNearPlayer() {
        // Spawns a villager three blocks along x from the player's side. It then runs two ticks
        // before asking the manager for that villager's brain.
        class_1646 v = server.spawnVillager(3.5, 64, 0.5);
        server.runTicks(2);
        return SmartVillagerManager.getInstance().getBrain(v);
    }

    @Test
    void aJoiningPlayerIsWelcomedOnlyWhenShowWelcomeIsOn() {
        // join returns the new player. Its two welcome lines are a version banner and a line
        // ending in the /sapience help hint.
        List<String> welcome = server.join("Alex", 0).drainMessages();
        assertEquals(2, welcome.size());
        assertTrue(welcome.get(0).startsWith("§bSapience §7v1.0.0") && welcome.get(1).endsWith("/sapience help"), welcome.toString());
        SapienceConfig.get().showWelcome = false;
        // try/finally puts showWelcome back, so a failed assertion cannot leave the in-memory
        // config changed for later tests.
        try {
            assertEquals(List.of(), server.join("Sam", 0).drainMessages());
        } finally {
            SapienceConfig.get().showWelcome = true;
        }
    }

    @Test
    void errorBranchesWithoutVillagersOrWithoutAPlayer() {
        assertEquals("[error] No villager brains active.", run("/sapience bubbletest"));
        assertTrue(run("/sapience villages").contains("Villages (0)"));
        assertTrue(run("/sapience history").endsWith("Nothing of note has happened yet."));
        // A villager does exist, but at x 20.5 it lies outside the 16-block /villager radius. The
        // command therefore reaches its range error rather than the no-brains error seen just
        // above.
        server.spawnVillager(20.5, 64, 0.5);
        server.tick();
        assertEquals("[error] No villager within 16 blocks.", run("/villager"));
        List<String> noEntity = new ArrayList<>();
        // A command source with no entity, level 4 and a collector as its output. The failure
        // replies land in noEntity in call order. watch is the only one of the four that reports
        // range instead of the missing player.
        class_2168 console = new class_2168(server, server.method_30002(), server.getPlayer().method_19538(), null, 4, noEntity::add);
        assertEquals(0, server.execute(console, "/villager"));
        assertEquals(0, server.execute(console, "/sapience testbed"));
        assertEquals(0, server.execute(console, "/sapience showcase"));
        assertEquals(0, server.execute(console, "/sapience watch"));
        assertEquals(List.of("[error] This command must be run by a player.", "[error] Run this as a player.",
                "[error] Run this as a player.", "[error] No villager within 24 blocks to watch."), noEntity);
        // Only the villager spawned above remains, which shows that the refused testbed and
        // showcase staged nothing.
        assertEquals(1, entities(e -> e instanceof class_1646).size(), "nothing was staged");
        // An extra token after version is rejected by the argument parser.
        assertTrue(run("/sapience version now").startsWith("[error] Incorrect argument"));
    }

    @Test
    void operatorCommandsAreRefusedBelowLevelTwo() {
        // Each operator command run at level 0 must answer with exactly one error line and have no
        // side effect in the world or on the overlay.
        for (String c : List.of("testbed", "showcase", "reload", "debug", "debug overlay", "watch", "placecottage", "bubbletest")) {
            List<String> out = server.runCommand("/sapience " + c, 0);
            assertEquals(1, out.size(), c);
            assertTrue(out.get(0).startsWith("[error] "), c + ": " + out);
        }
        // No entity other than class_3222 instances exists, so none of the refused staging
        // commands spawned anything.
        assertTrue(entities(e -> !(e instanceof net.minecraft.class_3222)).isEmpty());
        assertFalse(DebugOverlay.isEnabled());
        // version still answers at level 0, and debug is accepted at level 2.
        assertTrue(server.runCommand("/sapience version", 0).get(0).contains("Sapience"));
        assertTrue(server.runCommand("/sapience debug", 2).get(0).contains("Sapience debug"));
    }

    @Test
    void testbedStagesAVillageThatStatsVillagesAndDebugRead() {
        // testbed's integer result equals the number of villagers it spawned, which the entity
        // count below confirms as 6.
        assertEquals(6, result("/sapience testbed"));
        server.getPlayer().drainMessages();
        List<class_1297> villagers = entities(e -> e instanceof class_1646);
        assertEquals(6, villagers.size());
        // Exactly one of the six villagers holds a non-empty item in the class_1304.field_6166
        // slot.
        assertEquals(1, villagers.stream().filter(v -> !((class_1646) v).method_6118(class_1304.field_6166).method_7960()).count());
        class_1799[] inv = server.getPlayer().getInventory();
        assertEquals(class_1802.field_8371, inv[0].method_7909());
        assertEquals(64, inv[1].method_7947());
        // testbed also fills the player's first two inventory slots and places a class_2244 block
        // at (-9, 64, -7).
        assertInstanceOf(class_2244.class, server.method_30002().method_8320(new class_2338(-9, 64, -7)).method_26204());
        // One tick runs before stats is asked for the population of 6.
        server.tick();
        assertTrue(run("/sapience stats").contains("Population: §f6"));
        // After 1200 ticks exactly one villager reports method_6113, the society has a village
        // name other than the default, and a ruler has been chosen.
        server.runTicks(1200);
        assertEquals(1, villagers.stream().filter(v -> ((class_1646) v).method_6113()).count(), "one sleeps by day");
        SocietySystem soc = SocietySystem.getInstance();
        String stats = run("/sapience");
        assertNotEquals("The Village", soc.getVillageName());
        assertTrue(stats.startsWith("§6§l=== " + soc.getVillageName() + " ==="), stats);
        VillagerBrain ruler = SmartVillagerManager.getInstance().getBrain(soc.getRulerId());
        // The society summary names a chiefdom, the ruler's villager name with one councillor, and
        // the player's neutral standing.
        assertTrue(stats.contains("Government: §fChiefdom") && stats.contains("Ruler: §f" + ruler.getVillagerName()
                + "  §7Council: §f1") && stats.contains("Your standing: §7Neutral"), stats);
        assertTrue(run("/sapience villages").contains("pop §f6"));
        String debug = run("/sapience debug");
        assertTrue(debug.contains("brains §f6 §7villages §f1"), debug);
        // debug prints one row per brain, each containing the ' §8| ' separator, so six brains
        // give six rows.
        assertEquals(6, debug.lines().filter(l -> l.contains(" §8| ")).count());
    }

    @Test
    void villagerReadsTheNearestMindAndHistoryTheChronicle() {
        VillagerBrain brain = brainNearPlayer();
        class_1646 v = brain.getVillager();
        // Damage of 3 makes /villager show the 'heard you're dangerous' tag for this villager.
        // inbox() throws away whatever the attack sent.
        Main.attack(server, v, 3f);
        inbox();
        String mind = run("/villager");
        assertTrue(mind.startsWith("§6§l=== " + brain.getVillagerName() + " ==="), mind);
        assertTrue(mind.contains("§7Traits: §f" + Trait.describe(brain.getPersonality())), mind);
        // Morale is a fraction printed as a rounded percent; for example, 0.734 becomes 73%.
        assertTrue(mind.contains("Psyche: §fmorale " + Math.round(brain.getPsychologySystem().getMorale() * 100) + "%"), mind);
        assertTrue(mind.contains("[heard you're dangerous]"), mind);
        // Float.MAX_VALUE damage kills the villager, and the chronicle then records it on day 0 as
        // slain by Player.
        Main.attack(server, v, Float.MAX_VALUE);
        inbox();
        String history = run("/sapience history");
        // (?s) lets .* cross the newlines that run() joined the reply lines with.
        assertTrue(history.matches("(?s).*\n§7Day 0: " + brain.getVillagerName() + ".* slain by Player.*"), history);
    }

    @Test
    void overlayLabelsAndWatchComeAndGo() {
        VillagerBrain brain = brainNearPlayer();
        // Each call flips the overlay, and the reply names the new state.
        assertTrue(run("/sapience debug overlay").contains("ON"));
        server.runTicks(10);
        // After ten ticks exactly one label carries the food line, matching the single villager.
        assertEquals(1, labels().stream().filter(l -> l.contains("§7food")).count(), labels().toString());
        assertTrue(run("/sapience debug overlay").contains("OFF"));
        // Thirty ticks after the overlay is switched off, no food label remains, so turning it off
        // also clears its labels.
        server.runTicks(30);
        assertTrue(labels().stream().noneMatch(l -> l.contains("§7food")), labels().toString());
        // The first watch call starts watching the nearby villager and the second stops it. While
        // watching, that villager's name reaches the player as an action-bar line.
        assertTrue(run("/sapience watch").contains("Watching §f" + brain.getVillagerName()));
        server.runTicks(10);
        assertTrue(inbox().contains("[action bar] §e" + brain.getVillagerName()));
        assertEquals("§7Stopped watching.", run("/sapience watch"));
        server.runTicks(20);
        // Twenty ticks after stopping, no action-bar line arrives.
        assertFalse(inbox().contains("[action bar]"));
    }

    @Test
    void versionHelpAndTheDiagnosticsLog() throws Exception {
        String version;
        // The expected version is read from fabric.mod.json on the classpath, so the check follows
        // the build's declared version rather than a literal.
        try (var in = getClass().getClassLoader().getResourceAsStream("fabric.mod.json")) {
            version = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("version").getAsString();
        }
        assertTrue(run("/sapience version").contains("v" + version));
        SapienceConfig.get().enableFollowing = true;
        // help mentions walking with you while enableFollowing is on; the flag is switched back
        // off straight away.
        assertTrue(run("/sapience help").contains("walk with you"));
        SapienceConfig.get().enableFollowing = false;
        // A single villager makes leakcheck and the report count exactly one brain, with none
        // stale.
        brainNearPlayer();
        // mark appends its note to the diagnostics log, and '(no note)' when given no text.
        run("/sapience mark hello there");
        run("/sapience mark");
        run("/sapience leakcheck");
        String report = run("/sapience report");
        // report replies with the log file's path after '→ ', and the file is read back from disk.
        Path file = Path.of(report.substring(report.indexOf("→ ") + 2));
        String log = Files.readString(file);
        assertTrue(log.contains("MARK hello there") && log.contains("MARK (no note)"), log);
        assertTrue(log.contains("LEAKCHECK brains=1 stale=0") && log.contains("brains 1 (active 1), villages"), log);
    }

    @Test
    void reloadRepliesWithItsOutcome() throws Exception {
        // The first file is valid JSON and reloads with result 1. The second lacks its closing
        // brace, so parsing fails and the result is 0 with the failure reply.
        Files.writeString(CONFIG, "{\"speechFrequency\": 3.0}");
        assertEquals(1, result("/sapience reload"));
        assertEquals("§aSapience config reloaded.", inbox());
        Files.writeString(CONFIG, "{\"speechFrequency\": 3.0,");
        assertEquals(0, result("/sapience reload"));
        assertEquals("§cSapience config reload failed (see log).", inbox());
    }

    @Test
    void showcaseCottageAndBubbleStageTheWorld() throws Exception {
        // Speech is off in memory before showcase runs. Afterwards the file on disk has
        // enableSpeech true, so showcase turned it on and saved the config.
        SapienceConfig.get().enableSpeech = false;
        assertEquals(7, result("/sapience showcase"));
        assertTrue(JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject().get("enableSpeech").getAsBoolean());
        class_2338 grave = new class_2338(-4, 64, -3);
        // showcase leaves a class_2246.field_10252 block at (-4, 64, -3) registered as the nearest
        // burial site, and exactly one brain grieving.
        assertEquals(class_2246.field_10252, server.method_30002().method_8320(grave).method_26204());
        assertEquals(grave, VillageManager.getInstance().getNearestBurialSite(grave));
        assertEquals(1, SmartVillagerManager.getInstance().getAllBrains().stream()
                .filter(b -> b.getPsychologySystem().getGriefStage() != PsychologySystem.GriefStage.NONE).count());
        server.getPlayer().drainMessages();

        // placecottage returns the number of blocks it placed. Its reply ends with ' at x, y, z'
        // followed by one character, which is dropped to rebuild the origin. For example, '... at
        // 8, 64, -2.' yields 8, 64, -2.
        int placed = result("/sapience placecottage");
        String msg = inbox();
        String[] at = msg.substring(msg.lastIndexOf(" at ") + 4, msg.length() - 1).split(", ");
        // A Blueprint built at the same origin supplies the expected placements and block total to
        // compare the world against.
        Blueprint bp = new Blueprint(Blueprint.Type.COTTAGE, new class_2338(Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2])));
        assertEquals(bp.getTotalBlocks(), placed);
        int beds = 0;
        for (Blueprint.BlockPlacement p : bp.getPlacements()) {
            var state = server.method_30002().method_8320(p.pos());
            assertEquals(p.state().method_26204(), state.method_26204(), p.toString());
            // For each head half of a bed, the block one step against its facing must be the foot
            // half. This proves both beds were placed whole.
            if (state.method_26204() instanceof class_2244 && state.method_11654(class_2244.field_9967) == class_2742.field_12560) {
                var foot = server.method_30002().method_8320(p.pos().method_10093(state.method_11654(class_2741.field_12481).method_10153()));
                assertEquals(class_2742.field_12557, foot.method_11654(class_2244.field_9967), "whole bed at " + p.pos());
                beds++;
            }
        }
        assertEquals(2, beds);

        String bubble = run("/sapience bubbletest");
        // bubbletest targets the first brain the manager iterates. Its reply contains that
        // villager's method_5845 text, and one tick later the bubble line shows up as a label.
        class_1646 first = SmartVillagerManager.getInstance().getAllBrains().iterator().next().getVillager();
        assertTrue(bubble.contains(first.method_5845()), bubble);
        server.tick();
        assertTrue(labels().stream().anyMatch(l -> l.contains("are you watching me?")), labels().toString());
    }
}
