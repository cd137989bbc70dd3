/*
 * Runs one villager's behaviour one tick at a time: each execute method advances a single action,
 * and most return 0.0 while it is still running, a positive value once it ends and a negative
 * value when it cannot proceed. When a feature is switched off in the config, these methods hand
 * over to socializing, and when a build or work task is blocked or finished they hand over to
 * gathering, often within the same tick. tickCounter gates the periodic work (logging, path
 * refreshes, cooperation bonuses, glances). Eating is split across two methods: executeEat only
 * arms the eatingTicks countdown, and tickEating drains it and applies the food. breakAndFlee sets
 * the threat timers and position that executeFlee later reads.
 */
package com.example.startermod.villager.brain;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.building.Blueprint;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.economy.EconomySystem;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.village.VillageManager;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4174;
import net.minecraft.class_9334;

/**
 * The AI brain for a single villager.
 *
 * <p>Orchestrates the villager's subsystems and executes the actions the
 * decision layer selects.</p>
 */
public class VillagerBrain {

    // ── Subsystem references ─────────────────────────────────────────────
    final class_1646 villager;
    /**
     * Read by executeFlee, where a lower bravery gives a faster flight speed.
     */
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    /**
     * Every working action adds a small satisfaction to this each tick it runs, for example 0.003
     * PURPOSE per building tick.
     */
    final NeedSystem needSystem;
    final PerceptionSystem perception;
    final VillagerInventory inventory;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem familySystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    final PsychologySystem psychologySystem;
    private final VillagerForaging foraging;

    // ── Internal state ───────────────────────────────────────────────────
    private int tickCounter = 0;
    /**
     * breakAndFlee replaces whatever goal is here with a FLEE_DANGER goal at priority 1.4.
     */
    Goal currentGoal;
    /**
     * Starts as an empty list so that executeFlee can stream it before any stimulus has been
     * stored; it then finds no threat and relies on the remembered position.
     */
    private List<Stimulus> lastStimuli = Collections.emptyList();
    /**
     * Used here only to vary the eating sound's pitch between 0.9 and 1.1.
     */
    private final Random rng;

    // ── Idle behavior state ──────────────────────────────────────────────

    /** World-time until which this villager is in panic flight. */
    private long panicUntil = Long.MIN_VALUE;

    /** World-time until which a remembered threat location still drives the
     *  flee fallback when no threatening stimulus is perceived. */
    private long threatenedUntil = Long.MIN_VALUE;

    /** Last remembered threat location for the flee fallback. */
    private class_2338 lastThreatPos;

    // ── Eating state ─────────────────────────────────────────────────────
    boolean intentionalStillness = false;
    /** Countdown for the eating animation; 0 = not eating. */
    int eatingTicks = 0;
    /** Phase (0-5) this villager's bites land on, so a crowd of eaters bites
     *  out of sync. */
    private int eatPhase = -1;
    /** One-shot stagger before this villager starts a meal, so eaters start
     *  one by one. -1 = not armed for the current meal. */
    private int mealStartDelay = -1;

    // ── Transient gaze state ─────────────────────────────────────────────
    private class_243 transientGazePoint;
    /**
     * executeFlee sets the point together with 8 ticks on every 18th tick of flight.
     */
    private int transientGazeTicks;

    // ── Forced build state ───────────────────────────────────────────────

    /** World-time until which {@link #forcedBuildType} overrides the project
     *  choice in executeBuild(). */
    private long forcedBuildUntil = Long.MIN_VALUE;
    /**
     * A null type means no override, whatever forcedBuildUntil holds; a forced build still needs a
     * site to be found.
     */
    private Blueprint.Type forcedBuildType = null;

    /** Ticks spent waiting for a materials stall to be cleared. */
    private int buildAwaitTicks = 0;

