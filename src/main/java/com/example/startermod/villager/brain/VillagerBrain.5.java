/*
 * Runs a villager's per-tick reasoning. It derives a state label from whatever subsystem is
 * actually busy, notices when the villager wants to move but does not, and escalates through
 * recovery steps until the goal is dropped. It also reacts to nearby players by a computed regard,
 * keeps the military assignment in line with the village role, and passes planner goals through
 * role, family and psychology filters. The counters stuckTicks, pitRestTicks and lastBodyPos
 * persist between calls, so updateGrounding must run exactly once per tick for its tick thresholds
 * to hold.
 */
package com.example.startermod.villager.brain;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.economy.EconomySystem;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.goals.GoalPlanner;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.village.VillageManager;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;

public class VillagerBrain {

    // Core references
    final class_1646 villager;
    /**
     * Fields without the private modifier are package-private, so other classes in this package
     * can read and change them directly.
     */
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    final PerceptionSystem perception;
    private final GoalPlanner goalPlanner;
    private final KnowledgeSystem knowledge;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem familySystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    final PsychologySystem psychologySystem;
    private final DailySchedule schedule;
    /**
     * Read only as a modulo clock for throttling: repaths every 5th tick, fear every 40th and
     * particles every 50th.
     */
    private int tickCounter = 0;

    // Current state
    Goal currentGoal;
    /**
     * Overwritten on every grounding pass and reset to "idle" when a stuck goal is abandoned, so
     * any value set elsewhere lasts at most until the next pass.
     */
    private String currentState = "idle";
    // True only while the villager is genuinely occupied (eating/fighting/building/crafting/working/sparring).
    // currentState is a label, so movement logic must not rely on currentState alone.
    private boolean actuallyEngaged;

    // Unstuck handler: a villager that wants to move but stays in place tries to free itself
    // (breaking foliage, stepping up, climbing out of a pit, digging) and finally abandons the goal.
    private class_243 lastBodyPos;
    /**
     * Counts consecutive ticks in which the villager wanted to move but moved less than 0.04
     * blocks. It resets to zero on real movement, when there is no wish to move, and in
     * abandonStuckGoal.
     */
    int stuckTicks;
    // Consecutive ticks spent standing in a hole well below the surrounding terrain (see inPit).
    private int pitRestTicks;
    // Goal types recently abandoned as stuck, with the game time of abandonment.
    private final Map<Goal.Type, Long> recentStuckGoals = new EnumMap<>(Goal.Type.class);
    // Game time until which the villager stays wary of a disliked player (set by reactToPlayerReputation).
    private long waryUntil = Long.MIN_VALUE;

    // True while the villager is deliberately holding still; such a villager is not treated as stuck.
    boolean intentionalStillness;

    // Remaining eating ticks, and a countdown decremented on every grounding pass.
    int eatingTicks;
    /**
     * Only ever decremented by the grounding pass and never pushed below zero.
     */
    private int regretCooldown;

    // Player following command
    private UUID followingPlayer = null;

