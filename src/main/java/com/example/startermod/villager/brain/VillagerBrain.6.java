/*
 * Turns a planner-chosen goal into the goal a villager actually pursues each tick, then runs it
 * and learns from the result. A chosen goal passes through adjusters for festivals, crafting,
 * deposits, material demand, meals, evening, children and gathering prerequisites; each returns
 * the goal unchanged or swaps in a replacement with its own priority. executeCurrentGoal then
 * handles forced sleep, leaving bed, weigh-ups and combat overrides before dispatching on the goal
 * type to an executor that returns a reward. Rewards feed the learning engine under a situation
 * label; a reward above 0.3 completes the goal and a negative one registers regret. The chain
 * fields and the regret cooldown carry state from one call to the next.
 */
package com.example.startermod.villager.brain;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.building.Blueprint;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.economy.EconomySystem;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.goals.GoalPlanner;
import com.example.startermod.villager.goals.HabitTracker;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.learning.LearningEngine;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.village.Chronicle;
import com.example.startermod.villager.village.VillageManager;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_4050;

/**
 * The central "brain" of a villager entity. Orchestrates the villager's
 * subsystems (needs, emotions, social, personality, goals) and executes
 * the currently chosen goal.
 */
public class VillagerBrain {

    // ── Subsystem references ────────────────────────────────────

    final class_1646 villager;
    /**
     * Subsystems shared with the goal executors; the package-private ones are also reachable from
     * other classes in this package, such as ConsolationBehavior.
     */
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    private final LearningEngine learningEngine;
    private final GoalPlanner goalPlanner;
    final VillagerInventory inventory;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    final PsychologySystem psychologySystem;
    final ConsolationBehavior consolation;
    private final VillagerSpeech speech;

    // ── Current state ───────────────────────────────────────────

    private final DailySchedule schedule;

    /**
     * Null means no goal. executeCurrentGoal sets it to null when the goal expires or earns a
     * reward above 0.3, and may replace it with SLEEP or FIGHT before running it.
     */
    Goal currentGoal;
    private final HabitTracker habits = new HabitTracker();
    /**
     * Reset to false at the start of every executeCurrentGoal call, so it only lasts for the tick
     * that sets it.
     */
    boolean intentionalStillness;
    // Goal chaining: remembers the higher-level goal whose prerequisite sub-goal
    // is currently running, to detect re-derivation without constant re-speech.
    private Goal.Type chainGoalType;
    private String chainReason;
    /**
     * While above zero, registerRegret does nothing; each regret that gets through sets it to
     * 1200.
     */
    private int regretCooldown;
    /** When set, the next goal execution forces a SLEEP goal. */
    private boolean forceGroundSleep;

    // ── Prerequisite chaining ───────────────────────────────────
    // The planner picks a terminal goal (BUILD/CRAFT); this mediator splices the
    // gathering sub-goal in front of it whenever the chain is still unmet, so a
    // villager "decides" to chop wood before it can build.

    /** Returns the next goal to actually pursue for a planner-chosen {@code goal}:
     *  the planner's goal if its chain is satisfied, otherwise its first unmet
     *  gathering prerequisite. Stamps the "I need to…" reason (spoken when a
     *  new link appears), and forgets the chain once it resolves. */
    private Goal applyPrerequisites(Goal goal) {
        // With no goal there is no chain to follow, so the remembered chain is dropped and a later
        // BUILD or CRAFT counts as new and is spoken again.
        if (goal == null) {
            chainGoalType = null;
            return null;
        }
        // Only BUILD and CRAFT can have a prerequisite; every other type returns here with a null
        // prereq and passes through unchanged.
        Goal.Type prereq = unmetPrerequisite(goal.getType());
        if (prereq == null) {
            chainGoalType = null;
            return goal;
        }
        // Speech fires only when the chain target changes, so a BUILD that stays blocked for many
        // ticks is announced once, while the reason is still passed to the planner each time.
        boolean newChain = chainGoalType != goal.getType();
        chainGoalType = goal.getType();
        chainReason = "I need to " + GoalSpeechLabels.goalVerb(prereq)
                + " before I can " + GoalSpeechLabels.goalVerb(goal.getType()) + ".";
        goalPlanner.noteReason(chainReason);
        if (newChain && SapienceConfig.get().enableSpeech) {
            speech.say(villager, chainReason, emotionState);
        }
        // The sub-goal never falls below priority 0.6, for example a BUILD at 0.4 becomes
        // CHOP_WOOD at 0.6 while a BUILD at 0.8 keeps 0.8. The "for" context records which goal
        // the gathering serves.
        return new Goal(prereq)
                .withPriority(Math.max(goal.getPriority(), 0.6f))
                .withContext("for", goal.getType());
    }

