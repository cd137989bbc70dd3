/*
 * Chooses and maintains a villager's current goal, and runs the short "weighing" beat shown when
 * two goals were nearly tied. plan() first walks a fixed cascade of emergencies, timed overrides
 * and ongoing tasks, and the first match sets the goal and returns. Otherwise it feeds context
 * into GoalPlanner, takes its pick and passes it through a chain of adjusters, commitment
 * hysteresis, sleep and pickup overrides and stuck suppression. Only then does it activate the
 * goal, and either arm a weigh moment or speak the new intent. Several windows are stored as end
 * ticks and compared with method_8510 of method_37908, so each one lapses without being cleared.
 * tickWeighing and endWeighing then play out and close whatever maybeArmWeighing armed.
 */
package com.example.startermod.villager.brain;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.economy.EconomySystem;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.goals.GoalPlanner;
import com.example.startermod.villager.goals.HabitTracker;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.village.VillageManager;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_243;

public class VillagerBrain {

    // ═══ Core References ═══
    final class_1646 villager;
    /**
     * Package-visible collaborators that the brain reads and drives each plan; the planning steps
     * below call them but never reassign them.
     */
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    final PerceptionSystem perception;

    /**
     * Receives context setters on every full plan and must get them before planNextGoal, which
     * reads that context.
     */
    private final GoalPlanner goalPlanner;
    final VillagerInventory inventory;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    final PsychologySystem psychologySystem;

    /**
     * Consulted in plan for the CONSOLE branch; its currentTarget becomes the goal's "target"
     * context.
     */
    final ConsolationBehavior consolation;
    private final VillagerSpeech speech;
    private final DailySchedule schedule;

    // ═══ State ═══
    Goal currentGoal;
    /**
     * Lower-case goal-type name, "idle" when there is no goal, or "weigh:A vs B" while a weigh
     * moment runs.
     */
    private String currentState = "idle";
    /**
     * Starts as an empty list rather than null, so the planner gets a usable stimuli list even
     * before any stimuli are recorded.
     */
    private List<Stimulus> lastStimuli = Collections.emptyList();
    private final HabitTracker habits = new HabitTracker();

    // Ticks without progress; past 20 a committed goal no longer holds against a challenger.
    int stuckTicks;

    // Until this game-time, a panic interrupts weighing.
    private long panicUntil = Long.MIN_VALUE;
    // Until this game-time, the brain forces FLEE_DANGER.
    private long threatenedUntil = Long.MIN_VALUE;

    // Set when the brain deliberately holds the villager still (e.g. a weighing moment).
    boolean intentionalStillness;

    // "Weighing out loud" — a brief, visible reconsideration. When the planner's top two goals were close,
    // the villager looks back and forth between the two before committing, and can narrate the choice once.
    // A deliberate beat, not permanent indecision. See VillagerSpeech.isNarratable for which near-ties trigger.
    private long weighingUntil = Long.MIN_VALUE;        // end tick of the current weigh moment
    /**
     * Derived from the same start tick as weighingUntil, so the first half of the beat looks at
     * the rejected goal and the second half looks at the chosen one.
     */
    private long weighingHalf = Long.MIN_VALUE;         // tick at which gaze flips from `other` to `chosen`
    /**
     * Set only when a weigh ends, to 1200 ticks past that moment, so a new weigh cannot start
     * until then.
     */
    private long weighingThrottleUntil = Long.MIN_VALUE; // no new weigh before this tick
    private Goal.Type weighingChosen = null;            // the goal we commit to
    private Goal.Type weighingOther = null;             // the near-tied goal we weigh against
    private class_243 weighRefA = null;                  // gaze point for the weighed-against goal
    private class_243 weighRefB = null;                  // gaze point for the chosen goal
    /**
     * Cleared in endWeighing whether or not narration happened, so one weigh never narrates twice.
     */
    private boolean weighNarratePending = false;         // narrate the commit when it ends

    // Eating — time spent consuming food.
    int eatingTicks;