    /**
     * Derives the state label from what the villager is actually doing, and detects when it wants
     * to move but does not, escalating through recovery steps until the goal is abandoned.
     */
    private void updateGrounding() {
        // Counts down by one per pass and stops at zero.
        if (regretCooldown > 0) regretCooldown--;

        // Doing beats intending: eating > combat > building > crafting > labor > training.
        if (eatingTicks > 0) { currentState = "eating"; actuallyEngaged = true; }
        else if (combatSystem.isInCombat()) { currentState = "fighting"; actuallyEngaged = true; }
        else if (buildingSystem.isBuilding()) { currentState = "building"; actuallyEngaged = true; }
        else if (economySystem.isCrafting()) { currentState = "crafting"; actuallyEngaged = true; }
        else if (gatheringSystem.isWorking() && gatheringSystem.isMakingProgress()) {
            // A gathering task sets the label only while it reports both working and making
            // progress. A stalled task falls through to the later branches, leaves actuallyEngaged
            // false, and so becomes visible to stuck detection.
            currentState = switch (gatheringSystem.getCurrentTask()) {
                case MINING -> gatheringSystem.isDiggingDown() ? "digging down to the stone" : "mining";
                case WOODCUTTING -> "chopping wood";
                case FARMING -> "farming";
                case PICKING_UP_ITEMS -> "collecting items";
                default -> "working";
            };
            actuallyEngaged = true;
        }
        else if (militarySystem.getAssignment() == MilitarySystem.Assignment.TRAINING) { currentState = "sparring"; actuallyEngaged = true; }
        else {
            // Nothing is being done, so the label shows the intention behind the goal. Clearing
            // actuallyEngaged makes the villager eligible for the stuck check below.
            currentState = currentGoal != null ? GoalSpeechLabels.intentLabel(currentGoal.getType()) : "idle";
            actuallyEngaged = false;
        }

        // Moving intent: an active path, or an unengaged goal while not eating, sleeping or
        // deliberately holding still.
        boolean wantsToMove = !villager.method_5942().method_6357()
            || (currentGoal != null && !actuallyEngaged && eatingTicks == 0
                && !villager.method_6113() && !intentionalStillness);
        // Less than 0.04 blocks of movement per tick counts as standing still (0.04^2 = 0.0016).
        class_243 pos = villager.method_19538();
        // lastBodyPos is null on the first pass, so nothing counts as stuck until a previous
        // position exists. For example, a drift of 0.03 blocks gives 0.0009, which is below 0.0016
        // and counts as a stuck tick.
        if (wantsToMove && lastBodyPos != null && pos.method_1025(lastBodyPos) < 0.0016) {
            // The escalation ladder works out as follows. Foliage is tried at ticks 10, 20, 30,
            // 40, 50 and 60, a jump at 15 and 35, and a climb or dig at 48 and 60 (the multiples
            // of 12 from 40). The goal is abandoned at tick 61.
            stuckTicks++;
            // From the 8th stuck tick on, every 10 ticks: try to break natural growth enclosing the villager.
            if (stuckTicks >= 8 && stuckTicks % 10 == 0) breakEnclosingFoliage();
            // A one-block step ahead: jump at the 15th and 35th stuck tick.
            if ((stuckTicks == 15 || stuckTicks == 35) && hasStepUpAhead()) {
                // The jump is issued only when hasStepUpAhead confirms a single-block rise, so a
                // villager facing a wall does not hop in place.
                villager.method_5993().method_6233();
            }
            // From the 40th stuck tick on, every 12 ticks: climb out of a pit, otherwise dig ahead.
            if (stuckTicks >= 40 && stuckTicks % 12 == 0 && !climbOutOfPit()) {
                // Digging ahead is the fallback whenever climbOutOfPit returns false: no pit, no
                // solid tread, an unsafe cell, combat, or terrain changes disabled.
                digOutOfStuck();
            }
            // abandonStuckGoal sets stuckTicks back to zero, so if movement keeps failing under a
            // new goal the ladder restarts from the beginning.
            if (stuckTicks > 60) abandonStuckGoal();
        } else {
            // Any real displacement, or no wish to move, clears the whole ladder at once.
            stuckTicks = 0;
        }
        // Pit recovery: an idle villager standing in a pit outside underground work and away from
        // structures tries to climb out after 200 ticks, then every 12 ticks.
        if (villager.method_5942().method_6357() && eatingTicks == 0 && !villager.method_6113()
            && !combatSystem.isInCombat()
            && (currentGoal == null || !isUndergroundWorkGoal(currentGoal.getType()))
            && inPit() && !VillageManager.getInstance().isInOrUnderStructure(villager.method_24515(), 1)) {
            // The pre-increment counts every qualifying tick. The first climb attempt comes at
            // 204, the first multiple of 12 at or above 200, and then at 216, 228 and so on while
            // the villager stays in the pit.
            if (++pitRestTicks >= 200 && pitRestTicks % 12 == 0) climbOutOfPit();
        } else {
            // Any disqualifying condition, such as a new path, combat or leaving the pit, restarts
            // the 200-tick wait from zero.
            pitRestTicks = 0;
        }
        // Stored after both checks, so the next pass measures displacement against this tick's
        // position.
        lastBodyPos = pos;
    }

