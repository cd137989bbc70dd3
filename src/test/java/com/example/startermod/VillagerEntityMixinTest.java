/*
 * Runs each villager behaviour end to end on a started server: setUp starts the server once, each
 * test spawns villagers on fresh ground, ticks the server, and reads results through the
 * villager's brain, the player's chat and the world. Shared static state (server, world, player,
 * config and the moving ground offset) lives across tests, so cleanUp must undo every config flag,
 * held item and entity a test changes. Helpers wrap the brain lookups so assertions read as
 * behaviour. Tests use fixed UUID seeds so each villager's identity is the same on every run.
 */
package com.example.startermod;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.ISmartVillager;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.village.Chronicle;
import com.example.startermod.villager.village.VillageManager;
import com.mojang.serialization.JsonOps;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.*;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The villager jobs the game drives through VillagerEntityMixin, on the stand-in server. */
class VillagerEntityMixinTest {
    static MinecraftServer server;
    static class_3218 world;
    static class_3222 player;
    static SapienceConfig CFG;
    /**
     * Config values as they stood before any test ran, written back after each test so one test's
     * toggles never leak into the next.
     */
    static boolean ENABLED, NAMES, FOLLOW, PVP, TUTORIAL;
    /**
     * Offset along x of the current test's ground; it grows by 1000 per test, so the first test
     * stands near x = 1000.5 and the second near x = 2000.5.
     */
    static int area;