    /** The gathering goal {@code originalType} is waiting on, or null if its
     *  chain is already satisfied and it can execute directly. */
    private Goal.Type unmetPrerequisite(Goal.Type originalType) {
        // When either gathering or terrain modification is off, no prerequisite is ever spliced in
        // and BUILD or CRAFT runs directly.
        if (!SapienceConfig.get().enableGathering || !SapienceConfig.get().allowTerrainModification) {
            return null;
        }
        switch (originalType) {
            // Compares blocks carried with the consumable count of the project buildingSystem
            // would choose now; carrying 30 against a need of 40 yields CHOP_WOOD, and carrying
            // exactly 40 lets BUILD run. Wood is the only gathering step BUILD ever waits on.
            case BUILD:
                // Need enough building blocks for the next project before building.
                return inventory.countBuildingBlocks()
                        >= Blueprint.getConsumableBlockCount(buildingSystem.chooseBuildProject())
                        ? null : Goal.Type.CHOP_WOOD;
            case CRAFT:
                return craftPrerequisite();
            default:
                return null;
        }
    }

    /** For CRAFT: null when a craft is already plannable from the materials on
     *  hand; otherwise the activity (chop/mine/farm) that yields the raw material
     *  the needed craft is missing. */
    private Goal.Type craftPrerequisite() {
        // If any craft is already possible from held materials, CRAFT needs no gathering first.
        if (economySystem.planNextCraft() != null) return null;
        class_1792 missing = economySystem.neededRawMaterial();
        // Three item constants map to wood chopping, two to mining and two to farming; any other
        // item, including null, yields no prerequisite, so CRAFT runs as chosen.
        if (missing == class_1802.field_8583
                || missing == class_1802.field_8118
                || missing == class_1802.field_8600) {
            return Goal.Type.CHOP_WOOD;
        }
        if (missing == class_1802.field_20412
                || missing == class_1802.field_20391) {
            return Goal.Type.MINE;
        }
        if (missing == class_1802.field_8861
                || missing == class_1802.field_8317) {
            return Goal.Type.FARM;
        }
        // An unmapped missing material does not block CRAFT; the craft goal is returned unchanged.
        return null;
    }
    // ── Schedule-driven goal adjustment ─────────────────────────

    /**
     * Adjust goals based on festival state.
     */
    private Goal adjustForFestival(Goal goal) {
        if (goal == null) return null;
        // Goals change only while VillageManager reports a festival for this villager.
        if (!VillageManager.getInstance().isFestivalActive(villager.method_5667())) return goal;

        class_2338 center = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        // A missing village centre, or a villager position that fails the 48.0 check of
        // method_19771 against that centre, leaves the goal untouched.
        if (center == null || !villager.method_24515().method_19771(center, 48.0)) return goal;

        // During festivals, prioritize celebrating over work
        switch (goal.getType()) {
            // Survival, danger, family and grief goals stay in place during a festival whatever
            // their priority.
            case SLEEP:
            case EAT:
            case FIND_FOOD:
            case FLEE_DANGER:
            case SEEK_SHELTER:
            case FIGHT:
            case DEFEND_VILLAGE:
            case CARE_FOR_CHILD:
            case MOURN:
            case SEEK_HELP:
                return goal; // Survival still matters
            default:
                // Any other goal at 0.7 or above is kept; below that it becomes CELEBRATE at 0.65,
                // for example WORK at 0.5 turns into CELEBRATE at 0.65.
                if (goal.getPriority() >= 0.7f) return goal;
                return new Goal(Goal.Type.CELEBRATE)
                        .withPriority(0.65f);
        }
    }