    /**
     * True when the villager's feet sit more than one block below the lowest surrounding
     * MOTION_BLOCKING column top, but no more than 24 blocks below the highest one.
     */
    private boolean inPit() {
        // Outside a server world the method never reports a pit.
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        class_2338 feet = villager.method_24515();
        // The sentinels are replaced by the first neighbour's height, so after the loop both hold
        // real column tops.
        int nMin = Integer.MAX_VALUE, nMax = Integer.MIN_VALUE;
        for (class_2350 side : new class_2350[]{
            class_2350.field_11043, class_2350.field_11034,
            class_2350.field_11035, class_2350.field_11039}) {
            class_2338 neighbor = feet.method_10093(side);
            int top = world.method_8624(class_2902.class_2903.field_13203, neighbor.method_10263(), neighbor.method_10260());
            nMin = Math.min(nMin, top);
            nMax = Math.max(nMax, top);
        }
        // Deeper than 24 blocks is treated as underground rather than a pit.
        return feet.method_10264() < nMin - 1
            && feet.method_10264() >= nMax - 24;
    }

    /**
     * Work goals that may legitimately keep a villager below the surface; they suspend the
     * pit-rest clock.
     */
    private static boolean isUndergroundWorkGoal(Goal.Type type) {
        // Any goal type not listed, including combat and eating, does not suspend the pit clock.
        return switch (type) {
            case FARM, MINE, CHOP_WOOD, BUILD, GATHER_RESOURCES, WORK -> true;
            default -> false;
        };
    }

    /**
     * One-block-at-a-time foliage escape. Checks the feet cell, the cell above it and the four
     * horizontal neighbours at feet and head height, and breaks the first natural-growth block
     * that is not in or under a structure and does not touch constructed blocks.
     */
    private void breakEnclosingFoliage() {
        // The config gate is checked on every call, so disabling terrain modification stops this
        // at once.
        if (!SapienceConfig.get().allowTerrainModification) return;
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        class_2338 feet = villager.method_24515();
        // Cells are tested in array order and the first match wins. The feet and head cells come
        // first, then the four horizontal neighbours at feet height, then the same four at head
        // height.
        class_2338[] cells = { feet, feet.method_10084(), feet.method_10095(), feet.method_10072(),
                               feet.method_10078(), feet.method_10067(),
                               feet.method_10084().method_10095(), feet.method_10084().method_10072(),
                               feet.method_10084().method_10078(), feet.method_10084().method_10067() };
        for (class_2338 cell : cells) {
            if (GatheringSystem.isNaturalGrowth(world.method_8320(cell).method_26204())
                    && !VillageManager.getInstance().isInOrUnderStructure(cell, 1)
                    && !GatheringSystem.touchesConstructed(world, cell)) {
                // Only one block is broken per call, so with calls every 10 stuck ticks at most
                // one foliage block goes every 10 ticks.
                world.method_22352(cell, false);
                // The main-hand swing shows the block break to players.
                villager.method_6104(class_1268.field_5808);
                return;
            }
        }
    }

