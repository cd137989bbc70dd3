/*
 * Drives the work, feud, level-of-detail and self-check /sapience commands on a fresh server per
 * test, mostly after testbed has staged six villagers. Each test checks the exact reply lines and
 * what follows in the world over later ticks. World effects are measured by counting matching
 * block states in a fixed box around spawn. Behaviour is measured by polling the brains or the
 * player's messages tick by tick, with a cap on the number of ticks so that a test fails instead
 * of hanging.
 */
package com.example.startermod.command;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.goals.Goal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The work, feud and self-check commands of /sapience, run as the operator on the stand-in server. */
class SapienceCommandsWorkTest {

    private MinecraftServer server;
    private class_3218 world;

    @BeforeEach
    void start() {
        server = MinecraftServer.start();
        // The cached world is the one the commands act on, and count() reads its blocks.
        world = server.method_30002();
        server.getPlayer().drainMessages(); // the welcome
    }

    @AfterEach
    void stop() {
        server.stop();
        SapienceConfig.reload(); // the testbed forces features on in memory
    }

    private List<String> run(String cmd) {
        return server.runCommand(cmd);
    }

    private void testbed() {
        // testbed's first reply line reports six spawned villagers. Twenty ticks then let their
        // brains run before the test acts.
        assertTrue(run("/sapience testbed").get(0).contains("Spawned 6 villagers"));
        server.runTicks(20);
    }

    private static List<VillagerBrain> brains() {
        // Copies the manager's brains into a new list, so a test iterates a fixed list even while
        // ticks run.
        return new ArrayList<>(SmartVillagerManager.getInstance().getAllBrains());
    }

    /** Blocks within 16 of spawn, y 60..70, that match. */
    private int count(Predicate<class_2680> p) {
        // The box is 33 × 33 × 11 = 11979 positions. Comparing counts before and after a command
        // over the same bounds shows what it changed.
        int n = 0;
        for (int x = -16; x <= 16; x++)
            for (int z = -16; z <= 16; z++)
                for (int y = 60; y <= 70; y++)
                    if (p.test(world.method_8320(new class_2338(x, y, z)))) n++;
        return n;
    }

    /** Ticks until a line matching {@code regex} somewhere reaches the player, or fails. */
    private void awaitMessage(String regex, int maxTicks) {
        // Messages are drained every tick, so non-matching lines are discarded and only messages
        // arriving after the call can satisfy the match.
        Pattern p = Pattern.compile(regex);
        for (int t = 0; t < maxTicks; t++) {
            server.tick();
            for (String l : server.getPlayer().drainMessages()) if (p.matcher(l).find()) return;
        }
        fail("no \"" + regex + "\" within " + maxTicks + " ticks");
    }

    @Test
    void mineDigsAwayTheStoneMound() {
        testbed();
        Predicate<class_2680> stoneAboveGround = s -> s.method_26204() == class_2246.field_10340;
        int before = count(stoneAboveGround);
        // mine replies with the number of villagers it forced, all six. After 200 ticks less stone
        // remains in the box and at least one brain's current goal is MINE.
        assertEquals(List.of("§aForced 6 villager(s) to mine for ~60s."), run("/sapience mine"));
        server.runTicks(200);
        assertTrue(count(stoneAboveGround) < before, "no stone mined");
        assertTrue(brains().stream().anyMatch(b -> b.getCurrentGoal() != null
                && b.getCurrentGoal().getType() == Goal.Type.MINE));
    }

    @Test
    void forageHarvestsRipeCropsWhenNoFoodIsOnHandAndAgainOnceTheyRipen() {
        testbed();
        // A ripe block is a class_2302 block for which method_9825 holds for its state.
        Predicate<class_2680> ripe = s -> s.method_26204() instanceof class_2302 c && c.method_9825(s);
        Predicate<VillagerBrain> harvested = b -> b.getInventory().hasItem(class_1802.field_8861);
        for (int round = 0; round < 2; round++) {
            // The replanted crops ripen again on the world's random ticks; the villagers, who have
            // wandered off, stand by the farm again as the testbed put them. A villager in bed is
            // only released by day, so the second round waits for daylight too.
            int left = count(ripe);
            // The second round advances in steps of 500 ticks, for at most 40000 ticks. The wait
            // ends once the ripe count exceeds its value at the start of the round and method_8530
            // holds.
            for (int t = 0; round == 1 && t < 40000 && (count(ripe) <= left || !world.method_8530()); t += 500) {
                server.runTicks(500);
            }
            for (VillagerBrain b : brains()) {
                if (round == 1) b.getVillager().method_5808(6.5, 64, 4.5, 0f, 0f);
                while (b.getInventory().hasAnyFood()) b.getInventory().getBestFood().method_7934(64);
                b.getInventory().removeItem(class_1802.field_8861, 64 * 64);
            }
            assertTrue(run("/sapience forage").get(0).endsWith("villager(s) to forage for ~60s."));
            // Polls every 100 ticks, for up to 1200 ticks, until some brain holds the harvested
            // item.
            for (int t = 0; t < 1200 && brains().stream().noneMatch(harvested); t += 100) server.runTicks(100);
            assertTrue(brains().stream().anyMatch(harvested), "no crop harvested in round " + round);
        }
    }