    /**
     * During work hours, interposes a CRAFT goal over WORK/GATHER_RESOURCES (or
     * other low-priority goals) when the villager wants to craft something.
     */
    private Goal adjustForCrafting(Goal goal) {
        if (goal == null || !SapienceConfig.get().enableGathering) return goal;
        if (!schedule.shouldWork()) return goal;     // only craft during work hours
        if (!economySystem.wantsToCraft()) return goal;
        // WORK and GATHER_RESOURCES are replaced whatever their priority; any other goal is
        // replaced only below 0.45, so SOCIALIZE at 0.3 becomes CRAFT but SOCIALIZE at 0.5 stays.
        boolean genericWork = goal.getType() == Goal.Type.WORK
                || goal.getType() == Goal.Type.GATHER_RESOURCES;
        // Only hijack generic work-ish or low-priority goals.
        if (!genericWork && goal.getPriority() >= 0.45f) return goal;
        // The CRAFT goal built here still passes through applyPrerequisites if that runs
        // afterwards, which may turn it into a gathering goal.
        return new Goal(Goal.Type.CRAFT).withPriority(0.5f);
    }

    /**
     * During work hours, if the villager is carrying building blocks beyond what
     * it wants to keep, interpose STORE_ITEMS so it deposits the surplus into the
     * village storage chest. Only swaps in for generic work-ish or low-priority goals.
     */
    private Goal adjustForDeposit(Goal goal) {
        if (goal == null || !SapienceConfig.get().enableGathering) return goal;
        if (!schedule.shouldWork()) return goal;
        boolean idleish = goal.getType() == Goal.Type.WORK
                || goal.getType() == Goal.Type.GATHER_RESOURCES
                || goal.getType() == Goal.Type.WANDER;
        // Same hijack rule as crafting, with WANDER also counted as idle.
        if (!idleish && goal.getPriority() >= 0.45f) return goal;

        if (VillageManager.getInstance().getStorageChest(villager.method_5667()) == null) return goal;   // no chest: keep the stock
        // The villager keeps twice the current project's consumable count, never less than 16; a
        // project of 20 blocks means keeping 40, and a project of 5 still keeps 16.
        int keep = Math.max(16, 2 * Blueprint.getConsumableBlockCount(buildingSystem.chooseBuildProject()));
        // With 50 blocks and a keep of 40 the surplus is 10 and a deposit follows; 40 or fewer
        // blocks leaves the goal alone.
        if (inventory.countBuildingBlocks() - keep <= 0) return goal;  // nothing to spare
        // Priority 0.4 sits below the 0.45 hijack threshold, so another adjuster using that
        // threshold can still replace this goal.
        return new Goal(Goal.Type.STORE_ITEMS).withPriority(0.4f);
    }

    /**
     * When the village posts material demand, force a CHOP_WOOD run over
     * whatever generic work the villager would otherwise idle at.
     */
    private Goal adjustForDemand(Goal goal) {
        if (goal == null || !SapienceConfig.get().enableGathering) return goal;
        if (!schedule.shouldWork()) return goal;
        boolean idleish = goal.getType() == Goal.Type.WORK
                || goal.getType() == Goal.Type.GATHER_RESOURCES
                || goal.getType() == Goal.Type.WANDER;
        if (!idleish && goal.getPriority() >= 0.45f) return goal;
        // Any demand above zero for this villager's village triggers the wood run; zero or
        // negative leaves the goal.
        if (VillageManager.getInstance().getMaterialDemand(villager.method_5667()) <= 0) return goal;
        // 0.72 is above the 0.7 cut-offs in adjustForFestival and adjustForEvening, so if those
        // run afterwards they keep this goal, but below adjustForMeals' 0.8.
        return new Goal(Goal.Type.CHOP_WOOD).withPriority(0.72f);
    }