    // ═══ Gaze ═══
    // A short-lived look target and how many ticks it stays.
    private class_243 transientGazePoint;
    /**
     * Re-armed to 2 on every weigh tick, so the gaze lapses quickly once ticking stops.
     */
    private int transientGazeTicks;

    /**
     * Start at Long.MIN_VALUE, so every "until > now" test in plan fails until a caller stores a
     * future tick.
     */
    private long forcedMineUntil = Long.MIN_VALUE;
    private long forcedBuildUntil = Long.MIN_VALUE;
    private long forcedForageUntil = Long.MIN_VALUE;
    /**
     * Null means not following; plan only walks to the player while this is set, following is
     * enabled in config and FEAR intensity is at most 0.7.
     */
    private UUID followingPlayer = null;

    /** Plan the next goal based on current state. */
    private void plan() {
        // Emergencies first

        // If in combat, prioritize fighting
        if (combatSystem.isInCombat()) {
            // With combat disabled in config, the combat state is dropped and planning falls
            // through to the later checks instead of fighting.
            if (SapienceConfig.get().enableCombat) {
                setGoal(Goal.Type.FIGHT, 1.5f);
                return;
            } else {
                combatSystem.exitCombat();
            }
        }

        // If threatened, flee
        if (threatenedUntil > villager.method_37908().method_8510()) {
            setGoal(Goal.Type.FLEE_DANGER, 1.4f);
            return;
        }

        // Forced overrides; each expires on its own.
        gatheringSystem.setForcedDig(forcedMineUntil > villager.method_37908().method_8510());
        if (forcedMineUntil > villager.method_37908().method_8510()) {
            if (!gatheringSystem.isWorking()) {
                gatheringSystem.startMining();
            }
            // The priorities passed here matter later, because the next plan compares a challenger
            // against this stored priority plus COMMIT_MARGIN.
            setGoal(Goal.Type.MINE, 1.2f);
            return;
        }
        if (forcedBuildUntil > villager.method_37908().method_8510()) {
            setGoal(Goal.Type.BUILD, 1.2f);
            return;
        }

        if (forcedForageUntil > villager.method_37908().method_8510()) {
            setGoal(Goal.Type.FIND_FOOD, 1.2f);
            return;
        }

        // If still eating, keep eating
        if (eatingTicks > 0) {
            // An EAT already in progress outranks the sleep checks below, because order decides
            // here, not priority value.
            setGoal(Goal.Type.EAT, 0.9f);
            return;
        }

        // If food is urgent and available
        if (inventory.hasAnyFood() && needSystem.getSatisfaction(NeedType.HUNGER) < 0.5f) {
            setGoal(Goal.Type.EAT, 0.9f);
            return;
        }

        // Exhausted (rest < 12%): sleep regardless of planner state, unless fighting or threatened.
        if (needSystem.getSatisfaction(NeedType.REST) < 0.12f
                && !combatSystem.isInCombat() && combatSystem.detectThreats().isEmpty()) {
            setGoal(Goal.Type.SLEEP, 0.85f);
            return;
        }

        // Tired at night: sleep, unless fighting or threatened.
        if (villager.method_37908() != null && !villager.method_37908().method_8530()
                && needSystem.getSatisfaction(NeedType.REST) < 0.35f
                && !combatSystem.isInCombat() && combatSystem.detectThreats().isEmpty()) {
            setGoal(Goal.Type.SLEEP, 0.8f);
            return;
        }

        // A need the villager cannot close alone: ask the community for help.
        if (shouldSeekHelp()) {
            setGoal(Goal.Type.SEEK_HELP, 0.85f);
            return;
        }

        // Hungry villagers pick up dropped food nearby.
        if (!inventory.isFull()
                && needSystem.getUrgency(NeedType.HUNGER) > 0.3f
                && nearestDroppedItem(10.0, true) != null) {
            setGoal(Goal.Type.PICK_UP_ITEMS, 0.95f);
            return;
        }

        // Player follow: if following a player, walk to them
        if (followingPlayer != null && SapienceConfig.get().enableFollowing
                && emotionState.getIntensity(Emotion.FEAR) <= 0.7f) {
            setGoal(Goal.Type.FOLLOW_PLAYER, 0.85f);
            return;
        }

        // Comfort a grieving companion.
        if (consolation.shouldConsole()) {
            // setGoal builds a fresh Goal, so the target context has to be attached afterwards to
            // the new currentGoal.
            setGoal(Goal.Type.CONSOLE, 0.66f);
            currentGoal.withContext("target", consolation.currentTarget());
            return;
        }

        // Grudge revenge: pursue a villager who wronged us.
        Goal revenge = grudgeGoal();
        if (revenge != null) {
            // The grudge goal is used as returned rather than rebuilt through setGoal, so whatever
            // type, priority and context grudgeGoal put on it are kept.
            currentGoal = revenge;
            currentGoal.activate();
            currentState = revenge.getType().name().toLowerCase();
            return;
        }

        // If currently building, continue
        if (buildingSystem.isBuilding()) {
            setGoal(Goal.Type.BUILD, 0.8f);
            return;
        }

        // If working (mining, woodcutting, farming, pickup), continue
        if (gatheringSystem.isWorking()) {
            // Maps the running gathering task onto a goal type; any task not listed falls back to
            // WORK.
            Goal.Type t;
            switch (gatheringSystem.getCurrentTask()) {
                case MINING -> t = Goal.Type.MINE;
                case WOODCUTTING -> t = Goal.Type.CHOP_WOOD;
                case FARMING -> t = Goal.Type.FARM;
                case PICKING_UP_ITEMS -> t = Goal.Type.PICK_UP_ITEMS;
                default -> t = Goal.Type.WORK;
            }
            setGoal(t, 0.7f);
            return;
        }

        // If crafting, continue
        if (economySystem.isCrafting()) {
            setGoal(Goal.Type.CRAFT, 0.7f);
            return;
        }

        // If on military duty, patrol
        syncMilitaryToRole();
        MilitarySystem.Assignment mAssign = militarySystem.getAssignment();
        if (mAssign == MilitarySystem.Assignment.PATROL) {
            setGoal(Goal.Type.PATROL, 0.6f);
            return;
        }
        if (mAssign == MilitarySystem.Assignment.GUARD_POST) {
            setGoal(Goal.Type.PATROL, 0.6f); // patrol goal covers guard duty
            return;
        }
        if (mAssign == MilitarySystem.Assignment.TRAINING) {
            setGoal(Goal.Type.LEARN_SKILL, 0.6f);
            return;
        }

        // Religion ritual: if a temple exists and a ritual is active, attend
        if (ReligionSystem.getInstance().isRitualActive()) {
            class_2338 temple = ReligionSystem.getInstance().getTempleLocation();
            // A ritual draws the villager only if a temple location exists and this villager's
            // devotion is above 0.2.
            if (temple != null && ReligionSystem.getInstance().getDevotion(villager.method_5667()) > 0.2f) {
                setGoal(Goal.Type.SOCIALIZE, 0.65f); // socialize at temple as proxy for ritual attendance
                return;
            }
        }

        // Psychology: burned out → relax and stop working
        if (psychologySystem.isBurnedOut()) {
            setGoal(Goal.Type.RELAX, 0.7f);
            return;
        }

        // While a weighing moment runs, keep the goal it settled on.
        if (isWeighing()) return;

        // Ask GoalPlanner for best goal, informed by the schedule, the habits, and the
        // 168000-tick (7-Minecraft-day) danger memory near this villager.
        float areaDanger = memoryBank.getAreaDanger(villager.method_24515(), 16.0, villager.method_37908().method_8510(), 168000L);
        goalPlanner.setPlanningContext(schedule, habits, villager.method_37908().method_8532(),
                areaDanger,
                VillageManager.getInstance().isUnderAttack(villager.method_5667()));
        // Gene colors, when enabled, tune the planner's warmth and this villager's fatigue rate;
        // otherwise neutral defaults apply.
        goalPlanner.setGeneWarmth(SapienceConfig.get().enableGeneColors
                ? getGenome().warmth() : 0.5f);
        needSystem.setVigorDecayFactor(SapienceConfig.get().enableGeneColors
                ? getGenome().vigorDecayFactor() : 1.0f);
        // Tell the planner which kinds of work are actually available nearby.
        goalPlanner.setWorkFeasibility(gatheringSystem.hasFarmWork(),
                gatheringSystem.hasMineableNearby(), gatheringSystem.hasTreeNearby());
        goalPlanner.setHomeDemand(VillageManager.getInstance().homeDemand01(villager.method_5667()));
        boolean isNight = schedule.shouldSleep();
        // Captured before planNextGoal overwrites currentGoal; it is the goal the hysteresis below
        // may restore.
        Goal committed = currentGoal;
        currentGoal = goalPlanner.planNextGoal(needSystem, emotionState, lastStimuli,
                memoryBank, socialNetwork, isNight);

        // Shape the planner's pick: role, demand, meals, evening, crafting, deposit, family,
        // psychology, weather, festival and child, then the goal's prerequisites.
        VillageManager.VillageRole role = VillageManager.getInstance().getRole(villager.method_5667());
        // Each adjuster takes the previous result, so later ones win; applyPrerequisites runs last
        // so the prerequisites belong to the final pick. Later steps accept a null goal.
        currentGoal = adjustForRole(currentGoal, role);
        currentGoal = adjustForDemand(currentGoal);
        currentGoal = adjustForMeals(currentGoal);
        currentGoal = adjustForEvening(currentGoal);
        currentGoal = adjustForCrafting(currentGoal);
        currentGoal = adjustForDeposit(currentGoal);
        currentGoal = adjustForFamily(currentGoal);
        currentGoal = adjustForPsychology(currentGoal);
        currentGoal = adjustForWeather(currentGoal);
        currentGoal = adjustForFestival(currentGoal);
        currentGoal = adjustForChild(currentGoal);
        currentGoal = applyPrerequisites(currentGoal);
        // Hysteresis: hold the committed goal unless the new goal beats it by a real margin.
        // EXCEPTION: once the work window opens, trade work breaks through soft social goals.
        boolean workdayBreaksSocial = schedule.shouldWork()
                && currentGoal != null && isTradeWork(currentGoal.getType())
                && committed != null && isSoftSocialGoal(committed.getType());
        // Example: committed MINE at 0.6 and challenger SOCIALIZE at 0.75; 0.75 < 0.8, so MINE is
        // kept. If stuckTicks is above 20, committedGoalViable fails and SOCIALIZE wins. A
        // committed SOCIALIZE against FARM during work hours is never held.
        if (!workdayBreaksSocial && committed != null && currentGoal != null
                && committed.getType() != currentGoal.getType() && committedGoalViable(committed)
                && currentGoal.getPriority() < committed.getPriority() + COMMIT_MARGIN) {
            currentGoal = committed;
        }
        // Already asleep at night: keep sleeping.
        if (villager.method_6113() && villager.method_37908() != null
                && !villager.method_37908().method_8530()
                && (currentGoal == null || currentGoal.getType() != Goal.Type.SLEEP)) {
            currentGoal = new Goal(Goal.Type.SLEEP).withPriority(0.85f);
        }

        // With nothing pressing, pick up dropped items within 8 blocks.
        boolean notOnUrgentBusiness = currentGoal == null
                || currentGoal.getType() == Goal.Type.WANDER
                || currentGoal.getType() == Goal.Type.RELAX
                || currentGoal.getType() == Goal.Type.SOCIALIZE;
        if (notOnUrgentBusiness
                && !inventory.isFull()
                && nearestDroppedItem(8.0, false) != null) {
            currentGoal = new Goal(Goal.Type.PICK_UP_ITEMS).withPriority(0.5f);
        }

        // Anti-stuck: for a short window after a stuck event, route suppressed work types to WANDER.
        currentGoal = avoidRecentlyStuck(currentGoal);

        if (currentGoal != null) {
            currentGoal.activate();
            currentState = currentGoal.getType().name().toLowerCase();
            // Speak the new intent, unless a near-tie arms a weighing moment, which narrates when it ends.
            if (!maybeArmWeighing()) {
                narrateIntentIfChanged();
            }
        } else {
            // Only this full-planning path can go idle; every early branch above always leaves a
            // goal set.
            currentState = "idle";
        }
    }

