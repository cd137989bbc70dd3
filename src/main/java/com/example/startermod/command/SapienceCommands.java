/*
 * Registers a `/villager` command and a `/sapience` command tree on a Brigadier dispatcher, and
 * implements each subcommand as a static handler. The handlers read or change state held by
 * singletons: SmartVillagerManager, VillageManager, SocietySystem, ReligionSystem, Diagnostics and
 * SapienceConfig. Most forced-action handlers share one pattern: walk every brain, skip null or
 * dead villagers and those beyond a squared-distance radius from the source, apply a debug call,
 * then report and return the count. The test commands stage blocks with stageScene, spawn
 * villagers, and score pass/fail checks through selfReport. The inspection commands format brain
 * state with the cap, pct, bar and histogram helpers.
 */
package com.example.startermod.command;

import com.example.startermod.StarterMod;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.building.BiomeAdapter;
import com.example.startermod.villager.building.Blueprint;
import com.example.startermod.villager.communication.DebugOverlay;
import com.example.startermod.villager.communication.SpeechBubbles;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.genetics.Genome;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.personality.Trait;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.society.SocietySystem;
import com.example.startermod.villager.village.Chronicle;
import com.example.startermod.villager.village.VillageManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2383;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Holds no fields of its own and creates no instances. The only non-private members are register,
 * versionLine and HELP_POINTER; the rest are handlers and formatting helpers called from the
 * command lambdas.
 */
public class SapienceCommands {