    /**
     * Reads the config once, before any test mutates it, so the saved flags are the true defaults.
     */
    @BeforeAll
    static void start() {
        server = MinecraftServer.start();
        world = server.method_30002();
        player = server.getPlayer();
        CFG = SapienceConfig.get();
        ENABLED = CFG.enabled; NAMES = CFG.nameVillagers; FOLLOW = CFG.enableFollowing;
        PVP = CFG.enableCombatVsPlayers; TUTORIAL = CFG.tutorialMode;
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Each test gets its own patch of ground, with the player standing in it. */
    @BeforeEach
    void moveOn() {
        // Moving 1000 blocks per test keeps crops, signs and animals left by earlier tests out of
        // the 16-block searches used here.
        area += 1000;
        player.method_5808(area + 0.5, 64, 0.5, 0f, 0f);
        // Discards chat from earlier tests, so said() only sees messages produced after this
        // point.
        player.drainMessages();
    }

    @AfterEach
    void cleanUp() {
        // Removes every entity that is not a class_1657, so villagers, animals, items and bubbles
        // from this test are gone while the player stays.
        for (class_1297 e : world.method_27909()) if (!(e instanceof class_1657)) e.method_31472();
        // Empties the player's hand, so items given by Main.hold in one test are not still held in
        // the next.
        Main.hold(server, "air", 1);
        // Clears the flag sneakGiftTakesOneUnlessCreative sets, which decides whether a gift is
        // taken from the held stack.
        player.method_31549().field_7477 = false;
        CFG.enabled = ENABLED; CFG.nameVillagers = NAMES; CFG.enableFollowing = FOLLOW;
        CFG.enableCombatVsPlayers = PVP; CFG.tutorialMode = TUTORIAL;
    }

    /**
     * Spawns at ground height 64, offset by dx and dz from the test's ground, centred on the block
     * by the 0.5 added to each coordinate.
     */
    static class_1646 spawn(int dx, int dz, long seed) {
        class_1646 v = class_1299.field_6077.create(world);
        // The UUID depends only on the seed, and its low half equals the seed, so seeds 1 and 2
        // always give different UUIDs and the same villager identity on each run.
        v.setUuid(new UUID(seed * 0x9E3779B97F4A7C15L, seed));
        v.method_5808(area + dx + 0.5, 64, dz + 0.5, 0f, 0f);
        world.method_8649(v);
        return v;
    }

    /**
     * Casts to ISmartVillager, so it only works for entities the mixin has applied to.
     */
    static VillagerBrain brain(class_1646 v) { return ((ISmartVillager) v).getSmartBrain(); }
    static boolean has(class_1646 v) { return ((ISmartVillager) v).hasSmartBrain(); }
    /**
     * Uses getOrCreate, so reading the player's disposition also creates a social entry when none
     * exists yet.
     */
    static float disposition(class_1646 v) { return brain(v).getSocialNetwork().getOrCreate(player.method_5667()).getOverallDisposition(); }
    static boolean remembers(class_1646 v, String what) { return brain(v).getMemoryBank().hasMemoryOf(what); }
    /**
     * Drains the chat, so two calls in a row never return the same message twice.
     */
    static String said() { return String.join("\n", player.drainMessages()); }

    /**
     * Encodes the villager's name text to JSON so tests can search it for a colour such as
     * "white"; orElseThrow fails the test if the name cannot be encoded.
     */
    static String nameplateColor(class_1646 v) {
        return class_8824.field_46597.encodeStart(JsonOps.INSTANCE, v.method_5797()).result().orElseThrow().toString();
    }

    /** Makes {@code friend} like {@code other} a lot. */
    static void bond(class_1646 friend, class_1646 other) {
        brain(friend).getSocialNetwork().getOrCreate(other.method_5667()).onPositiveInteraction(1f);
    }

    @Test
    void theMindWakesOnTheFirstTickAndLives() {
        class_1646 v = spawn(3, 3, 1);
        spawn(5, 2, 2);
        // Before any tick the brain is not attached; the first server tick creates it.
        assertFalse(has(v));
        server.tick();
        // The brain held by the entity and the one held by the manager must be the same object.
        assertSame(brain(v), SmartVillagerManager.getInstance().getBrain(v));
        assertEquals(brain(v).displayName(), v.method_5797().getString());
        class_243 start = v.method_19538();
        float rest = brain(v).getNeedSystem().getSatisfaction(NeedType.REST);
        Set<class_1297> bubbles = new HashSet<>();
        Set<Goal.Type> goals = new HashSet<>();
        // Collects bubble entities and goal types seen over 600 ticks, since bubbles appear and
        // disappear within that time.
        for (int t = 0; t < 600; t++) {
            server.tick();
            for (class_1297 e : world.method_27909()) if (e instanceof class_8113.class_8123) bubbles.add(e);
            if (brain(v).getCurrentGoal() != null) goals.add(brain(v).getCurrentGoal().getType());
        }
        assertTrue(v.method_19538().method_1025(start) > 1, "walked");
        assertFalse(goals.isEmpty());
        assertNotEquals(rest, brain(v).getNeedSystem().getSatisfaction(NeedType.REST));
        // Only bubbles whose removal check reports true count as having come and gone.
        assertTrue(bubbles.stream().anyMatch(class_1297::method_31481), "a speech bubble came and went");
    }

    @Test
    void herdingFeedsAPairThatBreedsABaby() {
        class_1646 v = spawn(0, 0, 4);
        server.tick();
        // Two animals are spawned near the player; with eight feed items in the villager's
        // inventory herding can feed both.
        for (int i = 0; i < 2; i++) Main.spawn(server, class_1299.field_6085, 1);
        brain(v).getInventory().addItem(new class_1799(class_1802.field_8861, 8));
        brain(v).getGatheringSystem().startHerding(false);
        List<class_1429> cows = new ArrayList<>();
        // Stops as soon as three animals are found within 16 blocks, meaning a baby was born, or
        // after 1200 ticks.
        for (int t = 0; t < 1200 && cows.size() < 3; t++) {
            server.tick();
            cows = world.method_8390(class_1429.class, v.method_5829().method_1014(16), a -> true);
        }
        assertEquals(1, cows.stream().filter(class_1429::method_6109).count(), "one calf");
        // Every adult must have been fed and must have a breeding cooldown above zero, which shows
        // both parents bred.
        assertTrue(cows.stream().filter(c -> !c.method_6109()).allMatch(c -> !c.method_6479() && c.method_5618() > 0));
    }

    /** A ripe crop on a bed two blocks up, out of reach, and a farther one on the ground; returns both. */
    static class_2338[] ripeCropsTheNearerOutOfReach() {
        // Age 7 makes the crop ripe, so the gathering system treats both planted crops as
        // harvestable.
        class_2680 ripe = class_2246.field_10293.method_9564().method_11657(class_2302.field_10835, 7);
        // The raised crop is 2 blocks away at height 66, two above the ground at 64; the field
        // crop is 6 blocks away at ground height, so it is farther but in reach.
        class_2338 raised = new class_2338(area + 2, 66, 0), field = new class_2338(area - 6, 64, 0);
        // A support block at height 64 holds up the block at 65 that the raised crop stands on.
        world.method_8501(raised.method_10087(2), class_2246.field_10340.method_9564());
        for (class_2338 crop : new class_2338[] {raised, field}) {
            world.method_8501(crop.method_10074(), class_2246.field_10362.method_9564());
            world.method_8501(crop, ripe);
        }
        return new class_2338[] {raised, field};
    }

    @Test
    void farmingAndForagingGiveUpACropOutOfReachAndHarvestTheNext() {
        class_1646 v = spawn(0, 0, 16);
        server.tick();
        brain(v).debugLodDistOverride = 1000; // the brain leaves the task to this test, as executeFarm drives it
        class_2338[] crops = ripeCropsTheNearerOutOfReach();
        GatheringSystem g = brain(v).getGatheringSystem();
        // Loops until the farther crop is harvested, restarting farming each time the system goes
        // idle, and gives up after 600 ticks.
        for (int t = 0; t < 600 && g.isHarvestableCrop(crops[1]); t++) {
            if (!g.isWorking()) g.startFarming();
            g.tick();
            server.tick();
        }
        assertFalse(g.isHarvestableCrop(crops[1]), "farming harvested the crop in reach");
        // The raised crop must still be ripe, which shows farming skipped it rather than
        // harvesting both.
        assertTrue(g.isHarvestableCrop(crops[0]));

        // Moves to fresh ground mid-test so the foraging half gets its own crops; the first
        // villager stays behind on the old ground.
        moveOn();
        class_1646 hungry = spawn(0, 0, 19);
        server.tick();
        crops = ripeCropsTheNearerOutOfReach();
        while (brain(hungry).getInventory().hasAnyFood()) brain(hungry).getInventory().getBestFood().method_7934(64);
        brain(hungry).debugForceForage(1200);
        g = brain(hungry).getGatheringSystem();
        for (int t = 0; t < 1000 && g.isHarvestableCrop(crops[1]); t++) server.tick();
        assertFalse(g.isHarvestableCrop(crops[1]), "foraging harvested the crop in reach");
    }

    @Test
    void anEndedFightCompletesTheGoalWithPride() {
        class_1646 v = spawn(0, 2, 17);
        // Runs 20 ticks so the brain is set up and settled before combat begins.
        server.runTicks(20);
        class_1588 zombie = class_1299.field_6051.create(world);
        zombie.method_5808(area + 12.5, 64, 2.5, 0f, 0f);
        world.method_8649(zombie);
        brain(v).getCombatSystem().enterCombat(zombie);
        // Gives the brain up to 20 ticks to switch its current goal to FIGHT after combat is
        // started.
        for (int t = 0; t < 20 && brain(v).getCurrentGoal().getType() != Goal.Type.FIGHT; t++) server.tick();
        assertSame(Goal.Type.FIGHT, brain(v).getCurrentGoal().getType());
        float pride = brain(v).getPsychologySystem().getPride();
        zombie.method_31472();
        server.runTicks(3);
        assertFalse(brain(v).getCombatSystem().isInCombat());
        // Pride must rise by more than 0.05 once the opponent is gone and combat ends.
        assertTrue(brain(v).getPsychologySystem().getPride() > pride + 0.05f, "pride in the stand");
    }

    @Test
    void aTimidFollowerTurnsHomeWhenTheDayDarkens() {
        // Following is turned on here; cleanUp turns it back to its saved value.
        CFG.enableFollowing = true;
        class_1646 v = spawn(0, 2, 18);
        server.tick();
        brain(v).getSocialNetwork().getOrCreate(player.method_5667()).onPositiveInteraction(1f);
        // Changes only the fifth personality trait, leaving the first four as they were.
        brain(v).getPersonality().drift(0f, 0f, 0f, 0f, 1f);
        // The day time is saved and put back before the asserts, so a failing assert cannot leave
        // later tests running at night.
        long timeOfDay = world.method_8532();
        // Time 1000 is set for the daytime check and 18000 further down for the night one.
        world.method_29199(1000);
        Main.use(server, v, true);
        server.runTicks(40);
        boolean byDay = brain(v).isFollowing();
        world.method_29199(18000);
        server.runTicks(40);
        world.method_29199(timeOfDay);
        assertTrue(byDay, "follows by day");
        assertFalse(brain(v).isFollowing(), "heads home at night");
        assertTrue(said().contains("nightfall"));
    }

    @Test
    void disabledBrainTicksIdleAndVanillaStrolls() {
        CFG.enabled = false;
        class_1646 v = spawn(0, 3, 3);
        class_243 start = v.method_19538();
        // Ticks until the villager moves at all, up to 1500 ticks.
        for (int t = 0; t < 1500 && v.method_19538().method_1025(start) == 0; t++) server.tick();
        // With the mod disabled the brain is still attached, but the villager gets no name, so it
        // was never set up.
        assertTrue(has(v));
        assertNull(v.method_5797(), "never initialised");
        assertTrue(v.method_19538().method_1025(start) > 0, "vanilla AI strolled");
    }

    @Test
    void namingFollowsTheConfig() {
        CFG.nameVillagers = false;
        class_1646 v = spawn(0, 3, 4);
        server.tick();
        assertNull(v.method_5797());
        assertNull(brain(v).getVillagerName());
    }

    @Test
    void rightClickGreetsThenPestering() {
        class_1646 v = spawn(0, 2, 5);
        server.tick();
        // The first plain click must return the success result and greet the player.
        assertSame(class_1269.field_5812, Main.use(server, v, false));
        assertTrue(said().contains("toward you"));
        assertTrue(remembers(v, "player_interaction"));
        // A second click straight after the first falls in the same window and gets the pestering
        // reply.
        Main.use(server, v, false);
        assertTrue(said().contains("no kin"), "the second click in the window pesters");
    }

    @Test
    void sneakGiftTakesOneUnlessCreative() {
        class_1646 v = spawn(0, 2, 6);
        server.tick();
        // The villager's bread count before the gift, so the check below tests for exactly one
        // more.
        int bread = brain(v).getInventory().countItem(class_1802.field_8229);
        class_1799 held = Main.hold(server, "bread", 5);
        Main.use(server, v, true);
        // One bread of the five held was given, leaving four.
        assertEquals(4, held.method_7947());
        assertEquals(bread + 1, brain(v).getInventory().countItem(class_1802.field_8229));
        assertTrue(disposition(v) > 0);
        assertTrue(remembers(v, "received_gift") || remembers(v, "saved_me_when_starving"));
        // With this flag set the next gift must leave the held stack at four.
        player.method_31549().field_7477 = true;
        Main.use(server, v, true);
        assertEquals(4, held.method_7947());
    }

    @Test
    void sneakEmptyHandFollowsPartsAndApologises() {
        class_1646 v = spawn(0, 2, 7);
        server.tick();
        brain(v).getSocialNetwork().getOrCreate(player.method_5667()).onPositiveInteraction(1f);
        // With following off, a sneak click with an empty hand must not start following.
        CFG.enableFollowing = false;
        Main.use(server, v, true);
        assertFalse(brain(v).isFollowing(), "following is off");
        CFG.enableFollowing = true;
        server.runTicks(300);
        Main.use(server, v, true);
        assertTrue(brain(v).isFollowing());
        // Moves the player about 13 blocks away diagonally, so following has a real distance to
        // close.
        player.method_5808(area - 9.5, 64, -9.5, 0f, 0f);
        double far = v.method_5739(player);
        server.runTicks(100);
        // The gap must shrink by more than three blocks in 100 ticks.
        assertTrue(v.method_5739(player) < far - 3, "walks after the player");
        // A third sneak click while following ends it.
        Main.use(server, v, true);
        assertFalse(brain(v).isFollowing());
        assertTrue(said().contains("parts ways"));
        // Tutorial mode is turned off before the attack, as in the hit test, before an apology is
        // checked for.
        CFG.tutorialMode = false;
        server.runTicks(30);
        Main.attack(server, v, 6f);
        server.runTicks(30);
        Main.use(server, v, true);
        assertTrue(said().contains("apology"));
    }

    @Test
    void spawnEggAndNameTagStayVanilla() {
        class_1646 v = spawn(0, 2, 8);
        class_1799 egg = Main.hold(server, "villager_spawn_egg", 2);
        Main.use(server, v, false);
        // Using the egg takes one of the two and puts a second villager within 2 blocks.
        assertEquals(1, egg.method_7947());
        assertEquals(2, world.method_8390(class_1646.class, v.method_5829().method_1014(2), e -> true).size());
        Main.hold(server, "name_tag", 1);
        Main.use(server, v, true);
        // The villager was never ticked, and the name-tag click did not attach a brain.
        assertFalse(has(v), "the brain was never asked");
        assertEquals("", said());
    }

    @Test
    void saveKeepsTheMindAndABrokenTagGivesAFreshOne() {
        class_1646 v = spawn(0, 2, 9);
        // Greeting and then a gift build up name, liking and memories to compare after the reload.
        server.runTicks(5);
        Main.use(server, v, false);
        Main.hold(server, "bread", 3);
        Main.use(server, v, true);
        String name = brain(v).getVillagerName();
        float agreeable = brain(v).getPersonality().getAgreeableness(), liking = disposition(v);
        int memories = brain(v).getMemoryBank().getTotalMemoryCount();
        class_1646 untouched = spawn(0, -40, 10);
        // A villager that was never ticked writes no brain key when saved.
        assertFalse(untouched.method_5647(new class_2487()).method_10545("sapience_brain"), "no brain, no key");
        // A copy of the saved data taken before the reload, reused below to build a villager from
        // a corrupted brain key.
        class_2487 saved = v.method_5647(new class_2487());
        Main.saveAndReload(server);
        // After reloading, the villager is a new object, found again by its UUID.
        class_1646 back = (class_1646) world.method_14190(v.method_5667());
        assertNotSame(v, back);
        assertTrue(has(back));
        assertSame(brain(back), SmartVillagerManager.getInstance().getBrain(back));
        assertEquals(name, brain(back).getVillagerName());
        assertEquals(brain(back).displayName(), back.method_5797().getString());
        assertEquals(agreeable, brain(back).getPersonality().getAgreeableness());
        assertEquals(liking, disposition(back), 1e-6);
        assertEquals(memories, brain(back).getMemoryBank().getTotalMemoryCount());
        // Every speech bubble must be gone after the reload.
        for (class_1297 e : world.method_27909()) assertFalse(e instanceof class_8113, "no speech bubble outlives the restart");

        // Puts a plain string where the brain data was saved, and a new UUID so the villager
        // cannot clash with the one already loaded.
        saved.method_10582("sapience_brain", "broken");
        saved.method_25927("UUID", UUID.randomUUID());
        class_1646 broken = class_1299.field_6077.create(world);
        broken.method_5651(saved);
        // Loading the broken key still attaches a brain registered with the manager, but a fresh
        // one with no entry for the player.
        assertSame(brain(broken), SmartVillagerManager.getInstance().getBrain(broken));
        assertNull(brain(broken).getSocialNetwork().get(player.method_5667()), "nothing of the old mind");
    }

    @Test
    void deathIsChronicledMarkedMournedAndPartnerFreed() throws Exception {
        class_1646 v = spawn(0, 3, 11), partner = spawn(2, 3, 12), friend = spawn(-2, 3, 13);
        server.tick();
        bond(v, partner); bond(partner, v); bond(friend, v);
        // Ticks until the partner has a partner ID and the villager has a village centre, up to
        // 400 ticks.
        for (int t = 0; t < 400 && (brain(partner).getFamilySystem().getPartnerId() == null
                || VillageManager.getInstance().getVillageCenter(v.method_5667()) == null); t++) server.tick();
        assertEquals(v.method_5667(), brain(partner).getFamilySystem().getPartnerId(), "courting");
        assertNotNull(VillageManager.getInstance().getVillageCenter(v.method_5667()));
        Main.use(server, partner, false);
        Main.use(server, partner, false);
        // Two clicks on the partner must not describe it as married while it is only courting.
        assertFalse(said().contains("married"), "courting is not a marriage");
        class_2338 at = v.method_24515();
        // Counts item entities near the villager before death, so drops show up as an increase.
        int items = world.method_8390(class_1542.class, v.method_5829().method_1014(3), e -> true).size();
        String name = v.method_5797().getString();
        // Float.MAX_VALUE damage kills in one hit, which the next line checks.
        Main.attack(server, v, Float.MAX_VALUE);
        assertFalse(v.method_5805());
        assertTrue(said().contains("☠ " + name));
        assertFalse(Chronicle.forVillager(v.method_5667(), 5).isEmpty());
        assertTrue(Files.readString(Diagnostics.get().getFile()).contains("DEATH " + name));
        assertNull(SmartVillagerManager.getInstance().getBrain(v.method_5667()));
        assertTrue(world.method_8390(class_1542.class, v.method_5829().method_1014(3), e -> true).size() > items);
        boolean sign = false;
        // Looks for a sign block entity anywhere in the 5 by 5 area at the death spot's height.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            sign |= world.method_8321(at.method_10069(dx, 0, dz)) instanceof class_2625;
        assertTrue(sign, "a grave sign");
        // Death clears the partner's partner ID and sets the partner back to SINGLE.
        assertNull(brain(partner).getFamilySystem().getPartnerId());
        assertSame(FamilySystem.MarriageState.SINGLE, brain(partner).getFamilySystem().getMarriageState());
        assertTrue(remembers(friend, "witnessed_death:" + name));
    }

    @Test
    void aHitFrightensLeavesAGrudgeAndRalliesFriends() {
        CFG.enableCombatVsPlayers = true;
        CFG.tutorialMode = false;
        class_1646 v = spawn(0, 2, 14), friend = spawn(3, 2, 15);
        server.runTicks(20);
        bond(friend, v);
        // Before the hit the nameplate colour is white.
        assertTrue(nameplateColor(v).contains("\"white\""), "calm");
        Main.hold(server, "iron_sword", 1);
        // Main.attack must report that the hit landed.
        assertTrue(Main.attack(server, v, 6f));
        VillagerBrain b = brain(v);
        assertTrue(b.getEmotionState().getIntensity(Emotion.FEAR) > 0.3f);
        assertTrue(b.getPsychologySystem().getGrudge(player.method_5667()) > 0.3f);
        assertTrue(remembers(v, "attacked_by"));
        assertTrue(b.getCombatSystem().isInCombat()
                || b.getCurrentGoal().getType() == Goal.Type.FLEE_DANGER, "fight or flight");
        assertTrue(brain(friend).getCombatSystem().isInCombat(), "a friend rallies");
        assertTrue(said().contains("defend"));
        // Ticks until the nameplate is no longer white, for up to 200 ticks.
        for (int t = 0; t < 200 && nameplateColor(v).contains("white"); t++) server.tick();
        assertFalse(nameplateColor(v).contains("white"), "the nameplate shows the stirred mood");
    }

    @Test
    void theClientSideNeverTouchesTheBrain() {
        // An anonymous world reports true from method_8608 and has no players, so the villager
        // runs on the side that must leave the brain alone.
        class_1937 client = new class_1937(server) {
            @Override public boolean method_8608() { return true; }
            @Override public List<class_1657> method_18456() { return new ArrayList<>(); }
        };
        class_1646 v = class_1299.field_6077.create(client);
        Main.hold(server, "bread", 2);
        assertSame(class_1269.field_5812, v.interactMob(player, class_1268.field_5808));
        v.tick();
        v.onDeath(world.method_48963().method_48802(player));
        assertFalse(has(v));
        // The interaction gives nothing away, so the held bread stays at two.
        assertEquals(2, player.method_6047().method_7947());
        // onDeath on this side writes nothing to the chronicle.
        assertTrue(Chronicle.forVillager(v.method_5667(), 5).isEmpty());
    }
}