    /**
     * At mealtimes, don't let low-priority activities crowd out eating.
     * Real survival interrupts are preserved.
     */
    private Goal adjustForMeals(Goal goal) {
        if (goal == null) return null;
        // Outside mealtimes nothing changes.
        if (!schedule.shouldEat()) return goal;
        // Real survival/danger/social interrupts keep priority.
        switch (goal.getType()) {
            case EAT:
            case FIND_FOOD:
            case FLEE_DANGER:
            case SEEK_SHELTER:
            case FIGHT:
            case DEFEND_VILLAGE:
            case SLEEP:
            case CARE_FOR_CHILD:
            case SEEK_HELP:
            case MOURN:
                return goal;
            default:
                break;
        }
        // Goals at 0.8 or above are not interrupted for a meal.
        if (goal.getPriority() >= 0.8f) return goal;
        // A well-fed villager keeps doing what it was doing.
        if (needSystem.getSatisfaction(NeedType.HUNGER) > 0.85f) return goal;
        // Both replacements use 0.7: EAT when food is carried, otherwise FIND_FOOD. For example,
        // WORK at 0.5 with hunger at 0.6 and bread on hand becomes EAT at 0.7.
        return inventory.hasAnyFood()
                ? new Goal(Goal.Type.EAT).withPriority(0.7f)
                : new Goal(Goal.Type.FIND_FOOD).withPriority(0.7f);
    }

    /**
     * In social hours prefer socializing over productive work, for
     * extraverted villagers.
     */
    private Goal adjustForEvening(Goal goal) {
        if (goal == null) return null;
        // Only social hours are affected.
        if (!schedule.shouldSocialize()) return goal;
        // Keep legitimate commitments / survival / rest.
        switch (goal.getType()) {
            case SLEEP:
            case EAT:
            case FIND_FOOD:
            case FLEE_DANGER:
            case SEEK_SHELTER:
            case FIGHT:
            case DEFEND_VILLAGE:
            case CARE_FOR_CHILD:
            case COURT:
            case MARRY:
            case MOURN:
            case SEEK_HELP:
            case CELEBRATE:
            case HELP_FRIEND:
            case GO_HOME:
                return goal;
            default:
                break;
        }
        // A goal below 0.7 that is not on the protected list may be replaced.
        if (goal.getPriority() >= 0.7f) return goal; // respect high-urgency fixed goals
        // Extraversion under 0.25 keeps the current goal; 0.25 or above switches to SOCIALIZE.
        if (personality.getExtraversion() < 0.25f) return goal; // introverts keep doing their jobs
        // 0.55 keeps evening socializing below the 0.7 cut-off, so a later adjuster with that
        // threshold can still override it.
        return new Goal(Goal.Type.SOCIALIZE).withPriority(0.55f);
    }

    /**
     * Children should not take heavy labor jobs — prefer socializing or wandering.
     */
    private Goal adjustForChild(Goal goal) {
        if (goal == null) return null;
        // Adults pass through unchanged.
        if (!villager.method_6109()) return goal; // adult — nothing to change
        // Labor, trade, romance, combat, childcare and help-seeking are all refused for children;
        // any other type passes through.
        switch (goal.getType()) {
            case CHOP_WOOD:
            case GATHER_RESOURCES:
            case WORK:
            case PATROL:
            case BUILD:
            case MINE:
            case FARM:
            case CRAFT:
            case TRADE:
            case MARRY:
            case COURT:
            case FIGHT:
            case DEFEND_VILLAGE:
            case CARE_FOR_CHILD:
            case SEEK_HELP:
                // Children socialize (if they know anyone) or wander instead.
                return socialNetwork.getRelationshipCount() > 0
                        ? new Goal(Goal.Type.SOCIALIZE).withPriority(0.4f)
                        : new Goal(Goal.Type.WANDER).withPriority(0.3f);
            default:
                return goal;
        }
    }