    // ── Anti-stuck cooldown ──────────────
    // A goal type recently marked stuck is routed to WANDER instead of re-derived next plan. After the
    // window clears the original goal may be picked again.
    private final Map<Goal.Type, Long> recentStuckGoals = new EnumMap<>(Goal.Type.class);
    /**
     * Example: MINE marked stuck at tick 1000 becomes WANDER at tick 1200, a 200-tick difference;
     * at tick 1301 the difference is 301 > 300, so the entry is removed and MINE is allowed again.
     */
    private static final long STUCK_SUPPRESS_TICKS = 300L; // ~15s cooldown after a stuck event
    /** Goals that move the villager toward a resource/object and so can dead-end. Fight/flee/eat/sleep
     *  are never suppressed. */
    private static boolean isStuckSuppressible(Goal.Type t) {
        return switch (t) {
            case FARM, MINE, CHOP_WOOD, BUILD, GATHER_RESOURCES,
                 PATROL, EXPLORE, INVESTIGATE -> true;
            default -> false;
        };
    }
    /** If `goal` was recently marked stuck, return a WANDER fallback; otherwise the goal unchanged. */
    private Goal avoidRecentlyStuck(Goal goal) {
        // Only the types listed in isStuckSuppressible are ever rerouted; a null goal is returned
        // as is.
        if (goal == null || !isStuckSuppressible(goal.getType())) return goal;
        Long when = recentStuckGoals.get(goal.getType());
        if (when == null) return goal;
        if (villager.method_37908().method_8510() - when > STUCK_SUPPRESS_TICKS) {
            recentStuckGoals.remove(goal.getType()); // cooldown elapsed — allow the original again
            return goal;
        }
        // The WANDER fallback has low priority, so on the next plan any challenger from the
        // planner can displace it.
        return new Goal(Goal.Type.WANDER).withPriority(0.3f);
    }