    /**
     * Stuck rescue: breaks the first block that is safe to dig among the cells ahead at foot and
     * head height, above the villager, and to either side.
     */
    private void digOutOfStuck() {
        // Returns without digging when terrain changes are disabled, during combat, or outside a
        // server world, in that order.
        if (!SapienceConfig.get().allowTerrainModification) return;
        if (combatSystem.isInCombat()) return;
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        class_2338 feet = villager.method_24515();
        // Uses the horizontal facing at the time of the call, so the cells probed follow whichever
        // way the villager happens to face.
        class_2350 dir = villager.method_5735();
        class_2338 ahead = feet.method_10093(dir);
        // The order is ahead at foot height, ahead at head height, straight up, then the two
        // sides, with the first safe cell winning.
        class_2338[] cells = { ahead, ahead.method_10084(), feet.method_10084(),
                               feet.method_10093(dir.method_10170()), feet.method_10093(dir.method_10160()) };
        for (class_2338 cell : cells) {
            // Whether a cell may be dug is decided entirely by gatheringSystem.isDigOutSafe; this
            // method only picks the order.
            if (gatheringSystem.isDigOutSafe(world, cell)) {
                world.method_22352(cell, false);
                villager.method_6104(class_1268.field_5808);
                // Each rescue dig adds 0.01 stress, so repeated recoveries build up stress.
                psychologySystem.addStress(0.01f);
                return;
            }
        }
    }

    /**
     * Pit escape: picks a solid neighbouring block as a tread (starting direction derived from
     * the villager's UUID), clears the two cells above it one per call, and once they are open
     * paths onto the tread and jumps.
     */
    private boolean climbOutOfPit() {
        if (!SapienceConfig.get().allowTerrainModification) return false;
        if (combatSystem.isInCombat()) return false;
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        class_2338 feet = villager.method_24515();
        // Only the highest neighbour column counts here, so this depth test is looser than inPit,
        // which requires the feet to be below the lowest one.
        int rim = Integer.MIN_VALUE;
        for (class_2350 side : new class_2350[]{ class_2350.field_11043, class_2350.field_11034,
                class_2350.field_11035, class_2350.field_11039 }) {
            class_2338 neighbor = feet.method_10093(side);
            rim = Math.max(rim, world.method_8624(
                class_2902.class_2903.field_13203, neighbor.method_10263(), neighbor.method_10260()));
        }
        // Example: with a rim of 72, feet at 70 continue, since 70 < 71 and 70 >= 48. Feet at 71
        // return false, because a one-block rise is left to the jump step.
        if (!(feet.method_10264() < rim - 1 && feet.method_10264() >= rim - 24)) return false;
        class_2350[] roundabout = { class_2350.field_11043, class_2350.field_11034,
            class_2350.field_11035, class_2350.field_11039 };
        // floorMod keeps the phase within 0 to 3 even for a negative hash. Each villager therefore
        // starts from the same side every call and keeps working on the same tread across calls.
        int phase = java.lang.Math.floorMod(villager.method_5667().hashCode(), roundabout.length);
        class_2350 climbSide = null;
        for (int i = 0; i < roundabout.length; i++) {
            class_2350 candidate = roundabout[(phase + i) % roundabout.length];
            class_2338 possibleTread = feet.method_10093(candidate);
            // The tread must be a solid block to stand on.
            if (world.method_8320(possibleTread).method_26212(world, possibleTread)) { climbSide = candidate; break; }
        }
        // A pit with no solid neighbour returns false, and updateGrounding then falls back to
        // digOutOfStuck.
        if (climbSide == null) return false;
        class_2338 tread = feet.method_10093(climbSide);
        class_2338 body = tread.method_10084();
        // body is the cell one above the tread and head is two above it; both must be open before
        // the villager can stand on the tread.
        class_2338 head = tread.method_10086(2);
        // Clear the body and head space above the tread, one block per call.
        class_2338[] progress = { body, head };
        // The body cell is cleared before the head cell, and cells that are already air are
        // skipped. At most one block breaks per call, so a fully blocked tread takes three calls:
        // two breaks and then the move.
        for (class_2338 nextRung : progress) {
            if (world.method_8320(nextRung).method_26215()) continue;
            // An unsafe cell aborts the whole climb. The false result sends updateGrounding to
            // digOutOfStuck, though the pit-rest path simply waits for its next attempt.
            if (!gatheringSystem.isDigOutSafe(world, nextRung)) return false;
            // The villager turns toward the centre of the block it is about to break.
            villager.method_5988().method_6230(nextRung.method_10263()+0.5,
                nextRung.method_10264()+0.5, nextRung.method_10260()+0.5,10f,20f);
            world.method_22352(nextRung, false); // drop=false: no drops while escaping
            villager.method_6104(class_1268.field_5808);
            psychologySystem.addStress(0.01f);
            return true;
        }
        // With both cells open, the villager paths to the spot one above the tread at speed 0.6
        // and jumps in the same call, and the method reports true.
        villager.method_5942().method_6337(
            tread.method_10263()+0.5,tread.method_10264()+1,tread.method_10260()+0.5,0.6);
        villager.method_5993().method_6233();
        return true;
    }