    @Test
    void givebuildThenBuildPlacesBlocks() {
        testbed();
        // Counts non-air blocks, so any block the build places raises the total.
        int before = count(s -> !s.method_26215());
        assertEquals(List.of("§aGave 6 villager(s) a stock of building blocks."), run("/sapience givebuild"));
        // givebuild leaves every brain with at least 192 building blocks, and build then forces
        // all six villagers.
        assertTrue(brains().stream().allMatch(b -> b.getInventory().countBuildingBlocks() >= 192));
        assertEquals(List.of("§aForced 6 villager(s) to build/repair for ~60s."), run("/sapience build"));
        server.runTicks(200);
        assertTrue(count(s -> !s.method_26215()) > before, "nothing built");
    }

    @Test
    void buildtypeBuildsTheNamedStructureOrRefusesAnUnknownOne() {
        testbed();
        // An unknown type yields a single error line. The later 'Cottage' resolves to COTTAGE, so
        // the type name is matched regardless of case.
        List<String> bad = run("/sapience buildtype castle");
        assertEquals(1, bad.size());
        assertEquals("[error] §cUnknown blueprint type: castle", bad.get(0));
        run("/sapience givebuild");
        // field_10033 blocks appear in the box only when a cottage window has been placed.
        Predicate<class_2680> glass = s -> s.method_26204() == class_2246.field_10033;
        int before = count(glass);
        assertEquals(List.of("§aForced 6 villager(s) to build COTTAGE for ~60s."), run("/sapience buildtype Cottage"));
        server.runTicks(300);
        assertTrue(count(glass) > before, "no cottage window placed");
    }

    @Test
    void shieldtestArmsVillagersAgainstANearbyHostile() {
        testbed();
        // With no hostile nearby, shieldtest engages nobody. Once the mob stands at (4.5, 64,
        // 4.5), all six villagers are put in combat holding field_8255 in the field_6171 slot.
        assertEquals(List.of("§aArmed + engaged 0 villager(s) for shield verification."), run("/sapience shieldtest"));
        class_1588 zombie = class_1299.field_6051.create(world);
        zombie.method_5808(4.5, 64, 4.5, 0f, 0f);
        world.method_8649(zombie);
        assertEquals(List.of("§aArmed + engaged 6 villager(s) for shield verification."), run("/sapience shieldtest"));
        for (VillagerBrain b : brains()) {
            assertTrue(b.getCombatSystem().isInCombat());
            assertEquals(class_1802.field_8255, b.getVillager().method_6118(class_1304.field_6171).method_7909());
        }
        boolean blocked = false;
        // Ticks for up to 60 ticks until any villager's method_6039 reports true.
        for (int t = 0; t < 60 && !blocked; t++) {
            server.tick();
            blocked = brains().stream().anyMatch(b -> b.getVillager().method_6039());
        }
        assertTrue(blocked, "no shield raised");
    }

    @Test
    void grudgesAreSeededAndActedOn() {
        testbed();
        assertEquals(List.of("§cSeeded a vendetta on 6 villager(s) toward their neighbours."), run("/sapience grudge"));
        // grudge aims every villager's worst grudge at another of the six villagers.
        Set<UUID> villagers = brains().stream().map(b -> b.getVillager().method_5667()).collect(Collectors.toSet());
        for (VillagerBrain b : brains()) assertTrue(villagers.contains(b.getPsychologySystem().getWorstGrudge()));
        UUID pid = server.getPlayer().method_5667();
        // The neighbour grudges are zeroed first, so the player grudge seeded at 0.75 becomes the
        // one acted on. Within 300 ticks, a villager must come for or confront Player.
        for (VillagerBrain b : brains()) b.getPsychologySystem().debugSetGrudge(b.getPsychologySystem().getWorstGrudge(), 0f);
        assertEquals(List.of("§cSeeded a vendetta on 6 villager(s) toward you. Watch your back."), run("/sapience grudge player"));
        for (VillagerBrain b : brains()) assertEquals(0.75f, b.getPsychologySystem().getGrudge(pid));
        awaitMessage("(comes for|confronts) §fPlayer", 300);
    }