    /** The goal type we last spoke intent for — don't re-broadcast what we've already said. */
    private Goal.Type lastNarratedGoalType = null;

    /** Commitment to a held goal: a challenger must beat it by this margin to break it in one plan. */
    private static final float COMMIT_MARGIN = 0.2f;
    private static final double MAX_HORIZONTAL_SPEED = 0.75;
    private static final int WITHDRAW_BATCH = 32;

    /**
     * lastNarratedGoalType is updated before the first-plan test, so the very first goal is
     * recorded without speech and a later change is spoken against it.
     */
    private void narrateIntentIfChanged() {
        Goal.Type t = currentGoal.getType();
        if (t == lastNarratedGoalType) return;
        Goal.Type prev = lastNarratedGoalType;
        lastNarratedGoalType = t;
        if (prev == null) return; // first plan — say nothing
        speech.sayIntent(villager, t, emotionState);
    }

    // ═══════════════════════════════════════════════════════════════════════════════════════
    // WEIGHING OUT LOUD — the villager visibly wavers, then commits
    // ═══════════════════════════════════════════════════════════════════════════════════════
    //   When the planner's top two goals were within a small epsilon, the choice was genuinely
    //   contested. The villager looks back and forth between the two options, then commits — and can
    //   narrate the choice once. A deliberate, rate-limited beat, not permanent indecision; low health,
    //   panic and combat interrupt it.