    /**
     * Builds both command trees in one call, so it must run once per dispatcher. Each handler's
     * int return is the command result: handlers return either a count of affected villagers or
     * 1/0 for success or failure. A node gated with `requires(src -> src.method_9259(2))` applies
     * that check to everything beneath it. Nodes without it (stats, version, villages, help,
     * history, report, leakcheck, mark) accept any source.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {

        // /villager — inspect the nearest villager within 16 blocks.
        dispatcher.register(class_2170.method_9247("villager")
                .executes(ctx -> inspectNearest(ctx.getSource())));

        // The trailing `.executes(...)` at the end of this chain attaches to the `sapience`
        // literal itself, so a bare `/sapience` runs villageStats, exactly like `/sapience stats`.
        dispatcher.register(class_2170.method_9247("sapience")
                .then(class_2170.method_9247("stats")
                        .executes(ctx -> villageStats(ctx.getSource())))
                // Report the loaded mod version.
                .then(class_2170.method_9247("version").executes(ctx -> {
                    // Passes versionLine as a supplier, so the mod metadata is looked up only when
                    // the message is built.
                    ctx.getSource().method_9226(SapienceCommands::versionLine, false);
                    return 1;
                }))
                // Reload the config. Operator-only.
                .then(class_2170.method_9247("reload").requires(src -> src.method_9259(2))
                        .executes(ctx -> {
                            // The reload outcome drives both the message and the command result: 1
                            // when it succeeds, 0 when it fails.
                            boolean ok = SapienceConfig.reload();
                            ctx.getSource().method_9226(() -> class_2561.method_43470(ok
                                    ? "§aSapience config reloaded."
                                    : "§cSapience config reload failed (see log)."), true);
                            return ok ? 1 : 0;
                        }))
                // Debug output (operator-only): a village-wide dump, and a floating per-villager overlay.
                .then(class_2170.method_9247("debug").requires(src -> src.method_9259(2))
                        .executes(ctx -> debugDump(ctx.getSource()))
                        .then(class_2170.method_9247("overlay").executes(ctx -> toggleOverlay(ctx.getSource()))))
                // List every discovered village.
                .then(class_2170.method_9247("villages").executes(ctx -> listVillages(ctx.getSource())))
                // Stream the nearest villager's live state to the player's action bar (operator).
                .then(class_2170.method_9247("watch").requires(src -> src.method_9259(2))
                        .executes(ctx -> watchNearest(ctx.getSource())))
                // How-to-test listing of the main commands.
                .then(class_2170.method_9247("help").executes(ctx -> printHelp(ctx.getSource())))
                // ONE shot: a test village around the player + sword/bread/config. Operator.
                .then(class_2170.method_9247("testbed").requires(src -> src.method_9259(2))
                        .executes(ctx -> setupTestbed(ctx.getSource())))
                // A staged scene for screenshots. Operator.
                .then(class_2170.method_9247("showcase").requires(src -> src.method_9259(2))
                        .executes(ctx -> setupShowcase(ctx.getSource())))
                // Force nearby villagers to mine (operator).
                .then(class_2170.method_9247("mine").requires(src -> src.method_9259(2))
                        .executes(ctx -> forceMineNear(ctx.getSource())))
                // Test shields: arm nearby villagers and engage them with the nearest hostile.
                .then(class_2170.method_9247("shieldtest").requires(src -> src.method_9259(2))
                        .executes(ctx -> forceShieldTest(ctx.getSource())))
                .then(class_2170.method_9247("build").requires(src -> src.method_9259(2))
                        .executes(ctx -> forceBuildNear(ctx.getSource())))
                .then(class_2170.method_9247("buildtype").requires(src -> src.method_9259(2))
                        .then(class_2170.method_9244("type", StringArgumentType.word())
                        .executes(ctx -> forceBuildTypeNear(ctx.getSource(), StringArgumentType.getString(ctx, "type")))))
                // Give nearby villagers building blocks so they can build.
                .then(class_2170.method_9247("givebuild").requires(src -> src.method_9259(2))
                        .executes(ctx -> forceGiveBuildNear(ctx.getSource())))
                // Place a full COTTAGE right where you stand, for inspecting layouts without villagers.
                .then(class_2170.method_9247("placecottage").requires(src -> src.method_9259(2))
                        .executes(ctx -> placeCottageNear(ctx.getSource())))
                // Force nearby villagers to forage for ~60s.
                .then(class_2170.method_9247("forage").requires(src -> src.method_9259(2))
                        .executes(ctx -> forceForageNear(ctx.getSource())))
                // Grudge testing (operator) — these deliberately seed a vendetta. /sapience grudge
                // sets neighbour against neighbour; grudge player turns them on YOU.
                .then(class_2170.method_9247("grudge").requires(src -> src.method_9259(2))
                        .executes(ctx -> forceGrudge(ctx.getSource(), false))
                        .then(class_2170.method_9247("player").executes(ctx -> forceGrudge(ctx.getSource(), true)))
                        // One-way grudge — one villager against its neighbour.
                        .then(class_2170.method_9247("one").executes(ctx -> forceGrudgeOne(ctx.getSource()))))
                // Bond all nearby villagers to their neighbours.
                .then(class_2170.method_9247("bond").requires(src -> src.method_9259(2))
                        .executes(ctx -> forceBond(ctx.getSource())))
                // The village chronicle — its last remembered events.
                .then(class_2170.method_9247("history").executes(ctx -> showHistory(ctx.getSource())))
                // Write a one-shot diagnostics report.
                .then(class_2170.method_9247("report").executes(ctx -> {
                    // Writes the report first, then asks for its file. When getFile() gives null,
                    // the message ends with a full stop instead of an absolute path.
                    Diagnostics d = Diagnostics.get();
                    d.fullReport();
                    Path f = d.getFile();
                    ctx.getSource().method_9226(() -> class_2561.method_43470("§aDiagnostics report written"
                            + (f != null ? " §7→ " + f.toAbsolutePath() : ".")), false);
                    return 1;
                }))
                // Write a leak check to the diagnostics log.
                .then(class_2170.method_9247("leakcheck").executes(ctx -> {
                    Diagnostics.get().leakCheck();
                    ctx.getSource().method_9226(() -> class_2561.method_43470(
                            "§aLeakcheck written to diagnostics log."), false);
                    return 1;
                }))
                // Drop a labelled marker into the diagnostics log: /sapience mark <note>
                .then(class_2170.method_9247("mark")
                        .then(class_2170.method_9244("note", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    // greedyString takes the rest of the input, so a note may
                                    // contain spaces. The `executes` on the bare `mark` literal
                                    // below covers the no-argument case with a "(no note)"
                                    // placeholder.
                                    String note = StringArgumentType.getString(ctx, "note");
                                    Diagnostics.get().mark(note);
                                    ctx.getSource().method_9226(() -> class_2561.method_43470(
                                            "§aMarked this moment: §f" + note), false);
                                    return 1;
                                }))
                        .executes(ctx -> {
                            Diagnostics.get().mark("(no note)");
                            ctx.getSource().method_9226(() -> class_2561.method_43470(
                                    "§aMarked this moment in the diagnostics log."), false);
                            return 1;
                        }))
                // Force-show a speech bubble on the first villager in a server world (diagnostic).
                .then(class_2170.method_9247("bubbletest").requires(src -> src.method_9259(2))
                        .executes(ctx -> {
                            // Uses the first brain, in getAllBrains iteration order, whose
                            // villager is in a server world. It shows one bubble there with a
                            // duration argument of 200 and DRAMA priority, then returns 1 at once.
                            // It doesn't filter by distance, so the villager may be far from the
                            // caller.
                            for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
                                class_1646 v = b.getVillager();
                                if (v.method_37908() instanceof class_3218 world) {
                                    SpeechBubbles.show(world, v,
                                            "Inner thought: are you watching me?", 200,
                                            SpeechBubbles.Priority.DRAMA);
                                    ctx.getSource().method_9226(() -> class_2561.method_43470(
                                            "Bubble shown on villager " + v.method_5845() + " at "
                                                    + v.method_24515()), false);
                                    return 1;
                                }
                            }
                            // Reached only when no brain's villager is in a server world,
                            // including when there are no brains.
                            ctx.getSource().method_9213(class_2561.method_43470("No villager brains active."));
                            return 0;
                        }))
                // One-shot self-test of the player↔villager interactions, reported pass/fail. Run
                // /sapience testbed first and stand close, then run it.
                .then(class_2170.method_9247("selftest").requires(src -> src.method_9259(2))
                        .executes(ctx -> runSelfTest(ctx.getSource())))
                // Stage a comfort between two villagers and check the griever learns the comforter is kind.
                .then(class_2170.method_9247("kindtest").requires(src -> src.method_9259(2))
                        .executes(ctx -> forceKindTest(ctx.getSource())))
                // Force the LOD distance override on villagers within 24 blocks. -1 clears the override.
                .then(class_2170.method_9247("setlod").requires(src -> src.method_9259(2))
                        .then(class_2170.method_9244("dist", IntegerArgumentType.integer(-1))
                                .executes(ctx -> forceSetLod(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "dist")))))
                // Force a gatherer out of tier, run normal tick()s, and report whether its gather
                // progress advanced.
                .then(class_2170.method_9247("lodgathertest").requires(src -> src.method_9259(2))
                        .executes(ctx -> forceLodGatherTest(ctx.getSource())))
                // Shove a villager out of tier, run one tick, and check its horizontal speed was clamped.
                .then(class_2170.method_9247("velocitytest").requires(src -> src.method_9259(2))
                        .executes(ctx -> forceVelocityTest(ctx.getSource())))
                .executes(ctx -> villageStats(ctx.getSource())));
    }

    /**
     * Starts bestSq at radius², so only villagers strictly inside the radius can win. Squared
     * distances are compared, which avoids square roots. Example with radius 16: bestSq begins at
     * 256; a villager at 100 takes it, and one at 64 then replaces it. Null and dead villagers are
     * skipped, and null comes back when none qualify.
     */
    private static VillagerBrain nearestBrain(class_1297 origin, double radius) {
        VillagerBrain best = null;
        double bestSq = radius * radius;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            double d = v.method_5858(origin);
            if (d < bestSq) { bestSq = d; best = b; }
        }
        return best;
    }

    /** Nearest living brain other than {@code exclude} within {@code radius}. */
    private static VillagerBrain secondNearestBrain(class_1297 origin,
                                                    VillagerBrain exclude, double radius) {
        // Same scan as nearestBrain, except that the excluded brain is skipped by identity. It
        // gives the closest other candidate, not the second in a sorted order relative to the
        // first.
        VillagerBrain best = null;
        double bestSq = radius * radius;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b == exclude) continue;
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            double d = v.method_5858(origin);
            if (d < bestSq) { bestSq = d; best = b; }
        }
        return best;
    }

    /** Record + report one self-test check ({@code ok} → PASS, else FAIL). */
    private static void selfReport(class_2168 src, int[] tally, String name,
                                   boolean ok, String detail) {
        // tally is a two-slot array, [pass, fail], updated in place so the caller's counts grow
        // across checks. Every check is also logged with a [SELFTEST] tag and its PASS/FAIL word,
        // so a run can be read back from the log as well as from chat.
        if (ok) tally[0]++; else tally[1]++;
        StarterMod.LOGGER.info("[SELFTEST] {} {} :: {}", ok ? "PASS" : "FAIL", name, detail);
        src.method_9226(() -> class_2561.method_43470(
                (ok ? "§a✔ " : "§c✘ ") + name + " §7" + detail), false);
    }

    /** KINDTEST: take two living villagers, warm their mutual disposition, make the second grieve
     *  beside the first, run a few comfort beats, and check whether the griever now knows the
     *  comforter is {@link KnowledgeSystem.Topic#IS_KIND}. Returns 1 = pass, 0 = fail or too few
     *  villagers. Diagnostic-only. */
    private static int forceKindTest(class_2168 source) {
        // Only villagers that exist and are alive can take part; the pair is drawn from this list.
        List<VillagerBrain> alive = new ArrayList<>();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b.getVillager() != null && b.getVillager().method_5805()) alive.add(b);
        }
        // Two distinct villagers are needed, one to comfort and one to grieve. The -1 in the
        // message separates this case from a real 0 (fail) result.
        if (alive.size() < 2) {
            source.method_9213(class_2561.method_43470("KINDTEST_KNOWSKIND=-1 (need >=2 living villagers)"));
            return 0;
        }
        // Deterministic pick (stable UUID order) so the test is reproducible: first two = the pair.
        alive.sort(Comparator.comparing(b -> b.getVillager().method_5667()));
        // Sorting by UUID makes the lowest UUID the comforter and the next one the griever. The
        // same set of loaded villagers therefore gives the same pair on every run.
        VillagerBrain comforter = alive.get(0);
        VillagerBrain griever   = alive.get(1);
        class_1646 cv = comforter.getVillager();
        class_1646 gv = griever.getVillager();
        // Warm the pair to each other.
        Relationship relA = comforter.getSocialNetwork().getOrCreate(gv.method_5667());
        Relationship relB = griever.getSocialNetwork().getOrCreate(cv.method_5667());
        // Gifts both sides in lockstep until both dispositions reach 0.65. guard stops the loop
        // after at most 60 rounds. The post-increment `guard++ < 60` is tested first, so rounds
        // run for guard values 0 through 59. If gifts stop raising disposition below 0.65, the
        // test goes ahead without warm relations.
        int guard = 0;
        while (guard++ < 60 && (relA.getOverallDisposition() < 0.65f || relB.getOverallDisposition() < 0.65f)) {
            relA.onGift(3.0f); relB.onGift(3.0f);
        }
        // The griever grieves, standing beside the comforter.
        griever.getPsychologySystem().beginGrief(0.85f);
        // Teleports the griever one block along +x from the comforter at the same height, keeping
        // the griever's own rotation. The refresh runs after the move and before the beats, so the
        // comforter's perception reflects the new position.
        gv.method_5808(cv.method_23317() + 1, cv.method_23318(), cv.method_23321(), gv.method_36454(), gv.method_36455());
        comforter.debugRefreshPerception();
        for (int i = 0; i < 3; i++) comforter.debugConsoleBeat(gv.method_5667());

        // The check reads the griever's knowledge about the comforter, not the other way round.
        // The 0/1 result is both printed and returned as the command result.
        boolean knowsKind = griever.getKnowledge().knows(cv.method_5667(), KnowledgeSystem.Topic.IS_KIND);
        int result = knowsKind ? 1 : 0;
        source.method_9226(() -> class_2561.method_43470("§aKINDTEST_KNOWSKIND=" + result
                + " §7(does the comforted villager now know its comforter is kind?)"), false);
        return result;
    }

    /** SETLOD: set the LOD distance override on every living villager within 24 blocks.
     *  {@code dist<0} clears the override. Diagnostic-only. */
    private static int forceSetLod(class_2168 source, int dist) {
        // Distance is measured from the source position, not from an entity, so this also works
        // from a non-player source. method_5707 is compared with 24*24, a squared radius of 24
        // blocks. The int argument widens into debugLodDistOverride, which elsewhere takes double
        // values such as 60.0 and -1.0. IntegerArgumentType.integer(-1) rejects anything below -1,
        // so -1 is the lowest value accepted, the one that clears.
        class_243 at = source.method_9222();
        int n = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(at) > 24 * 24) continue;
            b.debugLodDistOverride = dist;
            n++;
        }
        // n changes inside the loop, so a final copy is taken for the message lambda.
        final int fc = n;
        source.method_9226(() -> class_2561.method_43470("§aSETLOD: forced LOD dist=" + dist + " on "
                + fc + " villager(s)"), false);
        return n;
    }

    /** LODGATHERTEST: take the first villager that is currently gathering, force it out of tier
     *  (dist override 60), run 40 normal tick()s, and compare its lifetime gather ticks before and
     *  after. Returns 1 = advanced, 0 = frozen or no gatherer available. Diagnostic-only. */
    private static int forceLodGatherTest(class_2168 source) {
        // Takes the first living brain, in iteration order, whose gathering system reports work in
        // progress. If none is working at the moment, the test cannot run.
        VillagerBrain worker = null;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b.getVillager() != null && b.getVillager().method_5805()
                    && b.getGatheringSystem().isWorking()) { worker = b; break; }
        }
        if (worker == null) {
            source.method_9213(class_2561.method_43470(
                    "LODGATHER=-1 (no villager currently gathering — run during the work phase)"));
            return 0;
        }
        // 60 is far enough to push the villager into the background tier for the ticks below.
        worker.debugLodDistOverride = 60.0;          // force BACKGROUND (out-of-tier)
        long before = worker.getGatheringSystem().getLifetimeGatherTicks();
        // Calls tick() directly 40 times, so 40 brain steps happen inside this one command, not
        // spread over the server's normal schedule.
        for (int i = 0; i < 40; i++) worker.tick();
        long after = worker.getGatheringSystem().getLifetimeGatherTicks();
        // Resets to -1 rather than to the previous value, so an override set earlier with setlod
        // is also cleared. The reset must come after the ticks, or the villager would stay forced
        // out of tier.
        worker.debugLodDistOverride = -1.0;          // restore the real distance
        // A positive delta means gathering progressed during the 40 forced ticks; 0 (or less)
        // makes the command return 0.
        long delta = after - before;
        source.method_9226(() -> class_2561.method_43470("§aLODGATHER=" + delta
                + " (gather taskTicks advanced while BACKGROUND; >0 ⇒ the keep-alive ticks frozen work)"), false);
        return delta > 0 ? 1 : 0;
    }

    /** VELTEST: take the first living villager, force it out of tier, give it a runaway horizontal
     *  velocity, run one tick, and read the horizontal speed: ≤ 0.8 ⇒ clamped (PASS). Diagnostic-only. */
    private static int forceVelocityTest(class_2168 source) {
        // Takes the first living villager in iteration order; which one depends on getAllBrains
        // ordering.
        VillagerBrain v = null;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b.getVillager() != null && b.getVillager().method_5805()) { v = b; break; }
        }
        if (v == null) {
            source.method_9213(class_2561.method_43470("VELTEST_HS=-1 (no villager)"));
            return 0;
        }
        v.debugLodDistOverride = 60.0;               // force BACKGROUND — out-of-tier ⇒ clamp active
        // With 5.0 on each horizontal axis and 0 vertical, an unclamped result would have a
        // horizontal speed of √(25+25) ≈ 7.07, far above the 0.8 pass line.
        v.getVillager().method_18800(5.0, 0.0, 5.0); // runaway horizontal push
        // Only one tick runs, and the override is restored right after it. Any clamping must
        // therefore happen inside that single tick.
        v.tick();
        v.debugLodDistOverride = -1.0;               // restore the real distance
        class_243 vel = v.getVillager().method_18798();
        // Horizontal speed comes from the two components other than field_1351, the value used as
        // height elsewhere in this file. The vertical part does not count. Example: a velocity
        // left at (0.5, -0.1, 0.5) gives √0.5 ≈ 0.71, a pass.
        double hs = Math.sqrt(vel.field_1352 * vel.field_1352 + vel.field_1350 * vel.field_1350);
        source.method_9226(() -> class_2561.method_43470(String.format(Locale.ROOT,
                "§aVELTEST_HS=%.2f (forced runaway, clamped off-camera; <=0.8 means the "
                        + "out-of-tier clamp holds)", hs)), false);
        // The threshold is inclusive: exactly 0.80 still counts as clamped.
        return hs <= 0.8 ? 1 : 0;
    }

    // ── /sapience selftest ───────────────────────────────────────────────────
    private static int runSelfTest(class_2168 source) {
        // The check needs a real player in a server world. The pattern variables player and world
        // are used throughout the test: as gift giver, damage source, follow target and apology
        // sender.
        class_1297 executor = source.method_9228();
        if (!(executor instanceof class_3222 player)
                || !(player.method_37908() instanceof class_3218 world)) {
            source.method_9213(class_2561.method_43470("Run /sapience selftest as a player — it tests player↔villager interactions."));
            return 0;
        }
        // The test subject is the nearest living brain within 16 blocks of the player. Later steps
        // look for a second villager within 24.
        VillagerBrain target = nearestBrain(player, 16);
        if (target == null) { source.method_9213(class_2561.method_43470("No villager within 16 blocks. Run /sapience testbed first, then stand near one.")); return 0; }

        class_1646 v = target.getVillager();
        UUID pid = player.method_5667();
        int[] tally = new int[]{0, 0}; // [pass, fail]
        // Clears any grudge toward this player and ends any following before the checks start, so
        // earlier runs or play don't skew the results. Calling onSneakInteract while following
        // turns following off.
        target.getPsychologySystem().debugSetGrudge(pid, 0f);
        if (target.isFollowing()) target.onSneakInteract(player);
        source.method_9226(() -> class_2561.method_43470("§6§l[Sapience self-test] §r§7on " + target.getVillagerName()), false);

        // ── 1. GIFT → builds disposition → eligible to follow ────────────────
        float dispBefore = target.getSocialNetwork().getOrCreate(pid).getOverallDisposition();
        // Gives the villager gifts in stacks of 4 of the item the testbed hands out, until
        // disposition rises above 0.56 or 80 gifts are used up. The check passes on any rise at
        // all, not on crossing 0.56. A villager already above 0.56 gets no gifts, so before equals
        // after and the check fails.
        int gifts = 0;
        while (target.getSocialNetwork().getOrCreate(pid).getOverallDisposition() <= 0.56f && gifts < 80) {
            target.onReceiveGift(player, new class_1799(class_1802.field_8229, 4)); gifts++;
        }
        float dispAfter = target.getSocialNetwork().getOrCreate(pid).getOverallDisposition();
        selfReport(source, tally, "GIFT_BUILDS_TRUST", dispAfter > dispBefore,
                String.format("disposition %.2f -> %.2f after %d gifts", dispBefore, dispAfter, gifts));

        // ── 2. SNEAK-INTERACT → follow toggles; ineligible refuses ───────────
        boolean eligible = VillagerBrain.eligibleToFollow(dispAfter,
                target.getPsychologySystem().getGrudge(pid));
        target.onSneakInteract(player); boolean following = target.isFollowing();
        selfReport(source, tally, "RECRUIT_FOLLOW", following == eligible,
                "eligible=" + eligible + " following=" + following + String.format(" (disp %.2f)", dispAfter));
        // A second sneak should dismiss a follower. The DISMISS check runs only when the first
        // sneak actually started following.
        if (following) { target.onSneakInteract(player);
            selfReport(source, tally, "DISMISS_FOLLOW", !target.isFollowing(), "toggled off"); }

        // ── 3. HIT it → grudge jumps; the first hit stays capped ────────────
        float gBefore = target.getPsychologySystem().getGrudge(pid);
        v.method_64397(world, world.method_48963().method_48802(player), 3.0f);
        float gAfter = target.getPsychologySystem().getGrudge(pid);
        selfReport(source, tally, "HIT_MAKES_GRUDGE", gAfter > gBefore,
                String.format("grudge %.2f -> %.2f", gBefore, gAfter));
        selfReport(source, tally, "TUTORIAL_GRACE_CAP", gAfter <= 0.31f,
                String.format("first-hit grudge held at %.2f", gAfter));

        // ── 4. APOLOGISE — accepted or refused by personality ──
        float agree = target.getPersonality().getAgreeableness();
        // The expected outcome is predicted with the brain's own static rule from agreeableness
        // and the current grudge, before the apology is sent. When forgiveness is expected, the
        // grudge must drop. When refusal is expected, it must not fall by more than 0.001, which
        // allows float noise; any rise also passes.
        boolean willForgive = VillagerBrain.apologyAccepted(agree, gAfter);
        float gPre = gAfter;
        target.onPlayerApology(player);
        float gPost = target.getPsychologySystem().getGrudge(pid);
        boolean apologyOk = willForgive ? (gPost < gPre) : (gPost >= gPre - 1.0e-3f);
        selfReport(source, tally, "APOLOGY_RESOLVES", apologyOk,
                (willForgive ? "forgave" : "refused")
                        + String.format(" (agree %.2f, grudge %.2f -> %.2f)",
                        agree, gPre, gPost));

        // ── 5. GRIEF → the lost villager is remembered by name ──
        VillagerBrain other = secondNearestBrain(player, target, 24);
        if (other != null && other.getVillager() != null) {
            class_1646 dv = other.getVillager();
            // Make them close so the death registers as a loss.
            Relationship rel = target.getSocialNetwork().getOrCreate(dv.method_5667());
            // Warms the target's side only, up to 0.65 or 40 rounds, so that the reported death
            // counts as a close loss.
            int guard = 0; while (rel.getOverallDisposition() < 0.65f && guard++ < 40) rel.onGift(3.0f);
            // The other villager isn't killed; only the target is told of its death. The same
            // villager then stays alive for step 6.
            target.onNearbyVillagerDeath(dv);
            String grieved = target.debugStrongestNamedDead();
            // A name counts only when it is non-null, not blank, and not the literal placeholder
            // "someone".
            boolean named = grieved != null && !grieved.isBlank()
                    && !grieved.equals("someone");
            selfReport(source, tally, "NAMED_GRIEF", named,
                    named ? "grieves \"" + grieved + "\" by name (outlives the corpse)"
                          : "no named grief surfaced (grieved=" + grieved + ")");
        } else {
            source.method_9226(() -> class_2561.method_43470("§7(NAMED_GRIEF skipped — no second villager nearby)"), false);
        }

        // ── 6. WITNESS grief → comfort ────────────────────────────────────────
        // A trusting pair; the other villager grieves right beside the target. The target should
        // pick it as the one to console, and the consoling should ease its grief.
        if (other != null && other.getVillager() != null) {
            class_1646 gv = other.getVillager();
            Relationship relA = target.getSocialNetwork().getOrCreate(gv.method_5667());
            Relationship relB = other.getSocialNetwork().getOrCreate(v.method_5667());
            // Both directions are warmed in lockstep up to 0.65, with at most 60 rounds.
            int guard2 = 0;
            while ((relA.getOverallDisposition() < 0.65f || relB.getOverallDisposition() < 0.65f)
                    && guard2++ < 60) { relA.onGift(3.0f); relB.onGift(3.0f); }
            other.getPsychologySystem().beginGrief(0.85f);
            // Grief of 0.85 plus 0.5 stress gives the console beats something measurable to ease.
            other.getPsychologySystem().addStress(0.5f);
            // Teleports the griever one block along +x from the target at the same height. The
            // perception refresh comes after the move, so the griever search sees it adjacent.
            gv.method_5808(v.method_23317() + 1.0, v.method_23318(), v.method_23321(), gv.method_36454(), gv.method_36455());
            target.debugRefreshPerception();
            // Passes only when the UUID returned is exactly the griever's; null or any other
            // villager fails.
            UUID picked = target.debugFindGriever();
            boolean targets = picked != null && picked.equals(gv.method_5667());
            selfReport(source, tally, "CONSOLE_TARGETS_GRIEVER", targets,
                    targets ? "consoler chooses the grieving neighbour to comfort"
                            : "consoler did not target the griever (picked=" + picked + ")");
            float moraleBefore  = other.getPsychologySystem().getMorale();
            float stressBefore  = other.getPsychologySystem().getStress();
            // Three console beats run directly. Either a morale rise or a stress drop is enough
            // for a pass.
            for (int i = 0; i < 3; i++) target.debugConsoleBeat(gv.method_5667());
            float moraleAfter  = other.getPsychologySystem().getMorale();
            float stressAfter  = other.getPsychologySystem().getStress();
            boolean eased = moraleAfter > moraleBefore || stressAfter < stressBefore;
            selfReport(source, tally, "CONSOLE_EASES_GRIEF", eased,
                    String.format("griever morale %.2f->%.2f, stress %.2f->%.2f (presence eases, never erases)",
                            moraleBefore, moraleAfter, stressBefore, stressAfter));
        }

        // ── 7. PRIVATE GRIEF LEAK — the leak line names the real loss ──
        // Needs a named dead on the target (see step 5). Force sadness, force a private leak, and
        // check the line names the dead and the nameplate shows the grief colour.
        String deadName = target.debugStrongestNamedDead();
        if (deadName != null && !deadName.isBlank()) {
            target.getEmotionState().trigger(Emotion.SADNESS, 0.85f);
            // Sadness is raised to 0.85 first, then a private leak is forced. Grounded means the
            // returned line contains the dead villager's name as a substring.
            String leakLine = target.debugForcePrivateLeak();
            boolean grounded = leakLine != null && leakLine.contains(deadName);
            selfReport(source, tally, "PRIVATE_LEAK_GROUNDED", grounded,
                    grounded ? "alone, the mask drops: \"" + leakLine + "\" (names the real lost "
                                    + deadName + ")"
                          : "leak line not grounded in the real loss (line=" + leakLine
                                    + ", expected to name " + deadName + ")");
            // Compares the nameplate colour by identity against one fixed formatting constant. The
            // failure text shows the actual value's method_537() for comparison.
            boolean floods = target.debugNameplateColor() == class_124.field_1080;
            selfReport(source, tally, "PRIVATE_LEAK_FLOODS", floods,
                    floods ? "the true grief colour floods the nameplate past the mask"
                           : "nameplate did not show the true grief colour (was "
                                    + target.debugNameplateColor().method_537() + ")");
        } else {
            source.method_9226(() -> class_2561.method_43470(
                    "§7(PRIVATE_LEAK skipped — no named dead on the target)"), false);
        }

        // ── 8. WEIGH — a deliberation pause between two goals ──
        String weighState = target.debugForceWeigh(Goal.Type.FARM, Goal.Type.MINE);
        boolean weighing = weighState != null && weighState.startsWith("weigh:")
                && target.debugIsWeighing();
        selfReport(source, tally, "WEIGH_ARMS", weighing,
                weighing ? "pauses to deliberate: \"" + weighState + "\""
                        : "did not enter the deliberation pause (state=" + weighState + ")");
        // End the pause now and check it commits to farm.
        String committed = target.debugEndWeigh();
        boolean commits = "farm".equals(committed) && !target.debugIsWeighing();
        selfReport(source, tally, "WEIGH_COMMITS", commits,
                commits ? "deliberation resolves and commits to its real choice (farm)"
                        : "did not commit cleanly after deliberating (state=" + committed
                                + ", weighing=" + target.debugIsWeighing() + ")");

        // Clean up so the test leaves the villager peaceful.
        target.getPsychologySystem().debugSetGrudge(pid, 0f);
        if (target.isFollowing()) target.onSneakInteract(player);

        // The counts are copied into finals for the message lambda. The command returns 1 only
        // when no check failed; checks that were skipped don't count either way.
        final int pass = tally[0]; final int fail = tally[1];
        StarterMod.LOGGER.info("[SELFTEST] SUMMARY pass={} fail={}", pass, fail);
        source.method_9226(() -> class_2561.method_43470((fail == 0 ? "§a§l" : "§c§l")
                + "[Self-test] " + pass + " passed, " + fail + " failed"), false);
        return fail == 0 ? 1 : 0;
    }

    // ── /sapience testbed ────────────────────────────────────────────────────
    // One-shot: stage a scene around the player, spawn villagers in a ring, hand the player a
    // sword and bread, and force on the user-visible features.

    /** Build a test village and arm the player to poke every feature. Returns villagers spawned. */
    private static int setupTestbed(class_2168 source) {
        // Needs a player: the spawn ring is centred on the player, and the sword and bread go into
        // the player's inventory. In a non-server world it returns 0 without a message.
        class_1297 executor = source.method_9228();
        if (!(executor instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("Run this as a player."));
            return 0;
        }
        if (!(player.method_37908() instanceof class_3218 world)) return 0;

        // Force the user-visible features on so the tests don't need config tuning.
        SapienceConfig cfg = SapienceConfig.get();
        cfg.enableSpeech        = true;
        cfg.alwaysShowNames     = true;
        cfg.enableCombatVsPlayers = true;
        cfg.enableVillagerArmor = true;
        // The self-test's RECRUIT_FOLLOW step needs the sneak-to-follow feature.
        cfg.enableFollowing     = true;

        class_2338 o = player.method_24515();
        // Set the time to day.
        world.method_29199(1000L);
        // Pave a clean 21×21 plot around the player (see stageScene).
        stageScene(world, o);
        // Spawn 6 villagers in a ring around the player.
        class_243 p = player.method_19538();
        // Six spawn points, 2.5 blocks out on the four axes plus two opposite diagonals (≈3.54
        // blocks away). All are at the player's exact height on the freshly paved plot.
        double[][] offsets = {{2.5, 0}, {-2.5, 0}, {0, 2.5}, {0, -2.5}, {2.5, 2.5}, {-2.5, -2.5}};
        int spawned = 0;
        for (double[] off : offsets) {
            class_1646 villager = new class_1646(class_1299.field_6077, world);
            villager.method_5808(p.field_1352 + off[0], p.field_1351, p.field_1350 + off[1], 0f, 0f);
            // spawned counts only villagers that were actually added. So "first" and "second" mean
            // the first successful spawns: if the first offset fails, the villager at the second
            // offset gets the armour.
            if (world.method_8649(villager)) {
                // The first spawned villager gets a full armour set; the second is forced to sleep
                // on the ground; the rest are left alone.
                if (spawned == 0) {
                    // Fills four equipment slots, one item in each.
                    villager.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
                    villager.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
                    villager.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
                    villager.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8660));
                } else if (spawned == 1) {
                    // Creates the brain now rather than waiting for the manager to pick the
                    // villager up, so the forced ground sleep can be applied right away.
                    VillagerBrain snoozer = SmartVillagerManager.getInstance().getOrCreateBrain(villager);
                    snoozer.debugForceGroundSleep();
                }
                spawned++;
            }
        }

        // Tools + food so the player can attack (grudge) and feed (friendship).
        player.method_7270(new class_1799(class_1802.field_8371));
        player.method_7270(new class_1799(class_1802.field_8229, 64));

        final int fc = spawned;
        source.method_9226(() -> class_2561.method_43470("§a§lTestbed ready! §r§7Spawned " + fc
                + " villagers, gave you a sword + bread, and forced speech/names/player-combat ON."), false);
        source.method_9226(() -> class_2561.method_43470("§eTry: §f/villager §7(read a mind) · §fsneak+right-click bread §7(gift) · §f/sapience grudge player §7(they come for you) · §f/sapience bond §7+ hit one §7(friends defend)"), false);
        source.method_9226(() -> class_2561.method_43470(HELP_POINTER), false);
        // The result is the number of villagers actually spawned, 0 to 6.
        return spawned;
    }

    /** The pointer to /sapience help (after the testbed and in the welcome). */
    public static final String HELP_POINTER = "§8Full command list + the golden rules: §7/sapience help";

    /** The /sapience version line (also the welcome's first line). */
    public static class_2561 versionLine() {
        // Looks up the mod container under the id "sapiencelv". The Optional falls back to
        // "unknown" when no container has that id. A new text object is built on every call.
        String ver = FabricLoader.getInstance()
                .getModContainer("sapiencelv")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        return class_2561.method_43470("§bSapience §7v" + ver + " §8— living villager civilization");
    }

    // ── /sapience showcase ───────────────────────────────────────────────────
    /** Stage a scene for screenshots: the staged village set (built by {@link #stageScene}) plus a
     *  few villagers each given a clear mood, and one grieving beside a grave. The moods fade after a
     *  while — re-run to refresh. Operators only. */
    private static int setupShowcase(class_2168 source) {
        // Like testbed, needs a player in a server world. It saves the config and doesn't give the
        // player any items.
        class_1297 executor = source.method_9228();
        if (!(executor instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("Run this as a player."));
            return 0;
        }
        if (!(player.method_37908() instanceof class_3218 world)) return 0;

        // Turn speech and the villager name tags ON for the shoot, and save the config.
        SapienceConfig cfg = SapienceConfig.get();
        cfg.enableSpeech    = true;
        cfg.alwaysShowNames = true;
        // Unlike testbed, the two toggles are written back through SapienceConfig.save(), so they
        // last beyond this session.
        SapienceConfig.save();

        // Daytime, no rain.
        class_2338 o = player.method_24515();
        world.method_29199(1000L);
        world.method_27910(0, 120000, false, false);

        // The scene is built before the grave. stageScene clears the layer the grave sits in, and
        // building it afterwards would erase the grave.
        stageScene(world, o);

        // A grave marker, registered as a burial site; the mourner is spawned beside it below.
        class_2338 grave = new class_2338(o.method_10263() - 4, o.method_10264(), o.method_10260() - 3);
        world.method_8501(grave, class_2246.field_10252.method_9564());
        // The second block goes on the neighbouring position given by method_10078, and only when
        // that spot is air, so nothing staged there is replaced.
        if (world.method_8320(grave.method_10078()).method_26215())
            world.method_8501(grave.method_10078(), class_2246.field_10449.method_9564());
        VillageManager.getInstance().addBurialSite(grave);

        // Villagers with a clear mood, posed around the player.
        class_243 p = player.method_19538();
        // Six mood villagers spawn at offsets from the player's exact position. Each successful
        // spawn adds one; failed spawns return null and are not counted.
        int spawned = 0;
        if (spawnShowcaseVillager(world, p.field_1352 + 0.0,  p.field_1351, p.field_1350 - 3.0, Emotion.JOY,          0.9f,  false) != null) spawned++;
        if (spawnShowcaseVillager(world, p.field_1352 + 2.5,  p.field_1351, p.field_1350 + 1.0, Emotion.JOY,          1.0f,  false) != null) spawned++;
        if (spawnShowcaseVillager(world, p.field_1352 - 2.5,  p.field_1351, p.field_1350 + 1.0, Emotion.JOY,          0.9f,  false) != null) spawned++;
        if (spawnShowcaseVillager(world, p.field_1352 + 1.0,  p.field_1351, p.field_1350 + 3.0, Emotion.TRUST,        0.85f, false) != null) spawned++;
        if (spawnShowcaseVillager(world, p.field_1352 - 1.0,  p.field_1351, p.field_1350 + 3.0, Emotion.ANTICIPATION, 0.7f,  false) != null) spawned++;
        if (spawnShowcaseVillager(world, p.field_1352 + 3.5,  p.field_1351, p.field_1350 - 1.0, Emotion.JOY,          0.6f,  false) != null) spawned++;
        // The mourner, beside the grave.
        if (spawnShowcaseVillager(world, grave.method_10263() + 0.5, p.field_1351, grave.method_10260() + 1.5, null, 0f, true) != null) spawned++;

        final int fc = spawned;
        source.method_9226(() -> class_2561.method_43470("§a§lShowcase staged! §r§7" + fc
                + " villagers with clear moods, plus a grave with a mourner."), false);
        source.method_9226(() -> class_2561.method_43470("§ePhoto tips: §fF1 §7hides the HUD · §fF2 §7screenshots · walk right up to a face for an icon."), false);
        source.method_9226(() -> class_2561.method_43470("§7The joyful ones wear it openly. The mourner by the grave hides it while you're close — §fstep back §7to catch the blue (that's a real feature)."), false);
        source.method_9226(() -> class_2561.method_43470("§8Moods fade over a minute or two — re-run §7/sapience showcase §8to refresh them."), false);
        return spawned;
    }

    /** Spawn one showcase villager, optionally set a mood or grief, return it (or null). */
    private static class_1646 spawnShowcaseVillager(
            class_3218 world, double x, double y, double z,
            Emotion mood,
            float intensity, boolean grieving) {
        // Spawn facing yaw 180.
        class_1646 v = new class_1646(class_1299.field_6077, world);
        // All showcase villagers spawn with yaw 180 and pitch 0, whatever their position.
        v.method_5808(x, y, z, 180f, 0f);
        if (!world.method_8649(v)) return null;
        // The brain is created at once so the emotion and grief set below apply to this villager
        // straight away.
        VillagerBrain brain = SmartVillagerManager.getInstance().getOrCreateBrain(v);
        // A null mood skips the trigger. Grieving adds full-strength sadness and grief of 0.8 on
        // top of any mood given.
        if (mood != null) brain.getEmotionState().trigger(mood, intensity);
        if (grieving) {
            brain.getEmotionState().trigger(Emotion.SADNESS, 1f);
            brain.getPsychologySystem().beginGrief(0.8f);
        }
        return v;
    }

    // ── staged scene ─────────────────────────────────────────────────────────

    /** Build the staged village around {@code c}: a paved 21×21 plot cleared 4 blocks high, a
     *  watered field of full-grown wheat, three small trees, a 5×5 stone mound, a stocked chest, a
     *  short low wall, and two beds. It overwrites whatever stands in those spots. */
    private static void stageScene(class_3218 world, class_2338 c) {
        // yF is the block under the player's feet; all staged parts are placed relative to it and
        // to c's x and z.
        int yF = c.method_10264() - 1; // the floor level under the player
        // A shorthand for one world write, so the many placements below read as pos-then-state
        // pairs.
        BiConsumer<class_2338, class_2680> set = (pos, state) -> world.method_8501(pos, state);

        // ── 21×21 floor with air cleared 4 blocks above it.
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) {
                class_2338 floor = new class_2338(c.method_10263() + dx, yF, c.method_10260() + dz);
                set.accept(floor, class_2246.field_10219.method_9564());
                // Clears dy 1 to 4. The player's own block and the three above it become air
                // across the whole 21×21 square (offsets -10 to +10 each way).
                for (int dy = 1; dy <= 4; dy++) {
                    set.accept(floor.method_10086(dy), class_2246.field_10124.method_9564());
                }
            }
        }

        // ── 7×7 farm at +x: water in the centre, farmland with full-grown wheat around it.
        int fx = c.method_10263() + 6, fz = c.method_10260();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                class_2338 soil = new class_2338(fx + dx, yF, fz + dz);
                if (dx == 0 && dz == 0) {
                    set.accept(soil, class_2246.field_10382.method_9564());
                } else {
                    set.accept(soil, class_2246.field_10362.method_9564());
                    set.accept(soil.method_10084(), class_2246.field_10293.method_9564()
                            .method_11657(class_2302.field_10835, 7)); // full-grown crop
                }
            }
        }

        // ── small trees at -x; leaves only go into air
        int tx = c.method_10263() - 7, tz = c.method_10260() + 4;
        for (int[] t : new int[][]{{0, 0}, {3, 1}, {1, 4}}) {
            class_2338 trunk = new class_2338(tx + t[0], yF + 1, tz + t[1]);
            for (int h = 0; h < 4; h++) set.accept(trunk.method_10086(h), class_2246.field_10431.method_9564());
            for (int lx = -2; lx <= 2; lx++)
                for (int lz = -2; lz <= 2; lz++)
                    for (int ly = 3; ly <= 5; ly++) {
                        // Leaves fill a diamond around the block four above the trunk base:
                        // |lx|+|lz|+|ly−4| ≤ 3, with lx and lz limited to ±2. Example at ly=4:
                        // (2,1) sums to 3 and gets a leaf; (2,2) sums to 4 and doesn't. The air
                        // check keeps the top log, at ly=3, from being replaced.
                        if (Math.abs(lx) + Math.abs(lz) + Math.abs(ly - 4) <= 3) {
                            class_2338 lf = trunk.method_10069(lx, ly, lz);
                            if (world.method_8320(lf).method_26215())
                                set.accept(lf, class_2246.field_10503.method_9564());
                        }
                    }
        }

        // ── 5×5×3 stone mound at +z
        int sx = c.method_10263(), sz = c.method_10260() + 8;
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = 0; dy <= 2; dy++) {
                    class_2338 w = new class_2338(sx + dx, yF + dy, sz + dz);
                    set.accept(w, class_2246.field_10340.method_9564());
                }

        // ── props: a stocked chest and a low wall by the beds
        class_2338 chestPos = new class_2338(c.method_10263() - 5, yF + 1, c.method_10260() - 6);
        set.accept(chestPos, class_2246.field_10034.method_9564());
        if (world.method_8321(chestPos) instanceof class_2595 chest)
            chest.method_5447(13, new class_1799(class_1802.field_20412, 64));
        // The wall is a row of five blocks at z-8 from x-10 to x-6, plus a short column at x-10
        // from z-9 to z-7. The two overlap at (-10, -8). Both are one block high, on the floor.
        for (int dx = -2; dx <= 2; dx++)
            set.accept(new class_2338(c.method_10263() - 8 + dx, yF + 1, c.method_10260() - 8), class_2246.field_10445.method_9564());
        for (int dz = -1; dz <= 1; dz++)
            set.accept(new class_2338(c.method_10263() - 10, yF + 1, c.method_10260() - 8 + dz), class_2246.field_10445.method_9564());

        // ── two beds at -x,-z, facing east
        placeBed(world, new class_2338(c.method_10263() - 9, yF + 1, c.method_10260() - 7), class_2350.field_11034);
        placeBed(world, new class_2338(c.method_10263() - 9, yF + 1, c.method_10260() - 9), class_2350.field_11034);
    }

    /** Place a two-part bed (foot + head) running {@code facing} from {@code foot}. */
    private static void placeBed(class_3218 world, class_2338 foot, class_2350 facing) {
        // The facing is shared by both halves; only the part property differs. The head goes on
        // the neighbouring block in the facing direction, so both positions are overwritten.
        class_2680 base = class_2246.field_10069.method_9564()
                .method_11657(class_2383.field_11177, facing);
        world.method_8501(foot, base.method_11657(class_2244.field_9967, class_2742.field_12557));
        world.method_8501(foot.method_10093(facing), base.method_11657(class_2244.field_9967, class_2742.field_12560));
    }

    /**
     * All lines are fixed text except the sneak line, whose wording follows enableFollowing as
     * read at call time. It returns 1 every time.
     */
    private static int printHelp(class_2168 source) {
        source.method_9226(() -> class_2561.method_43470("§6§l=== Sapience — How to Test ==="), false);
        source.method_9226(() -> class_2561.method_43470("§e/sapience testbed §8— §7one-shot: spawns a test village around you + sword & bread + forces speech/names ON"), false);
        source.method_9226(() -> class_2561.method_43470("§e/sapience showcase §8— §7staged photo scene: clear moods + a grave & mourner (for screenshots / the icon)"), false);
        source.method_9226(() -> class_2561.method_43470("§e/villager §8— §7read the nearest villager's whole mind (personality, mood, family, thoughts)"), false);
        source.method_9226(() -> class_2561.method_43470("§e/sapience grudge player §8— §7nearby villagers come for YOU (brave ones swing, timid ones scold & shove)"), false);
        source.method_9226(() -> class_2561.method_43470("§e/sapience grudge §8— §7villagers feud each OTHER (not aimed at you)"), false);
        source.method_9226(() -> class_2561.method_43470("§e/sapience bond §8— §7bond them; then hit one and its friends rush to defend it"), false);
        // Show the sneak line that matches whether following is enabled in the config.
        String sneakLine = SapienceConfig.get().enableFollowing
                ? "§eSneak + empty hand §8— §7APOLOGISE to a villager you've wronged · or ask a TRUSTED one to walk with you a while (they decide, and leave on their own terms; sneak again to part)"
                : "§eSneak + empty hand §8— §7APOLOGISE to a villager you've wronged (make peace after you've hurt one)";
        source.method_9226(() -> class_2561.method_43470(sneakLine), false);
        source.method_9226(() -> class_2561.method_43470("§e/sapience mine §8— §7force nearby villagers to mine for ~60s"), false);
        source.method_9226(() -> class_2561.method_43470("§e/sapience build §8— §7force nearby villagers to build for ~60s (they also mend a breached structure)"), false);
        source.method_9226(() -> class_2561.method_43470("§e/sapience watch §8— §7stream the nearest villager's live state to your action bar"), false);
        source.method_9226(() -> class_2561.method_43470("§b★ Golden rules: §fGIFT = sneak + item + right-click §7(a plain click only greets). §fHit with a SWORD §7(a fist barely registers). §7Only ~half are brave enough to fight back — watch several."), false);
        source.method_9226(() -> class_2561.method_43470("§bName-colour = mood §7(only when a feeling runs strong; §fwhite §7= calm): §acontent §ccross §7sad §eafraid §2sour §bsurprised §6eager"), false);
        return 1;
    }

    // ── forced-action diagnostics ────────────────────────────────────────────

    /** Force every living villager within 32 blocks to mine for ~60s. */
    private static int forceMineNear(class_2168 source) {
        // Uses the source position and a squared radius of 32 blocks (1024). 1200 is the duration
        // passed in, which matches the "~60s" in the message at 20 ticks per second.
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 32 * 32) continue;
            b.debugForceMine(1200);
            count++;
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to mine for ~60s."), false);
        return count;
    }

    /** For every living villager within 32 blocks that has a living hostile within 16 blocks: equip
     *  it for duty and put it into combat with the nearest hostile, so shield use can be observed.
     *  Reports how many were engaged. Diagnostic-only. */
    private static int forceShieldTest(class_2168 source) {
        // For each villager in range, looks for living hostiles inside the villager's bounding box
        // grown by 16. This is a box, so diagonal reach exceeds 16 blocks. The nearest one by
        // squared distance is picked; villagers with no hostile nearby are skipped. Equipping
        // comes before entering combat, so the villager fights with its duty gear.
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 32 * 32) continue;
            class_1588 foe = null;
            double best = Double.MAX_VALUE;
            for (class_1588 h : v.method_37908().method_8390(
                    class_1588.class, v.method_5829().method_1014(16),
                    e -> e.method_5805())) {
                double d = v.method_5858(h);
                if (d < best) { best = d; foe = h; }
            }
            if (foe == null) continue;
            b.getMilitarySystem().equipForDuty();
            b.getCombatSystem().enterCombat(foe);
            count++;
        }
        final int fc = count;
        // Records the engaged count in the diagnostics log as well as in chat, so the shield test
        // can be found next to later combat events.
        Diagnostics.get().event("SHIELDTEST", "armed+engaged=" + fc);
        source.method_9226(() -> class_2561.method_43470("§aArmed + engaged " + fc + " villager(s) for shield verification."), false);
        return count;
    }

    /** Force every living villager within 32 blocks to build/repair for ~60s. */
    private static int forceBuildNear(class_2168 source) {
        // Same selection as forceMineNear: alive, within a squared radius of 32, duration 1200.
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 32 * 32) continue;
            b.debugForceBuild(1200);
            count++;
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to build/repair for ~60s."), false);
        return count;
    }

    /** Force every living villager within 32 blocks to build a specific {@link Blueprint.Type}
     *  for ~60s. Bad type = clean error. */
    private static int forceBuildTypeNear(class_2168 source, String typeName) {
        // Upper-casing with Locale.ROOT means "cottage" matches COTTAGE no matter what the
        // server's locale is. A name that matches no constant makes valueOf throw
        // IllegalArgumentException, which is reported and returns 0 before any villager is
        // touched.
        Blueprint.Type type;
        try {
            type = Blueprint.Type.valueOf(typeName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            source.method_9213(class_2561.method_43470("§cUnknown blueprint type: " + typeName));
            return 0;
        }
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 32 * 32) continue;
            b.debugForceBuildType(type, 1200);
            count++;
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to build " + type.name() + " for ~60s."), false);
        return count;
    }

    /** Test aid: give every living villager within 32 blocks a stock of building blocks. */
    private static int forceGiveBuildNear(class_2168 source) {
        // Each villager in the 32-block radius gets a stock of 192 through the brain's debug call;
        // the count of villagers is returned.
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 32 * 32) continue;
            b.debugGiveBuildingBlocks(192);
            count++;
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aGave " + fc + " villager(s) a stock of building blocks."), false);
        return count;
    }

    /** Test aid: place a full COTTAGE next to the command source, so its layout can be inspected
     *  without waiting for an autonomous build. Returns the number of blocks placed. */
    private static int placeCottageNear(class_2168 source) {
        // Needs a server world, not a player, so a non-player source with a server world can also
        // run it.
        if (!(source.method_9225() instanceof class_3218 world)) {
            source.method_9213(class_2561.method_43470("§cNo server world."));
            return 0;
        }
        class_243 p = source.method_9222();
        // Origin a couple of blocks from the source.
        int ox = (int) Math.floor(p.field_1352) - 2, oz = (int) Math.floor(p.field_1350) - 1;
        // Load the chunks under the footprint so the scan below reads real terrain.
        world.method_8497(ox >> 4, oz >> 4);
        world.method_8497((ox + 3) >> 4, (oz + 2) >> 4);
        // Snap to the ground: scan a sample column downward and build just above the first solid block.
        int top = (int) Math.floor(p.field_1351) - 1;
        class_2338.class_2339 scan = new class_2338.class_2339();
        for (int y = Math.max((int) p.field_1351 + 4, 120); y > world.method_31607(); y--) {
            scan.method_10103(ox + 1, y, oz + 1);
            if (!world.method_8320(scan).method_26215()) { top = y + 1; break; }
        }
        class_2338 origin = new class_2338(ox, top, oz);
        Blueprint bp = new Blueprint(Blueprint.Type.COTTAGE, origin);
        int placed = 0;
        // Each placement is passed through BiomeAdapter before it is written. placed counts every
        // placement written, whether or not the block actually changed.
        for (Blueprint.BlockPlacement placement : bp.getPlacements()) {
            class_2680 desired = BiomeAdapter.adapt(world, placement.pos(), placement.state());
            world.method_8501(placement.pos(), desired);
            placed++;
        }
        int fp = placed;
        source.method_9226(() -> class_2561.method_43470("§aPlaced a COTTAGE (" + fp + " blocks) at "
                + origin.method_23854() + "."), false);
        Diagnostics.get().event("PLACECOTTAGE", "blocks=" + fp + " at " + origin.method_23854());
        return placed;
    }

    /** Test aid: force every living villager within 32 blocks to forage for ~60s. */
    private static int forceForageNear(class_2168 source) {
        // Same selection and 1200 duration as the other forced actions. The count also goes to the
        // diagnostics log as a FORAGETEST event.
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 32 * 32) continue;
            b.debugForceForage(1200);
            count++;
        }
        final int fc = count;
        Diagnostics.get().event("FORAGETEST", "forced=" + fc);
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to forage for ~60s."), false);
        return count;
    }

    // ── grudge / bond commands ───────────────────────────────────────────────

    /** Seed grudges on every living villager within 48 blocks: against its nearest other villager
     *  (within 16 blocks), or — with {@code vsPlayer} — against the nearest player within 96 blocks. */
    private static int forceGrudge(class_2168 source, boolean vsPlayer) {
        // Villagers within 48 blocks of the source are affected. In player mode, a single nearest
        // player within 96 blocks is found once and becomes every villager's target; with no such
        // player, no grudge is set and 0 is returned.
        class_243 p = source.method_9222();
        Collection<VillagerBrain> brains = SmartVillagerManager.getInstance().getAllBrains();
        class_1657 nearestPlayer = vsPlayer && source.method_9225() != null
                ? source.method_9225().method_18459(p.field_1352, p.field_1351, p.field_1350, 96, false) : null;
        int count = 0;
        for (VillagerBrain b : brains) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 48 * 48) continue;
            UUID target = null;
            if (vsPlayer) {
                if (nearestPlayer != null) target = nearestPlayer.method_5667();
            } else {
                // Point each villager at its nearest OTHER villager.
                class_1646 nn = null;
                // 256 is 16², so only another villager strictly within 16 blocks can be picked.
                // Grudges need not be mutual: if A's nearest is B, B's nearest may be C.
                double best = 256.0;
                for (VillagerBrain ob : brains) {
                    class_1646 ov = ob.getVillager();
                    if (ov == null || ov == v || !ov.method_5805()) continue;
                    double dd = v.method_5858(ov);
                    if (dd < best) { best = dd; nn = ov; }
                }
                if (nn != null) target = nn.method_5667();
            }
            // Grudges are seeded at 0.75. Villagers without a target in range are not counted.
            if (target != null) { b.debugSetGrudge(target, 0.75f); count++; }
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470("§cSeeded a vendetta on " + fc + " villager(s) "
                + (vsPlayer ? "toward you. Watch your back." : "toward their neighbours.")), false);
        return count;
    }

    /** Seed a ONE-WAY grudge: the living villager nearest the source gets a grudge against its own
     *  nearest living fellow; the fellow gets none. */
    private static int forceGrudgeOne(class_2168 source) {
        // Neither the aggressor nor its target is limited by distance: both searches start from
        // Double.MAX_VALUE. With no living villager, or only one, it returns 0 without a message.
        class_243 p = source.method_9222();
        Collection<VillagerBrain> brains = SmartVillagerManager.getInstance().getAllBrains();
        // The nearest villager to the source becomes the aggressor.
        VillagerBrain agg = null; class_1646 aggV = null;
        double best = Double.MAX_VALUE;
        for (VillagerBrain b : brains) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            double dd = v.method_5707(p);
            if (dd < best) { best = dd; agg = b; aggV = v; }
        }
        if (agg == null) return 0;
        // That aggressor's nearest fellow.
        class_1646 target = null; double tbest = Double.MAX_VALUE;
        for (VillagerBrain ob : brains) {
            class_1646 ov = ob.getVillager();
            if (ov == null || ov == aggV || !ov.method_5805()) continue;
            double dd = aggV.method_5858(ov);
            if (dd < tbest) { tbest = dd; target = ov; }
        }
        if (target == null) return 0;
        agg.debugSetGrudge(target.method_5667(), 0.75f);
        source.method_9226(() -> class_2561.method_43470("§cOne villager now has a vendetta against its neighbour."), false);
        return 1;
    }

    /** Bond every living villager within 48 blocks to the villagers within 16 blocks of it. */
    private static int forceBond(class_2168 source) {
        // Every villager within 48 blocks of the source gets loyalty 0.9 toward each living
        // villager within 16 blocks of it, inclusive (≤ 256). Loyalty is set one way per pair. A
        // pair is bonded both ways only when both are inside the 48-block radius.
        class_243 p = source.method_9222();
        Collection<VillagerBrain> brains = SmartVillagerManager.getInstance().getAllBrains();
        int count = 0;
        for (VillagerBrain b : brains) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_5707(p) > 48 * 48) continue;
            boolean any = false;
            for (VillagerBrain ob : brains) {
                class_1646 ov = ob.getVillager();
                if (ov == null || ov == v || !ov.method_5805()) continue;
                if (v.method_5858(ov) <= 256.0) {
                    b.debugSetLoyalty(ov.method_5667(), 0.9f);
                    any = true;
                }
            }
            // Counts villagers that got at least one bond, not the number of bonds set.
            if (any) count++;
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aBonded " + fc + " villager(s) to their neighbours"
                + " — they'll defend each other."), false);
        return count;
    }

    private static int debugDump(class_2168 source) {
        SmartVillagerManager mgr = SmartVillagerManager.getInstance();
        VillageManager vm = VillageManager.getInstance();
        int brains = mgr.getActiveBrainCount();

        source.method_9226(() -> class_2561.method_43470("§6§l=== Sapience debug ==="), false);
        source.method_9226(() -> class_2561.method_43470("§7brains §f" + brains + " §7villages §f"
                + vm.getVillageCount() + " §7festival §f" + vm.isFestivalActive()
                + " §7underAttack §f" + vm.isUnderAttack()), false);

        // Aggregate state histogram + averages.
        Map<String, Integer> byState = new TreeMap<>();
        Map<String, Integer> byRole = new TreeMap<>();
        float sumFood = 0f, sumMorale = 0f;
        int n = 0;
        // n counts only brains that have a villager. The averages are printed only when n > 0,
        // which avoids dividing by zero. Example: hunger satisfaction 0.5 and 1.0 over two
        // villagers gives 0.75, printed as "75%".
        for (VillagerBrain b : mgr.getAllBrains()) {
            if (b.getVillager() == null) continue;
            byState.merge(b.getCurrentState(), 1, Integer::sum);
            byRole.merge(cap(vm.getRole(b.getVillager().method_5667()).name()), 1, Integer::sum);
            sumFood += b.getNeedSystem().getSatisfaction(NeedType.HUNGER);
            sumMorale += b.getPsychologySystem().getMorale();
            n++;
        }
        if (n > 0) {
            String foodAvg = Math.round(sumFood / n * 100) + "%";
            String moraleAvg = Math.round(sumMorale / n * 100) + "%";
            source.method_9226(() -> class_2561.method_43470("§7avg food §f" + foodAvg
                    + " §7avg morale §f" + moraleAvg), false);
            source.method_9226(() -> class_2561.method_43470("§7doing: §f" + histogram(byState)), false);
            source.method_9226(() -> class_2561.method_43470("§7roles: §f" + histogram(byRole)), false);
        }

        // Per-villager lines.
        for (VillagerBrain b : mgr.getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null) continue;
            UUID id = v.method_5667();
            String name = b.getVillagerName() != null ? b.getVillagerName() : "?";
            int food = Math.round(b.getNeedSystem().getSatisfaction(NeedType.HUNGER) * 100);
            // `%%` produces a literal percent sign after the food value. Role names go through
            // cap, so "SOME_ROLE" prints as "Some role".
            String line = String.format("§7%s §8| %s/%s | doing=%s | %s | food=%d%% | rels=%d fr=%d | @%d,%d,%d",
                    name, cap(vm.getRole(id).name()), vm.getVillageLabel(id),
                    b.getCurrentState(), b.getFamilySystem().getMarriageState(),
                    food, b.getSocialNetwork().getRelationshipCount(),
                    b.getSocialNetwork().getFriends().size(),
                    v.method_31477(), v.method_31478(), v.method_31479());
            source.method_9226(() -> class_2561.method_43470(line), false);
        }
        return 1;
    }

    private static int toggleOverlay(class_2168 source) {
        // toggleOverlay returns the new state, and the message reports that state, so each call
        // flips it.
        boolean on = DebugOverlay.toggleOverlay();
        source.method_9226(() -> class_2561.method_43470(on
                ? "§aDebug overlay ON §7— floating diagnostics above nearby villagers."
                : "§7Debug overlay OFF."), false);
        return 1;
    }

    /** The nearest villager to the player within {@code range}, or null. */
    private static class_1646 nearestVillager(class_2168 source, double range) {
        // Only player sources get a result; others give null. The query box is the player's
        // bounding box grown by range. The query leaves out the player, and the nearest villager
        // by squared distance is returned.
        if (!(source.method_9228() instanceof class_3222 player)) return null;
        class_238 box = player.method_5829().method_1014(range);
        List<class_1297> nearby = player.method_37908().method_8333(
                player, box, e -> e instanceof class_1646);
        class_1646 closest = null;
        double best = Double.MAX_VALUE;
        for (class_1297 e : nearby) {
            double d = e.method_5858(player);
            if (d < best) { best = d; closest = (class_1646) e; }
        }
        return closest;
    }

    private static int watchNearest(class_2168 source) {
        class_1646 closest = nearestVillager(source, 24);
        if (closest == null) { source.method_9213(class_2561.method_43470("No villager within 24 blocks to watch.")); return 0; }
        // The watch is keyed by the villager's UUID, and toggleWatch returns the new state.
        // Re-running on the same villager stops the watch. The name falls back to "villager" when
        // there is no brain or no name.
        boolean now = DebugOverlay.toggleWatch(closest.method_5667());
        VillagerBrain b = SmartVillagerManager.getInstance().getBrain(closest);
        String name = b != null && b.getVillagerName() != null ? b.getVillagerName() : "villager";
        source.method_9226(() -> class_2561.method_43470(now
                ? "§aWatching §f" + name + " §7— live state in your action bar. Re-run to stop."
                : "§7Stopped watching."), false);
        return 1;
    }

    private static int showHistory(class_2168 source) {
        // Shows up to 15 of the most recent chronicle entries under the village name from
        // SocietySystem. An empty list prints a placeholder and still returns 1.
        List<String> entries = Chronicle.recent(15);
        String name = SocietySystem.getInstance().getVillageName();
        source.method_9226(() -> class_2561.method_43470("§6§l=== Chronicle of " + name + " ==="), false);
        if (entries.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§7Nothing of note has happened yet."), false);
            return 1;
        }
        for (String e : entries) { source.method_9226(() -> class_2561.method_43470(e), false); }
        return 1;
    }

    private static int listVillages(class_2168 source) {
        VillageManager vm = VillageManager.getInstance();
        int n = vm.getVillageCount();
        // The header count comes from getVillageCount; the lines come from describeVillages. A
        // placeholder is printed only when the count is 0.
        source.method_9226(() -> class_2561.method_43470("§6§l=== Villages (" + n + ") ==="), false);
        for (String line : vm.describeVillages()) {
            source.method_9226(() -> class_2561.method_43470(line), false);
        }
        if (n == 0) source.method_9226(() -> class_2561.method_43470("§7(none yet — villagers cluster within a few seconds of loading)"), false);
        return 1;
    }

    private static int inspectNearest(class_2168 source) {
        class_1297 executor = source.method_9228();
        if (!(executor instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("This command must be run by a player."));
            return 0;
        }

        // Nearest villager within 16 blocks.
        class_238 box = player.method_5829().method_1014(16.0);
        List<class_1297> nearby = player.method_37908().method_8333(
                player, box, e -> e instanceof class_1646);
        class_1646 closest = null;
        double best = Double.MAX_VALUE;
        for (class_1297 e : nearby) {
            double d = e.method_5858(player);
            if (d < best) { best = d; closest = (class_1646) e; }
        }
        if (closest == null) {
            source.method_9213(class_2561.method_43470("No villager within 16 blocks."));
            return 0;
        }

        // A villager can be in range without being tracked by the manager; that case is an error,
        // not an empty report.
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(closest);
        if (brain == null) {
            source.method_9213(class_2561.method_43470("That villager has no Sapience brain yet."));
            return 0;
        }

        UUID id = closest.method_5667();
        Personality p = brain.getPersonality();
        String name = brain.getVillagerName() != null ? brain.getVillagerName() : "Unnamed";

        // Header
        source.method_9226(() -> class_2561.method_43470("§6§l=== " + name + " ==="), false);
        // Role + class
        source.method_9226(() -> class_2561.method_43470("§7Role: §f" + cap(VillageManager.getInstance().getRole(id).name())
                + "  §7Class: §f" + SocietySystem.getInstance().getSocialClass(id).title), false);
        // What they're doing + mood (dominant emotion).
        source.method_9226(() -> class_2561.method_43470("§7Doing: §f" + brain.getCurrentState()
                + "  §7Mood: §f" + moodLabel(brain)), false);
        // Big-Five personality bars.
        source.method_9226(() -> class_2561.method_43470("§7Personality:"), false);
        // One five-segment bar per personality trait, labelled by its initial letter.
        source.method_9226(() -> class_2561.method_43470("  §8O§7" + bar(p.getOpenness()) + " §8C§7" + bar(p.getConscientiousness())
                + " §8E§7" + bar(p.getExtraversion()) + " §8A§7" + bar(p.getAgreeableness())
                + " §8N§7" + bar(p.getNeuroticism())), false);
        // Human-readable traits.
        source.method_9226(() -> class_2561.method_43470("§7Traits: §f" + Trait.describe(p)), false);
        // Heritable genes: hue, vigor, warmth.
        Genome g = brain.getGenome();
        source.method_9226(() -> class_2561.method_43470("§7Genes: §f" + cap(g.hueName()) + "-toned, " + g.vigorName()
                + " §7(warmth " + pct(g.warmth()) + " / vigor " + pct(g.getVigor())
                + ", heritable, fixed for life)"), false);
        // Inner state: morale, stress, pride, loneliness, ideology; then any compound emotion or grief.
        source.method_9226(() -> class_2561.method_43470("§7Psyche: §fmorale " + pct(brain.getPsychologySystem().getMorale())
                + " §7stress " + pct(brain.getPsychologySystem().getStress())
                + " §7pride " + pct(brain.getPsychologySystem().getPride())
                + " §7lonely " + pct(brain.getPsychologySystem().getLoneliness())
                + " §7· " + cap(brain.getPsychologySystem().getIdeology().name())), false);
        Emotion.CompoundEmotion compound = brain.getEmotionState().getCompoundEmotion();
        PsychologySystem.GriefStage grief = brain.getPsychologySystem().getGriefStage();
        // The inner-state line appears only when a compound emotion or a grief stage other than
        // NONE is present. With both, they are joined by a comma, compound first.
        if (compound != null || grief != PsychologySystem.GriefStage.NONE) {
            String extra = "";
            if (compound != null) extra += "feeling " + cap(compound.name());
            if (grief != PsychologySystem.GriefStage.NONE)
                extra += (extra.isEmpty() ? "" : ", ") + "grieving (" + cap(grief.name()) + ")";
            final String fx = extra;
            source.method_9226(() -> class_2561.method_43470("§7Inner state: §f" + fx), false);
        }
        // Best skill + military rank.
        source.method_9226(() -> class_2561.method_43470("§7Best skill: §f" + cap(brain.getSkillSystem().getBestSkill().name())
                + " (" + pct(brain.getSkillSystem().getLevel(brain.getSkillSystem().getBestSkill())) + ")"
                + "  §7Rank: §f" + cap(brain.getMilitarySystem().getRank().name())), false);
        // Faith: the village belief + personal devotion.
        source.method_9226(() -> class_2561.method_43470("§7Faith: §f" + ReligionSystem.getInstance()
                .getVillageBelief().factionName
                + " (devotion " + pct(ReligionSystem.getInstance().getDevotion(id)) + ")"), false);
        source.method_9226(() -> class_2561.method_43470("§7Family: §f" + cap(brain.getFamilySystem().getMarriageState().name())
                + ", " + brain.getFamilySystem().getChildren().size() + " children"
                + "  §7Friends: §f" + brain.getSocialNetwork().getFriends().size()
                + "  §7Memories: §f" + brain.getMemoryBank().getTotalMemoryCount()), false);
        // What they know: their sentiment toward you, plus whether they believe you dangerous or kind.
        KnowledgeSystem k = brain.getKnowledge();
        // Sentiment toward the player maps to three labels with a ±0.15 dead zone. Example: 0.2 is
        // warm, -0.1 is neutral, -0.3 is wary. The two topic flags are appended independently, so
        // both can show.
        float toward = k.sentimentToward(player.method_5667());
        String opinion = toward > 0.15f ? "§awarm to you" : toward < -0.15f ? "§cwary of you" : "§7neutral about you";
        String heard = "";
        if (k.knows(player.method_5667(), KnowledgeSystem.Topic.DANGEROUS)) heard += " §c[heard you're dangerous]";
        if (k.knows(player.method_5667(), KnowledgeSystem.Topic.IS_KIND))    heard += " §a[heard you're kind]";
        final String kline = "§7Knows: §f" + k.beliefCount() + " beliefs · " + opinion + heard;
        source.method_9226(() -> class_2561.method_43470(kline), false);
        // Their latest reasoning lines.
        List<String> reasoning = brain.getReasoning();
        // Reasoning may be null or empty; then the Thoughts block is left out entirely.
        if (reasoning != null && !reasoning.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§7Thoughts:"), false);
            for (String r : reasoning) {
                final String line = "  §8• §7" + r;
                source.method_9226(() -> class_2561.method_43470(line), false);
            }
        }
        // The last goal scores — what options were weighed.
        List<String> scores = brain.getLastGoalScores();
        if (scores != null && !scores.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§7Weighing: §f" + String.join(" §8|§f ", scores)), false);
        }
        // Their entries in the chronicle.
        List<Chronicle.ChronicleEntry> story = Chronicle.forVillager(id, 5);
        if (!story.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§7Story:"), false);
            for (Chronicle.ChronicleEntry e : story) {
                String sl = "  §8• " + e.render();
                source.method_9226(() -> class_2561.method_43470(sl), false);
            }
        }
        source.method_9226(() -> class_2561.method_43470("§8— §7more: §f/sapience stats §8· §f/sapience watch §8· §f/sapience history"), false);

        return 1;
    }

    private static int villageStats(class_2168 source) {
        SocietySystem soc = SocietySystem.getInstance();
        VillageManager vm = VillageManager.getInstance();
        ReligionSystem rel = ReligionSystem.getInstance();
        // Population is the active brain count from SmartVillagerManager, not a count from
        // VillageManager.
        int pop = SmartVillagerManager.getInstance().getActiveBrainCount();

        source.method_9226(() -> class_2561.method_43470("§6§l=== " + soc.getVillageName() + " ==="), false);
        source.method_9226(() -> class_2561.method_43470("§7Population: §f" + pop
                + "  §7Government: §f" + cap(soc.getGovernment().name())), false);

        // Ruler + council
        UUID ruler = soc.getRulerId();
        String rulerName = "§8(none)";
        if (ruler != null) {
            VillagerBrain rb = byId(ruler);
            rulerName = rb != null && rb.getVillagerName() != null ? rb.getVillagerName() : "Unknown";
        }
        final String rn = rulerName;
        source.method_9226(() -> class_2561.method_43470("§7Ruler: §f" + rn
                + "  §7Council: §f" + soc.getCouncilMembers().size()), false);

        // Faith + age + defense
        source.method_9226(() -> class_2561.method_43470("§7State religion: §f" + rel.getVillageBelief().factionName), false);
        source.method_9226(() -> class_2561.method_43470("§7Age: §f" + vm.getDayAge() + " days"
                + "  §7Threats survived: §f" + vm.getThreatsSurvived()), false);
        source.method_9226(() -> class_2561.method_43470("§7Defense: "
                + (vm.isUnderAttack() ? "§c⚔ UNDER ATTACK" : "§aat peace")), false);

        // Your standing with the village
        if (source.method_9228() instanceof class_3222 p) {
            float rep = vm.getReputation(p.method_5667());
            source.method_9226(() -> class_2561.method_43470("§7Your standing: " + VillageManager.reputationTier(rep)), false);
        }

        // Factions (only print non-empty)
        StringBuilder factions = new StringBuilder("§7Factions: ");
        // Empty factions are skipped. If every faction is empty, the line is just the label.
        for (SocietySystem.Faction f : soc.getFactions()) {
            if (f.members.isEmpty()) continue;
            factions.append("§f").append(f.name).append("§8(").append(f.members.size()).append(") ");
        }
        String fl = factions.toString();
        source.method_9226(() -> class_2561.method_43470(fl), false);

        return 1;
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    /** "A×3, B×1" style histogram. */
    private static String histogram(Map<String, Integer> m) {
        // Entries are joined with a coloured comma separator in the map's iteration order.
        // Example: {farm=2, idle=1} gives "farm×2", the separator, then "idle×1". An empty map
        // gives "(none)".
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : m.entrySet()) {
            if (sb.length() > 0) sb.append("§7, §f");
            sb.append(e.getKey()).append("×").append(e.getValue());
        }
        return sb.length() == 0 ? "(none)" : sb.toString();
    }

    private static VillagerBrain byId(UUID id) {
        // A linear scan over all brains, used to turn the ruler's UUID into a brain; null when no
        // brain's villager has that id.
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b.getVillager().method_5667().equals(id)) return b;
        }
        return null;
    }

    private static String moodLabel(VillagerBrain brain) {
        Emotion e = brain.getEmotionState().getDominantEmotion();
        // No dominant emotion reads as "calm"; otherwise the emotion's name is lower-cased.
        return e == null ? "calm" : e.name().toLowerCase();
    }

    /** 5-segment bar for a 0..1 trait score. */
    private static String bar(float v) {
        // Math.round rounds halves up, so 0.5 × 5 = 2.5 gives 3 filled segments. A score of 0.09
        // gives 0.45, which rounds to 0. Values above 1 fill all five; negative values fill none.
        int filled = Math.round(v * 5.0f);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) sb.append(i < filled ? "§a▰" : "§8▱");
        return sb.toString();
    }

    /**
     * Rounds to a whole percentage; 0.456 becomes "46%".
     */
    private static String pct(float v) { return Math.round(v * 100f) + "%"; }

    /**
     * Turns enum-style names into a sentence-cased label: "MAKE_PEACE" becomes "make peace", then
     * "Make peace". Null and empty strings are returned unchanged.
     */
    private static String cap(String s) {
        if (s == null || s.isEmpty()) return s;
        s = s.replace('_', ' ').toLowerCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