    /**
     * Records a failed choice at most once per cooldown: a negative learning signal for the
     * current situation, a little shame, a memory and an optional spoken line.
     */
    private void registerRegret(Goal.Type type) {
        if (regretCooldown > 0) {
            return;
        }
        // Later regrets are dropped until the cooldown returns to zero.
        regretCooldown = 1200;
        // Uses a fixed -0.5 whatever the negative reward was, so every regretted outcome weighs
        // the same in learning.
        learningEngine.learnFromObservation(situationLabel(), type.name(), -0.5f);
        psychologySystem.addShame(0.05f);
        // The memory key is the type name in lower case, so a regretted BUILD is stored as
        // "regret_build".
        memoryBank.store(new Memory(
                MemoryType.SEMANTIC,
                "regret_" + type.name().toLowerCase(),
                villager.method_37908().method_8510(),
                villager.method_24515(),
                null,
                Emotion.SADNESS,
                0.4f
        ));
        if (SapienceConfig.get().enableSpeech) {
            speech.say(villager, regretLine(type), emotionState);
        }
    }

    /**
     * Picks a fixed regret sentence for each group of goal types; types not listed share the
     * generic line.
     */
    private String regretLine(Goal.Type t) {
        switch (t) {
            case FARM:
            case FIND_FOOD:
            case EAT:
                return "I should have seen to food sooner.";
            case MINE:
            case CHOP_WOOD:
            case GATHER_RESOURCES:
            case CRAFT:
                return "That was a waste of effort.";
            case BUILD:
                return "I shouldn't have started building unprepared.";
            case EXPLORE:
            case INVESTIGATE:
            case WANDER:
                return "I shouldn't have wandered off like that.";
            case SOCIALIZE:
            case COURT:
                return "Maybe I tried too hard there.";
            case FLEE_DANGER:
                return "I should have run sooner.";
            case FIGHT:
            case DEFEND_VILLAGE:
                return "I shouldn't have picked that fight.";
            default:
                return "I should have handled that differently.";
        }
    }

    /** Handles being turned away by someone being courted/married. */
    public void onRomanticRejection(UUID rejecterId, String rejecterName, boolean wasCourting) {
        // Agreeableness under 0.4 makes the reaction bitter, adding anger and disgust to the
        // sadness.
        boolean bitter = personality.getAgreeableness() < 0.4f;
        // A rejected courtship hurts more than a rejected proposal made without courting, and this
        // intensity sets sadness, the memory's strength and, halved, the anger.
        float emotionIntensity = wasCourting ? 0.6f : 0.4f;
        emotionState.trigger(
                Emotion.SADNESS, emotionIntensity);
        if (bitter) {
            // Bitter anger is half the sadness intensity, 0.3 after courting and 0.2 otherwise.
            emotionState.trigger(
                Emotion.ANGER, emotionIntensity * 0.5f);
            emotionState.trigger(
                Emotion.DISGUST, 0.2f);
        }
        psychologySystem.addStress(wasCourting ? 0.12f : 0.06f);
        // With no relationship record for the rejecter, the relationship penalty is skipped but
        // emotions, stress and memory still apply.
        Relationship rel = socialNetwork.get(rejecterId);
        if (rel != null) {
            rel.onNegativeInteraction(wasCourting ? 0.4f : 0.2f);
        }
        memoryBank.store(new Memory(
                MemoryType.SOCIAL,
                "turned_away_by",
                villager.method_37908().method_8510(),
                villager.method_24515(),
                rejecterId,
                Emotion.SADNESS,
                emotionIntensity
        ));
        // Only rejected courtships are written to the village chronicle.
        if (wasCourting) {
            Chronicle.record(
                    Chronicle.Category.ROMANTIC_REJECTION,
                    villager.method_5667(), rejecterId, -1,
                    "§d" + displayName() + "'s heart was turned away by " + rejecterName + "."
            );
        }
        if (SapienceConfig.get().enableSpeech) {
            speech.sayRejection(villager, bitter, emotionState);
        }
    }