    /** True while a weighing moment is in progress (gaze ping-pong + held stillness). */
    private boolean isWeighing() {
        // The sentinel Long.MIN_VALUE makes this false whenever no weigh is armed.
        return villager.method_37908().method_8510() < weighingUntil;
    }

    /**
     * Pure predicate. Weigh only when two things were GENUINELY competing: the top-two gap is tiny,
     * the switch was a real commitment change, both goals are narratable, there IS an observer,
     * and the cooldown is clear.
     */
    public static boolean shouldWeigh(float topGap, float epsilon, boolean genuineSwitch,
            boolean bothNarratable, boolean playerNear, boolean throttleClear) {
        // All six conditions must hold; the gap test is strict, so a gap exactly equal to epsilon
        // does not weigh.
        return genuineSwitch && bothNarratable && playerNear && throttleClear && topGap < epsilon;
    }

    /** Decide + arm a weigh moment for the goal just committed, if the planner reports a contest. */
    private boolean maybeArmWeighing() {
        // Weighing is tied to speech: with speech disabled no weigh is armed and plan narrates
        // instead, which then does nothing further.
        if (!SapienceConfig.get().enableSpeech) return false;
        long now = villager.method_37908().method_8510();
        // The throttle is tested here, which is why shouldWeigh is later called with throttleClear
        // fixed to true.
        if (now < weighingThrottleUntil || isWeighing()) return false;
        Goal.Type chosen = currentGoal.getType();
        // Only weigh a FRESH pick, not an inertia hold of the previous goal.
        Goal plannerTop = goalPlanner.getCurrentGoal();
        // If hysteresis or an override replaced the planner's pick, the chosen type differs from
        // the planner's own goal and no weigh happens.
        if (plannerTop == null || plannerTop.getType() != chosen) return false;

        Goal.Type other = goalPlanner.getLastSecondType();
        // Needs a previously narrated goal, a new choice that differs from it, and a runner-up
        // that is not the chosen type itself.
        boolean genuineSwitch = lastNarratedGoalType != null
                && chosen != lastNarratedGoalType
                && other != null && other != chosen;
        boolean bothNarratable = genuineSwitch && VillagerSpeech.isNarratable(chosen)
                && VillagerSpeech.isNarratable(other);
        // Weighing needs an audience: at least one player within 16.0 must be perceived.
        boolean playerNear = !perception.getNearbyPlayers(16.0).isEmpty();
        // Example: a top gap of 0.015 is under 0.02 and can weigh; a gap of 0.03 cannot.
        if (!shouldWeigh(goalPlanner.getLastTopGap(), 0.02f, genuineSwitch,
                bothNarratable, playerNear, true)) return false;

        class_243 refA = weighLookPoint(other);
        class_243 refB = weighLookPoint(chosen);
        if (refA == null || refB == null) return false;
        // Per-villager stutter so a colony doesn't weigh in lockstep (derived from the UUID).
        int dur = 20 + (villager.method_5667().hashCode() & 7);
        weighingChosen = chosen;
        weighingOther = other;
        weighRefA = refA;
        weighRefB = refB;
        weighingUntil = now + dur;
        // Integer halving: a 25-tick beat flips its gaze 12 ticks in.
        weighingHalf = now + dur / 2L;
        weighNarratePending = true;
        // weighLabel supplies the display names, with the rejected option first and the chosen one
        // second.
        currentState = "weigh:" + GoalSpeechLabels.weighLabel(other) + " vs " + GoalSpeechLabels.weighLabel(chosen);
        return true;
    }