    /**
     * Build execution: starts a repair or a new project when idle, handles
     * materials stalls, and ticks the building subsystem.
     */
    private float executeBuild() {
        // Building also moves terrain, so both switches must be on; otherwise the tick goes to
        // socializing.
        if (!SapienceConfig.get().enableBuilding || !SapienceConfig.get().allowTerrainModification) {
            return executeSocialize();
        }

        // Structure repair is tried before a fresh project.
        if (!buildingSystem.isBuilding() && SapienceConfig.get().enableStructureRepair) {
            // isBuilding() is read again after this call, so if the repair makes it report true,
            // the built-out check and the project choice below are skipped.
            buildingSystem.tryStartRepair(4, 1024.0);
        }

        // Only build if the village is not yet fully built out.
        if (!buildingSystem.isBuilding() && VillageManager.getInstance().isBuiltOut(villager.method_5667())) {
            return executeGather();
        }

        if (!buildingSystem.isBuilding()) {
            // An active forced type overrides the project choice and skips the
            // material checks and the building cap below.
            boolean forcedType = forcedBuildType != null
                    && forcedBuildUntil > villager.method_37908().method_8510();
            Blueprint.Type type =
                    forcedType ? forcedBuildType : buildingSystem.chooseBuildProject();

            // This cheap check counts only the consumable blocks and runs before any site search;
            // with a cost of 40 and 25 blocks on hand, it returns -0.1 without searching.
            int coverCost = Blueprint.getConsumableBlockCount(type);
            if (!forcedType && inventory.countBuildingBlocks() < coverCost) {
                // The check fails on every tick while materials are short, so the event is logged
                // only on every 200th tick.
                if (tickCounter % 200 == 0) {
                    Diagnostics.get().event("BUILD_NO_MATERIAL", villager,
                            "have " + inventory.countBuildingBlocks() + "/" + coverCost + " (cover)");
                }
                return -0.1f;
            }

            // Only 2 villagers building at a time (forced builds bypass).
            if (!forcedType && SmartVillagerManager.getInstance().countBuilding() >= 2) {
                return executeGather();
            }

            class_2338 site = buildingSystem.findBuildSite(type);
            // The fallback applies only to cottages; any other type without a site goes straight
            // to the no-site branch.
            if (site == null && type == Blueprint.Type.COTTAGE) {
                // No site for a cottage: fall back to a dugout.
                type = Blueprint.Type.DUGOUT;
                site = buildingSystem.findBuildSite(type);
            }
            if (site == null) {
                String noSiteType = type.name();
                if (tickCounter % 200 == 0) {
                    Diagnostics.get().event("BUILD_NO_SITE", villager,
                            noSiteType + " (have " + inventory.countBuildingBlocks() + " blocks)");
                }
                return executeGather();
            }

            // Check the full cost including the site's foundation before committing.
            int need = coverCost + buildingSystem.estimateFoundationCost(site, type);
            if (!forcedType) {
                if (inventory.countBuildingBlocks() < need) {
                    if (tickCounter % 200 == 0) {
                        Diagnostics.get().event("BUILD_NO_MATERIAL", villager,
                                "have " + inventory.countBuildingBlocks() + "/" + need + " (cover+foundation)");
                    }
                    return -0.1f;
                }
            }

            // Once this call has started a build, later ticks skip the whole selection block while
            // isBuilding() stays true.
            buildingSystem.startBuilding(type, site);
        }

        // A build stalled for materials: withdraw from the village store, or
        // cut wood if none is available. After 1200 ticks the build is cancelled.
        if (buildingSystem.isAwaitingMaterials()) {
            // Having any blocks on hand is enough to resume, and the same call goes on to tick the
            // build.
            if (inventory.countBuildingBlocks() > 0) {
                buildingSystem.clearAwaitingMaterials();
                buildAwaitTicks = 0;
                // fall through to buildingSystem.tick()
            } else if (++buildAwaitTicks > 1200) {
                buildingSystem.cancelBuilding();
                buildAwaitTicks = 0;
                return 0.2f;
            } else {
                // WALKING and WITHDREW both return 0.0; after a successful withdrawal, the next
                // tick sees blocks on hand and clears the stall.
                WithdrawResult wr = executeWithdrawBuildingBlocks();
                if (wr == WithdrawResult.UNAVAILABLE) {
                    // Woodcutting is started and ticked on every call while the store is
                    // unavailable, so the wood gathered can end the stall.
                    gatheringSystem.startWoodcutting();
                    gatheringSystem.tick();
                }
                return 0.0f;
            }
        }

        buildingSystem.tick();
        if (tickCounter % 40 == 0) applyCooperationBonus(SkillType.BUILDING);
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);
        psychologySystem.relieveStress(0.001f);
        // 0.5 is returned once the tick above leaves no build running; 0.0 means the build goes
        // on.
        return buildingSystem.isBuilding() ? 0.0f : 0.5f;
    }

    /** Outcome of one withdrawal tick. */
    private enum WithdrawResult { WITHDREW, WALKING, UNAVAILABLE }

    /**
     * Walks to the first storage chest of the village and withdraws building
     * blocks from it once within reach and in sight.
     */
    private WithdrawResult executeWithdrawBuildingBlocks() {
        // Outside a server world no withdrawal is possible, and executeBuild reacts to UNAVAILABLE
        // by cutting wood.
        if (!(villager.method_37908() instanceof class_3218 world)) return WithdrawResult.UNAVAILABLE;
        List<class_2338> chests =
                VillageManager.getInstance().getStorageChests(villager.method_5667());
        if (chests.isEmpty()) return WithdrawResult.UNAVAILABLE;
        // Only the first listed chest is ever used; the others are ignored.
        class_2338 chest = chests.get(0);

        // Beyond the 4.0 threshold the villager keeps approaching and reports WALKING. The path is
        // re-sent on every fifth tick, or sooner when the first navigation condition holds, rather
        // than on every tick.
        if (villager.method_24515().method_10262(chest) > 4.0D) {
            // Walk there and look at it.
            if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
                villager.method_5942().method_6337(
                        chest.method_10263() + 0.5, chest.method_10264(), chest.method_10260() + 0.5, 0.6);
            }
            villager.method_5988().method_6230(
                    chest.method_10263() + 0.5, chest.method_10264() + 0.5, chest.method_10260() + 0.5, 30f, 30f);
            return WithdrawResult.WALKING;
        }
        // A chest within reach but hidden behind another block counts as unavailable, just as a
        // missing store does.
        if (!hasChestSightline(world, chest)) return WithdrawResult.UNAVAILABLE;

        villager.method_5942().method_6340();
        villager.method_6104(class_1268.field_5808); // rummaging in the chest
        // At most 32 blocks are taken per call; if none are taken, the result is UNAVAILABLE and
        // the caller turns to woodcutting.
        int drew = VillageManager.getInstance().withdrawBuildingBlocks(world, chest, inventory, 32);
        if (drew > 0) {
            Diagnostics.get().event("BUILD_WITHDRAW", villager,
                    "drew " + drew + " building blocks from the village store");
            return WithdrawResult.WITHDREW;
        }
        return WithdrawResult.UNAVAILABLE;
    }

    /** True iff a raycast from the villager's eyes to the chest's center hits
     *  the chest block itself. */
    private boolean hasChestSightline(class_3218 world, class_2338 pos) {
        class_243 eye = villager.method_33571();
        class_243 center = class_243.method_24953(pos);
        // Only a block hit on exactly pos counts, so a miss or a hit on any other block in between
        // gives false.
        class_3965 hit = world.method_17742(
                new class_3959(
                        eye, center,
                        class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348,
                        villager));
        return hit.method_17783() == class_239.class_240.field_1332
                && hit.method_17777().equals(pos);
    }

    /** Walks to the village's storage chest and deposits this villager's
     *  surplus building blocks. */
    private float executeStoreItems() {
        // All failure paths here return -0.1, and walking returns 0.0, following the same progress
        // convention as the other actions.
        if (!(villager.method_37908() instanceof class_3218 world)) return -0.1f;
        List<class_2338> chests =
                VillageManager.getInstance().getStorageChests(villager.method_5667());
        if (chests.isEmpty()) return -0.1f;
        class_2338 chest = chests.get(0);

        if (villager.method_24515().method_10262(chest) > 4.0D) {
            // Walk there and look at it.
            if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
                villager.method_5942().method_6337(
                        chest.method_10263() + 0.5, chest.method_10264(), chest.method_10260() + 0.5, 0.6);
            }
            villager.method_5988().method_6230(
                    chest.method_10263() + 0.5, chest.method_10264() + 0.5, chest.method_10260() + 0.5, 30f, 30f);
            return 0.0f;
        }
        if (!hasChestSightline(world, chest)) return -0.1f;

        // Only deposit a real surplus: keep a working reserve for building.
        int keep = Math.max(16,
                2 * Blueprint.getConsumableBlockCount(buildingSystem.chooseBuildProject()));
        int surplus = inventory.countBuildingBlocks() - keep;
        if (surplus <= 0) return -0.1f;

        villager.method_5942().method_6340();
        villager.method_6104(class_1268.field_5808);
        // The deposit is capped at the surplus, so the reserve stays in the inventory; 0.4 is
        // returned only when something was moved.
        int moved = VillageManager.getInstance()
                .depositBuildingBlocks(world, chest, inventory, surplus);
        if (moved > 0) {
            Diagnostics.get().event("CHEST_DEPOSIT", villager,
                    "deposited " + moved + " building blocks to the village store");
            return 0.4f;
        }
        return -0.1f;
    }

    /**
     * Farm execution: delegates to {@link GatheringSystem}.
     */
    private float executeFarm() {
        // With gathering or terrain changes disabled, the tick goes to socializing instead.
        if (!SapienceConfig.get().enableGathering || !SapienceConfig.get().allowTerrainModification) {
            return executeSocialize();
        }
        if (!gatheringSystem.isWorking()) {
            // A task is started only when none is running, so repeated calls keep ticking the same
            // task instead of restarting it.
            gatheringSystem.startFarming();
        }
        gatheringSystem.tick();
        // The cooperation bonus is applied once every 40 ticks, not on every tick of work.
        if (tickCounter % 40 == 0) applyCooperationBonus(SkillType.FARMING);
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);

        // Fall back to gathering once farming is done.
        return gatheringSystem.isWorking() ? 0.0f : executeGather();
    }

    /**
     * Mine execution: delegates to {@link GatheringSystem}.
     */
    private float executeMine() {
        if (!SapienceConfig.get().enableGathering || !SapienceConfig.get().allowTerrainModification) {
            return executeSocialize();
        }
        // Follows the same start-if-idle, tick, then fall-to-gathering pattern as executeFarm.
        if (!gatheringSystem.isWorking()) {
            gatheringSystem.startMining();
        }
        gatheringSystem.tick();
        if (tickCounter % 40 == 0) applyCooperationBonus(SkillType.MINING);
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);
        // Mining is the only gathering action here that adds stress: 0.001 per tick.
        psychologySystem.addStress(0.001f);
        return gatheringSystem.isWorking() ? 0.0f : executeGather();
    }

    /**
     * Wood chopping execution: delegates to {@link GatheringSystem}.
     */
    private float executeChopWood() {
        if (!SapienceConfig.get().enableGathering || !SapienceConfig.get().allowTerrainModification) {
            return executeSocialize();
        }
        if (!gatheringSystem.isWorking()) {
            gatheringSystem.startWoodcutting();
        }
        gatheringSystem.tick();
        if (tickCounter % 40 == 0) applyCooperationBonus(SkillType.WOODCUTTING);
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);

        // Once woodcutting ends, the same tick goes on into gathering.
        return gatheringSystem.isWorking() ? 0.0f : executeGather();
    }

    /**
     * Item pickup execution: collects dropped items from the ground.
     */
    private float executePickUpItems() {
        // Unlike the other gathering actions, this one has no config gate.
        if (!gatheringSystem.isWorking()) {
            gatheringSystem.startPickingUpItems();
        }
        gatheringSystem.tick();
        // 0.2 is returned once the pickup task ends; there is no fallback to another action.
        return gatheringSystem.isWorking() ? 0.0f : 0.2f;
    }

    /**
     * Craft execution: starts the next planned recipe at a workshop block if
     * not already crafting, then ticks the craft.
     */
    private float executeCraft() {
        // A recipe and a workshop are looked up only when no craft is running; either lookup
        // failing returns -0.1 before anything starts.
        if (!economySystem.isCrafting()) {
            EconomySystem.Recipe recipe = economySystem.planNextCraft();
            if (recipe == null) return -0.1f; // nothing to craft
            class_2338 ws = economySystem.findWorkshopBlock(recipe.workshop());
            if (ws == null) return -0.1f; // no workshop block
            economySystem.startCrafting(recipe, ws);
        }
        economySystem.tickCrafting();
        needSystem.satisfy(NeedType.PURPOSE, 0.004f);
        // 0.4 is returned on the tick the craft finishes.
        return economySystem.isCrafting() ? 0.0f : 0.4f;
    }

    /**
     * Romance execution: seek out the partner and, if married, try to have
     * children.
     */
    private float executeRomance() {
        UUID partnerId = familySystem.getPartnerId();
        // Without a partner the romance action turns into plain socializing.
        if (partnerId == null) {
            return executeSocialize();
        }

        // Try to find partner.
        class_1646 partner = findVillager(partnerId);
        // A partner who cannot be located gives a small negative result instead of the usual
        // failure value.
        if (partner == null) return -0.05f;

        double dist = villager.method_5739(partner);
        // Beyond 4.0 the villager walks to the partner; within it, it looks at the partner and
        // gains social satisfaction and stress relief on each tick.
        if (dist > 4.0f) {
            // Walk toward partner.
            villager.method_5942().method_6335(partner, 0.6);
        } else {
            // Close enough — just be near them.
            villager.method_5988().method_6226(partner, 30f, 30f);
            needSystem.satisfy(NeedType.SOCIAL, 0.01f);
            psychologySystem.relieveStress(0.005f);
        }

        // Called on every tick while married, whether or not the partner is within 4.0.
        if (familySystem.isMarried() && SapienceConfig.get().enableChildren) {
            familySystem.tryHaveChild();
        }

        return 0.0f;
    }

    /**
     * Patrol execution: walks along a patrol route, scanning for threats.
     */
    private float executePatrol() {
        // Generate patrol route if none exists.
        if (militarySystem.getPatrolRoute().isEmpty()) {
            // The route is built lazily on the first patrol tick around patrolHub(), with the
            // arguments 12 and 6.
            militarySystem.generatePatrolRoute(patrolHub(), 12, 6);
        }

        // Hostiles are scanned for only on ticks where tickPatrol() returns false.
        if (!militarySystem.tickPatrol()) {
            // Check for threats.
            List<class_1309> threats = militarySystem.scanForHostiles(20.0);
            if (!threats.isEmpty()) {
                // The first entry of the scan list is engaged and duty gear is equipped; -0.01
                // ends the patrol tick.
                combatSystem.enterCombat(threats.get(0));
                militarySystem.equipForDuty();
                return -0.01f;
            }
        }

        needSystem.satisfy(NeedType.PURPOSE, 0.002f);
        needSystem.satisfy(NeedType.SAFETY, 0.001f);
        return 0.0f;
    }

    /**
     * Sparring execution: trains with another nearby villager.
     */
    private float executeSparring() {
        if (militarySystem.getAssignment() != MilitarySystem.Assignment.TRAINING) {
            // Try to find a sparring partner.
            List<class_1646> nearby = perception.getNearbyVillagers(16.0);
            // The first nearby villager that has a brain and is not already training becomes the
            // partner, and both sides are started so the pair spar with each other.
            for (class_1646 v : nearby) {
                VillagerBrain  other = SmartVillagerManager.getInstance().getBrain(v);
                if (other != null && other.militarySystem.getAssignment() != MilitarySystem.Assignment.TRAINING) {
                    militarySystem.startSparring(v);
                    // Start sparring for partner too.
                    other.militarySystem.startSparring(villager);
                    break;
                }
            }
            // No partner found.
            if (militarySystem.getAssignment() != MilitarySystem.Assignment.TRAINING) {
                return -0.1f;
            }
        }

        militarySystem.tickSparring();
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);
        needSystem.satisfy(NeedType.SOCIAL, 0.002f);
        // 0.3 is returned once the sparring session has ended the TRAINING assignment.
        return militarySystem.getAssignment() == MilitarySystem.Assignment.TRAINING ? 0.0f : 0.3f;
    }

    /**
     * Flee execution: runs away from the most salient threatening stimulus,
     * or from the remembered threat location while it is still active.
     */
    private float executeFlee() {
        // When several stimuli threaten, the one with the highest effective salience decides the
        // flight direction.
        Optional<Stimulus> threat = lastStimuli.stream()
                .filter(Stimulus::isThreatening)
                .max(Comparator.comparingDouble(Stimulus::getEffectiveSalience));

        class_2338 tp;
        if (threat.isPresent()) {
            tp = threat.get().getLocation();
        } else if (lastThreatPos != null
                && threatenedUntil > villager.method_37908().method_8510()) {
            tp = lastThreatPos;
        } else {
            // With nothing to flee from, the action ends as a success with 0.2.
            return 0.2f;
        }

        class_243 self = villager.method_19538();
        class_243 diff = self.method_1020(class_243.method_24953(tp));
        class_243 away = diff.method_1027() > 0.0001
                ? diff.method_1029()
                // Standing on the threat: no usable vector, run along the facing direction.
                : new class_243(-Math.sin(Math.toRadians(villager.method_36454())),
                        0.0, Math.cos(Math.toRadians(villager.method_36454())));

        // Prefer fleeing homeward when it lies roughly away from the threat.
        class_2338 refuge = memoryBank.recallLocation("home");
        if (refuge == null) refuge = VillageManager
                .getInstance().getVillageCenter(villager.method_5667());
        // The default target lies 25 blocks along the away direction, truncated to whole blocks:
        // an away vector of (0.6, 0, 0.8) gives an offset of (15, 0, 20) from the current block.
        class_2338 dest = villager.method_24515().method_10069(
                (int) (away.field_1352 * 25), 0, (int) (away.field_1350 * 25));
        // Home is chosen only if it is more than 3 away, closer than 40, and its direction has a
        // dot product above 0.1 with the away vector, which means within about 84 degrees of it.
        if (refuge != null && !refuge.method_19771(villager.method_24515(), 3.0)) {
            class_243 toRefuge = class_243.method_24953(refuge).method_1020(self);
            if (toRefuge.method_1033() < 40.0
                    && toRefuge.method_1029().method_1026(away) > 0.1) {
                dest = refuge;
            }
        }

        // Less brave villagers flee faster.
        float fleeSpeed = 0.6f + (1.0f - personality.getBravery()) * 0.1f; // 0.6–0.7
        villager.method_5942().method_6337(
                dest.method_10263() + 0.5, dest.method_10264(), dest.method_10260() + 0.5, fleeSpeed);
        villager.method_5728(true);

        // Panic is renewed for 10 ticks on each flee tick, so it lapses shortly after fleeing
        // stops.
        panicUntil = villager.method_37908().method_8510() + 10L;
        // Glance back at the threat every 18 ticks.
        if (tickCounter % 18 == 0) {
            transientGazePoint = class_243.method_24953(tp);
            transientGazeTicks = 8;
        }
        psychologySystem.addStress(0.01f); // Each flee tick adds a little stress.

        // Succeed once we've put 30 blocks between us and the threat.
        return villager.method_24515().method_10262(tp) > 900 ? 0.3f : -0.01f;
    }

    /**
     * Drops the current task and switches to fleeing from the given threat
     * location (if any), with a short panic and a fear trigger.
     */
    public void breakAndFlee(class_2338 threatPos) {
        long now = villager.method_37908().method_8510();
        // A null position keeps the previously stored one, so the fallback in executeFlee may run
        // from an older location.
        if (threatPos != null) lastThreatPos = threatPos;
        threatenedUntil = now + 100L;
        panicUntil = now + 20L;
        // The current gathering task is stopped and the goal is replaced with FLEE_DANGER at
        // priority 1.4, so the next decision flees. Panic lasts 20 ticks and the remembered threat
        // lasts 100.
        gatheringSystem.stopTask();
        emotionState.trigger(Emotion.FEAR, 0.6f);
        currentGoal = new Goal(Goal.Type.FLEE_DANGER).withPriority(1.4f);
    }

    /**
     * Walks home (or to the village center) and rests there for comfort.
     */
    private float executeGoHome() {
        class_2338 home = memoryBank.recallLocation("home");
        if (home == null) {
            home = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            // The chosen spot is stored as home, so if the current position was the fallback, home
            // stays pinned to where this first ran.
            if (home == null) home = villager.method_24515();
            memoryBank.rememberLocation("home", home);
        }
        // Within 4.0 of home the villager rests and returns 0.3 on every such tick, not only on
        // arrival.
        if (villager.method_24515().method_19771(home, 4.0)) {
            villager.method_5942().method_6340();
            intentionalStillness = true;
            needSystem.satisfy(NeedType.COMFORT, 0.010f);
            psychologySystem.relieveStress(0.005f);
            return 0.3f;
        }
        // The path to home is re-sent on every fifth tick, or sooner when the first navigation
        // condition holds.
        if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
            villager.method_5942().method_6337(
                    home.method_10263() + 0.5, home.method_10264(), home.method_10260() + 0.5, 0.6);
        }
        return 0.0f;
    }

    /**
     * Eat execution: eat from the inventory, forage, or walk to a remembered
     * food source.
     */
    private float executeEat() {
        // Already eating: don't restart the animation.
        if (eatingTicks > 0) return 0.0f;
        // Try to eat from own inventory.
        if (inventory.hasAnyFood()) {
            // Per-villager stagger before starting the meal; skipped when hunger
            // satisfaction is at or below 0.1.
            if (mealStartDelay < 0) {
                // floorMod keeps the delay between 0 and 49 even for a negative hash: a hash of -7
                // gives 43 ticks of standing still. It depends only on the UUID, so a villager
                // waits the same time before each meal.
                mealStartDelay = Math.floorMod(villager.method_5667().hashCode(), 50);
            }
            // Very hungry villagers, at 0.10 satisfaction or below, skip the rest of the wait and
            // eat at once.
            if (mealStartDelay > 0
                    && needSystem.getSatisfaction(NeedType.HUNGER) > 0.10f) {
                mealStartDelay--;
                villager.method_5942().method_6340();
                intentionalStillness = true;
                return 0.0f;
            }
            // Resetting to -1 arms the stagger again for the next meal.
            mealStartDelay = -1;
            // Start the eating animation; tickEating applies the food.
            eatingTicks = 50;
            villager.method_5942().method_6340();
            return 0.0f;
        }
        // Foraging comes before walking to a remembered food source; the path there uses speed
        // 0.7.
        if (foraging.forageNearestFood()) {
            return 0.0f;
        }
        // Move toward a remembered food source.
        class_2338 foodLoc = memoryBank.recallLocation("food_source");
        if (foodLoc != null) {
            villager.method_5942().method_6337(foodLoc.method_10263(), foodLoc.method_10264(), foodLoc.method_10260(), 0.7);
        }
        // Without food on hand this tick, the action counts as done with 0.3 only once hunger
        // satisfaction is above 0.7.
        return needSystem.getSatisfaction(NeedType.HUNGER) > 0.7f ? 0.3f : 0.0f;
    }

    /**
     * Eating animation started by {@link #executeEat}: holds the food, satisfies
     * hunger gradually, and shows a bite effect every 6 ticks; when the
     * countdown ends one food item is consumed.
     */
    private void tickEating() {
        // Does nothing unless executeEat has armed the countdown.
        if (eatingTicks <= 0) return;
        if (combatSystem.isInCombat()) {
            // Combat interrupts the meal.
            eatingTicks = 0;
            clearHeldVisual();
            return;
        }
        // The best food is looked up again on every tick; if none is left, the meal stops and
        // nothing is consumed.
        class_1799 food = inventory.getBestFood();
        if (food.method_7960()) {
            eatingTicks = 0;
            clearHeldVisual();
            return;
        }
        // Hold still while eating.
        villager.method_5942().method_6340();
        // Each tick adds the food component's comp_2491 value times 0.14 / 50, so a full meal adds
        // 0.14 times that value: a value of 6 adds 0.0168 per tick and 0.84 in all.
        class_4174 fc = (class_4174) food.method_57824(class_9334.field_50075);
        // Show the food in hand; it is only consumed when the meal ends.
        villager.method_5673(class_1304.field_6173,
                new class_1799(food.method_7909()));
        // Spread the nutrition over the animation.
        if (fc != null) {
            needSystem.satisfy(NeedType.HUNGER, fc.comp_2491() * 0.14f / 50f);
        }
        if (eatPhase < 0) {
            // The phase is fixed once, from the UUID hash, and reused for every later meal.
            eatPhase = Math.floorMod(villager.method_5667().hashCode(), 6);
        }
        // Bite on a per-entity phase so nearby eaters bite out of sync.
        if ((eatingTicks + eatPhase) % 6 == 0 && villager.method_37908() instanceof class_3218 sw) {
            villager.method_6104(class_1268.field_5808);
            sw.method_65096(
                    new class_2392(
                            class_2398.field_11218,
                            new class_1799(food.method_7909())),
                    villager.method_23317(), villager.method_23320() - 0.15, villager.method_23321(),
                    4, 0.10, 0.10, 0.10, 0.04);
            // Only the first few eaters play the eating sound.
            if (eatersAheadOfMe() < 3) {
                // eatersAheadOfMe() below 3 lets the sound through, so a large group of eaters
                // does not stack the same sound.
                sw.method_8396(null, villager.method_24515(),
                        (class_3414) class_3417.field_20614.comp_349(),
                        class_3419.field_15254, 0.5f, 0.9f + rng.nextFloat() * 0.2f);
            }
        }
        // The count drops after the bite check, so the value 50 is checked once and 0 never is.
        eatingTicks--;
        if (eatingTicks <= 0) {
            // Only one item is taken, from the stack getBestFood returned on this final tick.
            food.method_7934(1);
            clearHeldVisual();
            // Eating with others nearby satisfies the social need a little.
            if (!perception.getNearbyVillagers(5.0).isEmpty()) {
                needSystem.satisfy(NeedType.SOCIAL, 0.05f);
            }
        }
    }

}