    /**
     * Runs once per brain tick; the order matters because forced sleep and the bed check happen
     * before the null check, and weighing, combat and expiry checks happen before any executor
     * runs.
     */
    private void executeCurrentGoal() {
        intentionalStillness = false;
        // A pending forced sleep takes over the current goal.
        if (forceGroundSleep) {
            // Priority 1 replaces whatever goal was there before the bed check below reads
            // currentGoal.
            setGoal(Goal.Type.SLEEP, 1f);
        }
        // Get out of bed whenever it is legitimately no longer night-resting —
        // day breaking, combat, or a survival interrupt. Everything but SLEEP
        // restores the standing pose so day goals aren't done "in the bed".
        boolean dayOrInterrupt = (villager.method_37908() != null
                && villager.method_37908().method_8530())
                || combatSystem.isInCombat()
                || (currentGoal != null && (
                currentGoal.getType() == Goal.Type.FLEE_DANGER
                        || currentGoal.getType() == Goal.Type.FIGHT
                        || currentGoal.getType() == Goal.Type.DEFEND_VILLAGE
                        || currentGoal.getType() == Goal.Type.SEEK_SHELTER));
        // The bed check runs even when there is no goal, so a villager whose goal was cleared is
        // still released from bed.
        if (villager.method_6113()
                && (currentGoal == null || currentGoal.getType() != Goal.Type.SLEEP)
                && dayOrInterrupt) {
            villager.method_18400();
            villager.method_18380(class_4050.field_18076);
        }
        // With no goal nothing else runs; the goal is expected to be set elsewhere before the next
        // tick.
        if (currentGoal == null) {
            return;
        }

        // An in-progress weigh-up owns the tick: nothing else may run this tick.
        if (isWeighing()) {
            tickWeighing();
            return;
        }
        // In combat but not fighting — respond
        if (combatSystem.isInCombat() && currentGoal.getType() != Goal.Type.FIGHT
                && currentGoal.getType() != Goal.Type.DEFEND_VILLAGE) {
            setGoal(Goal.Type.FIGHT, 1.5f);
        }

        // Tick the goal
        currentGoal.tick();
        if (currentGoal.isExpired()) {
            goalPlanner.onGoalFailed(currentGoal);
            currentGoal = null;
            return;
        }

        // Execute goal-specific behavior
        float reward = 0f;
        switch (currentGoal.getType()) {
            case FARM:
                reward = executeFarm();
                break;
            case MINE:
                reward = executeMine();
                break;
            case CHOP_WOOD:
                reward = executeChopWood();
                break;
            case BUILD:
                reward = executeBuild();
                break;
            case GATHER_RESOURCES:
            case WORK:
                reward = executeGather();
                break;
            case PATROL:
                reward = executePatrol();
                break;
            case EXPLORE:
                reward = executeExplore();
                break;
            case INVESTIGATE:
                reward = executeInvestigate();
                break;
            case PICK_UP_ITEMS:
                reward = executePickUpItems();
                break;
            case CRAFT:
                reward = executeCraft();
                break;
            case TRADE:
                reward = executeTrade();
                break;
            case STORE_ITEMS:
                reward = executeStoreItems();
                break;
            case MARRY:
            case COURT:
                reward = executeRomance();
                break;
            case CARE_FOR_CHILD:
                // Child care shares the help-friend executor.
                reward = executeHelpFriend();
                break;
            case SEEK_HELP:
                reward = executeSeekHelp();
                break;
            case FOLLOW_PLAYER:
                reward = executeFollowPlayer();
                break;
            case LEARN_SKILL:
                // LEARN_SKILL is carried out as sparring.
                reward = executeSparring();
                break;
            case WANDER:
                reward = executeWander();
                break;
            case SLEEP:
                reward = executeSleep();
                break;
            case EAT:
            case FIND_FOOD:
                reward = executeEat();
                break;
            case SOCIALIZE:
                reward = executeSocialize();
                break;
            case HELP_FRIEND:
                reward = executeHelpFriend();
                break;
            case CELEBRATE:
                reward = executeCelebrate();
                break;
            case MOURN:
                reward = executeMourn();
                break;
            case GO_HOME:
                reward = executeGoHome();
                break;
            case SEEK_SHELTER:
                // Seeking shelter reuses the go-home executor.
                reward = executeGoHome();
                break;
            case FLEE_DANGER:
                reward = executeFlee();
                break;
            case CONFRONT:
                reward = executeConfront();
                break;
            case AVOID_ENEMY:
                reward = executeAvoidEnemy();
                break;
            case FIGHT:
            case DEFEND_VILLAGE:
                reward = executeCombat();
                break;
            case SEEK_REVENGE:
                reward = executeSeekRevenge();
                break;
            case CONSOLE:
                reward = consolation.executeConsole();
                break;
            case RELAX:
                reward = executeIdleRest();
                break;
            default:
                break;
        }

        // Learn from outcome
        if (reward != 0f && currentGoal != null) {
            learningEngine.learnFromObservation(
                    situationLabel(), currentGoal.getType().name(), reward);

            // Only rewards above 0.3 complete a goal; a reward of exactly 0.3, or between 0 and
            // 0.3, is learned from while the goal keeps running.
            if (reward > 0.3f) {
                Goal.Type done = currentGoal.getType();
                // Fleeing mildly shames a brave villager; completing real
                // achievements lifts pride.
                if (done == Goal.Type.FLEE_DANGER) {
                    // Fleeing brings shame only to villagers with bravery above 0.6, and never
                    // pride.
                    if (personality.getBravery() > 0.6f) {
                        psychologySystem.addShame(0.15f);
                    }
                } else if (isAchievement(done)) {
                    // A finished BUILD gives twice the pride, 0.2, of the other achievement types.
                    psychologySystem.addPride(done == Goal.Type.BUILD ? 0.2f : 0.1f);
                }
                // The habit is recorded against the current schedule phase before the planner
                // hears of the completion and the goal is cleared.
                habits.recordCompletion(schedule.getCurrentPhase(), done);
                goalPlanner.onGoalCompleted(currentGoal);
                currentGoal = null;
            } else if (reward < 0f) {
                registerRegret(currentGoal.getType());
            }
        }
    }