    /** While weighing: hold the body still and alternate the gaze between the two goal references. */
    private void tickWeighing() {
        // Ends the beat when time runs out, when the goal no longer matches the chosen type, or
        // when isWeighInterrupted reports a reason to stop.
        long now = villager.method_37908().method_8510();
        if (now >= weighingUntil
                || currentGoal == null || currentGoal.getType() != weighingChosen || isWeighInterrupted()) {
            endWeighing();
            return;
        }
        // The hold and the look call repeat every tick of the beat, because the gaze target is
        // only set to last 2 ticks.
        villager.method_5942().method_6340();
        intentionalStillness = true;
        // Before weighingHalf the villager looks at weighRefA, the rejected goal's point, and
        // afterwards at weighRefB, the chosen one.
        class_243 look = now < weighingHalf ? weighRefA : weighRefB;
        if (look != null) {
            transientGazePoint = look;
            transientGazeTicks = 2;
            villager.method_5988().method_6230(look.field_1352, look.field_1351, look.field_1350, 28f, 28f);
        }
    }

    /** Genuine interruption ends a weigh early. */
    private boolean isWeighInterrupted() {
        // Ends the beat when the value from method_6032 is below half the value from method_6063,
        // during a panic window, or while in combat.
        if (villager.method_6032() < villager.method_6063() * 0.5F) return true;
        if (panicUntil > villager.method_37908().method_8510()) return true;
        return combatSystem != null && combatSystem.isInCombat();
    }