    /** True when the block ahead is solid and the two blocks above it are not: a one-block step. */
    private boolean hasStepUpAhead() {
        // Outside a server world the answer is always false, so no jump is attempted.
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        class_2350 dir = villager.method_5735();
        class_2338 ahead = villager.method_24515().method_10093(dir);
        // Example: a solid block ahead with air at one and two above returns true. A two-high wall
        // fails the second test, and a one-high gap under an overhang fails the third.
        return world.method_8320(ahead).method_26212(world,ahead)
            && !world.method_8320(ahead.method_10084()).method_26212(world,ahead.method_10084())
            && !world.method_8320(ahead.method_10086(2)).method_26212(world,ahead.method_10086(2));
    }

    /**
     * Package-private, so code elsewhere in this package can force an abandonment as well as the
     * 60-tick limit in updateGrounding.
     */
    void abandonStuckGoal() {
        stuckTicks = 0;
        if (currentGoal != null) {
            // A food goal that got stuck forgets the remembered food source.
            if (currentGoal.getType() == Goal.Type.EAT || currentGoal.getType() == Goal.Type.FIND_FOOD) {
                // Forgets the remembered food location so the next plan does not send the villager
                // back along the same failing route.
                memoryBank.forgetLocation("food_source");
            }
            // The regret entry, the planner failure call and the timestamp all read currentGoal,
            // so they must run before it is cleared below.
            registerRegret(currentGoal.getType());
            goalPlanner.onGoalFailed(currentGoal);
            // Keyed by goal type, so a second stuck goal of the same type overwrites the earlier
            // timestamp.
            recentStuckGoals.put(currentGoal.getType(), villager.method_37908().method_8510());
        }
        // Gathering and building are stopped as well, since otherwise their engaged state would
        // keep the villager locked to the abandoned spot.
        gatheringSystem.stopTask();
        buildingSystem.cancelBuilding();
        // A stuck villager must not keep claims on tasks that others could take.
        TaskClaimRegistry.get().releaseAll(villager.method_5667());
        // Stopping navigation clears the active-path half of wantsToMove, and clearing the goal
        // clears the other half, so stuck counting stops until a new goal appears.
        villager.method_5942().method_6340();
        currentGoal = null;
        currentState = "idle";
        actuallyEngaged = false;
        psychologySystem.addStress(0.01f);
    }

    /**
     * Safety rail: clamps horizontal speed above 0.75 blocks/tick back to that cap and reports the
     * spike to diagnostics.
     */
    private void clampRunawaySpeed() {
        // The 0.75 blocks-per-tick cap applies only in the horizontal plane.
        double maxHorizontal = 0.75;
        class_243 velocity = villager.method_18798();
        // Only the x and z components are measured; vertical speed is kept as is, so falls and
        // jumps are never clamped.
        double hs = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
        if (hs <= maxHorizontal) return;
        // Example: a horizontal velocity of (0.6, 0.8) has speed 1.0, giving a scale of 0.75 and a
        // new velocity of (0.45, 0.6). The direction is unchanged.
        double scale = maxHorizontal / hs;
        villager.method_18800(velocity.field_1352 * scale, velocity.field_1351, velocity.field_1350 * scale);
        // Locale.ROOT keeps the decimal point fixed regardless of the server's locale, so
        // diagnostics parse the same everywhere.
        String causa = String.format(Locale.ROOT,
            "horiz=%.2f clamped->%.2f goal=%s state=%s fire=%b water=%b combat=%b",
            hs, maxHorizontal, currentGoal != null ? currentGoal.getType() : null,
            currentState, villager.method_5809(), villager.method_5799(),
            combatSystem.isInCombat());
        // One event is logged on every tick the clamp acts, so sustained runaway speed produces a
        // stream of events.
        Diagnostics.get().event("VELOCITY_SPIKE", villager, causa);
    }