    @Test
    void oneWayGrudgeEndsInAConfrontation() {
        SapienceConfig.get().enableCombat = false; // no revenge fights: a vendetta becomes a confrontation
        class_1646 a = server.spawnVillager(3.5, 64, 0.5);
        class_1646 b = server.spawnVillager(5.5, 64, 0.5);
        server.runTicks(5);
        // grudge one gives the first villager a one-sided grudge of 0.75. The neighbour's grudge
        // back stays at 0.
        assertEquals(List.of("§cOne villager now has a vendetta against its neighbour."), run("/sapience grudge one"));
        VillagerBrain agg = SmartVillagerManager.getInstance().getBrain(a);
        assertEquals(0.75f, agg.getPsychologySystem().getGrudge(b.method_5667()));
        assertEquals(0f, SmartVillagerManager.getInstance().getBrain(b).getPsychologySystem().getGrudge(a.method_5667()));
        // The confrontation must outlive the 20-tick planning passes to reach its outburst.
        awaitMessage("confronts", 400);
        // After the confrontation, canPursueVendetta is false at the current world time, so the
        // same vendetta is not pursued again at once.
        assertFalse(agg.getPsychologySystem().canPursueVendetta(b.method_5667(), world.method_8510()));
    }

    @Test
    void selftestAndKindtestPass() {
        testbed();
        List<String> out = run("/sapience selftest");
        // selftest passes when no line carries the ✘ mark and its last line reports some number
        // passed and 0 failed.
        assertTrue(out.stream().noneMatch(l -> l.contains("✘")), String.join("\n", out));
        assertTrue(out.get(out.size() - 1).matches("§a§l\\[Self-test] \\d+ passed, 0 failed"), out.get(out.size() - 1));
        assertTrue(run("/sapience kindtest").get(0).startsWith("§aKINDTEST_KNOWSKIND=1 "));
    }

    @Test
    void lodCommandsKeepOutOfTierVillagersWorkingAndClamped() {
        testbed();
        // setlod writes debugLodDistOverride on every brain. -1 is stored as given, while -2 is
        // refused with an error.
        assertEquals(List.of("§aSETLOD: forced LOD dist=60 on 6 villager(s)"), run("/sapience setlod 60"));
        assertTrue(brains().stream().allMatch(b -> b.debugLodDistOverride == 60.0));
        run("/sapience setlod -1");
        assertTrue(brains().stream().allMatch(b -> b.debugLodDistOverride == -1.0));
        assertTrue(run("/sapience setlod -2").get(0).startsWith("[error] "));

        run("/sapience mine");
        server.runTicks(40);
        String gather = run("/sapience lodgathertest").get(0);
        assertTrue(gather.startsWith("§aLODGATHER="), gather);
        // The prefix '§aLODGATHER=' is 12 characters, since § counts as one char. substring(12,
        // first space) is therefore the gathered count, which must be positive after mine.
        assertTrue(Long.parseLong(gather.substring(12, gather.indexOf(' '))) > 0, gather);

        String vel = run("/sapience velocitytest").get(0);
        assertTrue(vel.startsWith("§aVELTEST_HS="), vel);
        // The prefix '§aVELTEST_HS=' is 13 characters, and the value that follows must not exceed
        // 0.8.
        assertTrue(Double.parseDouble(vel.substring(13, vel.indexOf(' '))) <= 0.8, vel);
    }

    @Test
    void commandsWithoutVillagersReportIt() {
        // With no villagers, the checks report a range error or -1 and mine forces 0. grudge one
        // replies with nothing, and mine at level 0 is refused.
        assertTrue(run("/sapience selftest").get(0).contains("No villager within 16 blocks"));
        assertTrue(run("/sapience kindtest").get(0).contains("KINDTEST_KNOWSKIND=-1"));
        assertTrue(run("/sapience lodgathertest").get(0).contains("LODGATHER=-1"));
        assertTrue(run("/sapience velocitytest").get(0).contains("VELTEST_HS=-1"));
        assertEquals(List.of("§aForced 0 villager(s) to mine for ~60s."), run("/sapience mine"));
        assertEquals(List.of(), run("/sapience grudge one"));
        assertTrue(server.runCommand("/sapience mine", 0).get(0).startsWith("[error] "));
    }
}