    /**
     * Reached both on normal expiry and on interruption; either way it starts the 1200-tick
     * throttle.
     */
    private void endWeighing() {
        long now = villager.method_37908().method_8510();
        weighingUntil = Long.MIN_VALUE;
        weighingHalf = Long.MIN_VALUE;
        weighingThrottleUntil = now + 1200L; // no new weigh for ~60s — deliberate beats only
        weighRefA = null;
        weighRefB = null;
        // Narrate the commit only if the choice still stands (not interrupted, not superseded).
        if (weighNarratePending && currentGoal != null && currentGoal.getType() == weighingChosen) {
            currentState = weighingChosen.name().toLowerCase();
            narrateIntentIfChanged();
        }
        weighNarratePending = false;
        weighingOther = null;
        weighingChosen = null;
        // Replaces a leftover "weigh:" state with the live goal name, or with "idle" if no goal
        // remains.
        if (currentState != null && currentState.startsWith("weigh:")) {
            currentState = currentGoal != null ? currentGoal.getType().name().toLowerCase() : "idle";
        }
    }

    /** A stable, distinct gaze point per goal type (golden-angle spiral) — the villager pings between two. */
    private class_243 weighLookPoint(Goal.Type t) {
        // The angle comes only from the enum ordinal, so a goal type always maps to the same
        // direction. Example: ordinal 0 gives angle 0, a point 4 blocks along +x at the same z.
        double ang = t.ordinal() * 2.3999631f;
        double r = 4.0;
        return new class_243(villager.method_23317() + Math.cos(ang) * r,
                villager.method_23320(),
                villager.method_23321() + Math.sin(ang) * r);
    }

    /**
     * DEBUG: deterministically start a weigh between {@code chosen} (the live goal) and
     * {@code other} (the near-tied goal), bypassing the planner's close-call read. Mirrors
     * what {@link #maybeArmWeighing} sets. Returns the readable weigh state.
     */
    public String debugForceWeigh(Goal.Type chosen, Goal.Type other) {
        // Installs the chosen goal directly, bypassing plan, the throttle and the player check.
        currentGoal = new Goal(chosen).withPriority(0.4f);
        currentGoal.activate();
        // Without this, narrateIntentIfChanged at the end would see no change, or see a first
        // plan, and stay silent.
        lastNarratedGoalType = other; // so the commit reads as a real switch from `other` to `chosen`
        long now = villager.method_37908().method_8510();
        int dur = 20 + (villager.method_5667().hashCode() & 7);
        weighingChosen = chosen;
        weighingOther = other;
        weighRefA = weighLookPoint(other);
        weighRefB = weighLookPoint(chosen);
        weighingUntil = now + dur;
        weighingHalf = now + dur / 2L;
        weighNarratePending = true;
        currentState = "weigh:" + GoalSpeechLabels.weighLabel(other) + " vs " + GoalSpeechLabels.weighLabel(chosen);
        return currentState;
    }