    /**
     * Nearby players are read by reputation. Liked ones are approached; disliked ones are watched
     * and kept at a distance. Skipped during combat, eating, sleeping and while following a player.
     */
    private void reactToPlayerReputation() {
        if (combatSystem.isInCombat() || eatingTicks > 0 || villager.method_6113()) return;
        if (followingPlayer != null) return; // already busy at the player's side
        // Only the first player returned within 10 blocks is considered, so with several players
        // the perception system's ordering decides who counts.
        List<class_1657> players = perception.getNearbyPlayers(10.0);
        if (players.isEmpty()) return;
        class_1657 player = players.get(0);
        double dist = villager.method_5739(player);
        // Regard at or below -0.45 means wariness and at or above 0.55 means approach. Values in
        // between produce no reaction.
        float regard = playerRegard(player);
        if (regard <= -0.45f) {
            villager.method_5988().method_6226(player, 30.0F, 30.0F);
            // Timid villagers, with bravery below 0.4, keep 8 blocks away and flee at speed 0.9;
            // others keep 5 blocks and move at 0.6.
            boolean timid = personality.getBravery() < 0.4f;
            double keep = timid ? 8.0 : 5.0;
            if (dist < keep) {
                // Repath away when idle or every fifth tick.
                if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
                    // Away-vector: villager position minus player position.
                    class_243 delta = villager.method_19538().method_1020(player.method_19538());
                    // Skips the flight when both positions nearly coincide, since normalizing a
                    // near-zero vector gives no usable direction.
                    if (delta.method_1027() > 1e-4) {
                        class_243 away = delta.method_1029();
                        // The target is 5 blocks along the unit away-vector at the villager's own
                        // height. The int casts truncate toward zero, so an away-vector of (0.6,
                        // 0.8) gives an offset of (3, 0, 4).
                        class_2338 to = villager.method_24515()
                            .method_10069((int)(away.field_1352 * 5.0), 0, (int)(away.field_1350 * 5.0));
                        villager.method_5942().method_6337(to.method_10263() + 0.5, to.method_10264(), to.method_10260() + 0.5, timid ? 0.9 : 0.6);
                    }
                }
                // Refreshed to now plus 10 ticks on every tick the player is too close, so
                // wariness ends 10 ticks after the gap is restored.
                waryUntil = villager.method_37908().method_8510() + 10L;
                // Fear accumulates slowly, by 0.05 every 40th tick, for as long as the player
                // stays inside the keep distance.
                if (tickCounter % 40 == 0) emotionState.trigger(Emotion.FEAR, 0.05F);
            }
        } else if (regard >= 0.55f) {
            villager.method_5988().method_6226(player, 30.0F, 30.0F);
            // The villager follows only between 3.5 and 10 blocks, so it approaches without
            // crowding the player, moving at speed 0.5.
            if (dist > 3.5 && dist < 10 && (villager.method_5942().method_6357() || tickCounter % 5 == 0)) {
                villager.method_5942().method_6335(player, 0.5);
            }
            // A single particle with 0.3 spread appears above the head every 50th tick, and only
            // in a server world.
            if (tickCounter % 50 == 0 && villager.method_37908() instanceof class_3218 world) {
                world.method_65096(class_2398.field_11211, villager.method_23317(),
                    villager.method_23318() + villager.method_17682(), villager.method_23321(), 1, 0.3, 0.3, 0.3, 0.0);
            }
        }
    }

    /** Combined regard for a player: social disposition, weighted knowledge sentiment and a
     * penalty if the player is the worst grudge, clamped to [-1.5, 1.5]. */
    private float playerRegard(class_1657 player) {
        // With no relationship record, the social part is a neutral 0.
        Relationship rel = socialNetwork.get(player.method_5667());
        float disposition = rel != null ? rel.getOverallDisposition() : 0f;
        // Knowledge sentiment adds to the disposition at 60 percent weight.
        disposition += knowledge.sentimentToward(player.method_5667()) * 0.6F;
        UUID grudge = psychologySystem.getWorstGrudge();
        if (grudge != null && grudge.equals(player.method_5667())) disposition -= 0.4F;
        // Example: a disposition of 0.5 plus a sentiment of 0.5 × 0.6 gives 0.8. As the worst
        // grudge it drops to 0.4, which falls below the 0.55 approach threshold.
        return Math.max(-1.5f, Math.min(1.5f, disposition));
    }
    /**
     * Keeps the military assignment coherent with the village role: off-duty warriors get a patrol
     * route and equipment; non-warriors on patrol, guard or training duty stand down.
     */
    private void syncMilitaryToRole() {
        if (!SapienceConfig.get().enableMilitary) return;
        // Assignments are left untouched during combat so an ongoing fight is not interrupted by a
        // role change.
        if (combatSystem.isInCombat()) return;
        VillageManager.VillageRole role = VillageManager.getInstance().getRole(villager.method_5667());
        MilitarySystem.Assignment assignment = militarySystem.getAssignment();
        if (role == VillageManager.VillageRole.WARRIOR) {
            // Only off-duty warriors are set up, so a warrior already patrolling, guarding or
            // training keeps its current route.
            if (assignment == MilitarySystem.Assignment.OFF_DUTY) {
                militarySystem.generatePatrolRoute(patrolHub(), 12, 6);
                militarySystem.equipForDuty();
            }
        } else if (assignment == MilitarySystem.Assignment.PATROL
                || assignment == MilitarySystem.Assignment.GUARD_POST
                || assignment == MilitarySystem.Assignment.TRAINING) {
            // Any non-warrior on patrol, guard or training duty goes off duty and drops the duty
            // equipment together.
            militarySystem.setAssignment(MilitarySystem.Assignment.OFF_DUTY);
            militarySystem.unequipFromDuty();
        }
    }

    // ---- Role/family/psychology goal post-processing ------------------------

    /**
     * Shapes work goals to match the villager's assigned role during work time. Urgent and
     * personal goals always take precedence over duty.
     */
    private Goal adjustForRole(Goal goal, VillageManager.VillageRole role) {
        // Outside work hours the goal passes through unchanged, and a null goal is returned as
        // null.
        if (goal == null || !schedule.shouldWork()) return goal;
        // Personal and emergency goals are never replaced by role work.
        switch (goal.getType()) {
            case EAT: case FIND_FOOD: case FLEE_DANGER:
            case SEEK_SHELTER: case SLEEP:
            case FIGHT: case SEEK_HELP: case COURT: case MARRY:
            case GO_HOME: case CELEBRATE:
            case HELP_FRIEND: case CARE_FOR_CHILD:
            case DEFEND_VILLAGE:
            case MOURN:
                return goal;
            default:
                break;
        }
        // The threshold is inclusive, so a goal of exactly 0.75 keeps its place.
        if (goal.getPriority() >= 0.75f) return goal; // High-priority goals win over duty.

        // Example: a MINER whose EXPLORE goal has priority 0.5 gets MINE at 0.6 when mining is
        // feasible, or GATHER_RESOURCES at 0.55 otherwise. Only a warrior under attack receives a
        // priority of 1.0.
        return switch (role) {
            case FARMER -> goalPlanner.isFarmFeasible() ? new Goal(Goal.Type.FARM).withPriority(0.65f) : new Goal(Goal.Type.GATHER_RESOURCES).withPriority(0.55f);
            case BUILDER -> new Goal(Goal.Type.BUILD).withPriority(0.65f);
            case WARRIOR -> {
                VillageManager vm = VillageManager.getInstance();
                yield vm.isUnderAttack(villager.method_5667())
                        ? new Goal(Goal.Type.DEFEND_VILLAGE).withPriority(1.0f)
                        : new Goal(Goal.Type.PATROL).withPriority(0.55f);
            }
            // Feasibility fallback: without a reachable target, gather resources instead.
            case MINER -> goalPlanner.isMineFeasible() ? new Goal(Goal.Type.MINE).withPriority(0.6f) : new Goal(Goal.Type.GATHER_RESOURCES).withPriority(0.55f);
            case WOODCUTTER -> goalPlanner.isChopFeasible() ? new Goal(Goal.Type.CHOP_WOOD).withPriority(0.6f) : new Goal(Goal.Type.GATHER_RESOURCES).withPriority(0.55f);
            case TRADER -> new Goal(Goal.Type.TRADE).withPriority(0.55f);
            // A leader's goal passes through untouched even during work time.
            case LEADER -> goal; // Leaders keep their own goal.
            // Roles not listed above fall back to resource gathering at 0.55.
            default -> new Goal(Goal.Type.GATHER_RESOURCES).withPriority(0.55f);
        };
    }

    /**
     * Partner pull: when the villager should be near its partner, low-priority goals are replaced
     * by courting if the partner is more than 5 blocks away during free time, or if social
     * satisfaction is low.
     */
    private Goal adjustForFamily(Goal goal) {
        if (goal == null) return null;
        if (familySystem.shouldBeNearPartner()) {
            // The partner is looked up by id. When there is no id or no villager is found, partner
            // is null and the distance rule is skipped.
            class_1646 partner = familySystem.getPartnerId() != null ? findVillager(familySystem.getPartnerId()) : null;
            // All four conditions must hold: a partner found, more than 5 blocks away, free time,
            // and a goal priority below 0.6.
            if (partner != null && villager.method_5739(partner) > 5.0F && schedule.isFreeTime() && goal.getPriority() < 0.6f) {
                return new Goal(Goal.Type.COURT).withPriority(0.55f).withContext("partner", familySystem.getPartnerId());
            }
            // This second rule ignores distance and schedule and reacts only to social
            // satisfaction below 0.4 with the same priority cutoff.
            if (needSystem.getSatisfaction(NeedType.SOCIAL) < 0.4f && goal.getPriority() < 0.6f) {
                return new Goal(Goal.Type.COURT).withPriority(0.55f).withContext("partner", familySystem.getPartnerId());
            }
        }
        return goal;
    }

    /**
     * Psychological overrides: high paranoia turns exploring into seeking shelter; low morale
     * replaces low-priority, non-critical goals with rest.
     */
    private Goal adjustForPsychology(Goal goal) {
        if (goal == null) return null;
        // Paranoia: prefer hiding over exploring.
        if (psychologySystem.getParanoia() > 0.6f && goal.getType() == Goal.Type.EXPLORE) {
            return new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.50f);
        }
        // Low morale: override low-priority goals with rest.
        if (psychologySystem.getMorale() < 0.2f && goal.getPriority() < 0.6f) {
            switch (goal.getType()) {
                case SLEEP, SOCIALIZE, COURT, MARRY, HELP_FRIEND, EAT, FIND_FOOD,
                     FLEE_DANGER, SEEK_SHELTER, MOURN:
                    return goal; // Critical goals bypass low morale.
                default:
                    // Every other low-priority goal becomes RELAX at 0.40, which is below the 0.6
                    // cutoff for this rule.
                    return new Goal(Goal.Type.RELAX).withPriority(0.40f);
            }
        }
        return goal;
    }

}