    /**
     * Lists the types whose completion lifts pride.
     */
    private boolean isAchievement(Goal.Type t) {
        switch (t) {
            case FARM:
            case MINE:
            case CHOP_WOOD:
            case BUILD:
            case GATHER_RESOURCES:
            case CRAFT:
            case MARRY:
            case FIGHT:
            case DEFEND_VILLAGE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds the state key that learning is keyed on. Combat wins over night, night wins over
     * needs, and a need counts only when its urgency is above 0.5.
     */
    private String situationLabel() {
        String base;
        if (combatSystem.isInCombat()) base = "danger";
        else if (schedule.shouldSleep()) base = "night";
        else {
            NeedType urgent = needSystem.getMostUrgent();
            base = (urgent != null && needSystem.getUrgency(urgent) > 0.5f)
                    ? "need_" + urgent.name()
                    : "day";
        }
        // "_hurt" is appended when method_6032() is below 40% of method_6063(), giving labels such
        // as "need_HUNGER_hurt" or "danger_hurt".
        if (villager.method_6032() < villager.method_6063() * 0.4f) {
            base = base + "_hurt";
        }
        return base;
    }

    /**
     * Starts combat against the first detected threat if none is active, then advances it one
     * tick. It rewards 0.1 when there is nothing to fight, 0.3 when combat ends and 0 while it
     * continues.
     */
    private float executeCombat() {
        if (!combatSystem.isInCombat()) {
            // Check for threats
            List<class_1309> threats = combatSystem.detectThreats();
            // With no threats the small 0.1 reward is learned from but is too low to complete the
            // goal.
            if (threats.isEmpty()) return 0.1f;
            // Only the first threat in the list becomes the target; equipping for duty happens
            // only when combat begins here.
            combatSystem.enterCombat(threats.get(0));
            militarySystem.equipForDuty();
        }
        combatSystem.tick();
        // Every combat tick adds one point of experience, 0.005 stress and 0.002 safety
        // satisfaction.
        militarySystem.addCombatExperience(1);
        psychologySystem.addStress(0.005f);
        needSystem.satisfy(NeedType.SAFETY, 0.002f);

        // The end of combat is checked after the tick, so a fight that ends this tick returns 0.3
        // and shifts only the last personality trait, by -0.003.
        if (!combatSystem.isInCombat()) {
            personality.drift(0f, 0f, 0f, 0f, -0.003f);
            return 0.3f;
        }
        return 0f;
    }

}