    /** DEBUG: forcibly end an active weigh and commit the goal; returns the readable state. */
    public String debugEndWeigh() {
        // Forces the expiry first and then runs the normal ending, so narration and the throttle
        // behave as on natural expiry.
        weighingUntil = Long.MIN_VALUE;
        endWeighing();
        return currentState;
    }

    /** DEBUG: true while a weigh moment is in progress. */
    public boolean debugIsWeighing() {
        return isWeighing();
    }

    /**
     * Weather override: when it rains on an open column outside sleep hours, anxious villagers
     * doing outdoor work or wandering seek shelter; outdoor leisure (SOCIALIZE, RELAX) yields
     * to shelter at a lower anxiety threshold.
     */
    private Goal adjustForWeather(Goal goal) {
        // Runs inside the adjuster chain, so a shelter goal it returns can still be changed by
        // later adjusters or by hysteresis.
        if (goal == null) return null;
        boolean exposedRain = villager.method_37908().method_8419()
                && villager.method_37908().method_8311(villager.method_24515());
        // No shelter override while the schedule says to sleep or while the villager is not
        // exposed to rain.
        if (!exposedRain || schedule.shouldSleep()) return goal;

        boolean outdoorWork = switch (goal.getType()) {
            case FARM, MINE, CHOP_WOOD, GATHER_RESOURCES, PATROL, EXPLORE, WANDER -> true;
            default -> false;
        };
        // Example: anxiety proneness 0.5 turns FARM into SEEK_SHELTER at 0.6; at 0.3, FARM is kept
        // but SOCIALIZE becomes SEEK_SHELTER at 0.55.
        if (outdoorWork && personality.getAnxietyProneness() > 0.45f) {
            return new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.6f);
        }
        boolean outdoorLeisure = goal.getType() == Goal.Type.SOCIALIZE
                || goal.getType() == Goal.Type.RELAX;
        if (outdoorLeisure && personality.getAnxietyProneness() > 0.25f) {
            return new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.55f);
        }
        return goal;
    }

    /**
     * Sets the goal without going through hysteresis, stuck suppression, weighing or intent
     * speech; the early plan branches that use it skip all of those.
     */
    private void setGoal(Goal.Type type, float priority) {
        currentGoal = new Goal(type).withPriority(priority);
        currentGoal.activate();
        currentState = type.name().toLowerCase();
    }

    // ── Hysteresis predicates (plan) ──────────────────────────────────────────
    /** Core trades that break through soft social goals once the work window opens. */
    private static boolean isTradeWork(Goal.Type t) {
        // Only these four types can break a committed soft social goal once the schedule's work
        // window is open.
        return t == Goal.Type.FARM || t == Goal.Type.MINE
                || t == Goal.Type.CHOP_WOOD || t == Goal.Type.BUILD;
    }

    /** Soft social/leisure goals the daytime work window breaks through. */
    private static boolean isSoftSocialGoal(Goal.Type t) {
        return t == Goal.Type.SOCIALIZE || t == Goal.Type.WANDER || t == Goal.Type.RELAX;
    }

    /** Allowlist of goals that may be held as the committed goal against a slightly better challenger;
     *  everything else falls to `default -> false`. */
    private boolean committedGoalViable(Goal g) {
        // Checked only for the committed goal; a goal type not listed here is never held against a
        // challenger, however small its lead.
        if (g == null) return false;
        // A stuck goal is no longer worth holding — let it lose to any challenger.
        if (stuckTicks > 20) return false;
        return switch (g.getType()) {
            case FARM, MINE, CHOP_WOOD, BUILD, GATHER_RESOURCES,
                 PATROL, EXPLORE, CRAFT, WORK, TRADE,
                 SLEEP,
                 SOCIALIZE, COURT, MARRY, GO_HOME, LEARN_SKILL, CELEBRATE,
                 HELP_FRIEND, CARE_FOR_CHILD,
                 PICK_UP_ITEMS -> true;
            default -> false;
        };
    }

}
