/*
 * Runs one villager's simulated mind each tick. The constructor builds subsystems that share a
 * single EmotionState, MemoryBank, SocialNetwork, inventory and SkillSystem, and tick() drives
 * them at staggered intervals under three distance levels. Beyond simulationDistance, only needs,
 * emotion decay, memory, social ticks and safety checks run. Between that and ACTIVE_DISTANCE,
 * family, following, building and gathering are added. Closer still, perception, planning, goal
 * execution, reflexes and the mood systems all run, and onTickException pauses the whole pipeline
 * with capped exponential backoff. The nameplate path derives a composure mask, eases it toward
 * the target, picks the strongest expressed emotion and writes a coloured name only when it
 * changes.
 */
package com.example.startermod.villager.brain;
import com.example.startermod.StarterMod;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.VillagerNames;
import com.example.startermod.villager.awareness.AwarenessSystem;
import com.example.startermod.villager.building.Blueprint;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.DramaDirector;
import com.example.startermod.villager.communication.SpeechBubbles;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.economy.EconomySystem;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionEngine;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.genetics.Genome;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.goals.GoalPlanner;
import com.example.startermod.villager.goals.HabitTracker;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.learning.LearningEngine;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.perception.StimulusType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.personality.Trait;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.social.HumanValueShift;
import com.example.startermod.villager.social.ReactionDivergence;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.society.SocietySystem;
import com.example.startermod.villager.village.Chronicle;
import com.example.startermod.villager.village.VillageManager;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2392;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3489;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4050;
import net.minecraft.class_4174;
import net.minecraft.class_5134;
import net.minecraft.class_9334;

/**
 * Holds all per-villager state. Package-private fields can be reached from the same-package
 * helpers (SurvivalReflexes, ConsolationBehavior, VillagerForaging), which receive this instance
 * when constructed.
 */
public class VillagerBrain {
    // Player following command
    /**
     * Null means not following; plan only walks to the player while this is set, following is
     * enabled in config and FEAR intensity is at most 0.7.
     *
     * Who this villager is walking beside, by choice (null = not following).
     *
     * UUID of the player being followed, or null. In the reduced-distance branch it is cleared as
     * soon as the player lookup fails any of its checks or the player is beyond
     * simulationDistance, and following does not resume on its own.
     */
    private UUID followingPlayer = null;

    // Core references
    /**
     * The villager this brain drives; every world, position and identity lookup in the class goes
     * through it.
     *
     * Subsystem fields are package-visible so that another villager's brain can read and change
     * them directly, as the social, trade and story code does.
     *
     * The entity this brain controls; every world query, navigation call and look-control call
     * goes through it.
     *
     * Package-private, so other classes in this package can read these collaborators directly.
     *
     * The villager this brain belongs to. Its UUID, world and position feed the reaction and
     * lookup methods, and its UUID also seeds the fallback genome.
     */
    final class_1646 villager;
    // Core internal systems
    /**
     * These fields are package-private so another VillagerBrain can read and change a neighbour's
     * needs, emotions, relationships and grudges directly, as tryShareFood and ambientSocialTick
     * do.
     *
     * Package-visible collaborators that the brain reads and drives each plan; the planning steps
     * below call them but never reassign them.
     *
     * Fields without the private modifier are package-private, so other classes in this package
     * can read and change them directly.
     *
     * Subsystems shared with the goal executors; the package-private ones are also reachable from
     * other classes in this package, such as ConsolationBehavior.
     *
     * Read by executeFlee, where a lower bravery gives a faster flight speed.
     *
     * fromNbt restores this before the brain is constructed, because the constructor takes it.
     * favoriteGift reads its traits.
     */
    final Personality personality;
    /**
     * Not final, because fromNbt may replace it and getGenome fills it in when it is still null.
     */
    private Genome genome;

    // Brain Systems
    /**
     * Package-visible, so other brains trigger emotions on it directly, as the food-sharing giver
     * does.
     */
    final EmotionState emotionState;
    /**
     * Private because only this class calls the engine, for stimulus appraisal and emotional
     * contagion.
     */
    private final EmotionEngine emotionEngine;
    final MemoryBank memoryBank;
    /**
     * Every working action adds a small satisfaction to this each tick it runs, for example 0.003
     * PURPOSE per building tick.
     */
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    final PerceptionSystem perception;
    private final LearningEngine learningEngine;
    /**
     * Receives context setters on every full plan and must get them before planNextGoal, which
     * reads that context.
     */
    private final GoalPlanner goalPlanner;
    /**
     * Although private, gossipWith reads other.knowledge directly, which Java allows between
     * instances of the same class.
     */
    private final KnowledgeSystem knowledge;

    // Extended Systems
    // Sub-systems
    /**
     * Other brains read countFood on this inventory and remove items from it directly while
     * sharing food.
     */
    final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem familySystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    // Consciousness systems
    /** Stress, fears, grief, grudges, and cathartic acts. */
    final PsychologySystem psychologySystem;
    private final SurvivalReflexes survival;
    /**
     * Consulted in plan for the CONSOLE branch; its currentTarget becomes the goal's "target"
     * context.
     *
     * Only its restUntil value is persisted by this class, under the consoleRestUntil key.
     */
    final ConsolationBehavior consolation;
    private final VillagerForaging foraging;
    private final VillagerSpeech speech;
    private final DailySchedule schedule;

    // Brain state
    /**
     * Read only as a modulo clock for throttling: repaths every 5th tick, fear every 40th and
     * particles every 50th.
     *
     * Drives every modulo throttle below (4, 5, 100, 500 and 600) and the slow turn of heading();
     * the methods shown only read it.
     */
    private int tickCounter = 0;
    /**
     * Set only as the last step of initialize(), so it stays false if an earlier step throws.
     *
     * Saved and restored exactly as stored. A brain loaded from a tag that lacks this key gets
     * whatever method_10577 returns for it.
     */
    private boolean initialized = false;
    // Current state
    /**
     * Null means no goal. executeCurrentGoal sets it to null when the goal expires or earns a
     * reward above 0.3, and may replace it with SLEEP or FIGHT before running it.
     *
     * breakAndFlee replaces whatever goal is here with a FLEE_DANGER goal at priority 1.4.
     *
     * Replaced outright by a FLEE_DANGER goal when the villager is scared; executeHelpFriend reads
     * its "target" context value.
     *
     * Set to null by stopFollowing when it holds a FOLLOW_PLAYER goal, so an ended outing does not
     * keep steering.
     *
     * Package-private so other classes in this package can set it. Outside the package it is read
     * through getCurrentGoal.
     */
    Goal currentGoal;
    /**
     * applyCooperationBonus compares this with equals, so two brains cooperate only when these
     * strings match exactly.
     *
     * Lower-case goal-type name, "idle" when there is no goal, or "weigh:A vs B" while a weigh
     * moment runs.
     *
     * Overwritten on every grounding pass and reset to "idle" when a stuck goal is abandoned, so
     * any value set elsewhere lasts at most until the next pass.
     *
     * Coarse activity label for the villager; "idle" by default.
     */
    private String currentState = "idle";
    // Last perception results
    /**
     * Starts as an empty list rather than null, so the planner gets a usable stimuli list even
     * before any stimuli are recorded.
     *
     * Starts as an empty list so that executeFlee can stream it before any stimulus has been
     * stored; it then finds no threat and relies on the remembered position.
     */
    private List<Stimulus> lastStimuli = Collections.emptyList();
    /**
     * Stores the nearest threat distance value from the previous scan; -1 means no threat was seen
     * then, which appraiseThreatTrend reads as nothing to compare against and nothing to be
     * relieved about.
     */
    private double lastThreatDist = -1;
    /**
     * Every random choice here comes from this: idle gaze timing, gaze target rolls and the
     * night-time upward glance.
     *
     * Used here only to vary the eating sound's pitch between 0.9 and 1.1.
     */
    private final Random rng;
    /** Habits formed from recurring committed goals; persisted. */
    private final HabitTracker habits = new HabitTracker(); // play habits
    /** Awareness-of-being-watched system. */
    private final AwarenessSystem awareness = new AwarenessSystem(); // soft awareness layer
    private int nearestPlayerCheck = 0;
    /**
     * Cached distance to the nearest player found within simulationDistance, or MAX_VALUE when
     * none was found. It is refreshed only when nearestPlayerCheck runs out and decides which tick
     * branch is taken.
     */
    private double nearestPlayerDist = Double.MAX_VALUE;

    // Phase offsets to stagger expensive ticks across villagers
    private int perceptionPhase = 0;
    /**
     * Ranges over 0..19 and is offset by 7 from the perception hash. A hash of 13, for example,
     * gives (13 + 7) mod 20 = 0.
     */
    private int planPhase = 0;

    // Generated name (set from naming system)
    /** Name the villager presents to others; persisted. null until assigned. */
    private String villagerName;

    // Unstuck handler: a villager that wants to move but stays in place tries to free itself
    // (breaking foliage, stepping up, climbing out of a pit, digging) and finally abandons the goal.
    private class_243 lastBodyPos;
    // Ticks without progress; past 20 a committed goal no longer holds against a challenger.
    /**
     * Counts consecutive ticks in which the villager wanted to move but moved less than 0.04
     * blocks. It resets to zero on real movement, when there is no wish to move, and in
     * abandonStuckGoal.
     */
    int stuckTicks;

    // Consecutive ticks spent standing in a hole well below the surrounding terrain (see inPit).
    private int pitRestTicks;
    // True only while the villager is genuinely occupied (eating/fighting/building/crafting/working/sparring).
    // currentState is a label, so movement logic must not rely on currentState alone.
    private boolean actuallyEngaged;

    /** The villager's baseline movement speed (captured once from the real attribute). */
    private double baseMoveSpeed = -1;
    private static final double VILLAGER_BASE_SPEED = 0.5;

    /** Was in combat last tick (to detect the combat→peace transition). */
    private boolean wasInCombat;

    // Until this game-time, a panic interrupts weighing.
    // Fear reaction: a threatened villager panics and flees until these ticks pass.
    /**
     * Game-time until which a villager stays panicked (sprints).
     *
     * Long.MIN_VALUE means never set, so any "until > now" comparison against world time reads as
     * expired.
     */
    private long panicUntil = Long.MIN_VALUE;
    // Until this game-time, the brain forces FLEE_DANGER.
    /** World-time until which a remembered threat location still drives the
     *  flee fallback when no threatening stimulus is perceived. */
    private long threatenedUntil = Long.MIN_VALUE;
    /**
     * Last remembered threat location for the flee fallback.
     *
     * Block position of the most recent threat; it stays null until the villager is first scared
     * or hit without fighting back.
     */
    private class_2338 lastThreatPos;
    // Capped-backoff state for tick() exceptions: consecutive failed passes push
    // the brain dormant for exponentially longer (20..640 ticks), a clean streak
    // resets it.
    private long brainPausedUntil = Long.MIN_VALUE;
    /**
     * Consecutive failures, capped at EXCEPTION_BACKOFF_STEPS. The pause is EXCEPTION_BASE_BACKOFF
     * shifted left by streak minus one.
     */
    private int exceptionStreak;
    private long lastExceptionTick = Long.MIN_VALUE;
    private static final long EXCEPTION_BASE_BACKOFF = 20;
    private static final int EXCEPTION_BACKOFF_STEPS = 6;
    /**
     * tick() zeroes the streak on the first unpaused tick that comes more than this many ticks
     * after lastExceptionTick.
     */
    private static final long EXCEPTION_STREAK_RESET = 200;
    /** Game-time until which a villager stays wary (sneaks). */
    // Game time until which the villager stays wary of a disliked player (set by reactToPlayerReputation).
    private long waryUntil = Long.MIN_VALUE;
    // Set when the brain deliberately holds the villager still (e.g. a weighing moment).
    // True while the villager is deliberately holding still; such a villager is not treated as stuck.
    // True while the villager is intentionally standing still, not because a
    // pathfinder gave up.
    /**
     * Reset to false at the start of every executeCurrentGoal call, so it only lasts for the tick
     * that sets it.
     *
     * Set true by the mourn, celebrate, wander-pause, idle-rest and confront paths when they keep
     * the villager still on purpose; these methods only ever set it to true, never back to false.
     */
    boolean intentionalStillness;

    // Fear-relief joy transition
    private boolean wasAfraid = false;
    // Private leak state — at most one leak per day
    // Persisted trait-leak state.
    private boolean leakArmed = false;
    /**
     * leakArmed, leakedToday and wasAsleepPhase form a small per-day state machine: once armed,
     * the villager stays armed until the sleep phase ends, and leakedToday blocks a second leak
     * until that same transition clears it.
     */
    private boolean leakedToday = false;
    // villager-age leak hold fence sentinel
    private int leakHoldUntilAge = Integer.MIN_VALUE;   // holds the nameplate mask to 0 while active
    /**
     * leakDayInit makes the first checkPrivateLeak call adopt the current sleep phase as
     * wasAsleepPhase, so a villager first seen mid-night is not treated as having just woken and
     * gets no sleep-quality check on that call.
     */
    private boolean leakDayInit = false;
    private boolean wasAsleepPhase = false;
    // Displayed-mood lag: the name tag eases toward the current composure
    // rather than snapping.
    private float displayMask = -1f;
    // "Weighing out loud" — a brief, visible reconsideration. When the planner's top two goals were close,
    // the villager looks back and forth between the two before committing, and can narrate the choice once.
    // A deliberate beat, not permanent indecision. See VillagerSpeech.isNarratable for which near-ties trigger.
    // end tick of the current weigh moment
    private long weighingUntil = Long.MIN_VALUE;
    /**
     * Derived from the same start tick as weighingUntil, so the first half of the beat looks at
     * the rejected goal and the second half looks at the chosen one.
     */
    // tick at which gaze flips from `other` to `chosen`
    private long weighingHalf = Long.MIN_VALUE;
    /**
     * Set only when a weigh ends, to 1200 ticks past that moment, so a new weigh cannot start
     * until then.
     */
    // no new weigh before this tick
    private long weighingThrottleUntil = Long.MIN_VALUE;
    // the goal we commit to
    private Goal.Type weighingChosen = null;
    // the near-tied goal we weigh against
    private Goal.Type weighingOther = null;
    // gaze point for the weighed-against goal
    // gaze point for the chosen goal
    private class_243 weighRefA = null, weighRefB = null;
    /**
     * Cleared in endWeighing whether or not narration happened, so one weigh never narrates twice.
     */
    // narrate the commit when it ends
    private boolean weighNarratePending = false;
    private static final float WEIGH_EPSILON = 0.02f;
    private static final long WEIGH_THROTTLE = 1200; // ~1/min
    private static final double WEIGH_WATCH_RANGE = 16.0;
    /**
     * Per player: slot 0 is the tick the click window opened, slot 1 is the number of clicks
     * counted in it.
     */
    private final Map<UUID, long[]> interactWindow = new HashMap<>();
    private static final long PESTER_WINDOW = 200; // ~10s

    /**
     * Counts finished idle strolls; executeIdleRest uses it to vary rest lengths and to space out
     * the occasional long rest.
     */
    private int idleCycle;
    /**
     * Calls left to stand still between wander legs in executeWander; each new leg resets it to a
     * value from 40 to 159.
     */
    private int wanderPauseTicks;
    // Remaining eating ticks, and a countdown decremented on every grounding pass.
    /**
     * Countdown for the eating animation; 0 = not eating.
     *
     * Remaining ticks of the current eating action; 0 when not eating.
     *
     * Positive while a meal is in progress; the active branch calls tickEating only then.
     */
    int eatingTicks;
    /** Phase (0-5) this villager's bites land on, so a crowd of eaters bites
     *  out of sync. */
    private int eatPhase = -1;
    /** One-shot stagger before this villager starts a meal, so eaters start
     *  one by one. -1 = not armed for the current meal. */
    private int mealStartDelay = -1;

    // Goal chaining: remembers the higher-level goal whose prerequisite sub-goal
    // is currently running, to detect re-derivation without constant re-speech.
    private Goal.Type chainGoalType;
    private String chainReason;
    /**
     * Only ever decremented by the grounding pass and never pushed below zero.
     *
     * While above zero, registerRegret does nothing; each regret that gets through sets it to
     * 1200.
     */
    private int regretCooldown;

    /** Ticks until the casual idle gaze re-targets. */
    private int gazeTimer;
    /** Point the casual idle gaze is settled on (null = body-direction look). */
    private class_243 gazeTarget;

    /**
     * Transient prioritized gaze state (reactive events take over briefly).
     *
     * A brief look-at target and its countdown; new glances are refused while the countdown is
     * above zero, so only one glance runs at a time.
     */
    private class_243 transientGazePoint;
    /**
     * Decremented once per updateNaturalLook call while positive; the transient point is used only
     * while this stays above zero.
     *
     * Re-armed to 2 on every weigh tick, so the gaze lapses quickly once ticking stops.
     *
     * executeFlee sets the point together with 8 ticks on every 18th tick of flight.
     */
    private int transientGazeTicks;

    /** Social gaze pin — a person to look at, even while standing still, so 1:1
     *  conversation doesn't read as cardboard villagers gazing at the floor. */
    private class_1297 socialLookTarget;
    /**
     * Set by lookAtSustained and counted down only in updateNaturalLook; reset to zero once the
     * target is null or fails its method_5805 check.
     */
    private int socialLookTicks;

    private class_2338 sleepBed;
    private int sleepBedCheck;
    /** When set, the next goal execution forces a SLEEP goal. */
    // debug/test hook
    private boolean forceGroundSleep;
    /**
     * idlePhaseTicks drops by one on every executeIdleRest call and times both phases; idleMoving
     * tells whether the phase is a stroll (started at 120) or a rest; idleAnchor holds the stroll
     * target.
     */
    private int idlePhaseTicks;
    private boolean idleMoving;
    private class_243 idleAnchor;
    private double idleStrollAngle;

    /**
     * All intervals are in ticks at 20 per second. Cadences compared against perceptionPhase or
     * planPhase instead of 0 still fire once per interval, but on villager-specific ticks.
     */
    private static final int PERCEPTION_INTERVAL = 5;
    private static final int PLANNING_INTERVAL = 20;     // 1 sec
    private static final int MEMORY_INTERVAL = 600;      // 30 sec
    private static final int SOCIAL_INTERVAL = 200;      // 10 sec
    private static final int FAMILY_INTERVAL = 40;       // 2 sec
    private static final int ITEM_SCAN_INTERVAL = 30;    // 1.5 sec
    private static final int ROLE_CHECK_INTERVAL = 2400;  // 2 min
    private static final int PSYCHOLOGY_INTERVAL = 10;    // 0.5 sec
    private static final int MILITARY_INTERVAL = 5;       // 0.25 sec
    private static final int EMOTION_DECAY_INTERVAL = 100; // 5 sec
    /**
     * Boundary between the reduced and full branches. The full branch also needs the player within
     * simulationDistance, so a configured simulationDistance below 48 leaves the reduced band
     * empty.
     */
    private static final double ACTIVE_DISTANCE = 48.0;   // full ticking
    static final int EAT_TICKS = 50;
    private static final int CHEW_INTERVAL = 6;
    private static final int MAX_CONCURRENT_BUILDS = 2;
    private static final int MAX_AUDIBLE_EATERS = 3;
    private static final int MEAL_STAGGER_WINDOW = 50;

    /**
     * Seeds the randomizer from the UUID hash, so the randomness Personality.randomize draws
     * depends only on the villager's UUID.
     */
    public VillagerBrain(class_1646 villager) {
        this(villager, Personality.randomize(new Random(villager.method_5667().hashCode())));
    }

    /**
     * Every seed and phase comes from the UUID: rng from the high bits, speech from the low bits,
     * schedule and phases from the hash. Subsystems receive the same shared instances, so each
     * shared object must be assigned before any system that takes it is built.
     */
    public VillagerBrain(class_1646 villager, Personality personality) {
        this.villager = villager;
        this.rng = new Random(villager.method_5667().getMostSignificantBits());
        this.perceptionPhase = Math.floorMod(villager.method_5667().hashCode(), PERCEPTION_INTERVAL);
        this.planPhase = Math.floorMod(villager.method_5667().hashCode() + 7, PLANNING_INTERVAL);
        this.personality = personality;
        this.emotionState = new EmotionState();
        this.emotionEngine = new EmotionEngine(emotionState, personality);
        this.memoryBank = new MemoryBank();
        this.needSystem = new NeedSystem(personality);
        this.socialNetwork = new SocialNetwork();
        this.perception = new PerceptionSystem(villager);
        this.learningEngine = new LearningEngine();
        this.goalPlanner = new GoalPlanner(personality);
        this.goalPlanner.setLearning(learningEngine, this::situationLabel);

        // baseline trust toward strangers, from personality
        float baseTrust = 0f;
        // Agreeableness above 0.6 gives +0.05. Agreeableness below 0.3 together with neuroticism
        // above 0.6 gives -0.10, and everything else stays 0. For example, agreeableness 0.2 with
        // neuroticism 0.7 gives -0.10, while 0.2 with 0.5 gives 0.
        if (personality.getAgreeableness() > 0.6f) baseTrust = 0.05f;
        else if (personality.getAgreeableness() < 0.3f && personality.getNeuroticism() > 0.6f) baseTrust = -0.10f;
        this.socialNetwork.setStrangerBaseTrust(baseTrust);

        this.inventory = new VillagerInventory(villager);
        this.skillSystem = new SkillSystem(personality);
        this.buildingSystem = new BuildingSystem(villager, inventory, skillSystem);
        this.combatSystem = new CombatSystem(villager, inventory, skillSystem, personality);
        this.gatheringSystem = new GatheringSystem(villager, inventory, skillSystem, memoryBank);
        this.familySystem = new FamilySystem(villager, personality, socialNetwork, emotionState);
        this.militarySystem = new MilitarySystem(villager, skillSystem, inventory);
        this.economySystem = new EconomySystem(villager, inventory, skillSystem);
        this.psychologySystem = new PsychologySystem(personality, emotionState);
        this.speech = new VillagerSpeech(villager.method_5667().getLeastSignificantBits());
        this.schedule = new DailySchedule(personality, villager.method_5667().hashCode());
        this.knowledge = new KnowledgeSystem();
        // Created last, once every field they can reach through this has been assigned.
        this.survival = new SurvivalReflexes(this);
        this.consolation = new ConsolationBehavior(this);
        this.foraging = new VillagerForaging(this);
    }

    /** Backoff + recovery for the tick pipeline's exception isolation. Clears the
     *  active goal and stops navigation so the villager doesn't stand frozen mid-
     *  task for the whole pause window. */
    public void onTickException() {
        // Falls back to time 0 when the world is null, so the pause is then measured from 0. For
        // example, a third consecutive failure at time 1000 sets brainPausedUntil to 1000 + (20 <<
        // 2) = 1080.
        long now = villager.method_37908() != null ? villager.method_37908().method_8510() : 0L;
        exceptionStreak = Math.min(exceptionStreak + 1, EXCEPTION_BACKOFF_STEPS);
        brainPausedUntil = now + (EXCEPTION_BASE_BACKOFF << (exceptionStreak - 1));
        lastExceptionTick = now;
        // Drops the gathering task, the goal and navigation so that when the pause ends, planning
        // starts from idle instead of resuming the task that threw.
        try {
            if (gatheringSystem != null) gatheringSystem.stopTask();
            currentGoal = null;
            currentState = "idle";
            if (villager.method_5942() != null) villager.method_5942().method_6340();
        } catch (Throwable ignored) {
            // recovery itself must never throw
        }
    }

    /** Debug knob: overrides the measured player-distance used for LOD. < 0 = real. */
    public double debugLodDistOverride = -1;

    /**
     * Runs the whole pipeline for one tick and returns early when method_8608 is true or the mod
     * is disabled. tickCounter still advances while the brain is paused by backoff, so the modulo
     * cadences keep their spacing across a pause.
     */
    public void tick() {
        if (villager.method_37908().method_8608()) return;
        // Master on/off toggle: gates the entire simulation.
        if (!SapienceConfig.get().enabled) return;

        // Lazy setup runs on the first tick that passes the side check and the enabled toggle,
        // before the backoff check.
        if (!initialized) {
            initialize();
        }

        tickCounter++;

        // tick() exception backoff: while paused, drive nothing.
        long worldNow = villager.method_37908().method_8510();
        // Compared with world time rather than tickCounter, so the pause length is measured in
        // world ticks.
        if (brainPausedUntil > worldNow) return;
        // A clean stretch forgives the streak.
        if (exceptionStreak > 0 && worldNow - lastExceptionTick > EXCEPTION_STREAK_RESET) {
            exceptionStreak = 0;
        }

        //——— LOD: cache nearest player distance (recomputed less often in performance mode)
        if (--nearestPlayerCheck <= 0) {
            nearestPlayerCheck = SapienceConfig.get().performanceMode ? 80 : 40;
            double sim = SapienceConfig.get().simulationDistance;
            class_1657 near = villager.method_37908().method_18460(villager, sim);
            nearestPlayerDist = near != null ? villager.method_5739(near) : Double.MAX_VALUE;
        }
        // Force-simulate override: pretend the nearest player is at distance 0 so the
        // brain stays in the full path regardless of actual distance.
        if (SapienceConfig.get().forceActive) nearestPlayerDist = 0;
        // Applied after forceActive, so a non-negative debug value overrides both the measured
        // distance and forceActive.
        if (debugLodDistOverride >= 0) nearestPlayerDist = debugLodDistOverride;

        //——— Background LOD: needs + memory + social simulation only —————
        if (nearestPlayerDist > SapienceConfig.get().simulationDistance) {
            needSystem.tick();
            if (tickCounter % EMOTION_DECAY_INTERVAL == 0) emotionEngine.tick();
            if (tickCounter % MEMORY_INTERVAL == 0) { memoryBank.consolidate(); memoryBank.tick(); }
            if (tickCounter % SOCIAL_INTERVAL == 0) socialNetwork.tick(villager.method_37908().method_8510());
            clearStuckCombat();
            if (villager.method_5799()) survival.avoidDrowning();
            clampRunawaySpeed();
            return;
        }

        //——— Within simulation distance: needs, emotion, speech, schedule, psychology
        needSystem.tick();
        // emotion decay every 5s
        if (tickCounter % EMOTION_DECAY_INTERVAL == 0) emotionEngine.tick();
        speech.tick();
        // Uses worldNow, the value read before the distance checks, so it matches the time the
        // backoff test saw.
        gatheringSystem.clearStaleBreak(worldNow);
        schedule.update(villager.method_37908().method_8532());
        if (tickCounter % PSYCHOLOGY_INTERVAL == 0) {
            psychologySystem.tick();
        }

        boolean farAway = nearestPlayerDist > ACTIVE_DISTANCE;

        // Beyond active distance: only the cheap, long-interval systems run.
        if (farAway) {
            if (tickCounter % FAMILY_INTERVAL == 0 && SapienceConfig.get().enableMarriage) familySystem.tick();
            if (tickCounter % MEMORY_INTERVAL == 0) { memoryBank.consolidate(); memoryBank.tick(); }
            if (tickCounter % SOCIAL_INTERVAL == 0) socialNetwork.tick(villager.method_37908().method_8510());
            // Keep following a player within simulation distance; re-path every 5 ticks.
            if (followingPlayer != null && SapienceConfig.get().enableFollowing) {
                // Re-paths only every fifth tick, at speed 1.4. A single failed check drops
                // followingPlayer for good.
                class_1657 fp = villager.method_37908().method_18470(followingPlayer);
                if (fp != null && fp.method_5805() && fp.method_37908() == villager.method_37908()
                        && villager.method_5739(fp) <= SapienceConfig.get().simulationDistance) {
                    if (tickCounter % 5 == 0) villager.method_5942().method_6335(fp, 1.4);
                } else {
                    followingPlayer = null;
                }
            }
            // Building and gathering keep going at a slower rate while not following.
            if (buildingSystem.isBuilding() && followingPlayer == null && tickCounter % 2 == 0) {
                executeBuild();
            }
            if (gatheringSystem.isWorking() && followingPlayer == null && tickCounter % 2 == 0) {
                gatheringSystem.tick();
            }
            clearStuckCombat();
            if (villager.method_5799()) survival.avoidDrowning();
            clampRunawaySpeed();
            return;
        }

        //——— Active mode (< 48 blocks) ——————————————————————————————

        // Military updates
        if (tickCounter % MILITARY_INTERVAL == 0) {
            militarySystem.tick();
        }

        // Perception (every 5 ticks)
        if (tickCounter % PERCEPTION_INTERVAL == perceptionPhase) {
            lastStimuli = perception.perceive(socialNetwork);
            processStimuli(lastStimuli);
            spreadEmotions();
        }

        // Planning (every 20 ticks)
        if (tickCounter % PLANNING_INTERVAL == planPhase) {
            plan();
        }
        // Refresh the gene-colour tint on the planning cadence when enabled.
        if (SapienceConfig.get().enableGeneColors && tickCounter % PLANNING_INTERVAL == planPhase
                && villager instanceof ISmartVillager isv) {
            isv.setSapienceGenes(getGenome().packColor());
        }

        // Goal execution follows planning and look updates in the same tick, and eating, grounding
        // and survival reflexes come after it, so the reflexes act on the state the goal left
        // behind.
        updateNaturalLook();

        // Execute current goal
        executeCurrentGoal();

        // Keep the meal ticking while eating.
        if (eatingTicks > 0) {
            tickEating();
        }

        updateGrounding();

        // Survival reflexes run every tick.
        survival.avoidDrowning();
        survival.avoidFire();
        survival.rescueFromVoid();
        reactToPlayerReputation();
        survival.handleDoors();

        clampRunawaySpeed();

        // Family updates (every 2 seconds)
        if (tickCounter % FAMILY_INTERVAL == 0 && SapienceConfig.get().enableMarriage) {
            familySystem.tick();
        }

        // Item pickup (every 1.5 seconds)
        if (tickCounter % ITEM_SCAN_INTERVAL == perceptionPhase) {
            scanForItems();
        }

        // Needs both the config switch and speech.readyToSpeak(), and passes the current goal,
        // state and engagement flag as context.
        if (SapienceConfig.get().enableSpeech && speech.readyToSpeak()) {
            speech.speak(villager, emotionState, currentGoal, needSystem, personality,
                    skillSystem, familySystem, actuallyEngaged, currentState, psychologySystem,
                    strongestNamedDead(),
                    masterEpithet());
        }

        // Memory consolidation (every 30 seconds)
        if (tickCounter % MEMORY_INTERVAL == 0) {
            memoryBank.consolidate();
            memoryBank.tick();
        }

        // Social simulation (every 10 seconds)
        if (tickCounter % SOCIAL_INTERVAL == 0) {
            socialNetwork.tick(villager.method_37908().method_8510());
            // relationship-tier crossings → HumanValueShift
            if (villager.method_37908() instanceof class_3218 sw) {
                for (SocialNetwork.TierShift s : socialNetwork.drainTierShifts()) {
                    HumanValueShift.relationshipTier(sw, villager, s.otherId(), s.from(), s.to());
                }
            }
        }

        // Knowledge decay (every 10 seconds)
        if (tickCounter % 200 == 0) {
            knowledge.decay();
        }

        // Role check (every 2 minutes)
        if (tickCounter % ROLE_CHECK_INTERVAL == 0) {
            // Every 2400 ticks, VillageManager's shared instance chooses a role from this whole
            // brain and records it under the villager's UUID.
            VillageManager.VillageRole role = VillageManager.getInstance().determineOptimalRole(this);
            VillageManager.getInstance().assignRole(villager.method_5667(), role);
        }

        // emotional life
        if (tickCounter % 100 == 0) {
            updateEmotionalLife();
        }
        // missing someone
        if (tickCounter % 6000 == 0) {
            missSomeone();
        }

        // body state
        if (tickCounter % 10 == 0) {
            updateBodyState();
        }
        // mood nameplate, refreshed once a second
        if (tickCounter % 20 == 0) {
            updateNameplate();
        }

        // trait reinforcement
        if (tickCounter % 600 == 0) {
            checkTraitShift();
        }
        // bond milestones
        if (tickCounter % 600 == 0) {
            checkBondMilestones();
        }
        // skill mastery
        if (tickCounter % 600 == 0) {
            checkSkillMastery();
        }
        // Relief and private-leak checks run once a second, on the same tick as the nameplate
        // refresh.
        if (tickCounter % 20 == 0) {
            checkRelief();
        }
        if (tickCounter % 20 == 0) {
            checkPrivateLeak();
        }
        // Hiding it has a cost: burying strong emotion over time is stressful.
        if (tickCounter % 100 == 0) {
            checkEmotionalLabor();
        }
        // voluntary food sharing
        if (tickCounter % 200 == 0) {
            tryShareFood();
        }
        // light ambient social
        if (tickCounter % 120 == perceptionPhase) {
            ambientSocialTick();
        }
        // soft awareness of nearby players
        if (tickCounter % 10 == 0) {
            updateAwareness();
        }
    }

    // Last nameplate key (colour + name) so the refresh is a no-op while unchanged.
    private String lastNameplateKey = null;
    /** The last string we wrote into the nameplate. */
    private String lastSetPlainName = null;
    /**
     * When true, applyName returns at once, so a player-given name is never replaced by the
     * generated one.
     *
     * Whether the player gave this villager its name; persisted.
     *
     * Latched once the villager's plain-text nameplate stops matching what we last
     * wrote — i.e. a player re-named them. From then on we leave the name alone.
     */
    private boolean playerNamed = false;

    /**
     * Writes the villager's name coloured by its displayed mood, skipping the
     * write while the colour and name are unchanged.
     */
    private void updateNameplate() {
        // Does nothing unless alwaysShowNames is on, leaving the name and its visibility untouched
        // otherwise.
        if (!SapienceConfig.get().alwaysShowNames) return; // Respect Minecraft's default unless explicitly enabled

        // If the villager has no name, we do not select it or make it visible.
        if (villagerName == null || villagerName.isBlank()) {
            return;
        }

        // Detect a player rename as the plain-text nameplate differing from what
        // we last wrote, and back off permanently.
        if (!playerNamed) {
            // lastSetPlainName is null until the first write, so no name present before that is
            // ever treated as a player rename.
            if (lastSetPlainName != null) {
                class_2561 cn = villager.method_5797();
                if (cn != null && !cn.getString().equals(lastSetPlainName)) playerNamed = true;
            }
        }
        // Nothing here resets playerNamed, so after a detected rename every later refresh returns
        // at this point.
        if (playerNamed) return;

        // Ease the displayed mask toward composure unless a leak holds it at zero.
        if (villager.field_6012 >= leakHoldUntilAge) {
            float target = composure();
            displayMask = displayMask < 0f ? target : class_3532.method_16439(0.35f, displayMask, target);
        }
        // The emotion with the highest expressed intensity is the displayed mood.
        class_124 color = moodColor();
        String name = displayName();

        // The key joins the colour name and the text, so a change in either causes exactly one
        // write, and an unchanged mood costs only a string compare.
        String key = color.name() + "|" + name;
        if (key.equals(lastNameplateKey)) return; // unchanged — don't re-draw
        lastNameplateKey = key;

        // The written text is recorded so the next refresh can compare it with the current name to
        // detect a rename.
        villager.method_5665(class_2561.method_43470(name).method_27692(color));
        lastSetPlainName = name;
        villager.method_5880(true);// Forcibly show the name label so players can see it via vanilla mechanics.
    }

    /** {@link #moodColorFor} over the current emotions. */
    private class_124 moodColor() {
        // While a leak holds, the mask is 0 so the true mood shows.
        float mask = villager.field_6012 < leakHoldUntilAge ? 0f
                : (displayMask < 0f ? composure() : displayMask);
        // The mask is 0 during a leak, otherwise the eased displayMask, or raw composure before
        // any easing (displayMask still -1). Only a strictly larger value replaces best, so ties
        // keep the earlier emotion in Emotion order. A maximum not above 0.05 passes null and
        // yields the default colour.
        Emotion best = null;
        float bestExpressed = 0f;
        for (Emotion e : Emotion.values()) {
            float expressed = EmotionState.expressedIntensity(e, emotionState.getIntensity(e), mask);
            if (expressed > bestExpressed) {
                bestExpressed = expressed;
                best = e;
            }
        }
        return moodColorFor(bestExpressed > 0.05f ? best : null, bestExpressed);
    }

    /** Current composure: willpower, conscientiousness and pride, scaled by how
     *  public the spot is (nearby players and villagers). */
    private float composure() {
        // Each player within 12 blocks adds 1 - d/12, and each cached nearby villager adds 0.125,
        // counting at most four; the sum is capped at 1. For example, one player at 6 blocks (0.5)
        // plus two villagers (0.25) gives 0.75.
        float playerPublicness = 0f;
        for (class_1657 p : perception.getNearbyPlayers(12.0)) {
            playerPublicness += (float) Math.max(0.0, 1.0 - villager.method_5739(p) / 12.0);
        }
        int villagers = perception.getCachedNearbyVillagers().size();
        float publicness = Math.min(1.0f, playerPublicness + Math.min(villagers, 4) * 0.125f);
        return composureFrom(psychologySystem.getWillpower(), personality.getConscientiousness(),
                psychologySystem.getPride(), publicness);
    }

    /** PURE: composure from traits, clamped to 0..1 and scaled by publicness. */
    public static float composureFrom(float willpower, float conscientiousness, float pride, float publicness) {
        // Pride is centred on 0.5, so low pride lowers composure. Willpower, conscientiousness and
        // pride all at 0.5 give 0.15 + 0.225 + 0 + 0.15 = 0.525, or about 0.39 at publicness 0.75.
        // With nobody nearby, publicness 0 makes composure 0 and the mood shows unmasked.
        float base = 0.15f + 0.45f * willpower + 0.3f * conscientiousness + 0.3f * (pride - 0.5f);
        base = Math.max(0.0f, Math.min(1.0f, base));
        return base * Math.max(0.0f, Math.min(1.0f, publicness));
    }

    private void checkEmotionalLabor() {
        // Only fear and sadness count, whichever is stronger.
        float feltNeg = Math.max(emotionState.getIntensity(Emotion.FEAR), emotionState.getIntensity(Emotion.SADNESS));
        float charge = emotionalLaborCharge(feltNeg, composure());
        if (charge > 0f) {
            psychologySystem.addStress(charge);
        }
    }

    /** PURE: stress charged for masking strong negative feeling under high composure. */
    public static float emotionalLaborCharge(float feltNeg, float composure) {
        // Both thresholds are exclusive: felt 0.35 or composure 0.3 charges nothing. Felt 0.8 with
        // composure 0.5 adds 0.8 × 0.5 × 0.02 = 0.008 stress per check, and checks come every 100
        // ticks.
        if (feltNeg <= 0.35f || composure <= 0.3f) return 0f;
        return feltNeg * composure * 0.02f;
    }

    /** PURE: maps the dominant expressed emotion to a nameplate colour; white
     *  when there is none or it is below the public-read threshold. */
    public static class_124 moodColorFor(Emotion d, float intensity) {
        // Intensity below 0.45 falls back to the default colour, even when moodColor found a
        // dominant emotion above 0.05.
        final float PUBLIC_READ = 0.45f;
        if (d == null || intensity < PUBLIC_READ) return class_124.field_1068;
        return switch (d) {
            case JOY, TRUST -> class_124.field_1060;      // green
            case ANGER -> class_124.field_1061;           // red
            case SADNESS -> class_124.field_1080;         // gray
            case FEAR -> class_124.field_1054;            // yellow
            case DISGUST -> class_124.field_1077;         // dark green
            case SURPRISE -> class_124.field_1075;        // aqua
            case ANTICIPATION -> class_124.field_1065;    // gold
            default -> class_124.field_1068;
        };
    }

    /**
     * Both bounds are strict: agreeableness of exactly 0.35, or a grudge of exactly 0.85, refuses.
     */
    public static boolean apologyAccepted(float agreeableness, float grudge) {
        return agreeableness > 0.35f && grudge < 0.85f;
    }

    /**
     * Needs a disposition above 0.55 and a grudge below 0.15, both strict.
     */
    public static boolean eligibleToFollow(float disposition, float grudge) {
        return disposition > 0.55f && grudge < 0.15f;
    }

    /** Incident severity for a hit, scaled 0..1; a betrayal cuts deeper. */
    public static float hitTraumaSeverity(float amount, boolean betrayal) {
        // Without betrayal, 10 damage reaches full severity; with betrayal about 5.56 does. For
        // example, 4 damage gives 0.4, or 0.72 as a betrayal.
        return Math.min(1.0f, amount / 10.0f * (betrayal ? 1.8f : 1.0f));
    }

    /** The grudge a hit leaves, scaled 0..1. */
    public static float blowGrudge(float amount) {
        // For example, 4 damage gives 0.5, and 8 or more saturates at 1.
        return Math.min(1.0f, amount / 8.0f);
    }

    /** Bond tier from disposition: 0 = stranger, 1 = above 0.3, 2 = above 0.6. */
    public static int bondTier(float disposition) {
        // Bounds are exclusive: exactly 0.6 is tier 1 and exactly 0.3 is tier 0.
        return disposition > 0.6f ? 2 : disposition > 0.3f ? 1 : 0;
    }

    /*
     * Runs one villager's per-tick AI: it turns emotions, needs, personality and surroundings into
     * visible behaviour. Body-state logic folds emotion, mood, schedule, rest and health into a
     * clamped speed multiplier, a sprint or crouch pose, and a performance value shared by gathering
     * and combat, then picks the held item. Gaze logic ranks looks in a fixed order: a pinned social
     * look, then a transient look, then a timer-driven idle gaze. Social routines fetch neighbouring
     * brains through SmartVillagerManager and change those neighbours' fields directly for food
     * sharing, relationships, grudges and gossip. Awareness reacts to players staring at the villager
     * and gates occasional introspection.
     */
    /*
     * The brain of a villager — integrates all systems into a cohesive AI.
     */

    /**
     * Drive the villager's movement speed + held-item pose from its emotions,
     * needs, schedule, and condition. This is what makes a villager hustle when
     * excited, slouch when miserable, and slow down when tired or hurt — instead
     * of every villager walking at one mindless fixed pace.
     */
    private void updateBodyState() {
        // Without this attribute nothing below runs, so a null return also skips the performance
        // modifiers and the held-item update.
        class_1324 attr = villager.method_5996(class_5134.field_23719);
        if (attr == null) return;
        // -1 marks "not captured yet". Capturing once means every later multiplier scales the same
        // stored base rather than an already scaled value; e.g. a read of 0.7 is stored as 0.5,
        // while 0.3 stays 0.3.
        if (baseMoveSpeed < 0) {
            // Capture the base pace once, clamped to a sane walking speed.
            baseMoveSpeed = Math.min(attr.method_6201(), VILLAGER_BASE_SPEED);
        }

        // Combat → peace transition: when a fight ends, look ahead along the
        // body's facing instead of staying fixed on the old target.
        boolean inCombatNow = combatSystem.isInCombat();
        // Runs only on the call where combat has just ended; the look point is 4 units ahead along
        // the method_36454 angle, with -sin for x and +cos for z.
        if (wasInCombat && !inCombatNow) {
            double yawR = Math.toRadians(villager.method_36454());
            villager.method_5988().method_20248(
                    villager.method_23317() - Math.sin(yawR) * 4.0,
                    villager.method_23320(),
                    villager.method_23321() + Math.cos(yawR) * 4.0);
        }
        // Stored after the check so the transition is seen exactly once.
        wasInCombat = inCombatNow;

        // --- emotion → pace ---
        float mult = 1.0f;
        Emotion dom = emotionState.getDominantEmotion();
        // Emotion changes pace only when the dominant one's intensity exceeds 0.30; otherwise mult
        // stays at 1.0.
        if (dom != null && emotionState.getIntensity(dom) > 0.30f) {
            mult = switch (dom) {
                case JOY -> 1.10f;
                case ANGER -> 1.05f;
                case SADNESS -> 0.85f;
                case FEAR -> 1.15f;
                default -> 1.0f;
            };
        }
        // Chronic mood bends the baseline a little (dark mood drags, light mood lifts).
        float chronicSad = emotionState.getMood(Emotion.SADNESS);
        float chronicJoy = emotionState.getMood(Emotion.JOY);
        // E.g. a sadness mood of 0.4 and a joy mood of 0.2 give 1 - 0.06 + 0.01 = 0.95.
        mult *= 1.0f - chronicSad * 0.15f + chronicJoy * 0.05f;
        // Schedule: low-activity periods slow the pace.
        mult *= class_3532.method_16439(schedule.getActivityModifier(), 0.8f, 1.0f);
        // A tired or badly hurt villager drags along.
        float restSat = needSystem.getSatisfaction(NeedType.REST);
        // Below half rest the factor runs from 0.7 at zero to 1.0 at 0.5, so it meets the unscaled
        // case without a jump; e.g. 0.25 gives 0.85.
        if (restSat < 0.5f) mult *= 0.7f + restSat * 0.6f;
        // Only used below 0.5, where 0.55 + hpFrac * 0.9 runs from 0.55 at zero to 1.0 at 0.5;
        // e.g. 0.2 gives 0.73.
        float hpFrac = villager.method_6032() / villager.method_6063();
        if (hpFrac < 0.5f) mult *= 0.55f + hpFrac * 0.9f;
        // Breathing-style gentle variation: a slow wave, phase-shifted per villager
        // by their UUID so a crowd never pulses in lock-step. Cheap (a few mults),
        // and makes idle motion read as alive rather than perfectly still.
        double phase = (villager.method_5667().hashCode() & 0xffff) * 1.3;
        double breath = 0.5 + 0.5 * Math.sin(phase + tickCounter * 0.03);
        // breath lies in 0..1, so this factor swings between 0.94 and 1.06.
        mult *= 0.94f + 0.12f * (float) breath;

        // Combat and panic keep the pace in a narrow band; otherwise a wider range.
        long now = villager.method_37908().method_8510();
        // panicUntil starts at Long.MIN_VALUE, so a villager never counts as panicking until
        // something sets it to a later time.
        boolean panicking = panicUntil > now;
        if (combatSystem.isInCombat() || panicking) {
            // E.g. a tired, hurt multiplier of 0.5 is raised to 0.8 here but stays 0.5 outside
            // combat and panic; an excited 1.3 drops to 1.1 here.
            mult = Math.max(0.8f, Math.min(1.1f, mult));
        } else {
            mult = Math.max(0.45f, Math.min(1.4f, mult));
        }

        // The stored base is always what gets scaled, so the applied value stays within 0.45 to
        // 1.4 times that base.
        attr.method_6192(baseMoveSpeed * mult);

        // Sprint while panicking, crouch while quietly wary (not during combat).
        if (!combatSystem.isInCombat()) {
            // Outside combat, panic drives method_5728 and wariness drives method_5660. The two
            // are never on together, because wariness requires not panicking. In combat both are
            // left as they are.
            villager.method_5728(panicking);
            villager.method_5660(!panicking && waryUntil > now);
        }

        // --- functional competence ---
        // Feed a body×mind competence into the actual success rates, so a tired,
        // hurt or sad villager gathers slower and lands fewer blows.
        float perf = (0.7f + restSat * 0.3f)
                * (hpFrac < 0.3f ? 0.5f : 1.0f)
                * (1.0f - chronicSad * 0.2f);
        // Both systems get the same value; e.g. rest 0.5, health 0.25 and a sadness mood of 0.5
        // give 0.85 * 0.5 * 0.9 ≈ 0.38, while a rested, healthy, unsad villager gets 1.0.
        gatheringSystem.setPerformanceModifier(perf);
        combatSystem.setPerformanceModifier(perf);

        // Runs last and only when the attribute check above passed.
        updateHeldItemVisual();
    }

    /**
     * Leaves combat once the current target is missing, dead or removed, so the
     * villager isn't stuck fighting nothing.
     */
    private void clearStuckCombat() {
        if (!combatSystem.isInCombat()) return;
        class_1309 target = combatSystem.getCurrentTarget();
        // Null is tested first, so the two status calls never run on a missing target; any of the
        // three conditions ends combat.
        if (target == null || !target.method_5805() || target.method_31481()) {
            combatSystem.exitCombat();
        }
    }

    /**
     * Keep the held item in sync with what the villager is *doing*, so a worker
     * visibly carries a pickaxe/axe/hoe and a guard a weapon — instead of an
     * empty-handed villager "farming" or "mining". Combat owns the hand while
     * it's active, so we never stomp it there.
     */
    private void updateHeldItemVisual() {
        // Needs both combat and a current target; in combat with no target, the hand is still
        // managed below.
        if (combatSystem.isInCombat() && combatSystem.getCurrentTarget() != null) return;
        // While actually eating, the eating system owns the hand — don't swap it
        // back to a tool mid-bite.
        if (eatingTicks > 0) return;

        // Defaults to the empty stack, so an idle villager that isn't on patrol or guard duty has
        // its hand cleared.
        class_1799 desired = class_1799.field_8037;
        if (gatheringSystem.isWorking()) {
            desired = switch (gatheringSystem.getCurrentTask()) {
                // Each list is tried in order and the first item carried wins; if none is carried,
                // the hand is emptied even though the villager is working.
                case MINING -> firstHeld(class_1802.field_22024, class_1802.field_8377,
                        class_1802.field_8403, class_1802.field_8387, class_1802.field_8647);
                case WOODCUTTING -> firstHeld(class_1802.field_22025, class_1802.field_8556,
                        class_1802.field_8475, class_1802.field_8062, class_1802.field_8406);
                case FARMING -> firstHeld(class_1802.field_22026, class_1802.field_8527,
                        class_1802.field_8609, class_1802.field_8431, class_1802.field_8167);
                default -> class_1799.field_8037;
            };
        } else {
            // Only PATROL and GUARD_POST show a weapon; any other assignment leaves desired empty.
            MilitarySystem.Assignment a = militarySystem.getAssignment();
            if (a == MilitarySystem.Assignment.PATROL || a == MilitarySystem.Assignment.GUARD_POST) {
                class_1799 w = inventory.getBestWeapon();
                // A new stack built from just the weapon's item is equipped, not the inventory's
                // own stack.
                if (!w.method_7960()) desired = new class_1799(w.method_7909());
            }
        }

        // Items are compared, not counts or other stack data, so an unchanged choice isn't
        // re-equipped on every call.
        class_1799 current = villager.method_6118(class_1304.field_6173);
        if (desired.method_7960()) {
            // Only strip the hand when it isn't already empty.
            if (!current.method_7960()) villager.method_5673(class_1304.field_6173, class_1799.field_8037);
        } else if (current.method_7960() || current.method_7909() != desired.method_7909()) {
            // Swapped only when the hand is empty or holds a different item.
            villager.method_5673(class_1304.field_6173, desired);
        }
    }

    /** The first of the given items the villager actually carries, as a stack. */
    private class_1799 firstHeld(class_1792... options) {
        // Argument order is preference order; the empty stack comes back when nothing matches or
        // no options are given.
        for (class_1792 o : options) if (inventory.hasItem(o)) return new class_1799(o);
        return class_1799.field_8037;
    }

    /**
     * Casual idle gaze so villagers look around like living creatures rather than
     * staring at the floor. Skipped while fighting, eating, sleeping, working,
     * building or crafting so it can't fight those looks.
     */
    private void updateNaturalLook() {
        // These early returns also skip the social and transient countdowns, so those timers pause
        // and resume once the activity ends.
        if (combatSystem.isInCombat() || eatingTicks > 0 || villager.method_6113()) return;
        if (gatheringSystem.isWorking() || buildingSystem.isBuilding() || economySystem.isCrafting()) return;
        // Pinned social gaze wins over idle wandering.
        if (socialLookTicks > 0 && socialLookTarget != null && socialLookTarget.method_5805()) {
            socialLookTicks--;
            villager.method_5988().method_6230(socialLookTarget.method_23317(),
                    socialLookTarget.method_23320(), socialLookTarget.method_23321(), 18f, 18f);
            return;
        }
        // Reaching here means the pin expired or its target vanished; clearing the counter stops a
        // stale pin from coming back later.
        socialLookTicks = 0;
        // The transient look ranks between the social pin and idle gaze.
        if (transientGazeTicks > 0 && transientGazePoint != null) {
            transientGazeTicks--;
            villager.method_5988().method_6230(transientGazePoint.field_1352,
                    transientGazePoint.field_1351, transientGazePoint.field_1350, 28f, 28f);
            return;
        }

        // Pre-decrement: gazeTimer starts at 0, so the first call picks a target right away.
        if (--gazeTimer <= 0) {
            // More curious / extraverted villagers glance around more often.
            float liveliness = 0.5f + personality.getCuriosity() * 0.3f + personality.getExtraversion() * 0.2f;
            // E.g. curiosity and extraversion both at 1 give liveliness 1.0, so the wait is the
            // raw 55..124 calls; both at 0 give 0.5, and the wait doubles to 110..248. The 0.5
            // floor caps that stretch at double.
            gazeTimer = (int) ((55 + rng.nextInt(70)) / Math.max(0.5f, liveliness));
            gazeTarget = pickGazePoint();
        }
        // The chosen point is a fixed position, so a player picked earlier is looked at where they
        // stood, not followed, until the timer refreshes it.
        if (gazeTarget != null) {
            villager.method_5988().method_6230(gazeTarget.field_1352, gazeTarget.field_1351,
                    gazeTarget.field_1350, 12f, 12f);
        }
    }

    /** Apply a short but prioritized look target (bypasses casual refresh timers). */
    public void lookAtSustained(class_1297 target, int ticks) {
        // Overwrites any current pin; it takes effect and counts down only inside
        // updateNaturalLook, and a value of zero or less has no effect there.
        socialLookTarget = target;
        socialLookTicks = ticks;
    }

    /** Choose what to look at right now: a player, a neighbor, the villager's own
     *  motion, the sky at night or dusk, or a small ambient sight line. */
    private class_243 pickGazePoint() {
        // Candidates are tried in priority order, each behind a random roll, and the first that
        // passes is returned.
        List<class_1657> players = perception.getNearbyPlayers(12.0);
        // Always the first player in the list, never a random one; e.g. curiosity 0.5 gives a 0.5
        // chance.
        if (!players.isEmpty() && rng.nextFloat() < 0.40f + personality.getCuriosity() * 0.2f) {
            return players.get(0).method_33571();
        }
        List<class_1646> near = perception.getCachedNearbyVillagers();
        // E.g. sociability 0.5 gives a 0.45 chance; the neighbour itself is chosen at random.
        if (!near.isEmpty() && rng.nextFloat() < 0.30f + personality.getSociability() * 0.3f) {
            class_1646 other = near.get(rng.nextInt(near.size()));
            // Sometimes follow their line of sight instead of looking at them.
            if (rng.nextFloat() < 0.4f) {
                // The point lies 6 units along the other's method_5828 direction from its
                // method_33571 position.
                return other.method_33571().method_1019(
                        other.method_5828(1.0f).method_1021(6.0));
            }
            return other.method_33571();
        }
        // Face where we're going.
        class_243 vel = villager.method_18798();
        // Requires method_6357 to be false and method_37268 of the velocity to exceed 0.0015; the
        // normalised velocity times 5 gives a point five units ahead.
        if (!villager.method_5942().method_6357() && vel.method_37268() > 0.0015) {
            class_243 ahead = vel.method_1029().method_1021(5.0);
            return villager.method_33571().method_1019(ahead);
        }
        // Night or dusk → occasionally a glance up toward the sky.
        long td = villager.method_37908().method_8532() % 24000L;
        // Three windows on the time modulo 24000: above 22500, below 600, or strictly between
        // 11500 and 13200.
        boolean nightish = td > 22500 || td < 600 || (td > 11500 && td < 13200);
        // Outside those windows this branch is always taken; inside them it is taken 75% of the
        // time, so the upward glance happens on only 25% of those picks.
        if (!nightish || !(rng.nextFloat() < 0.25f)) {
            // Ambient sight line, deterministic per villager, drifting over time.
            double yaw = (villager.method_5667().hashCode() & 0xffff) * 0.0011 + tickCounter * 0.01;
            return villager.method_33571().method_1031(Math.cos(yaw) * 5.0, 0.0, Math.sin(yaw) * 5.0);
        }
        // Upward glance — toward the sky over their head.
        return villager.method_33571().method_1019(villager.method_5828(1.0f).method_1021(6.0))
                .method_1031(0.0, 6.0, 0.0);
    }

    /**
     * A well-stocked, agreeable villager shares a bit of food with a hungry
     * neighbour they hold no grudge against, unprompted.
     */
    private void tryShareFood() {
        // Joy mood adds a fifth of its value; below a combined 0.3 the villager never shares.
        float generosity = personality.getAgreeableness() + emotionState.getMood(
                Emotion.JOY) * 0.2f;
        if (generosity < 0.3f) return;
        if (inventory.countFood() < 6) return; // keep our own food for a rainy day
        // Neighbours are tried in the returned order, and every successful path returns, so at
        // most one villager is approached or fed per call.
        for (class_1646 other : perception.getNearbyVillagers(8.0)) {
            VillagerBrain ob = SmartVillagerManager.getInstance().getBrain(other);
            // Entities with no registered brain are skipped.
            if (ob == null) continue;
            // Only feed someone genuinely hungry we hold no grudge against.
            if (ob.needSystem.getSatisfaction(NeedType.HUNGER) >= 0.4f) continue;
            if (psychologySystem.getGrudge(other.method_5667()) > 0.4f) continue;
            // Beyond 4 units the villager only starts moving toward them at 0.6 and returns; the
            // gift needs a later call in range, where the neighbour must pass every check again.
            if (villager.method_5739(other) > 4.0f) {
                // Walk over to feed them; the hand-off happens on a later tick
                // once in range.
                villager.method_5942().method_6335(other, 0.6);
                return;
            }
            // Close enough — hand over a food and build the bond.
            class_1799 food = inventory.getBestFood();
            if (food.method_7960()) return;
            // The cast truncates: agreeableness 0.5 gives 2 items and 1.0 gives 3.
            int give = 1 + (int) (personality.getAgreeableness() * 2.0f);
            class_1799 gift = inventory.removeItem(food.method_7909(), give);
            // Stops when nothing was removed, so the receiver gets no need, bond or emotion
            // effects from an empty gift.
            if (gift.method_7960()) return;
            ob.inventory.addOrDrop(gift);
            ob.needSystem.satisfy(NeedType.HUNGER, 0.2f);
            // The receiver's bond gain (0.4) is larger than the giver's (0.3).
            socialNetwork.getOrCreate(other.method_5667()).onGift(0.3f);
            ob.socialNetwork.getOrCreate(villager.method_5667()).onGift(0.4f);
            needSystem.satisfy(NeedType.PURPOSE, 0.05f);
            emotionState.trigger(Emotion.JOY, 0.2f);
            ob.emotionState.trigger(Emotion.TRUST, 0.3f);
            // Particles appear only when the level is a class_3218, two units above the receiver.
            if (villager.method_37908() instanceof class_3218 sw) {
                sw.method_65096(class_2398.field_11201, other.method_23317(),
                        other.method_23318() + 2.0, other.method_23321(), 2, 0.4, 0.3, 0.4, 0.0);
            }
            return;
        }
    }

    /**
     * Cheap ambient interaction with the nearest neighbour: the relationship
     * warms or cools by disposition, the hot-headed may lash out at someone they
     * strongly dislike, and calm pairs swap gossip.
     */
    private void ambientSocialTick() {
        // Uses the cached list rather than a new search and picks the closest neighbour by squared
        // distance.
        List<class_1646> near = perception.getCachedNearbyVillagers();
        if (near.isEmpty()) return;
        class_1646 other = near.get(0);
        double best = villager.method_5858(other);
        for (class_1646 v : near) {
            double d = villager.method_5858(v);
            if (d < best) { best = d; other = v; }
        }
        // Distances are squared, so 16 means anyone more than 4 units away ends the call.
        if (best > 16.0) return;

        Relationship mine = socialNetwork.getOrCreate(other.method_5667());
        VillagerBrain ob = SmartVillagerManager.getInstance().getBrain(other);
        // Without a brain for the neighbour, only this side's relationship and feelings change.
        Relationship theirs = ob != null ? ob.socialNetwork.getOrCreate(villager.method_5667()) : null;
        // Bands: above 0.3 is friendly, below -0.25 hostile, anything between neutral.
        float disp = mine.getOverallDisposition();

        if (disp > 0.3f) {
            mine.onPositiveInteraction(0.05f);
            if (theirs != null) theirs.onPositiveInteraction(0.04f);
            emotionState.trigger(Emotion.JOY, 0.08f);
            if (ob != null) ob.emotionState.trigger(Emotion.JOY, 0.06f);
            socialParticle(other, class_2398.field_11211); // happy villager
        } else if (disp < -0.25f) {
            mine.onNegativeInteraction(0.06f);
            if (theirs != null) theirs.onNegativeInteraction(0.05f);
            emotionState.trigger(Emotion.ANGER, 0.10f);
            if (ob != null) ob.emotionState.trigger(Emotion.ANGER, 0.08f);
            // A hot-headed villager who strongly dislikes the other shoves them.
            // Both come away with a grudge; the other either glares back (brave)
            // or turns wary (timid).
            boolean hotHeaded = personality.getAgreeableness() < 0.35f
                    && personality.getNeuroticism() > 0.6f;
            // E.g. agreeableness 0.2 with neuroticism 0.7 counts as hot-headed, but a disposition
            // of -0.4 is still not low enough for a shove.
            if (hotHeaded && disp < -0.5f) {
                psychologySystem.addGrudge(other.method_5667(), 0.30f);
                // Swing the arm and knock the other back.
                villager.method_6104(class_1268.field_5808);
                // Knockback strength is 0.3, with direction taken from the x and z offset from the
                // other villager to this one.
                other.method_6005(0.3f,
                        villager.method_23317() - other.method_23317(),
                        villager.method_23321() - other.method_23321());
                socialParticle(other, class_2398.field_11231); // angry villager
                // The target's reaction follows its own bravery: above 0.5 it grows angry and
                // glares for 40, otherwise it grows fearful.
                if (ob != null) {
                    ob.psychologySystem.addGrudge(villager.method_5667(), 0.25f);
                    if (ob.personality.getBravery() > 0.5f) {
                        ob.emotionState.trigger(Emotion.ANGER, 0.20f);
                        ob.lookAtSustained(villager, 40); // glare
                    } else {
                        // Setting waryUntil 100 game-time ticks ahead makes the target crouch in
                        // its own updateBodyState until then.
                        ob.emotionState.trigger(Emotion.FEAR, 0.20f);
                        // Scared → stays wary (crouching) for a while.
                        ob.waryUntil = villager.method_37908().method_8510() + 100L;
                    }
                }
            }
        } else {
            mine.onNeutralInteraction();
            if (theirs != null) theirs.onNeutralInteraction();
        }

        // Rumor mill: only between non-hostile pairs — a villager who'd just
        // attack someone also wouldn't whisper with them.
        if (ob != null && disp > -0.25f
                && psychologySystem.getGrudge(other.method_5667()) < 0.4f) {
            // After a hostile exchange disp is already below -0.25, so gossip never follows a
            // negative interaction in the same call.
            gossipWith(ob);
        }
    }

    /**
     * Bidirectional whisper between two nearby villagers: each passes the other
     * one belief, and a rumour the hearer accepts nudges how they feel about its
     * subject.
     */
    private void gossipWith(VillagerBrain other) {
        // Each side picks a belief with pickGossipFor, given the hearer's knowledge and UUID;
        // feelings change only when the hearer's hear call returns true.
        long now = villager.method_37908().method_8510();
        KnowledgeSystem.Belief mine = knowledge.pickGossipFor(
                other.knowledge, other.villager.method_5667());
        // Confidence is cut to 70% before it shapes the hearer's feelings.
        if (mine != null && other.knowledge.hear(
                mine.subject, mine.topic, mine.confidence, now)) {
            // The whisper also shapes how THEY treat the subject — but only a
            // little, at reduced confidence.
            other.applyHeardReputation(mine.subject, mine.topic, mine.confidence * 0.7f);
        }
        // The reverse direction runs even when the first pass produced nothing, so the exchange
        // stays two-way.
        KnowledgeSystem.Belief theirs = other.knowledge.pickGossipFor(
                knowledge, villager.method_5667());
        if (theirs != null && knowledge.hear(
                theirs.subject, theirs.topic, theirs.confidence, now)) {
            applyHeardReputation(theirs.subject, theirs.topic, theirs.confidence * 0.7f);
        }
    }

    /**
     * A rumor's effect on feeling toward its subject — small (second-hand never
     * equals experience) and scaled by the believed topic's sentiment.
     */
    private void applyHeardReputation(UUID subject,
                                      KnowledgeSystem.Topic topic, float confidence) {
        Relationship rel = socialNetwork.getOrCreate(subject);
        // E.g. sentiment -0.5 and confidence 0.56 give delta -0.28, applied as a negative
        // interaction of 0.084; deltas within 0.001 of zero change nothing.
        float delta = topic.sentiment * confidence;
        if (delta > 0.001f) rel.onPositiveInteraction(delta * 0.3f);
        else if (delta < -0.001f) rel.onNegativeInteraction(-delta * 0.3f);
    }

    /**
     * Records that this villager witnessed the given actor being kind.
     */
    void witnessKindness(UUID kindActor) {
        // A null actor is ignored; the belief is stamped with the current game time.
        if (kindActor == null) return;
        knowledge.witness(kindActor, KnowledgeSystem.Topic.IS_KIND,
                villager.method_37908().method_8510());
    }

    /**
     * A brief particle burst over a villager — the visible stand-in for a
     * chat-bubble emote between two NPCs who otherwise only make babble sounds.
     */
    private void socialParticle(class_1646 other, class_2394 particle) {
        // One particle, 2.2 units above the other villager, and only on a class_3218 level.
        if (villager.method_37908() instanceof class_3218 sw) {
            sw.method_65096(particle, other.method_23317(), other.method_23318() + 2.2,
                    other.method_23321(), 1, 0.2, 0.2, 0.2, 0.0);
        }
    }

    /**
     * Two villagers in the same state work better together: extra skill practice
     * plus a small social/purpose boost.
     */
    private void applyCooperationBonus(SkillType skill) {
        // Stops at the first neighbour whose brain has exactly the same currentState string, so a
        // crowd never stacks the bonus.
        for (class_1646 other : perception.getNearbyVillagers(8.0)) {
            VillagerBrain ob = SmartVillagerManager.getInstance().getBrain(other);
            if (ob == null || !currentState.equals(ob.currentState)) continue;
            // slight cooperation boost above the base trickle
            skillSystem.practice(skill);
            needSystem.satisfy(NeedType.SOCIAL, 0.004f);
            needSystem.satisfy(NeedType.PURPOSE, 0.003f);
            // a highly skilled co-worker earns a good-worker reputation
            if (ob.skillSystem.getLevel(skill) >= 0.85f) {
                // A co-worker at level 0.85 or higher in this skill is recorded as a good worker.
                knowledge.witness(other.method_5667(), KnowledgeSystem.Topic.GOOD_WORKER,
                        villager.method_37908().method_8510());
            }
            return;
        }
    }

    /**
     * Drive the awareness-of-being-watched system. If a player is looking at the
     * villager, meet their gaze: pin the head on them and let a sustained stare
     * arouse feeling. Also gives the villager a chance to introspect.
     */
    private void updateAwareness() {
        // This switch disables stare reactions and introspection together, since maybeIntrospect
        // is only reached from here.
        if (!SapienceConfig.get().enableConsciousness) return;
        class_1657 watcher = null;
        // The first player within 16 who passes isLookingAt is taken, and the rest are ignored.
        for (class_1657 p : perception.getNearbyPlayers(16.0)) {
            if (AwarenessSystem.isLookingAt(p, villager)) {
                watcher = p;
                break;
            }
        }
        // Called on every pass, with false and null when nobody looks, so awareness also registers
        // the absence; 10 is passed as given.
        awareness.update(watcher != null, watcher != null ? watcher.method_5667() : null, 10);

        if (watcher != null) {
            // The 15-tick pin is renewed on every call while watched, so it holds for as long as
            // the stare lasts.
            lookAtSustained(watcher, 15); // hold the stare so it doesn't flicker
            if (awareness.isBeingStaredAt()) reactToBeingWatched(watcher);
        }
        // Introspection is attempted whether or not anyone is watching.
        maybeIntrospect();
    }

    /**
     * Feeling watched arouses an emotion. The stare is read through who it comes
     * from (their bond to you) and what sort of mind you have, so the same moment
     * lands as warmth from a friend, fear of a disliked watcher or an anxious
     * soul, or curiosity. Now and then the villager remarks on it.
     */
    private void reactToBeingWatched(class_1657 watcher) {
        // With no relationship the disposition counts as neutral, 0.
        Relationship rel = socialNetwork.get(watcher.method_5667());
        float disp = rel != null ? rel.getOverallDisposition() : 0f;
        // Arouse feeling now and then (not every tick) — a felt response, not a pulse.
        if (awareness.getGazeTicks() % 50 == 0) {
            // Fear takes priority when the watcher is disliked or the villager is anxious, even
            // for a curious villager.
            if (disp < -0.2f || personality.getAnxietyProneness() > 0.6f) {
                emotionState.trigger(Emotion.FEAR, 0.06f);
            } else if (disp > 0.3f) {
                emotionState.trigger(Emotion.JOY, 0.05f);
            } else if (personality.getCuriosity() > 0.5f) {
                emotionState.trigger(Emotion.ANTICIPATION, 0.05f);
            } else {
                emotionState.trigger(Emotion.SURPRISE, 0.04f);
            }
        }
        // Sometimes an unprompted remark about being watched.
        if (awareness.getGazeTicks() % 80 == 0) {
            // Checked every 80 gaze ticks; together with the 50-tick check, both fire at 400.
            String remark = observationLine(watcher.method_5667(), disp);
            if (remark != null) speech.say(villager, remark, emotionState);
        }
    }

    /**
     * The deepest loss this villager still feels — the name of the dead from the
     * witnessed-death sadness memory with the highest feeling×strength (intensity
     * at least 0.5) — or null.
     */
    private String strongestNamedDead() {
        // Ties keep the earlier memory because the comparison is strict.
        Memory bestMem = null;
        for (Memory m : memoryBank.recallByEmotion(
                Emotion.SADNESS)) {
            String d = m.getDescription();
            // Only descriptions starting with witnessed_death that yield a name count.
            if (d == null || !d.startsWith("witnessed_death")) continue;
            if (deadNameFromDesc(d) == null) continue;
            // E.g. intensity 0.8 with strength 0.5 (score 0.4) beats intensity 0.6 with strength
            // 0.6 (score 0.36).
            if (m.getEmotionalIntensity() < 0.5f) continue;
            if (bestMem == null || m.getEmotionalIntensity() * m.getStrength()
                    > bestMem.getEmotionalIntensity() * bestMem.getStrength()) {
                bestMem = m;
            }
        }
        // The name is parsed again from the winning description.
        return bestMem == null ? null : deadNameFromDesc(bestMem.getDescription());
    }

    /** See {@link #strongestNamedDead()} — exposed for debug read-outs. */
    public String debugStrongestNamedDead() { return strongestNamedDead(); }

    /** Occasionally give voice to who the villager IS and what remains unsaid. */
    private void maybeIntrospect() {
        float freq = (float) SapienceConfig.get().introspectionFrequency;
        // Zero or negative frequency turns introspection off.
        if (freq <= 0) return;
        // Average gate ≈ 1200/freq ticks, scaled by inner life (vivid minds talk to themselves).
        int gate = (int) (1200.0f / freq / (0.5f + personality.getOpenness() * 0.5f
                + personality.getNeuroticism() * 0.5f));
        // E.g. freq 1 with openness and neuroticism at 0.5 gives a divisor of 1.0 and a gate of
        // 1200; both at 1 give 1.5 and a gate of 800.
        if (awareness.getTicksSinceLastThought() < gate) return;
        // Marked before the thought is built, so the wait restarts even when introspect returns
        // null and nothing is said.
        awareness.markThought();
        String thought = introspect();
        if (thought != null) speech.say(villager, thought, emotionState);
    }

    /*
     * Turns a villager's perceptions and internal state into feelings, memories, speech lines and
     * actions, holding one instance of each subsystem and passing work between them. initialize()
     * seeds home and birthplace memories, items, a village role, a name, soldier duty and spawn
     * clearing, then sets the initialized flag. processStimuli() sends every perceived stimulus
     * through emotional appraisal, memory, threat, gaze, speech, combat and location memory steps. It
     * then updates a per-source habituation map and a threat-distance trend that both carry over
     * between scans. introspect(), observationLine() and playerHistoryLine() build spoken lines from
     * the same state and share one Random.
     */
    /*
     * The cognitive core of a sapient villager — coordinates its systems:
     * personality, emotions, memory, social network, perception, inventory,
     * combat, gathering, family, military, psychology and speech.
     */

    /** An inner-thought line reflecting the villager's current state, or null if nothing comes to mind. */
    private String introspect() {
        // The name is used only in one musing line; a blank name counts as no name.
        String name = villagerName != null && !villagerName.isBlank() ? villagerName : null;
        // hp is the ratio of the two villager values; below 0.4 the fear lines win over every
        // other branch, because the checks run in priority order and the first match returns.
        float hp = villager.method_6032() / villager.method_6063();
        if (hp < 0.4f) return pick("I don't want to die...", "Am I going to make it through this?",
                "I can feel how fragile I am.", "Please... not yet.");
        if (psychologySystem.isGrieving()) {
            // Name whom it's actually about, when we can — makes the sorrow feel real.
            String lost = strongestNamedDead();
            if (lost != null) return pick("I still expect to see " + lost + ".", "Why did " + lost + " have to go?",
                    lost + "... I keep replaying it in my head.", "Part of me is still waiting for " + lost + " to walk back in.");
            return pick("I still expect to see them.", "Why does it hurt this much?", "They're really gone, aren't they?",
                    "I keep replaying it in my head.");
        }
        // Loneliness above 0.5 and stress above 0.7 are checked only when the villager is not
        // badly hurt and not grieving.
        if (psychologySystem.getLoneliness() > 0.5f) return pick("Does anyone even know I exist?",
                "I'm so alone out here.", "I'd give anything for a friend.", "Is anyone listening?");
        if (psychologySystem.getStress() > 0.7f) return pick("I can't keep doing this.", "It never stops...",
                "I'm so tired of being afraid.");
        if (familySystem.isMarried() && !familySystem.getChildren().isEmpty())
            return pick("My family is everything to me.", "I'd do anything to keep them safe.", "I have something to live for now.");
        // A dominant emotion speaks only above 0.5 intensity, so mild moods fall through to the
        // random musing.
        Emotion dom = emotionState.getDominantEmotion();
        if (dom != null && emotionState.getIntensity(dom) > 0.5f)
            return "Why do I feel so " + dom.adjective() + "?";
        // Idle curiosity / musing — named villagers wonder about their own existence and identity.
        if (rng.nextFloat() < 0.22f) {
            // Picked on about 22% of calls that reach this point; on the rest the method returns
            // null and the villager has no thought.
            return pick("Sometimes I wonder why I'm here at all.", "Another day. But for what?",
                    "Is this... all there is?", name != null ? "I am " + name + ". I think. I feel. I'm real... aren't I?" : "I think. I feel. I'm real... aren't I?",
                    "Do you ever feel like something is watching all of us?", "I had the strangest dream. Or was it a memory?",
                    "How long have I been here? It all blurs together.");
        }
        return null;
    }

    /**
     * An idle/observation line that reacts to the player. When the player has past interactions
     * (gifts, saves, hostility) it may recall them — favorably or not, per current disposition. Otherwise a
     * curiosity / warmth / unease line.
     */
    private String observationLine(UUID watcherId, float disposition) {
        // Recalled history is used on about 45% of calls when it exists; otherwise the disposition
        // thresholds choose the tone.
        String history = playerHistoryLine(watcherId);
        // Recalling a shared past with the player — lean on it when we have it.
        if (history != null && rng.nextFloat() < 0.45f) return history;
        // Above 0.3 the villager is warm and below -0.2 it is hostile; values from -0.2 to 0.3
        // fall through to the neutral or eerie lines.
        if (disposition > 0.3f) return pick("Oh — it's you. Watching over me?", "I don't mind you watching, friend.",
                "You're always around, aren't you? I'm glad.");
        if (disposition < -0.2f) return pick("Stop watching me.", "I know what you are.", "Leave me be.", "What do you want from me?");
        String[] base = {"...why are you watching me?", "You've been staring for a while now.", "Can I... help you?", "I can feel you watching.", "What are you?"};
        // High neuroticism (over 0.6) or high openness (over 0.7) gives an even chance of an eerie
        // line in place of a neutral one.
        if (personality.getNeuroticism() > 0.6f || personality.getOpenness() > 0.7f) {
            String[] eerie = {"I can feel you there. Always watching.", "Are you... real?", "You're not from here, are you?", "Why do you keep watching me?"};
            return rng.nextFloat() < 0.5f ? pick(eerie) : pick(base);
        }
        return pick(base);
    }

    /** If the villager remembers something specific about this player, recall it in-character. null if no history. */
    private String playerHistoryLine(UUID playerId) {
        // bestScore starts at 0, so a memory is chosen only if intensity times strength is above
        // zero. For example, 0.8 × 0.5 = 0.4 beats 0.3 × 0.9 = 0.27.
        Memory best = null; float bestScore = 0f;
        for (Memory m : memoryBank.recallAboutEntity(playerId)) {
            if (m.getDescription().startsWith("heard: ")) continue; // hearsay, not their own history with this player
            float score = m.getEmotionalIntensity() * m.getStrength();
            if (score > bestScore) { bestScore = score; best = m; }
        }
        if (best == null) return null;
        String d = best.getDescription();
        Relationship rel = socialNetwork.get(playerId);
        // A missing relationship counts as not hostile, so betrayal and attack memories then get
        // the forgiving line.
        boolean hostileNow = rel != null && rel.getOverallDisposition() < 0;
        // The substring checks run in this order, so a description that matches several keywords
        // gets the first matching line; descriptions with none of them give null.
        if (d.contains("saved_me_when_starving")) return "You fed me when I was starving. I'll never forget that.";
        if (d.contains("received_gift") || d.contains("gift")) return "You were kind to me once. I remember.";
        if (d.contains("betrayed")) return hostileNow ? "You betrayed me. I haven't forgotten." : "We had our reckoning, you and I. But it's behind us now.";
        if (d.contains("attacked")) return hostileNow ? "You hurt me before. I remember your face." : "You hurt me once. I've chosen to let it go.";
        return null;
    }

    /**
     * Each call uses one draw from the shared rng. An empty array would make nextInt throw
     * IllegalArgumentException, so every caller passes at least one option.
     */
    private String pick(String... options) { return options[rng.nextInt(options.length)]; }

    /** Lingering loneliness slowly erodes sociability, and a poignant memory nearby
     *  washes over them emotionally. */
    private void updateEmotionalLife() {
        boolean hasCloseFriend = !socialNetwork.getFriends().isEmpty();
        // Having at least one friend is the only social input to loneliness here.
        psychologySystem.updateLoneliness(hasCloseFriend);
        // Each call above 0.6 loneliness lowers the third personality trait by 0.002, so the
        // change builds up only over many repeated calls.
        if (psychologySystem.getLoneliness() > 0.6f) personality.drift(0, 0, -0.002f, 0, 0); // gradual withdrawal
        // A memory within 8.0 of the villager with an emotional tag re-triggers that emotion at
        // 30% of its stored intensity; 0.5 intensity gives 0.15.
        Memory near = memoryBank.getStrongestMemoryNear(villager.method_24515(), 8.0);
        if (near != null && near.getEmotionalTag() != null)
            emotionState.trigger(near.getEmotionalTag(), near.getEmotionalIntensity() * 0.3f);
    }

    /** Miss the most-cherished person they remember: feel their absence, and warm when they're near. */
    private void missSomeone() {
        Memory cherished = memoryBank.getMostCherishedSocialMemory();
        if (cherished == null) return;
        UUID who = cherished.getRelatedEntity();
        if (who == null) return;
        // The person counts as present if either a villager brain lookup or the world's UUID
        // lookup finds them.
        boolean present = (findVillager(who) != null) || (villager.method_37908().method_18470(who) != null);
        if (present) {
            emotionState.trigger(Emotion.JOY, 0.1f);
            emotionState.trigger(Emotion.TRUST, 0.05f);
        } else {
            emotionState.trigger(Emotion.SADNESS, 0.15f);
            emotionState.trigger(Emotion.TRUST, 0.05f);
            // Reinforcing only while the person is absent keeps the memory from fading, so missing
            // them can continue on later calls.
            cherished.reinforce(); // keep the memory fresh so the loneliness has a target
        }
    }

    /**
     * Runs one-time setup in a fixed order. The role is assigned before the builder items and
     * soldier duty that depend on it, and initialized is set last.
     */
    private void initialize() {
        // Store current position as home memory
        memoryBank.rememberLocation("home", villager.method_24515());

        // Birthplace memory
        memoryBank.store(new Memory(
            MemoryType.SPATIAL, "birthplace",
            villager.method_37908().method_8510(), villager.method_24515(),
            null, Emotion.JOY, 0.3f
        ));

        // Starting inventory
        inventory.addItem(new class_1799(class_1802.field_8229, 5));
        // A fixed starting stock is added for every villager regardless of role.
        inventory.addItem(new class_1799(class_1802.field_8317, 6));
        inventory.addItem(new class_1799(class_1802.field_8179, 4));
        inventory.addItem(new class_1799(class_1802.field_8567, 4));

        inventory.addItem(new class_1799(class_1802.field_8387));
        inventory.addItem(new class_1799(class_1802.field_8062));
        inventory.addItem(new class_1799(class_1802.field_8431));

        // Determine village role
        VillageManager.VillageRole role = VillageManager.getInstance().determineOptimalRole(this);
        // determineOptimalRole receives this brain, so it sees the starting inventory added just
        // above.
        VillageManager.getInstance().assignRole(villager.method_5667(), role);

        if (role == VillageManager.VillageRole.BUILDER) {
            // Builders get 24 extra of the same block type that debugGiveBuildingBlocks hands out.
            inventory.addItem(new class_1799(class_1802.field_20412, 24));
        }

        // Assign a name from the pool (deterministic by UUID).
        if (villagerName == null && SapienceConfig.get().nameVillagers) {
            // The seed is the UUID's most significant bits, so the same villager always draws the
            // same name.
            villagerName = VillagerNames.random(new Random(villager.method_5667().getMostSignificantBits()));
        }
        // Called even when no name was generated; applyName then does nothing.
        applyName();

        // Soldiers get a patrol route around their village and are equipped for duty.
        if (SapienceConfig.get().enableMilitary && role == VillageManager.VillageRole.WARRIOR) {
            // The route is centred on patrolHub(), which falls back to the villager's own position
            // when no village centre is known.
            militarySystem.generatePatrolRoute(patrolHub(), 12, 6);
            militarySystem.equipForDuty();
        }

        // Clear natural growth at and around the spawn spot, unless it belongs to a structure
        // or touches constructed blocks.
        if (SapienceConfig.get().allowTerrainModification && villager.method_37908() instanceof class_3218 initWorld) {
            // The spawn block and five neighbouring positions are checked.
            class_2338 feet = villager.method_24515();
            class_2338[] around = {feet, feet.method_10084(), feet.method_10095(), feet.method_10072(),
                feet.method_10078(), feet.method_10067()};
            for (class_2338 c : around) {
                // A block is removed only if all three conditions hold: it is natural growth, it
                // is not in or under a structure within a margin of 1, and it does not touch
                // constructed blocks.
                if (GatheringSystem.isNaturalGrowth(initWorld.method_8320(c).method_26204())
                        && !VillageManager.getInstance().isInOrUnderStructure(c, 1)
                        && !GatheringSystem.touchesConstructed(initWorld, c)) {
                    initWorld.method_22352(c, false); // break without drops
                }
            }
        }

        initialized = true;
    }

    /** Patrol centre: the village's known centre, or the villager's current position if there is none. */
    private class_2338 patrolHub() {
        // The centre is looked up by the villager's UUID; a null result means no centre is known.
        class_2338 hub = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        return hub != null ? hub : villager.method_24515();
    }

    /** Applies the villager's name as their vanilla custom name. Safe to call whenever the name may have changed. */
    private void applyName() {
        if (playerNamed) return; // a player-given name must not be overwritten
        // Naming depends on the config flag at the time of the call, so turning nameVillagers off
        // later leaves names already set in place.
        if (villagerName != null && SapienceConfig.get().nameVillagers) {
            villager.method_5665(class_2561.method_43470(displayName()));
            villager.method_5880(SapienceConfig.get().alwaysShowNames);
            // Records the last name string this method set on the villager.
            lastSetPlainName = displayName();
        }
    }

    public String getVillagerName() { return villagerName; }

    /** The villager notices a block near them changing; briefly glances at it unless already busy. */
    public void noticeBlockChange(class_2338 pos) {
        // Glances are skipped during combat and while another glance is still running.
        if (transientGazeTicks > 0 || combatSystem.isInCombat()) return;
        transientGazePoint = class_243.method_24953(pos);
        // The duration is 10 plus the low three bits of the UUID hash, which gives 10 to 17 ticks.
        // It differs between villagers but stays fixed for each one.
        transientGazeTicks = 10 + (villager.method_5667().hashCode() & 7);
    }

    // ---------------- Continuous-stimulus habituation ----------------
    // The scan refires continuous stimuli on every scan while they stay true. Treat these as
    // registering when they START, not every scan. Discrete stimuli still appraise every time.
    private static final EnumSet<StimulusType> CONTINUOUS_STIMULI = EnumSet.of(
            StimulusType.VILLAGER_NEARBY, StimulusType.PLAYER_NEARBY, StimulusType.FRIENDLY_ENTITY_NEARBY,
            StimulusType.ANIMAL_NEARBY, StimulusType.DAY_TIME, StimulusType.NIGHT_TIME, StimulusType.SMELL_COOKING,
            StimulusType.SMELL_SMOKE, StimulusType.WEATHER_RAIN, StimulusType.WEATHER_THUNDER,
            StimulusType.FOOD_NEARBY, StimulusType.ITEM_ON_GROUND, StimulusType.DARKNESS,
            StimulusType.ARMED_PLAYER);
    /**
     * Maps each stimulus key to the last tick it was seen, for telling a new onset apart from a
     * stimulus that is still present.
     */
    private final Map<String, Long> stimLastTick = new HashMap<>();
    /**
     * A stimulus whose key was last seen 60 ticks ago or less is still the same encounter. If it
     * was seen at tick 100, it is not an onset at 150 but is one again at 170.
     */
    private static final long STIM_ONSET_TOLERANCE = 60L; // ticks

    /**
     * The key uses the type plus the source entity, otherwise the type plus the encoded location,
     * otherwise the type alone. Two stimuli of one type with neither source nor location therefore
     * share a key.
     */
    private static String stimKey(Stimulus s) {
        if (s.getSourceEntity() != null) return s.getType().name() + ":" + s.getSourceEntity();
        if (s.getLocation() != null) return s.getType().name() + ":" + s.getLocation().method_10063();
        return s.getType().name();
    }

    /**
     * The map is written only after the loop, so two stimuli with the same key in one scan both
     * count as onsets.
     */
    private void processStimuli(List<Stimulus> stimuli) {
        Set<String> curKeys = new HashSet<>();
        long now = villager.method_37908().method_8510();
        boolean threatAlerted = false;
        for (Stimulus s : stimuli) {
            String key = stimKey(s);
            Long last = stimLastTick.get(key);
            // A key seen for the first time, or one not seen for more than 60 ticks, counts as an
            // onset.
            boolean onset = (last == null) || (now - last) > STIM_ONSET_TOLERANCE;
            curKeys.add(key);

            // 1. Emotional appraisal — a continuous stimulus appraises only on its onset.
            if (onset || !CONTINUOUS_STIMULI.contains(s.getType())) {
                emotionEngine.processStimulus(s, socialNetwork);
                // Stress grows by 2% of salience for each appraisal; a salience of 0.8 adds 0.016.
                psychologySystem.addStress(s.getEffectiveSalience() * 0.02f);
            }

            // 2. Memory formation (once per encounter, on onset)
            if (onset && s.getEffectiveSalience() > 0.4f) {
                // The memory's description is the lower-cased stimulus type name, and its emotion
                // comes from mapStimulusToEmotion, which may be null.
                memoryBank.store(new Memory(
                    MemoryType.EPISODIC,
                    s.getType().name().toLowerCase(),
                    villager.method_37908().method_8510(),
                    s.getLocation(),
                    s.getSourceEntity(),
                    mapStimulusToEmotion(s),
                    s.getEffectiveSalience()
                ));
            }

            // 3. Threat response
            if (s.isThreatening()) {
                // This runs on every scan where the threat is present, not only at onset.
                psychologySystem.onThreatPerceived();
            }

            // 3b. Attention: glance at significant events outside the current view (unless already glancing).
            if (s.getLocation() != null && transientGazeTicks <= 0 && s.getEffectiveSalience() > 0.35f
                    && (s.isThreatening() || s.getType() == StimulusType.SOUND_ALARM || s.getType() == StimulusType.STARTLED)) {
                // Only threats, alarms and startles with salience above 0.35 and a location can
                // draw a glance. The offset from eye position must exceed 1.0 and the second
                // measure must fall below 0.6 before the gaze moves.
                class_243 toEvt = class_243.method_24953(s.getLocation()).method_1020(villager.method_33571());
                if (toEvt.method_37268() > 1.0 && toEvt.method_1029().method_1026(villager.method_5828(1.0f)) < 0.6) {
                    transientGazePoint = class_243.method_24953(s.getLocation());
                    // The window is 12 to 19 ticks, slightly longer than a block-change glance.
                    transientGazeTicks = 12 + (villager.method_5667().hashCode() & 7);
                }
            }

            // Noticed a threat (onset only) — call it out, at most once per scan.
            if (!threatAlerted && onset && s.isThreatening() && !combatSystem.isInCombat()
                    && SapienceConfig.get().enableSpeech && speech.sayThreatNoticed(villager, emotionState)) {
                // threatAlerted is set only when sayThreatNoticed returns true, so a refused line
                // lets a later threat in the same scan try again.
                threatAlerted = true;
            }

            // 4. Combat engagement
            if (SapienceConfig.get().enableCombat && s.isThreatening() && s.getEffectiveSalience() > 0.5f) {
                // Combat needs combat motivation above 0.3 and shouldFight() to agree.
                if (psychologySystem.getCombatMotivation() > 0.3f && combatSystem.shouldFight()) {
                    // Scans entities within 20 of the villager's bounds, engages the first living
                    // hostile it can see, raises a village alert at that hostile's position and
                    // adds one combat experience point.
                    for (class_1297 e : villager.method_37908().method_8335(villager,
                            villager.method_5829().method_1014(20))) {
                        if (e instanceof class_1588 hostile && hostile.method_5805()
                                && villager.method_6057(hostile)) {
                            combatSystem.enterCombat(hostile);
                            VillageManager.getInstance().raiseDefenseAlert(hostile.method_24515());
                            militarySystem.addCombatExperience(1);
                            break;
                        }
                    }
                }
            }

            // 5. Remember food locations
            if (s.getType() == StimulusType.FOOD_NEARBY && s.getLocation() != null) {
                // Only the latest position is kept under each location label, assuming
                // rememberLocation replaces the earlier one.
                memoryBank.rememberLocation("food_source", s.getLocation());
            }

            // 6. Remember alarm locations
            if ((s.getType() == StimulusType.SOUND_ALARM || s.getType() == StimulusType.STARTLED) 
                && s.getLocation() != null) {
                memoryBank.rememberLocation("alarm", s.getLocation());
            }
        }
        // Roll the tracked-keys window forward; forget sources we no longer see.
        for (String k : curKeys) stimLastTick.put(k, now);
        stimLastTick.entrySet().removeIf(e -> now - e.getValue() > STIM_ONSET_TOLERANCE);

        // 7. Threat-approach appraisal — fear climbs while the nearest threat closes in,
        //    relief once it is gone.
        appraiseThreatTrend(stimuli);
    }

    /** Feel the approaching danger: fear on the closing gap, relief when the nearest threat is gone. */
    private void appraiseThreatTrend(List<Stimulus> stimuli) {
        // -1 means no threatening stimulus with a location was found in this scan.
        double nearest = -1;
        for (Stimulus s : stimuli)
            if (s.isThreatening() && s.getLocation() != null) {
                double d = villager.method_24515().method_10262(s.getLocation());
                if (nearest < 0 || d < nearest) nearest = d;
            }
        if (nearest >= 0) {
            // Fear rises only when the nearest value dropped by more than 1.0 since the last scan.
            // Going from 100 to 64 gives (10 − 8) × 0.03 = 0.06 fear, kept between 0.02 and 0.15.
            if (lastThreatDist >= 0 && nearest < lastThreatDist - 1.0) {
                float closing = (float) Math.min(0.15, (Math.sqrt(lastThreatDist) - Math.sqrt(nearest)) * 0.03);
                emotionState.trigger(Emotion.FEAR, Math.max(0.02f, closing));
                emotionState.trigger(Emotion.ANTICIPATION, 0.03f);
            }
            lastThreatDist = nearest;
        } else if (lastThreatDist >= 0) {
            // Relief fires once, when threats disappear after having been present, because
            // lastThreatDist is reset to -1 straight after.
            emotionState.trigger(Emotion.JOY, 0.12f); // relief — the threat is gone
            psychologySystem.relieveStress(0.03f);
            lastThreatDist = -1;
        }
    }

    private Emotion mapStimulusToEmotion(Stimulus s) {
        // Threatening and positive stimuli are checked before the type switch, so a threatening
        // VILLAGER_NEARBY maps to fear rather than trust.
        if (s.isThreatening()) return Emotion.FEAR;
        if (s.isPositive()) return Emotion.JOY;
        return switch (s.getType()) {
            case VILLAGER_DEATH -> Emotion.SADNESS;
            case VILLAGER_NEARBY -> Emotion.TRUST;
            case WEATHER_THUNDER -> Emotion.FEAR;
            // A null emotion is stored on the memory; updateEmotionalLife skips memories whose
            // emotional tag is null.
            default -> null;
        };
    }

    private void spreadEmotions() {
        List<EmotionState> nearbyStates = new ArrayList<>();
        // Only nearby villagers that have a brain take part; the rest are skipped.
        for (class_1646 v : perception.getCachedNearbyVillagers()) {
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(v);
            if (other != null) {
                nearbyStates.add(other.emotionState);
            }
        }
        emotionEngine.spreadEmotions(nearbyStates);
    }

    // ==================== DEBUG / DEV ====================

    /**
     * Start at Long.MIN_VALUE, so every "until > now" test in plan fails until a caller stores a
     * future tick.
     */
    private long forcedMineUntil = Long.MIN_VALUE;
    /** World-time until which {@link #forcedBuildType} overrides the project
     *  choice in executeBuild(). */
    private long forcedBuildUntil = Long.MIN_VALUE;
    /**
     * A null type means no override, whatever forcedBuildUntil holds; a forced build still needs a
     * site to be found.
     */
    private Blueprint.Type forcedBuildType = null;
    private long forcedForageUntil = Long.MIN_VALUE;
    /** Ticks spent waiting for a materials stall to be cleared. */
    private int buildAwaitTicks;

    /** Force this villager to gather continuously for the given ticks (debug only). */
    public void debugForceMine(int ticks) {
        // The deadline is the current world tick plus the given count; the gathering system is
        // also set to dig at once, without waiting for its scan cooldown.
        forcedMineUntil = villager.method_37908().method_8510() + ticks;
        gatheringSystem.resetScanCooldown();
        gatheringSystem.setForcedDig(true);
        gatheringSystem.startMining();
    }

    /** Force this villager to build for the given ticks (debug only). */
    public void debugForceBuild(int ticks) {
        forcedBuildUntil = villager.method_37908().method_8510() + ticks;
        // Clearing the type means no specific structure is requested, unlike debugForceBuildType.
        forcedBuildType = null;
    }

    /** Force this villager to build a specific structure type for the given ticks (debug only). */
    public void debugForceBuildType(Blueprint.Type type, int ticks) {
        forcedBuildUntil = villager.method_37908().method_8510() + ticks;
        forcedBuildType = type;
    }

    /** Give this villager construction blocks in stacks of up to 64 (debug only). */
    public void debugGiveBuildingBlocks(int total) {
        // Adds full stacks of 64 followed by the remainder; 150 gives 64, 64 and 22. A total of
        // zero or less adds nothing.
        int remaining = total;
        while (remaining > 0) {
            int n = Math.min(64, remaining);
            inventory.addItem(new class_1799(class_1802.field_20412, n));
            remaining -= n;
        }
    }

    /** Force this villager to forage for the given ticks (debug only). */
    public void debugForceForage(int ticks) {
        // Only the deadline is recorded here; unlike debugForceMine, no gathering state is
        // changed.
        forcedForageUntil = villager.method_37908().method_8510() + ticks;
    }

    /** Dev/test: set a grudge toward the given target. */
    public void debugSetGrudge(UUID target, float value) { psychologySystem.debugSetGrudge(target, value); }

    /** Dev/test: set loyalty toward the given target. */
    public void debugSetLoyalty(UUID target, float value) { psychologySystem.debugSetLoyalty(target, value); }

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
            // type, priority and context grudgeGoal put on it are kept. A running pursuit of the
            // same target is kept instead, so its tick count (the confront beats) runs on.
            if (currentGoal == null || currentGoal.getType() != revenge.getType()
                    || !revenge.getContextValue("target").equals(currentGoal.getContextValue("target"))) {
                currentGoal = revenge;
            }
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
    // Goal types recently abandoned as stuck, with the game time of abandonment.
    /**
     * Goal types that executeGather gave up on, mapped to the method_8510 value at that moment;
     * the EnumMap holds one entry per type, so a later failure overwrites the earlier time.
     */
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
        boolean playerNear = !perception.getNearbyPlayers(WEIGH_WATCH_RANGE).isEmpty();
        // Example: a top gap of 0.015 is under 0.02 and can weigh; a gap of 0.03 cannot.
        if (!shouldWeigh(goalPlanner.getLastTopGap(), WEIGH_EPSILON, genuineSwitch,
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
        weighingThrottleUntil = now + WEIGH_THROTTLE; // no new weigh for ~60s — deliberate beats only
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

    /*
     * Runs a villager's per-tick reasoning. It derives a state label from whatever subsystem is
     * actually busy, notices when the villager wants to move but does not, and escalates through
     * recovery steps until the goal is dropped. It also reacts to nearby players by a computed regard,
     * keeps the military assignment in line with the village role, and passes planner goals through
     * role, family and psychology filters. The counters stuckTicks, pitRestTicks and lastBodyPos
     * persist between calls, so updateGrounding must run exactly once per tick for its tick thresholds
     * to hold.
     */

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
        class_243 velocity = villager.method_18798();
        // Only the x and z components are measured; vertical speed is kept as is, so falls and
        // jumps are never clamped.
        double hs = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
        if (hs <= MAX_HORIZONTAL_SPEED) return;
        // Example: a horizontal velocity of (0.6, 0.8) has speed 1.0, giving a scale of 0.75 and a
        // new velocity of (0.45, 0.6). The direction is unchanged.
        double scale = MAX_HORIZONTAL_SPEED / hs;
        villager.method_18800(velocity.field_1352 * scale, velocity.field_1351, velocity.field_1350 * scale);
        // Locale.ROOT keeps the decimal point fixed regardless of the server's locale, so
        // diagnostics parse the same everywhere.
        String detail = String.format(Locale.ROOT,
            "horiz=%.2f clamped->%.2f goal=%s state=%s fire=%b water=%b combat=%b",
            hs, MAX_HORIZONTAL_SPEED, currentGoal != null ? currentGoal.getType() : null,
            currentState, villager.method_5809(), villager.method_5799(),
            combatSystem.isInCombat());
        // One event is logged on every tick the clamp acts, so sustained runaway speed produces a
        // stream of events.
        Diagnostics.get().event("VELOCITY_SPIKE", villager, detail);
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
    /*
     * The central "brain" of a villager entity. Orchestrates the villager's
     * subsystems (needs, emotions, social, personality, goals) and executes
     * the currently chosen goal.
     */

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
     * tick. It rewards 0.1 when there is nothing to fight, 0.4 when combat ends and 0 while it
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

        // The end of combat is checked after the tick, so a fight that ends this tick returns 0.4,
        // which completes the goal, and shifts only the last personality trait, by -0.003.
        if (!combatSystem.isInCombat()) {
            personality.drift(0f, 0f, 0f, 0f, -0.003f);
            return 0.4f;
        }
        return 0f;
    }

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
    /*
     * The AI brain for a single villager.
     *
     * <p>Orchestrates the villager's subsystems and executes the actions the
     * decision layer selects.</p>
     */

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
            if (!forcedType && SmartVillagerManager.getInstance().countBuilding() >= MAX_CONCURRENT_BUILDS) {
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
                if (tickCounter % 200 == 0) {
                    Diagnostics.get().event("BUILD_NO_SITE", villager,
                            type.name() + " (have " + inventory.countBuildingBlocks() + " blocks)");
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
        int drew = VillageManager.getInstance().withdrawBuildingBlocks(world, chest, inventory, WITHDRAW_BATCH);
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
                mealStartDelay = Math.floorMod(villager.method_5667().hashCode(), MEAL_STAGGER_WINDOW);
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
            eatingTicks = EAT_TICKS;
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
        class_4174 fc = food.method_57824(class_9334.field_50075);
        // Show the food in hand; it is only consumed when the meal ends.
        villager.method_5673(class_1304.field_6173,
                new class_1799(food.method_7909()));
        // Spread the nutrition over the animation.
        if (fc != null) {
            needSystem.satisfy(NeedType.HUNGER, fc.comp_2491() * 0.14f / EAT_TICKS);
        }
        if (eatPhase < 0) {
            // The phase is fixed once, from the UUID hash, and reused for every later meal.
            eatPhase = Math.floorMod(villager.method_5667().hashCode(), CHEW_INTERVAL);
        }
        // Bite on a per-entity phase so nearby eaters bite out of sync.
        if ((eatingTicks + eatPhase) % CHEW_INTERVAL == 0 && villager.method_37908() instanceof class_3218 sw) {
            villager.method_6104(class_1268.field_5808);
            sw.method_65096(
                    new class_2392(
                            class_2398.field_11218,
                            new class_1799(food.method_7909())),
                    villager.method_23317(), villager.method_23320() - 0.15, villager.method_23321(),
                    4, 0.10, 0.10, 0.10, 0.04);
            // Only the first few eaters play the eating sound.
            if (eatersAheadOfMe() < MAX_AUDIBLE_EATERS) {
                // eatersAheadOfMe() below 3 lets the sound through, so a large group of eaters
                // does not stack the same sound.
                sw.method_8396(null, villager.method_24515(),
                        class_3417.field_20614.comp_349(),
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

    /*
     * Runs one villager's actions (sleeping, socializing, trading, exploring and investigating
     * alarms), each returning a float that stays 0 while the action is under way and turns positive
     * when its need or completion condition holds. The subsystems are held as fields, and other
     * villagers' brains are fetched through SmartVillagerManager.getBrain and changed directly, so a
     * conversation, barter or story updates both sides. The remembered "home" and "alarm" locations
     * link sleep, exploration and investigation. Costly or repeated work is throttled by tickCounter
     * modulo checks and by the sleepBedCheck countdown.
     */
    /*
     * The Brain — picks and carries out the actions of one villager.
     */

    /** Clears the main-hand item unless the villager is in combat. */
    private void clearHeldVisual() {
        // During combat the hand is left alone; otherwise the slot is written only when the held
        // stack is not already empty.
        if (!combatSystem.isInCombat()
                && !villager.method_6118(class_1304.field_6173).method_7960()) {
            villager.method_5673(class_1304.field_6173,
                    class_1799.field_8037);
        }
    }

    /**
     * Other brains poll this through SmartVillagerManager, as eatersAheadOfMe does.
     */
    public boolean isEating() { return eatingTicks > 0; }

    /** Counts living, eating villagers within 8 blocks whose UUID sorts before this
     *  villager's, stopping at 3. */
    private int eatersAheadOfMe() {
        int ahead = 0;
        UUID me = villager.method_5667();
        SmartVillagerManager mgr = SmartVillagerManager.getInstance();
        for (class_1646 v : perception.getCachedNearbyVillagers()) {
            // 64.0 is 8 squared: method_5858 distances are compared squared, which matches the
            // 8-block radius without a square root.
            if (v == villager || !v.method_5805() || v.method_5858(villager) > 64.0) continue;
            VillagerBrain b = mgr.getBrain(v);
            if (b == null || !b.isEating()) continue;
            // UUID order gives each pair of eaters a fixed ranking, so only one of two eating
            // neighbors counts the other as ahead. The pre-increment ends the scan once the count
            // reaches 3; for example, four earlier-sorting eaters still give 3.
            if (v.method_5667().compareTo(me) < 0 && ++ahead >= MAX_AUDIBLE_EATERS) break;
        }
        return ahead;
    }

    /** Hard stop: cancel navigation, pin the move target to the current position and
     *  zero out velocity and movement input. */
    private void anchorStill() {
        // Navigation is stopped first so it cannot issue a new move target after the pin below.
        villager.method_5942().method_6340();
        villager.method_5962().method_6239(
                villager.method_23317(), villager.method_23318(), villager.method_23321(), 0.0);
        villager.method_18799(class_243.field_1353);
        villager.method_5930(0f);
        villager.method_5938(0f);
    }

    /** Sleep in the nearest bed, or at the remembered home, when it is within 24
     *  blocks; otherwise lie down on the ground where the villager stands. Wakes once
     *  it is light, sleep is no longer scheduled and rest is above 0.9. */
    private float executeSleep() {
        // sleepBedCheck starts at 0, so the first call scans at once; after that a scan happens
        // every 100 calls, and a bed found earlier stays in use until the next scan.
        if (--sleepBedCheck <= 0) {
            sleepBedCheck = 100;        // re-scan only every 100 ticks
            sleepBed = findNearestBed(16);
        }
        // Without a bed in scan range, fall back to the remembered "home" location.
        class_2338 rest = sleepBed != null ? sleepBed : memoryBank.recallLocation("home");
        // reachable is false both with no rest spot and with one more than 24 blocks away, and
        // either way the villager sleeps where it stands. Within 2 blocks counts as arrived, so a
        // bed 5 blocks off gets a walk order and a 0 return on this call.
        boolean reachable = rest != null && villager.method_24515().method_19771(rest, 24.0);
        if (reachable && !villager.method_24515().method_19771(rest, 2.0)) {
            villager.method_5942().method_6337(rest.method_10263() + 0.5, rest.method_10264(),
                    rest.method_10260() + 0.5, 0.5);
            return 0f;
        }
        // Arrived: stop walking.
        villager.method_5942().method_6340();
        // Only a scanned bed counts; arriving at a remembered home with no bed nearby takes the
        // ground branch below.
        boolean inBed = sleepBed != null && villager.method_24515().method_19771(sleepBed, 2.0);
        if (inBed && !villager.method_6113()) {
            // Exceptions from the bed call are swallowed so the villager is still pinned; the
            // sleeping check above keeps this from repeating every tick.
            try { villager.method_18403(sleepBed); } catch (Exception ignored) {}
            anchorStill();
        } else if (!inBed) {
            // Set before pinning so the stop reads as chosen rather than as a stuck path.
            intentionalStillness = true;
            anchorStill(); // re-pin every tick while asleep
            // The ground pose is taken only under the debug flag and on dry, solid footing.
            // Without the flag, a villager still marked as sleeping is woken, so ordinary ground
            // sleep means standing still and looking down.
            if (forceGroundSleep && !villager.method_6113() && groundSleepSafeHere()) {
                // Sleeping position at the villager's own block plus the sleeping pose.
                villager.method_18402(villager.method_24515());
                villager.method_18380(class_4050.field_18078);
            } else if (villager.method_6113()) {
                // Not in a bed but still flagged as sleeping: wake and stand.
                villager.method_18400();
                villager.method_18380(class_4050.field_18076);
            } else {
                // Ground sleep: look down at the feet.
                villager.method_5988().method_20248(villager.method_23317(),
                        villager.method_23320() - 1.0, villager.method_23321());
            }
            // Particles are spawned only in a server world, and only when field_6012 is a multiple
            // of 40.
            if (villager.method_37908() instanceof class_3218 sw && villager.field_6012 % 40 == 0) {
                sw.method_65096(class_2398.field_11204, villager.method_23317(),
                        villager.method_23320() + 0.3, villager.method_23321(), 1, 0.05, 0.05, 0.05, 0.0);
            }
        }
        // Rest accrues faster in a real bed; sleeping on the floor still helps.
        needSystem.satisfy(NeedType.REST, inBed ? 0.001f : 0.0007f);
        // Comfort, stress relief and therapy while sleeping.
        needSystem.satisfy(NeedType.COMFORT, inBed ? 0.002f : 0.001f);
        // Stress relief and therapy apply at the same rate whether or not a bed was found.
        psychologySystem.relieveStress(0.003f);
        psychologySystem.receiveTherapy(0.01f);
        if (forceGroundSleep) return 0f; // debug hook: never wake for daylight
        // A null world counts as not dark, so waking then depends only on the schedule and on
        // rest.
        boolean stillDark = villager.method_37908() != null && !villager.method_37908().method_8530();
        // Darkness or a scheduled sleep keeps the villager down whatever its rest level.
        if (stillDark || (schedule != null && schedule.shouldSleep())) return 0f;
        // Daylight and no scheduled sleep: wake only once well rested.
        if (needSystem.getSatisfaction(NeedType.REST) > 0.9f) {
            if (villager.method_6113()) { villager.method_18400(); villager.method_18380(class_4050.field_18076); }
            // This wake path is the only one returning 0.5. For example, rest at 0.95 in daylight
            // with no scheduled sleep wakes the villager; at 0.85 it stays down and keeps gaining
            // 0.001 per call in a bed.
            return 0.5f;
        }
        return 0f;
    }

    /** True only on solid, dry ground: on the ground, not in water, and standing on a
     *  block with a solid top face. */
    private boolean groundSleepSafeHere() {
        // Being airborne or in water fails at once, before any block lookup.
        if (!villager.method_24828() || villager.method_5799()) return false;
        if (villager.method_37908() instanceof class_3218 w) {
            class_2338 below = villager.method_24515().method_10074();
            return w.method_8320(below).method_26212(w, below);
        }
        // Outside a server world the spot is never judged fit.
        return false;
    }

    /** Debug/test hook: lets the villager take the sleeping pose on the ground and keeps
     *  it from waking for daylight. */
    public void debugForceGroundSleep() { this.forceGroundSleep = true; }

    /** Nearest bed block in range, preferring one no other villager is already
     *  sleeping in (so several villagers don't stack in one bed); falls back to the
     *  nearest bed of any kind when every bed is taken. Scans a ±range box — expensive,
     *  so callers throttle. */
    private class_2338 findNearestBed(int range) {
        class_2338 c = villager.method_24515();
        class_1937 world = villager.method_37908();
        List<class_1646> nearby = perception.getCachedNearbyVillagers();
        class_2338 best = null, bestFree = null;
        double bd = Double.MAX_VALUE, bdFree = Double.MAX_VALUE;
        class_2338.class_2339 cursor = new class_2338.class_2339();
        // The box spans 2*range+1 columns each way but only 4 blocks up and down; range 16 gives
        // 33*33*9 = 9801 block lookups per scan.
        for (int dx = -range; dx <= range; dx++)
            for (int dz = -range; dz <= range; dz++)
                for (int dy = -4; dy <= 4; dy++) {
                    cursor.method_10103(c.method_10263() + dx, c.method_10264() + dy, c.method_10260() + dz);
                    if (!(world.method_8320(cursor).method_26204() instanceof class_2244)) continue;
                    double d = cursor.method_10262(c);
                    // The result of method_10062 is stored rather than cursor itself, because the
                    // loop keeps moving cursor. Squared distances keep the comparisons exact
                    // without roots.
                    if (d < bd) { bd = d; best = cursor.method_10062(); }
                    // bedTakenByOther is consulted only for beds nearer than the best free bed so
                    // far, which skips the villager scan for farther beds.
                    if (d < bdFree && !bedTakenByOther(nearby, cursor)) {
                        bdFree = d; bestFree = cursor.method_10062();
                    }
                }
        // Example: a taken bed 3 blocks away and a free bed 10 away give the free one; if both are
        // taken, the result is the bed 3 blocks away.
        return bestFree != null ? bestFree : best;
    }

    private boolean bedTakenByOther(List<class_1646> nearby,
                                    class_2338 bed) {
        for (class_1646 v : nearby) {
            // Awake villagers never claim a bed, and this villager never blocks itself.
            if (v == villager || !v.method_6113()) continue;
            // 2.25 is 1.5 squared, so a sleeper within 1.5 blocks of the bed's center at its base
            // height marks the bed as taken.
            if (v.method_5649(bed.method_10263() + 0.5, bed.method_10264(),
                    bed.method_10260() + 0.5) <= 2.25) return true;
        }
        return false;
    }

    /** Walk up to the best-liked neighbor within 16 blocks, then stand there and chat:
     *  need satisfaction, throttled disposition nudges, story sharing and joy on a
     *  strong bond. A neighbor who refuses to talk brings sadness instead. */
    private float executeSocialize() {
        // When the schedule says so, first walk to the village center.
        if (schedule.shouldSocialize()) {
            // The center is looked up by this villager's UUID; a null center skips the walk and
            // goes straight to finding a partner.
            class_2338 center = VillageManager
                    .getInstance().getVillageCenter(villager.method_5667());
            if (center != null && !villager.method_24515().method_19771(center, 10.0)) {
                // A path is issued when method_6357 is true or on every 5th tick, so the walk is
                // retried without replanning on every call.
                if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
                    villager.method_5942().method_6337(center.method_10263() + 0.5, center.method_10264(),
                            center.method_10260() + 0.5, 0.5);
                }
                villager.method_5988().method_6230(center.method_10263() + 0.5,
                        center.method_10264() + 1, center.method_10260() + 0.5, 20f, 20f);
                return 0f; // needing to get there is not yet satisfying
            }
        }
        // With nobody within 16 blocks the call becomes a wander, and that method's return value
        // is passed through.
        List<class_1646> nearby = perception.getNearbyVillagers(16.0);
        if (nearby.isEmpty()) return executeWander();

        // Prefer the most liked; ties keep the first one found.
        class_1646 target = nearby.get(0);
        // -2 starts below the 0 used for strangers, so the first neighbor replaces it unless its
        // affection is -2 or lower. Example: affections 0.2, none and 0.2 pick the first neighbor.
        float bestAff = -2f;
        for (class_1646 v : nearby) {
            Relationship r = socialNetwork.get(v.method_5667());
            float aff = r != null ? r.getAffection() : 0f;
            if (aff > bestAff) {
                bestAff = aff;
                target = v;
            }
        }

        // At more than 4 apart the villager only approaches; every conversation effect below needs
        // the pair within that distance.
        if (villager.method_5739(target) > 4.0f) {
            // Walk toward them — re-issued on a short throttle.
            if (villager.method_5942().method_6357() || tickCounter % 4 == 0) {
                villager.method_5942().method_6335(target, 0.6);
            }
        } else {
            // In conversation: stand still and face the partner.
            villager.method_5942().method_6340();
            intentionalStillness = true;
            villager.method_5988().method_6226(target, 30f, 30f);

            Relationship rel = socialNetwork.getOrCreate(target.method_5667());
            // targetBrain is null when no brain is registered for the partner; then the refusal
            // check and all listener effects are skipped, and only this villager gains.
            VillagerBrain targetBrain = SmartVillagerManager.getInstance().getBrain(target);

            // Grudge gate: a listener who refuses to talk saddens this villager, and
            // now and then cools the relationship.
            if (targetBrain != null && refusesToTalk(targetBrain)) {
                // The 0.05 sadness fires on every refused call, but the relationship cost only on
                // ticks divisible by 100.
                emotionState.trigger(
                        Emotion.SADNESS, 0.05f);
                if (tickCounter % 100 == 0) rel.onNegativeInteraction(0.02f);
                return 0f;
            }

            needSystem.satisfy(NeedType.SOCIAL, 0.01f);

            // Every 100 ticks: a neutral exchange, plus a positive nudge when the pair's
            // average agreeableness is above 0.35.
            if (tickCounter % 100 == 0) {
                rel.onNeutralInteraction();
                if (targetBrain != null) {
                    // Example: agreeableness 0.5 and 0.3 average 0.4, which is above 0.35 and
                    // gives a nudge of 0.008; 0.4 and 0.2 average 0.3 and give none.
                    float compat = (personality.getAgreeableness()
                            + targetBrain.personality.getAgreeableness()) / 2f;
                    if (compat > 0.35f) {
                        rel.onPositiveInteraction(0.02f * compat);
                    }
                }
            }
            // The listener keeps eye contact and is refreshed too.
            if (targetBrain != null) {
                // The listener gains 0.004 social per call, less than this villager's 0.01.
                targetBrain.lookAtSustained(villager, 35);
                targetBrain.needSystem.satisfy(
                        NeedType.SOCIAL, 0.004f);
            }
            skillSystem.practice(SkillType.SOCIAL);
            // Small talk takes the edge off the mind.
            psychologySystem.relieveStress(0.003f);
            psychologySystem.receiveTherapy(0.005f);
            // A strongly-liked partner occasionally brightens the mood.
            if (rel.getOverallDisposition() > 0.3f && tickCounter % 600 == 0) {
                emotionState.trigger(
                        Emotion.JOY, 0.15f);
                rel.onPositiveInteraction(0.05f);
            }

            // Every 500 ticks, pass a story on to the listener.
            VillagerBrain listener = SmartVillagerManager.getInstance().getBrain(target);
            // A story passes only on ticks divisible by 500, and only from this villager to its
            // partner.
            if (listener != null && tickCounter % 500 == 0) {
                shareStory(listener);
            }
            // Talking with the ruler builds loyalty to them.
            SocietySystem society =
                    SocietySystem.getInstance();
            UUID ruler = society.getRulerId();
            // Loyalty is credited only when the partner's UUID equals the ruler id.
            if (target.method_5667().equals(ruler)) {
                psychologySystem.addLoyalty(ruler, 0.01f);
            }
        }
        // 0.4 is returned whenever social satisfaction is above 0.8, even on approach calls; the
        // refusal and center-walk paths return 0 early.
        return needSystem.getSatisfaction(
                NeedType.SOCIAL) > 0.8f ? 0.4f : 0;
    }

    /** True when the target dislikes this villager or holds a grudge against it. */
    boolean refusesToTalk(VillagerBrain target) {
        // Reads the target's relationship toward this villager, so one-sided dislike is enough to
        // block talk. Example: their disposition -0.3 refuses; -0.1 with grudge 0.5 refuses; -0.1
        // with grudge 0.3 talks.
        Relationship theirView = target.socialNetwork.get(villager.method_5667());
        return (theirView != null && theirView.getOverallDisposition() < -0.2f)
                || target.psychologySystem.getGrudge(villager.method_5667()) > 0.4f;
    }

    /** Walk to the village center and try a barter with the nearest neighbor who can
     *  trade; a successful barter improves both sides' relationship. */
    private float executeTrade() {
        // Head for the village center first
        class_2338 market = VillageManager
                .getInstance().getVillageCenter(villager.method_5667());
        // Beyond 6 blocks from the center the call only walks there; with no center the search
        // starts wherever the villager stands.
        if (market != null && !villager.method_24515().method_19771(market, 6.0)) {
            villager.method_5942().method_6337(market.method_10263() + 0.5,
                    market.method_10264(), market.method_10260() + 0.5, 0.55);
            return 0f;
        }
        // Find the nearest neighbor we can barter with
        class_1646 bestV = null;
        VillagerBrain bestPartner = null;
        double bestSq = Double.MAX_VALUE;
        for (class_1646 v : perception.getCachedNearbyVillagers()) {
            VillagerBrain partner = SmartVillagerManager.getInstance().getBrain(v);
            // Neighbors with no brain, or that BarterMath.canTrade rejects, are skipped; the
            // nearest by squared distance wins.
            if (partner == null || !canBarter(partner)) continue;
            double sq = villager.method_5858(v);
            if (sq < bestSq) { bestSq = sq; bestV = v; bestPartner = partner; }
        }
        if (bestV != null) {
            // Within 4 blocks a barter is tried on every call; farther away the villager walks
            // over and returns 0.
            if (villager.method_5739(bestV) <= 4.0f) {
                villager.method_5988().method_6226(bestV, 20f, 20f);
                // Success updates both brains: purpose for each side, trading practice for this
                // villager, and a 0.1 positive interaction in both directions.
                if (tryBarter(bestPartner)) {
                    needSystem.satisfy(NeedType.PURPOSE, 0.05f);
                    bestPartner.needSystem.satisfy(
                            NeedType.PURPOSE, 0.03f);
                    // Commerce trains the trading skill over time
                    skillSystem.practice(
                            SkillType.TRADING);
                    // Friendship for both sides
                    socialNetwork.getOrCreate(bestV.method_5667()).onPositiveInteraction(0.1f);
                    bestPartner.socialNetwork
                            .getOrCreate(villager.method_5667()).onPositiveInteraction(0.1f);
                    if (villager.method_37908()
                            instanceof class_3218 sw) {
                        sw.method_65096(class_2398.field_11211,
                                bestV.method_23317(), bestV.method_23318() + 2.0,
                                bestV.method_23321(), 3, 0.3, 0.3, 0.3, 0.0);
                    }
                    return 0.3f;
                }
            } else {
                villager.method_5942().method_6335(bestV, 0.55);
                return 0f;
            }
        }
        // Reached when there is no partner or a barter fails; a small social gain still accrues,
        // and the return depends on purpose being above 0.7.
        needSystem.satisfy(NeedType.SOCIAL, 0.004f);
        return needSystem.getSatisfaction(
                NeedType.PURPOSE) > 0.7f ? 0.2f : 0f;
    }

    /** True if BarterMath allows a trade between the two inventories. */
    private boolean canBarter(VillagerBrain partner) {
        return BarterMath.canTrade(
                this.inventory, partner.inventory);
    }

    /** Swap up to 8 (and at most half) of each side's surplus item. */
    private boolean tryBarter(VillagerBrain partner) {
        // Each side offers its surplus relative to the other's inventory; a null on either side,
        // or the same item both ways, cancels the trade.
        class_1792 iGive = BarterMath
                .surplusItem(this.inventory, partner.inventory);
        class_1792 iGet = BarterMath
                .surplusItem(partner.inventory, this.inventory);
        if (iGive == null || iGet == null || iGive == iGet) return false;
        // Example: holding 10 of the given item and 30 of the received item gives 5 for 8; a count
        // of 1 halves to 0, and the trade is refused before anything moves.
        int giveN = Math.min(BarterMath.MAX_MOVED, this.inventory.countItem(iGive) / 2);
        int getN = Math.min(BarterMath.MAX_MOVED, partner.inventory.countItem(iGet) / 2);
        if (giveN <= 0 || getN <= 0) return false;
        // Both stacks are removed before either is added, so neither side gets its own outgoing
        // items back.
        class_1799 out = this.inventory.removeItem(iGive, giveN);
        class_1799 in = partner.inventory.removeItem(iGet, getN);
        partner.inventory.addOrDrop(out);
        this.inventory.addOrDrop(in);
        Diagnostics.get().event(
                "TRADE", villager, "bartered " + giveN + "x for " + getN + "x");
        return true;
    }

    /** Replay this villager's most notable memory to a neighbor as hearsay. Negative
     *  stories cool the listener's relationship with the story's subject. */
    private void shareStory(VillagerBrain listener) {
        Memory notable = memoryBank.getMostNotableMemory();
        // Memories without an emotional tag are never passed on.
        if (notable == null || notable.getEmotionalTag() == null) return;

        long now = villager.method_37908().method_8510();
        // The "heard: " prefix marks hearsay and also serves as the key for the duplicate check.
        String heard = "heard: " + notable.getDescription();
        // If they already know this story, reinforce it instead of duplicating.
        if (listener.memoryBank.hasMemoryOf(heard)) {
            // Reinforcement needs a related entity to find the memory; without one, a known story
            // is left as it is.
            if (notable.getRelatedEntity() != null) {
                for (Memory existing : listener.memoryBank
                        .recallAboutEntity(notable.getRelatedEntity())) {
                    if (existing.getDescription().equals(heard)) {
                        existing.reinforce();
                        break;
                    }
                }
            }
            return;
        }

        // The copy keeps location, subject and emotion but halves the intensity, so 0.6 becomes
        // 0.3.
        listener.memoryBank.store(new Memory(
                MemoryType.SEMANTIC,
                heard, now, notable.getLocation(), notable.getRelatedEntity(),
                notable.getEmotionalTag(), notable.getEmotionalIntensity() * 0.5f));

        // Negative story about X → cools listener's opinion of X.
        Emotion tag = notable.getEmotionalTag();
        boolean negative = tag == Emotion.FEAR
                || tag == Emotion.ANGER
                || tag == Emotion.DISGUST;
        // Stories with no subject, or with any tag other than fear, anger or disgust, stop once
        // stored.
        if (notable.getRelatedEntity() != null && negative) {
            listener.socialNetwork.getOrCreate(notable.getRelatedEntity())
                    .onNegativeInteraction(0.08f);
            // The listener says so out loud when a player is within speech range.
            if (SapienceConfig.get().enableSpeech
                    && listener.villager.method_37908()
                            instanceof class_3218 lw
                    && lw.method_18460(listener.villager,
                            SapienceConfig.get().speechRadius) != null) {
                SpeechBubbles.show(lw, listener.villager,
                        gossipReactionLine(tag), 70,
                        SpeechBubbles.Priority.SOCIAL);
            }
        }
    }

    /** A short in-character line for how a soured listener receives gossip. */
    private static String gossipReactionLine(Emotion tag) {
        // shareStory only passes fear, anger or disgust here, so the default line serves any other
        // tag.
        return switch (tag) {
            case ANGER -> "I won't forget hearing that.";
            case FEAR -> "That's... worrying to hear.";
            case DISGUST -> "How awful. I'll keep my distance.";
            default -> "Hmm. Good to know.";
        };
    }

    /** Walk 15–40 blocks (more for curious villagers) away from a nearby alarm, else
     *  away from home, else along a per-villager heading, and remember the spot as
     *  explored. */
    private float executeExplore() {
        // Curiosity is satisfied on every call, even before a direction is chosen.
        needSystem.satisfy(NeedType.CURIOSITY, 0.003f);
        class_2338 self = villager.method_24515();
        class_2338 alarm = memoryBank.recallLocation("alarm");
        class_2338 home = memoryBank.recallLocation("home");
        class_243 dir;
        // Standing on the alarm block, or within 2 blocks of home, is excluded, so a direction is
        // never computed from a zero difference.
        if (alarm != null && !alarm.equals(self)
                && alarm.method_19771(self, 30.0)) {
            // Head away from an alarm within 30 blocks.
            dir = class_243.method_24953(self)
                    .method_1020(class_243.method_24953(alarm)).method_1029();
        } else if (home != null && !home.method_19771(self, 2.0)) {
            // Otherwise head away from home.
            dir = class_243.method_24953(self)
                    .method_1020(class_243.method_24953(home)).method_1029();
        } else {
            dir = heading();
        }
        // Example: curiosity 0.6 gives 15 + 15 = 30 blocks; with dir (0.6, 0, 0.8) the target is
        // offset by (18, 0, 24) at the same height.
        int range = 15 + (int) (personality.getCuriosity() * 25);
        class_2338 target = self.method_10069(
                (int) (dir.field_1352 * range), 0, (int) (dir.field_1350 * range));
        villager.method_5942().method_6337(target.method_10263(), target.method_10264(),
                target.method_10260(), 0.5);
        // A new "explored" memory is stored on every call, at the starting position.
        memoryBank.store(new Memory(
                MemoryType.SPATIAL, "explored",
                villager.method_37908().method_8510(), self, null,
                Emotion.ANTICIPATION, 0.15f));
        return needSystem.getSatisfaction(
                NeedType.CURIOSITY) > 0.7f ? 0.2f : 0;
    }

    /** A per-villager heading — UUID-derived so villagers don't march in lockstep,
     *  slowly turning with tickCounter. */
    private class_243 heading() {
        // Only the low 16 bits of the hash are used. Example: low bits of 100 and tickCounter 50
        // give an angle of 70 + 1 = 71 radians.
        double angle = (villager.method_5667().hashCode() & 0xFFFF) * 0.7 + tickCounter * 0.02;
        return new class_243(Math.cos(angle), 0, Math.sin(angle));
    }

    /** Walk to the alarm location to see for yourself. On arrival a fighter engages a
     *  threat found there; otherwise the alarm is forgotten, with fear if a threat is
     *  still perceived, or joy and curiosity if not. */
    private float executeInvestigate() {
        class_2338 target = memoryBank.recallLocation("alarm");
        // Without a remembered alarm the call becomes exploration.
        if (target == null) return executeExplore();
        needSystem.satisfy(NeedType.CURIOSITY, 0.004f);
        // Warriors and villagers willing to fight stop at 6 blocks instead of 3.
        boolean fighter = VillageManager
                .getInstance().getRole(villager.method_5667())
                == VillageManager.VillageRole.WARRIOR
                || combatSystem.shouldFight();
        // Example: a fighter 5 blocks from the alarm has arrived, while a non-fighter at 5 blocks
        // keeps walking until within 3.
        double arriveAt = fighter ? 6.0 : 3.0;
        if (villager.method_24515().method_19771(target, arriveAt)) {
            // A threat on site: a fighter engages it when combat is enabled.
            if (fighter && SapienceConfig.get().enableCombat
                    && !combatSystem.isInCombat()) {
                class_1309 foe = findThreatNear(target, 14.0);
                if (foe != null) {
                    // A player foe is also set as the vendetta target, with false as the second
                    // argument.
                    if (foe instanceof class_1657) {
                        combatSystem.setVendettaTarget(foe.method_5667(), false);
                    }
                    combatSystem.enterCombat(foe);
                    militarySystem.equipForDuty();
                    emotionState.trigger(Emotion.ANGER, 0.25f);
                    return 0.3f;
                }
            }
            // Nothing to fight here: forget the alarm.
            memoryBank.forgetLocation("alarm");
            // Uses the stored perception results rather than a fresh scan.
            boolean threatPresent = lastStimuli.stream().anyMatch(Stimulus::isThreatening);
            if (threatPresent) {
                emotionState.trigger(Emotion.FEAR, 0.3f);
            } else {
                emotionState.trigger(Emotion.JOY, 0.1f);
                needSystem.satisfy(NeedType.CURIOSITY, 0.1f);
            }
            return 0.3f;
        } else {
            // In transit — fighters hurry.
            villager.method_5942().method_6337(target.method_10263() + 0.5, target.method_10264(),
                    target.method_10260() + 0.5, fighter ? 1.6 : 0.55);
            return 0f;
        }
    }

    /** Nearest living hostile mob within radius of pos. */
    private class_1309 findHostileNear(class_2338 pos, double radius) {
        // The box is grown by radius around pos, but the nearest hostile is picked by its distance
        // to this villager, not to pos.
        class_238 box = new class_238(pos).method_1014(radius);
        class_1309 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1297 e : villager.method_37908()
                .method_8335(villager, box)) {
            // Only living class_1588 entities are considered; the entity query excludes this
            // villager.
            if (e instanceof class_1588 h && h.method_5805()) {
                double d = h.method_5858(villager);
                if (d < bestD) { bestD = d; best = h; }
            }
        }
        return best;
    }

    /*
     * Runs one villager's behaviour for whichever goal is current. Each execute method reads and
     * nudges the shared need, emotion, psychology and gathering systems, steers the villager through
     * its method_5942 object, and returns a float: 0 on most ongoing paths, positive on the end or
     * give-up paths. Several paths set intentionalStillness when they halt the villager on purpose.
     * Timing keys off tickCounter plus the villager's UUID hash, so villagers fall out of step with
     * one another. grudgeGoal builds CONFRONT or SEEK_REVENGE goals carrying a "target" UUID, which
     * executeConfront and executeSeekRevenge read back, while wandering and idle rest share
     * driftAnchorFixed to choose a destination.
     */

    /**
     * Hostiles always win: findHostileNear is tried first, and players are considered only when
     * enableCombatVsPlayers is on.
     */
    private class_1309 findThreatNear(class_2338 pos, double radius) {
        class_1309 hostile = findHostileNear(pos, radius);
        if (hostile != null) return hostile;
        if (!SapienceConfig.get().enableCombatVsPlayers) return null;

        class_238 box = new class_238(pos).method_1014(radius);
        class_1657 best = null;
        double bestD = Double.MAX_VALUE;
        // Scans every entity in the box around pos, skips players failing the method_5805,
        // method_7325 or field_7477 checks and players isPlayerThreat rejects, and keeps the one
        // with the smallest method_5858 value to the villager.
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (!(e instanceof class_1657 p) || !p.method_5805()
                    || p.method_7325() || p.method_31549().field_7477) continue;
            if (!isPlayerThreat(p.method_5667())) continue;
            double d = p.method_5858(villager);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /**
     * Any one of three signals is enough: a grudge above 0.4, knowledge that the player harmed a
     * villager, or village reputation of -0.3 or lower (exactly -0.3 still counts).
     */
    private boolean isPlayerThreat(UUID playerId) {
        if (psychologySystem.getGrudge(playerId) > 0.4f) return true;
        if (knowledge.knows(playerId, KnowledgeSystem.Topic.HARMED_VILLAGER)) return true;
        return VillageManager.getInstance().getReputation(playerId) <= -0.3f;
    }

    private float executeMourn() {
        class_2338 grave = VillageManager.getInstance()
                .getNearestBurialSite(villager.method_24515());
        // Until method_19771 with 3.0 passes against the grave, each call only re-issues
        // method_6337 toward the grave with x and z offset by 0.5, and returns 0.
        if (grave != null && !villager.method_24515().method_19771(grave, 3.0)) {
            villager.method_5942().method_6337(grave.method_10263() + 0.5,
                    grave.method_10264(), grave.method_10260() + 0.5, 0.45);
            return 0.0f;
        } else {
            // With no burial site at all, the villager still stands still and takes the social and
            // stress costs below; it just has nothing to face or speak to.
            villager.method_5942().method_6340();
            intentionalStillness = true;
            if (grave != null) {
                villager.method_5988().method_20248(grave.method_10263() + 0.5,
                        grave.method_10264() + 1, grave.method_10260() + 0.5);
                // Every multiple of 120 is also a multiple of 60, so the speech call always comes
                // on a tick that also adds sadness.
                if (tickCounter % 60 == 0) emotionState.trigger(Emotion.SADNESS, 0.1f);
                if (tickCounter % 120 == 0) {
                    // Speech is skipped when strongestNamedDead returns null; the three lines are
                    // chosen by pick.
                    String lost = strongestNamedDead();
                    if (lost != null) {
                        speech.say(villager, pick(
                                lost + "... I haven't forgotten you.",
                                "Rest easy, " + lost + ".",
                                "I still come to see you, " + lost + "."),
                                emotionState, true);
                    }
                }
            }
            // A negative amount to satisfy, so mourning slowly drains the social need while stress
            // builds.
            needSystem.satisfy(NeedType.SOCIAL, -0.001f);
            psychologySystem.addStress(0.002f);
            return 0.0f;
        }
    }

    /**
     * The social and stress relief apply on every call, festival or not; only the movement toward
     * the centre, the joy boost and the hop depend on isFestivalActive.
     */
    private float executeCelebrate() {
        intentionalStillness = true;
        needSystem.satisfy(NeedType.SOCIAL, 0.005f);
        psychologySystem.relieveStress(0.01f);
        if (VillageManager.getInstance().isFestivalActive(villager.method_5667())) {
            class_2338 center = VillageManager.getInstance()
                    .getVillageCenter(villager.method_5667());
            // The villager heads back to the centre only when method_19771 with 6.0 fails, so it
            // can mill around inside that radius without being pulled each call.
            if (center != null && !villager.method_24515().method_19771(center, 6.0)) {
                villager.method_5942().method_6337(center.method_10263() + 0.5,
                        center.method_10264(), center.method_10260() + 0.5, 0.5);
            }
            emotionState.trigger(Emotion.JOY, 0.02f);
        }
        if (VillageManager.getInstance().isFestivalActive(villager.method_5667())) {
            // The product is above 0.5 only when both factors are high; for example, extraversion
            // 0.8 and joy 0.7 give 0.56, while 0.8 and 0.6 give 0.48.
            float exuberance = personality.getExtraversion() * emotionState.getIntensity(Emotion.JOY);
            // The UUID-based phase of 0 to 39 staggers the 80-tick hop cycle, so a crowd of
            // celebrating villagers does not hop in unison; phase 15 fires at tickCounter 65, 145,
            // 225 and so on.
            int phase = Math.floorMod(villager.method_5667().hashCode(), 40);
            if (exuberance > 0.5f && (tickCounter + phase) % 80 == 0 && villager.method_24828()) {
                // Keeps the first and third components of method_18798 and replaces only the
                // middle one with 0.42, and only while method_24828 holds.
                villager.method_18800(villager.method_18798().field_1352, 0.42,
                        villager.method_18798().field_1350);
            }
        }
        return 0.0f;
    }

    private float executeWander() {
        needSystem.satisfy(NeedType.CURIOSITY, 0.001f);
        psychologySystem.relieveStress(0.002f);
        // A new leg is planned only once method_6357 reports true; until then the current leg just
        // runs on.
        if (villager.method_5942().method_6357()) {

            if (wanderPauseTicks > 0) {
                wanderPauseTicks--;
                intentionalStillness = true;
                return 0.0f;
            }

            // The UUID term gives each villager its own base angle and the tick term slowly
            // rotates it; with (hash & 0xFFFF) = 100 at tickCounter 500, the angle is 70 + 10 = 80
            // radians.
            double angle = (villager.method_5667().hashCode() & 0xFFFF) * 0.7 + tickCounter * 0.02;
            class_243 anchor = driftAnchorFixed(angle);
            villager.method_5942().method_6337(anchor.field_1352, anchor.field_1351, anchor.field_1350, 0.4);
            // The pause depends on both UUID and tick; with hash + tickCounter = 250, floorMod
            // gives 10, so the villager waits 50 calls before the next leg.
            wanderPauseTicks = 40 + Math.floorMod(villager.method_5667().hashCode() + tickCounter, 120);
        }
        return 0.0f;
    }

    private float executeIdleRest() {
        psychologySystem.relieveStress(0.002f);
        needSystem.satisfy(NeedType.CURIOSITY, 0.0005f);

        // Decremented before either branch, so the same counter times the stroll and the rest that
        // follows it.
        idlePhaseTicks--;

        if (idleMoving) {
            // Arrival means the method_1025 value against idleAnchor is under 2.25 (1.5 squared).
            boolean arrived = idleAnchor != null
                    && villager.method_19538().method_1025(idleAnchor) < 2.25;
            // Since a stroll starts at 120, this becomes true once more than 20 calls have passed
            // (idlePhaseTicks at 99 or below), which stops a path that has not started yet from
            // counting as done.
            boolean pathDone = (120 - idlePhaseTicks) > 20
                    && villager.method_5942().method_6357();
            if (arrived || pathDone || idlePhaseTicks <= 0) {
                villager.method_5942().method_6340();
                idleMoving = false;
                idleCycle++;
                // A normal rest lasts 100 to 399 calls.
                idlePhaseTicks = 100 + Math.floorMod(villager.method_5667().hashCode() * 31 + idleCycle, 300);
                // Every few cycles a much longer rest
                if (idleCycle % (3 + (villager.method_5667().hashCode() & 3)) == 0) {
                    idlePhaseTicks = 600 + Math.floorMod(villager.method_5667().hashCode() + idleCycle * 7, 600);
                }
            }
            return 0.0f;
        }

        intentionalStillness = true;
        // During rest any path left over from an earlier goal is cancelled with method_6340 so the
        // villager really stops.
        if (!villager.method_5942().method_6357()) {
            villager.method_5942().method_6340();
        }
        if (idlePhaseTicks <= 0) {
            idleStrollAngle = (villager.method_5667().hashCode() & 0xFFFF) * 0.7 + tickCounter * 0.02;
            idleAnchor = driftAnchorFixed(idleStrollAngle);
            villager.method_5942().method_6337(idleAnchor.field_1352, idleAnchor.field_1351, idleAnchor.field_1350, 0.4);
            idleMoving = true;
            // Gives the stroll a 120-call budget; the stroll branch ends it early on arrival or on
            // a finished path.
            idlePhaseTicks = 120;
        }
        return 0.0f;
    }

    /**
     * Picks the first rule that yields a point: a sociable villager (above 0.55) goes to the first
     * cached neighbour or else the village centre, an anxious one (above 0.55) goes home, and a
     * loner (below 0.4) with at least three neighbours moves away from their centroid. Anything
     * else gets a point on a circle around itself at the given angle.
     */
    private class_243 driftAnchorFixed(double angle) {
        class_2338 self = villager.method_24515();
        if (personality.getSociability() > 0.55f) {
            List<class_1646> near = perception.getCachedNearbyVillagers();
            if (!near.isEmpty()) return near.get(0).method_19538();
            class_2338 center = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            if (center != null) return class_243.method_24953(center);
        }
        if (personality.getAnxietyProneness() > 0.55f) {
            class_2338 home = memoryBank.recallLocation("home");
            if (home != null) return class_243.method_24953(home);
        }
        if (personality.getSociability() < 0.4f) {
            // Loners drift away from the crowd's centre
            List<class_1646> near = perception.getCachedNearbyVillagers();
            // With fewer than three neighbours the centroid is ignored and the loner falls through
            // to the circle rule.
            if (near.size() >= 3) {
                double cx = 0, cz = 0;
                for (class_1646 v : near) {
                    cx += v.method_23317();
                    cz += v.method_23321();
                }
                cx /= near.size();
                cz /= near.size();
                // Each loner keeps a fixed distance of 5 to 8 from its UUID; standing at x 10, z 0
                // with the centroid at the origin and out 6, the point becomes x 16, z 0.
                double out = 5 + Math.floorMod(villager.method_5667().hashCode(), 4);
                class_243 here = class_243.method_24953(self);
                class_243 quiet = awayFromCentroid(here, cx, cz, out);
                // Reference comparison on purpose: awayFromCentroid returns the very same object
                // when the villager sits on the centroid, and that case falls through to the
                // circle rule.
                if (quiet != here) return quiet;
            }
        }
        // Circle radius is 4 to 8, fixed per villager by its UUID hash.
        double range = 4 + Math.floorMod(villager.method_5667().hashCode(), 5);
        return class_243.method_24953(self).method_1031(
                Math.cos(angle) * range, 0.0, Math.sin(angle) * range);
    }

    /**
     * Pushes self horizontally along the unit vector from the centroid, keeping its y; when self
     * is within 0.001 of the centroid there is no direction, so self itself is returned unchanged.
     */
    public static class_243 awayFromCentroid(
            class_243 self, double centroidX, double centroidZ, double range) {
        double dx = self.field_1352 - centroidX;
        double dz = self.field_1350 - centroidZ;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001) return self;
        return new class_243(
                self.field_1352 + (dx / len) * range,
                self.field_1351,
                self.field_1350 + (dz / len) * range);
    }

    private class_243 driftAnchor() {
        class_2338 self = villager.method_24515();
        if (personality.getSociability() > 0.55f) {
            List<class_1646> near = perception.getCachedNearbyVillagers();
            if (!near.isEmpty()) {
                return near.get(0).method_19538();
            }
            class_2338 center = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            if (center != null) {
                return class_243.method_24953(center);
            }
        }
        if (personality.getAnxietyProneness() > 0.55f) {
            class_2338 home = memoryBank.recallLocation("home");
            if (home != null) {
                return class_243.method_24953(home);
            }
        }
        class_243 dir = heading();
        return class_243.method_24953(self).method_1031(dir.field_1352 * 8, 0, dir.field_1350 * 8);
    }

    private float executeGather() {
        // When gathering or terrain modification is switched off in config, the gather goal simply
        // acts as socializing.
        if (!SapienceConfig.get().enableGathering
                || !SapienceConfig.get().allowTerrainModification) {
            return executeSocialize();
        }

        // Fishing is tried only for villagers whose best skill is FISHING and who have a spot
        // within 14; startFishing is followed by an immediate tick so isWorking reflects whether
        // it really began.
        if (!gatheringSystem.isWorking() && skillSystem.getBestSkill() == SkillType.FISHING
                && gatheringSystem.hasFishingSpot(14)) {
            gatheringSystem.startFishing();
            gatheringSystem.tick();
            if (gatheringSystem.isWorking()) {
                needSystem.satisfy(NeedType.PURPOSE, 0.003f);
                return 0.0f;
            }
        }

        // Herding starts when an herd is within 12 and the villager is either hungry (urgency
        // above 0.4) or has feed; hunger is passed on to startHerding.
        boolean hungryForMeat = needSystem.getUrgency(NeedType.HUNGER) > 0.4f;
        if (!gatheringSystem.isWorking() && gatheringSystem.hasHerd(12.0)
                && (hungryForMeat || gatheringSystem.hasFeed())) {
            gatheringSystem.startHerding(hungryForMeat);
            gatheringSystem.tick();
            if (gatheringSystem.isWorking()) {
                needSystem.satisfy(NeedType.PURPOSE, 0.003f);
                return 0.0f;
            }
        }

        boolean choseWood = false;
        if (!gatheringSystem.isWorking()) {
            // Picks woodcutting when the count of field_8583 is not above the count of
            // field_20412, so a tie (including 0 and 0) goes to wood; otherwise mining.
            if (inventory.countItem(class_1802.field_8583)
                    <= inventory.countItem(class_1802.field_20412)) {
                gatheringSystem.startWoodcutting();
                choseWood = true;
            } else {
                gatheringSystem.startMining();
            }
        }

        gatheringSystem.tick();

        // Purpose is credited on every call that reaches here, whether or not the task actually
        // started.
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);

        // A villager whose best skill is MINING gets a second chance when woodcutting failed to
        // start: the scan cooldown is reset first so startMining can search right away.
        if (choseWood && !gatheringSystem.isWorking()
                && skillSystem.getBestSkill() == SkillType.MINING) {
            gatheringSystem.resetScanCooldown();
            gatheringSystem.startMining();
            gatheringSystem.tick();
        }

        if (gatheringSystem.isWorking()) return 0.0f;

        // When nothing started, the current goal's type may be stamped as stuck with the current
        // time before the villager falls back to socializing (if it has a village) or wandering.
        if (currentGoal != null && isStuckSuppressible(currentGoal.getType())) {
            recentStuckGoals.put(currentGoal.getType(), villager.method_37908().method_8510());
        }
        return VillageManager.getInstance().hasVillage(villager.method_5667())
                ? executeSocialize() : executeWander();
    }

    /**
     * Returns null while in combat, when there is no grudge, when the target is not reachable, or
     * when canPursueVendetta refuses at the current time.
     */
    private Goal grudgeGoal() {
        if (combatSystem.isInCombat()) return null;
        UUID t = psychologySystem.getWorstGrudge();
        if (t == null || !grudgeTargetReachable(t)) return null;
        long now = villager.method_37908().method_8510();
        if (!psychologySystem.canPursueVendetta(t, now)) return null;

        float grudge = psychologySystem.getGrudge(t);
        PsychologySystem.GrudgeTier tier = psychologySystem.tierOf(grudge);
        boolean pacifist = psychologySystem.getIdeology() == PsychologySystem.Ideology.PACIFIST;

        // VENDETTA and ENEMY lead to revenge only if combat is enabled, the ideology is not
        // PACIFIST, bravery is above 0.45 and combat motivation is above 0.3; otherwise they
        // become a 0.6-priority confrontation.
        if (tier == PsychologySystem.GrudgeTier.VENDETTA || tier == PsychologySystem.GrudgeTier.ENEMY) {

            boolean canFight = SapienceConfig.get().enableCombat
                    && !pacifist
                    && this.personality.getBravery() > 0.45f
                    && psychologySystem.getCombatMotivation() > 0.3f;
            if (canFight) {
                // Priority grows with the grudge; a grudge of 0.9 gives 0.8 + 0.18 = 0.98.
                return new Goal(Goal.Type.SEEK_REVENGE)
                        .withPriority(0.8f + grudge * 0.2f).withContext("target", t);
            }
            return new Goal(Goal.Type.CONFRONT).withPriority(0.6f).withContext("target", t);
        }

        if (tier == PsychologySystem.GrudgeTier.RESENT) {
            // With a grudge of 0.5 this gives 0.5 + 0.15 = 0.65.
            return new Goal(Goal.Type.CONFRONT).withPriority(0.5f + grudge * 0.3f).withContext("target", t);
        }
        return null;
    }

    /**
     * Looks for players only within 16, while findGrudgeEntity searches 32, so a goal is created
     * only for a nearby target but can keep chasing one that moves further off.
     */
    private boolean grudgeTargetReachable(UUID t) {
        if (findVillager(t) != null) return true;
        for (class_1657 p : perception.getNearbyPlayers(16.0)) {
            if (p.method_5667().equals(t)) return true;
        }
        return false;
    }

    private class_1309 findGrudgeEntity(UUID id) {
        class_1646 v = findVillager(id);
        if (v != null) return v;
        for (class_1657 p : perception.getNearbyPlayers(32.0)) {
            if (p.method_5667().equals(id)) return p;
        }
        return null;
    }

    private float executeConfront() {
        UUID t = (UUID) currentGoal.getContextValue("target");
        class_1309 e = t != null ? findGrudgeEntity(t) : null;
        // A missing or dead target ends the confrontation with 0.3.
        if (e == null || !e.method_5805()) return 0.3f;
        double d = villager.method_5739(e);
        if (d > 2.5) {
            // The path to the target is refreshed when the old one is done, or every fifth tick
            // anyway, since the target can move.
            if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
                villager.method_5942().method_6335(e, 0.9);
            }
            villager.method_5988().method_6226(e, 30.0f, 30.0f);
            return 0.0f;
        }
        villager.method_5942().method_6340();
        intentionalStillness = true;
        lookAtSustained(e, 20);
        // The outburst fires once, on the 40th active tick or on arrival when the walk took
        // longer; the goal then lingers 40 more ticks and returns 0.3.
        if (currentGoal.getContextValue("outburstAt") == null && currentGoal.getTicksActive() >= 40) {
            currentGoal.withContext("outburstAt", currentGoal.getTicksActive());
            if (SapienceConfig.get().enableSpeech) {
                speech.say(villager, confrontLine(t), emotionState);
            }
            emotionState.trigger(Emotion.ANGER, 0.2f);
            villager.method_6104(class_1268.field_5808);
            // Uses method_6005 with strength 0.15 and the offset from the target to the villager.
            e.method_6005(0.15f, villager.method_23317() - e.method_23317(),
                    villager.method_23321() - e.method_23321());
            if (e instanceof class_1646 ve) {
                socialParticle(ve, class_2398.field_11231);
            }
            // Logged as a vendetta attempt so canPursueVendetta can hold off the next grudge goal
            // against this target.
            psychologySystem.recordVendettaAttempt(t, villager.method_37908().method_8510());
            Diagnostics.get().event(
                    "CONFRONT", villager, "confronted a grudge");
            broadcastDrama("§e⚠ §f" + selfName()
                            + " §7confronts §f" + dramaLabel(e) + " §7over an old grievance.",
                    villager.method_23317(), villager.method_23318(), villager.method_23321(),
                    class_2398.field_11231);
        }
        Object outburstAt = currentGoal.getContextValue("outburstAt");
        return outburstAt != null && currentGoal.getTicksActive() > (Integer) outburstAt + 40 ? 0.3f : 0.0f;
    }

    private float executeSeekRevenge() {
        UUID t = (UUID) currentGoal.getContextValue("target");
        if (t == null) return 0.1f;
        long now = villager.method_37908().method_8510();
        // Only an ENEMY-tier grudge counts as lethal; anything lower stops once the target is
        // weak.
        boolean lethal = psychologySystem.tierFor(t) == PsychologySystem.GrudgeTier.ENEMY;
        class_1309 e = findGrudgeEntity(t);

        // A vanished or dead target still counts as a finished attempt: the grudge gets its
        // cathartic release and the attempt time is recorded.
        if (e == null || !e.method_5805()) {
            psychologySystem.catharticRelease(t);
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.4f;
        }

        // A non-lethal vendetta stops when e.method_6032() falls below 20% of e.method_6063() (for
        // example 3 of 20), leaving combat with added shame.
        if (!lethal && e.method_6032() < e.method_6063() * 0.2f) {
            combatSystem.exitCombat();
            psychologySystem.addShame(0.3f);
            psychologySystem.catharticRelease(t);
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.3f;
        }
        double d = villager.method_5739(e);
        // Beyond 30 the chase is abandoned, but the attempt is still recorded so the vendetta
        // cools down.
        if (d > 30.0) {
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.3f;
        }
        if (d <= 2.5) {
            // When combat against players is disabled, reaching a player turns revenge into a
            // confrontation for that call instead.
            if (e instanceof class_1657
                    && !SapienceConfig.get().enableCombatVsPlayers) {
                return executeConfront();
            }
            // Combat is entered, gear equipped and the drama broadcast only once; later calls in
            // range skip straight to release and recording.
            if (!combatSystem.isInCombat()) {
                combatSystem.setVendettaTarget(t, lethal);
                combatSystem.enterCombat(e);
                militarySystem.equipForDuty();
                Diagnostics.get().event(
                        "REVENGE", villager, "took revenge");
                broadcastDrama("§4⚔ §f" + selfName()
                                + " §7comes for §f" + dramaLabel(e) + "§7 — the one who wronged them.",
                        e.method_23317(), e.method_23318(), e.method_23321(),
                        class_2398.field_11231);
            }
            psychologySystem.catharticRelease(t);
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.2f;
        }
        // Same path-refresh rule as executeConfront, at 1.15 instead of 0.9.
        if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
            villager.method_5942().method_6335(e, 1.15);
        }
        villager.method_5988().method_6226(e, 30.0f, 30.0f);
        if (currentGoal.getTicksActive() == 20
                && SapienceConfig.get().enableSpeech) {
            speech.say(villager, vengeanceLine(t), emotionState);
        }
        return 0.0f;
    }

    private String confrontLine(UUID t) {
        String[] lines = {"I haven't forgotten what was done to me.",
                "Some things aren't so easily forgiven.",
                "This wound still hasn't closed."};
        // floorMod keeps the index non-negative for negative hashes, and each target always gets
        // the same line.
        return lines[Math.floorMod(t.hashCode(), lines.length)];
    }

    private String vengeanceLine(UUID t) {
        String[] lines = {"This grudge has festered long enough.",
                "I won't carry this any longer.",
                "Some debts come due."};
        // The +1 shift means that, for the same target, the vengeance line always sits at a
        // different index than confrontLine would choose from its three lines.
        return lines[Math.floorMod(t.hashCode() + 1, lines.length)];
    }

    /*
     * Drives one villager's reactions to danger, hunger and loneliness by coordinating its own
     * emotion, memory, need, social, psychology, combat, military and gathering subsystems. The main
     * path starts in onDamaged: a hit becomes a stimulus, trauma, stress and grudges, and then either
     * a fight or a flee goal. After that comes a rate-limited rally that calls calledToDefend on every
     * nearby brain, which may in turn call witnessMobAttack on onlookers. panicUntil, threatenedUntil
     * and lastThreatPos hold absolute world ticks and a position, and both witnessMobAttack and
     * onDamaged set them. Brains find one another through SmartVillagerManager and read or change each
     * other's package-visible fields directly. The private executors return a progress fraction rather
     * than a done flag.
     */

    // ── Player-struck anger: the resentment, consequences and apology ──────────

    /** One-time hit tip per player per session. */
    private static final Set<UUID> HIT_HINTED = ConcurrentHashMap.newKeySet();
    /**
     * Strike counts per attacker UUID; clearing the map also resets the counts, so tutorial grace
     * can apply again afterwards.
     */
    private final Map<UUID, Integer> playerStrikes = new HashMap<>();
    /**
     * Starts far in the past so that the first hit can always start a rally.
     */
    private long lastRallyTick = -100000L;

    /**
     * Returns a reason code, and only "ok" has side effects. The gates run in order: validity,
     * config, already fighting, bond, grudge, readiness, timidity. Example: an ally with loyalty
     * 0.55 is struck by a player; bonded is true, the grudge is 0.1, deeplyBonded is false,
     * bravery is 0.15 and shouldFight is false, so the result is "timid".
     */
    public String calledToDefend(class_1646 ally, class_1309 attacker) {
        // The identity check stops a villager from being rallied against itself.
        if (ally == null || attacker == null || !attacker.method_5805() || attacker == villager) return "no_attacker";
        if (!SapienceConfig.get().enableCombat) return "combat_off";
        if (combatSystem.isInCombat()) return "in_combat";
        if (attacker instanceof class_1657 && !SapienceConfig.get().enableCombatVsPlayers) return "player_off";

        UUID allyId = ally.method_5667();
        Relationship rel = socialNetwork.get(allyId);
        float loyalty = psychologySystem.getLoyalty(allyId);
        boolean bonded = (rel != null && rel.wouldDefend()) || loyalty > 0.5f;
        boolean mobThreat = attacker instanceof class_1588;
        // A mob attacker skips the bond requirement, so any villager may defend against mobs,
        // subject to the later gates.
        if (!bonded && !mobThreat) return "not_bonded";

        // A grudge against the ally means no rallying behind them.
        if (psychologySystem.getGrudge(allyId) > 0.3f) return "grudge";
        // Unless deeply bonded, a villager not ready to fight stays out of it.
        boolean deeplyBonded = loyalty > 0.6f || (rel != null && rel.getOverallDisposition() > 0.6f);
        // The readiness gate applies only to mob threats; bonded allies facing a player or
        // villager reach the bravery check instead.
        if (mobThreat && !combatSystem.shouldFight() && !deeplyBonded) return "unready";
        if (personality.getBravery() < 0.2f && !combatSystem.shouldFight() && !deeplyBonded) return "timid";

        // Villager and player attackers become a vendetta target.
        if (attacker instanceof class_1646 || attacker instanceof class_1657) {
            // Only villager and player attackers are recorded this way; mobs simply enter combat
            // below.
            combatSystem.setVendettaTarget(attacker.method_5667(), false);
        }
        // Combat is entered before equipping, and only after every gate has passed, so a refusal
        // leaves no anger or grudge behind.
        combatSystem.enterCombat(attacker);
        militarySystem.equipForDuty();
        emotionState.trigger(Emotion.ANGER, 0.3f);
        psychologySystem.addGrudge(attacker.method_5667(), 0.2f);
        Diagnostics.get().event("DEFEND", villager, "rushed to an ally's defence");
        return "ok";
    }

    /**
     * Onlooker fear. A villager already in combat is left alone so that a fighter never turns to
     * flee.
     */
    public void witnessMobAttack(class_1309 attacker) {
        if (attacker == null || !attacker.method_5805() || combatSystem.isInCombat()) return;
        long now = villager.method_37908().method_8510();
        emotionState.trigger(Emotion.FEAR, 0.4f);
        villager.method_5988().method_6226(attacker, 60f, 60f);
        // Brave villagers (0.5 and up) only feel fear and stare. Timid ones panic: with now=1000,
        // panicUntil becomes 1020 and threatenedUntil 1060.
        if (personality.getBravery() < 0.5f) {
            lastThreatPos = attacker.method_24515();
            threatenedUntil = now + 60L;
            panicUntil = now + 20L;
            // The gathering task is stopped before the goal is swapped, so work does not keep
            // running while the villager flees.
            gatheringSystem.stopTask();
            currentGoal = new Goal(Goal.Type.FLEE_DANGER).withPriority(1.3f);
        }
    }

    // ── Behavior executors: completion = progress fraction ──

    private float executeAvoidEnemy() {
        UUID enemy = socialNetwork.getWorstEnemy();
        UUID grudge = psychologySystem.getWorstGrudge();
        // A social-network enemy takes precedence over the worst grudge.
        UUID avoidId = enemy != null ? enemy : grudge;
        if (avoidId == null) return 0.2f;
        class_1646 target = findVillager(avoidId);
        if (target == null) return 0.2f;
        if (villager.method_5739(target) < 12f) {
            class_243 ad = villager.method_19538().method_1020(target.method_19538());
            // Direction away from the target, normalized. If the two overlap, its squared length
            // is 0.0001 or less and the facing direction from yaw is used instead; yaw 0 gives (0,
            // 0, 1), a point 12 blocks along +z.
            class_243 away = ad.method_1027() > 0.0001 ? ad.method_1029()
                    : new class_243(-Math.sin(Math.toRadians(villager.method_36454())), 0,
                      Math.cos(Math.toRadians(villager.method_36454())));
            // The offsets are truncated to ints, so a diagonal direction of about 0.707 gives 8
            // blocks on each axis.
            class_2338 flee = villager.method_24515().method_10069((int)(away.field_1352 * 12), 0, (int)(away.field_1350 * 12));
            villager.method_5942().method_6337(flee.method_10263(), flee.method_10264(), flee.method_10260(), 0.8);
            return 0.0f; // still establishing distance
        }
        return 0.3f; // far enough is a partial-safety fraction, not a finish
    }

    /**
     * Walks to a friend and keeps them company, returning 0.3 once the social need is above 0.8
     * and 0.0 until then.
     */
    private float executeHelpFriend() {
        // Prefer the friend the goal targets; fall back to the best friend.
        UUID friendId = currentGoal != null ? (UUID) currentGoal.getContextValue("target") : null;
        if (friendId == null) friendId = socialNetwork.getBestFriend();
        // With no friend at all, the general socialize behavior runs instead.
        if (friendId == null) return executeSocialize();
        // Don't rush in to 'help' someone you're angry at.
        if (psychologySystem.getGrudge(friendId) > 0.4f) {
            if (SapienceConfig.get().enableSpeech) {
                speech.say(villager, "Some wounds are too fresh to mend.", emotionState);
            }
            return 0.2f;
        }
        class_1646 friend = findVillager(friendId);
        if (friend == null) return 0.1f;
        // Beyond 3 blocks the villager paths toward the friend. Within 3 it stops, faces them, and
        // gains a little social need and relationship on each call.
        if (villager.method_5739(friend) > 3f) {
            villager.method_5942().method_6335(friend, 0.7);
        } else {
            villager.method_5942().method_6340();
            villager.method_5988().method_6226(friend, 30f, 30f);
            needSystem.satisfy(NeedType.SOCIAL, 0.008f);
            socialNetwork.getOrCreate(friendId).onPositiveInteraction(0.05f);
        }
        // Partial completion once the social need is met.
        return needSystem.getSatisfaction(NeedType.SOCIAL) > 0.8f ? 0.3f : 0.0f;
    }

    // ── Food sharing

    /** Starving with no food and no known food source: is anyone willing to help? */
    private boolean shouldSeekHelp() {
        if (!needSystem.isCritical(NeedType.HUNGER)) return false;
        if (inventory.hasAnyFood()) return false;                              // not desperate yet
        if (memoryBank.recallLocation("food_source") != null) return false;    // would just forage
        return findHelper() != null;
    }

    /** Villager with a spare meal and the warmest disposition toward us. */
    private class_1646 findHelper() {
        class_1646 best = null;
        float bestScore = 0f;
        for (class_1646 v : perception.getNearbyVillagers(16.0)) {
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(v);
            if (other == null || other.inventory.countFood() < 4) continue; // keeps enough for itself
            Relationship rel = socialNetwork.get(v.method_5667());
            float disp = rel != null ? rel.getOverallDisposition() : 0f;
            if (disp < -0.1f) continue;                 // will not feed an enemy
            float score = 1.0f + disp;                  // base weight plus warmth
            if (score > bestScore) { bestScore = score; best = v; }
        }
        return best;
    }

    /**
     * Finds a helper again on every call, so the helper can change between calls. Returns 0.0
     * while walking over, 0.5 after receiving food, 0.2 on refusal and 0.1 when no helper or brain
     * is found.
     */
    private float executeSeekHelp() {
        class_1646 helper = findHelper();
        if (helper == null) return 0.1f;
        if (villager.method_5739(helper) > 3f) {
            villager.method_5942().method_6335(helper, 0.7);
            if (SapienceConfig.get().enableSpeech) {
                speech.say(villager, "Please... can you spare some food?", emotionState);
            }
            return 0.0f;                               // making progress by walking over
        }
        villager.method_5988().method_6226(helper, 30f, 30f);
        VillagerBrain other = SmartVillagerManager.getInstance().getBrain(helper);
        if (other == null) return 0.1f;
        // Personality-gated: stingy villagers, or those short on food, refuse.
        if (other.personality.getAgreeableness() >= 0.25f && other.inventory.countFood() >= 4) {
            class_1799 food = other.inventory.getBestFood();
            if (!food.method_7960()) {
                // Asks for two of the giver's best food; an empty result counts as a refusal.
                class_1799 gift = other.inventory.removeItem(food.method_7909(), 2);
                if (!gift.method_7960()) {
                    inventory.addOrDrop(gift);
                    // Hunger relief is a fixed 0.3 however much was actually received.
                    needSystem.satisfy(NeedType.HUNGER, 0.3f);
                    // Relationship + emotional bookends for both sides.
                    socialNetwork.getOrCreate(helper.method_5667()).onGift(0.5f);
                    other.socialNetwork.getOrCreate(villager.method_5667()).onPositiveInteraction(0.2f);
                    psychologySystem.addLoyalty(helper.method_5667(), 0.3f);
                    emotionState.trigger(Emotion.TRUST, 0.4f);
                    emotionState.trigger(Emotion.JOY, 0.2f);
                    other.needSystem.satisfy(NeedType.PURPOSE, 0.05f); // giving gives purpose
                    other.emotionState.trigger(Emotion.JOY, 0.15f);
                    memoryBank.store(new Memory(MemoryType.SOCIAL, "helped_when_starving",
                            villager.method_37908().method_8510(), villager.method_24515(),
                            helper.method_5667(), Emotion.TRUST, 0.9f));
                    // Particles are spawned only when the world is a server world.
                    if (villager.method_37908() instanceof class_3218 sw) {
                        sw.method_65096(class_2398.field_11201, villager.method_23317(), villager.method_23318() + 2.0,
                                villager.method_23321(), 3, 0.4, 0.3, 0.4, 0.0);
                    }
                    return 0.5f;
                }
            }
        }
        emotionState.trigger(Emotion.SADNESS, 0.1f);   // no food given; mildly deflating
        return 0.2f;
    }

    /** Emotional weight of a grief stage. */
    public static float griefStageWeight(PsychologySystem.GriefStage stage) {
        return switch (stage) {
            case DENIAL -> 0.4f;
            case ANGER -> 0.6f;
            case BARGAINING -> 0.7f;
            case DEPRESSION -> 1.0f;
            default -> 0.0f;
        };
    }

    /** Distress depth for consolation: the strongest of grief-stage weight, sadness and fear. */
    public static float consoleDistressDepth(float stageWeight, float sadness, float fear) {
        return Math.max(stageWeight, Math.max(sadness, fear));
    }

    /**
     * The consolation score: disposition times distress depth, with disposition
     * floored at 0.1 so strangers still console a little.
     */
    public static float consoleScore(float disp, float distressDepth) {
        return Math.max(0.1f, disp) * distressDepth;
    }

    public void debugRefreshPerception() {
        // Discards the cached neighbor list so the next lookup scans the world again.
        perception.invalidateNearbyCache();
    }

    public UUID debugFindGriever() {
        return consolation.debugFindGriever();
    }

    public void debugConsoleBeat(UUID grieverId) {
        consolation.debugConsoleBeat(grieverId);
    }

    // ── Dropped-item pickup ─────────

    /** The nearest unclaimed drop within range (food only if asked); the pick is claimed briefly. */
    private class_1542 nearestDroppedItem(double range, boolean foodOnly) {
        class_1542 best = null;
        double bd = Double.MAX_VALUE;
        UUID self = villager.method_5667();
        long now = villager.method_37908().method_8510();
        TaskClaimRegistry claims = TaskClaimRegistry.get();
        for (class_1297 e : villager.method_37908().method_8335(villager,
                villager.method_5829().method_1014(range))) {
            if (!(e instanceof class_1542 ie) || !ie.method_5805()) continue;
            // With foodOnly set, only stacks that carry the food component count.
            if (foodOnly && !ie.method_6983().method_57826(class_9334.field_50075)) continue;
            // Items under water are skipped unless the villager is in the water too.
            if (ie.method_5869() && !villager.method_5799()) continue;
            if (claims.isClaimedByOther(ie.method_24515(), self, now)) continue;
            double d = villager.method_5858(ie);
            if (d < bd) { bd = d; best = ie; }
        }
        // Only the winning item's position is claimed, for 60 from now.
        if (best != null) claims.tryClaim(best.method_24515(), self, now, 60);
        return best;
    }

    /** Ambient pickup: absorbs items within 1.25 blocks while there is room. */
    private void scanForItems() {
        // This check runs once per scan; if the inventory fills partway through, later addItem
        // calls return false and those items stay.
        if (inventory.isFull()) return;
        class_238 box = villager.method_5829().method_1014(1.25);
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (e instanceof class_1542 ie && ie.method_5805()) {
                class_1799 stack = ie.method_6983();
                if (inventory.addItem(stack.method_7972())) {
                    ie.method_31472();
                    needSystem.satisfy(NeedType.PURPOSE, 0.02f);
                }
            }
        }
    }

    /**
     * React to taking damage: fear, trauma, grudges, retaliation or flight,
     * and a rally of nearby allies.
     */
    public void onDamaged(class_1282 source, float amount) {
        // Only damage with no causing entity and at least 1 point goes to the hazard report.
        if (source != null && source.method_5529() == null && amount >= 1.0f) {
            Diagnostics.get().hazard(villager, source.method_5525(), amount);
        }
        // Stimulus intensity is damage/10 capped at 1: 4 damage gives 0.4 and 15 damage gives 1.0.
        Stimulus hurt = new Stimulus(StimulusType.HURT, villager.method_24515(),
            source.method_5529() != null ? source.method_5529().method_5667() : null,
            Math.min(1.0f, amount / 10.0f), villager.method_37908().method_8510());
        emotionEngine.processStimulus(hurt, socialNetwork);

        if (source != null && source.method_5529() != null) {
            // Face the attacker immediately.
            villager.method_5988().method_6226(source.method_5529(), 90f, 90f);
            // Swinging the main hand right away gives a visible reaction toward the attacker.
            villager.method_6104(class_1268.field_5808);
            // An axe-wielding attacker disables a raised shield.
            if (villager.method_6039() && source.method_5529() instanceof class_1309 axer
                    && axer.method_6047().method_7909() instanceof class_1743) {
                combatSystem.disableShield();
            }
        }

        // Betrayal check without creating a Relationship
        boolean betrayal = false;
        if (source.method_5529() != null) {
            Relationship preRel = socialNetwork.get(source.method_5529().method_5667());
            // Betrayal means this villager's disposition toward the attacker was above 0.3 before
            // this hit.
            betrayal = preRel != null && preRel.getOverallDisposition() > 0.3f;
        }
        // Severity scales with damage; betrayal amplifies.
        float traumaSeverity = hitTraumaSeverity(amount, betrayal);
        psychologySystem.addTrauma(betrayal ? "betrayed" : "attacked",
            villager.method_37908().method_8510(), traumaSeverity);
        // Stress is passed as damage/10 with no cap here, so 15 damage adds 1.5.
        psychologySystem.addStress(amount / 10.0f);
        // A near-fatal hit drifts personality
        if (villager.method_6032() - amount < villager.method_6063() * 0.25f) {
            personality.drift(0f, 0f, 0f, 0f, 0.02f); // drift Neuroticism
        }

        if (source.method_5529() != null) {
            UUID attackerId = source.method_5529().method_5667();
            // From here on the attacker always has a relationship entry, even a stranger.
            Relationship rel = socialNetwork.getOrCreate(attackerId);

            boolean wasTrusted = rel.getOverallDisposition() > 0.3f;
            boolean attackerIsVillager = source.method_5529() instanceof class_1646;

            // The betrayal branch adds a 0.6 grudge on top of the per-blow grudge below, so a
            // trusted attacker is resented far more than a stranger.
            if (wasTrusted) {
                // BETRAYAL: a trusted friend attacked you - this hurts more
                rel.onBetrayal();
                if (attackerIsVillager) {
                    psychologySystem.addVillagerGrudge(attackerId, 0.6f);
                } else {
                    psychologySystem.addGrudge(attackerId, 0.6f);
                }
                emotionState.trigger(Emotion.SADNESS, 0.5f);
                personality.drift(0f, 0f, 0f, -0.01f, 0.005f); // slight decrease in A
                memoryBank.store(new Memory(MemoryType.SOCIAL, "betrayed_by",
                    villager.method_37908().method_8510(), villager.method_24515(),
                    attackerId, Emotion.ANGER, 0.95f));
            } else {
                // A stranger striking first is an attack, not a betrayal.
                memoryBank.store(new Memory(MemoryType.SOCIAL, "attacked_by",
                    villager.method_37908().method_8510(), villager.method_24515(),
                    attackerId, Emotion.FEAR, 0.9f));
            }

            // Always register the attacker as a threat.
            rel.onHurt(Math.min(1.0f, amount / 10.0f));
            if (attackerIsVillager) {
                psychologySystem.addVillagerGrudge(attackerId, blowGrudge(amount));
            } else {
                psychologySystem.addGrudge(attackerId, blowGrudge(amount));
            }

            if (source.method_5529() instanceof class_1657) {
                long now = villager.method_37908().method_8510();
                // Keep the strike map bounded.
                if (playerStrikes.size() > 16) playerStrikes.clear();
                // merge returns the updated count, so the first strike is 1.
                int strikes = playerStrikes.merge(attackerId, 1, Integer::sum);
                // Tutorial mode: the first three strikes get grace (no harm record, capped grudge).
                boolean grace = SapienceConfig.get().tutorialMode && strikes <= 3;
                // DANGEROUS is recorded on every player strike, graced or not.
                knowledge.witness(attackerId, KnowledgeSystem.Topic.DANGEROUS, now);
                if (!grace) {
                    knowledge.witness(attackerId, KnowledgeSystem.Topic.HARMED_VILLAGER, now);
                } else {
                    psychologySystem.capGrudge(attackerId, 0.3f);
                }
                // One hint line per offender for the process lifetime.
                if (HIT_HINTED.add(attackerId) && villager.method_37908() instanceof class_3218 sw) {
                    // Graced strikes get a softer warning; both lines tell the player how to
                    // apologise.
                    String line = grace
                        ? "§e[Sapience] §f" + selfName() + " §7flinches and backs away — keep hurting them and they'll hold a real grudge. Sneak with an empty hand to make peace."
                        : "§c[Sapience] §f" + selfName() + " §7won't forget this — sneak with an empty hand near them to apologise.";
                    for (class_3222 pl : sw.method_18456()) {
                        if (pl.method_5667().equals(attackerId)) {
                            pl.method_7353(class_2561.method_43470(line), false);
                        }
                    }
                }
                // Optional per-hit breakdown for the attacker.
                if (SapienceConfig.get().showInteractionAnalysis
                    && source.method_5529() instanceof class_3222 asp) {
                    asp.method_7353(class_2561.method_43470(hitBreakdownLine(amount, betrayal)), false);
                }
                // Striking the followed player ends the follow.
                if (followingPlayer != null && attackerId.equals(followingPlayer)) {
                    // This block runs only for a player attacker, so the cast to player holds.
                    stopFollowing((class_1657) source.method_5529(), "you struck them");
                }
            }

            // Retaliate if willing and allowed to fight; otherwise panic and flee.
            if (source.method_5529() instanceof class_1309 living) {
                boolean attackerIsPlayer = source.method_5529() instanceof class_1657;
                // Fighting a player needs both combat flags; fighting a villager or mob needs only
                // enableCombat.
                boolean mayFight = SapienceConfig.get().enableCombat
                        && (!attackerIsPlayer || SapienceConfig.get().enableCombatVsPlayers);
                boolean fought = false;
                if (mayFight && psychologySystem.getCombatMotivation() > 0.3f) {
                    combatSystem.enterCombat(living);
                    militarySystem.equipForDuty();
                    // Whether the villager fought is read back from isInCombat instead of assumed,
                    // so a failed combat entry still ends in fleeing.
                    fought = combatSystem.isInCombat();
                }
                // Fleeing after a real hit is stronger than an onlooker's scare: a threat window
                // of 100 instead of 60 and goal priority 1.4 instead of 1.3.
                if (!fought) {
                    long hitNow = villager.method_37908().method_8510();
                    lastThreatPos = living.method_24515();
                    threatenedUntil = hitNow + 100L;
                    panicUntil = hitNow + 20L;
                    gatheringSystem.stopTask();
                    emotionState.trigger(Emotion.FEAR, 0.6f);
                    currentGoal = new Goal(Goal.Type.FLEE_DANGER).withPriority(1.4f);
                }
            }

            // ── Ally rallying ─────────────────────
            // Villagers within 16 blocks may rush to defend; rate-limited to once per 40 ticks.
            if (source.method_5529() instanceof class_1309 atk
                && villager.method_37908().method_8510() - lastRallyTick >= 40L) {
                lastRallyTick = villager.method_37908().method_8510();
                int alliesInRange = 0;
                int defenders = 0;
                String firstDefender = null;
                Map<String, Integer> reasons = new HashMap<>();
                List<VillagerBrain> witnesses = new ArrayList<>();
                for (class_1297 e : villager.method_37908().method_8335(
                    villager, villager.method_5829().method_1014(16.0))) {
                    if (!(e instanceof class_1646 ally)) continue;
                    VillagerBrain allyBrain = SmartVillagerManager.getInstance().getBrain(ally);
                    if (allyBrain == null) continue;
                    alliesInRange++;
                    witnesses.add(allyBrain);
                    // From the neighbor's side, this villager is the ally under attack.
                    String why = allyBrain.calledToDefend(villager, atk);
                    // Reason codes are tallied for diagnostics, for example {"ok": 2, "timid": 1}.
                    reasons.merge(why, 1, Integer::sum);
                    if ("ok".equals(why)) {
                        defenders++;
                        if (firstDefender == null) firstDefender = allyBrain.selfName();
                    } else if (atk instanceof class_1588) {
                        allyBrain.witnessMobAttack(atk); // onlooker fear
                    }
                }
                Diagnostics.get().rally(villager, alliesInRange, defenders, reasons);
                if (defenders > 0) {
                    String victim = selfName();
                    // One defender is named in the message; two or more are reported as a count.
                    String msg = defenders == 1
                        ? "§c⚔ §f" + firstDefender + " §7rushes to defend §f" + victim + "§7!"
                        : "§c⚔ §f" + victim + "§7's friends (" + defenders + ") rush to their defence!";
                    broadcastDrama(msg, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                        class_2398.field_11231);
                }
                // Struck by a player or a villager: the witnesses' reactions diverge.
                if (atk instanceof class_1657 || atk instanceof class_1646) {
                    ReactionDivergence.resolve(villager, ReactionDivergence.Catalyst.STRUCK, witnesses);
                }
            }
        }
    }

    /*
     * Handles a villager's reactions to player clicks: plain greetings, repeated-click pestering,
     * apologies for grudges, and a sneak-click invitation to walk along. The two public click handlers
     * share a branching path. onSneakInteract can part ways, start following, route to
     * onPlayerApology, or fall back to onPlayerInteract. onPlayerApology itself falls back to
     * onPlayerInteract when there is no grievance. Per-villager state covers click windows, the
     * apology cooldown, who is being followed and since when, and the last parting gift. Static hint
     * sets are shared by every villager until resetSession clears them. While following,
     * executeFollowPlayer runs its stop checks in order before steering the villager beside the
     * player.
     */

    /** One-time "first contact" tip per player per session (show the inspect affordance). */
    private static final Set<UUID> FIRST_CONTACT_HINTED =
            ConcurrentHashMap.newKeySet();
    /** One-time gift tip — fires only the first time the player is actually HOLDING food near villagers. */
    private static final Set<UUID> GIFT_HINTED =
            ConcurrentHashMap.newKeySet();
    /**
     * Starts far in the past so the first apology always clears the 1200-tick cooldown.
     */
    private long lastApologyTick = -100000L;
    // ── Follow / invite-along ────────────────────────────────────────────────
    /**
     * Read by the patience limit in executeFollowPlayer and by followRemark's line choice.
     */
    private long followStartTick = 0L;
    /**
     * Set to the start tick on each new outing, so the first trail remark comes only after 500
     * ticks of walking.
     */
    private long lastFollowRemarkTick = -100000L;
    /**
     * Starts far in the past so the first parting gift is never held back by the 6000-tick
     * cooldown.
     */
    private long lastGiftToPlayerTick = -100000L;
    // ── Gift memory ───────────────────────────────────────────────────────────
    // Recent gifts per player: each entry is {category ordinal, game tick}
    private final Map<UUID, ArrayDeque<long[]>> recentGifts = new HashMap<>();

    private static final int GIFT_MEMORY = 8;

    private static final long GIFT_FADE_TICKS = 24000L;

    /**
     * A returning player is greeted by name only when the last contact was more than this many
     * ticks ago.
     */
    private static final long RECOGNITION_GAP_TICKS = 24000L;

    /**
     * The hint sets are static, so clearing them re-arms the one-time tips for every player across
     * all villagers at once.
     */
    public static void resetSession() {
        FIRST_CONTACT_HINTED.clear();
        GIFT_HINTED.clear();
        HIT_HINTED.clear();
    }

    public void onPlayerInteract(class_1657 player) {
        long pnow = villager.method_37908().method_8510();
        // Once more than 32 players are tracked, windows older than 200 ticks are pruned so the
        // map cannot keep growing.
        if (interactWindow.size() > 32) interactWindow.values().removeIf(w -> pnow - w[0] > PESTER_WINDOW);
        long[] pw = interactWindow.computeIfAbsent(player.method_5667(), k -> new long[]{pnow, 0});
        // The window is anchored at its first click and does not slide. Clicks at ticks 1000 and
        // 1150 share one window, but a click at 1250 opens a fresh one with a count of 1.
        if (pnow - pw[0] > PESTER_WINDOW) { pw[0] = pnow; pw[1] = 0; }
        pw[1]++;
        // A second or later click inside the same window skips the greeting, relationship credit
        // and memory entirely and goes to the pester response.
        if (pw[1] >= 2) { onPlayerPester(player, pw[1]); return; }
        Relationship rel = socialNetwork.getOrCreate(player.method_5667());

        // Computed before noteContact updates the last-contact tick below. Reversing these steps
        // would make the gap always near zero, so recognition could never fire.
        boolean remembered = rel.getInteractionCount() > 0 && rel.getLastInteraction() > 0
                && pnow - rel.getLastInteraction() > RECOGNITION_GAP_TICKS && rel.getFamiliarity() > 0.2f;
        rel.onNeutralInteraction();
        rel.noteContact(pnow);
        needSystem.satisfy(NeedType.SOCIAL, 0.1f);
        skillSystem.practice(SkillType.SOCIAL);

        // Show curiosity
        villager.method_5942().method_6340(); // stop walking
        lookAtSustained(player, 70);

        // Greet: a recognition line for a familiar player returning after a long gap, else a plain greeting.
        boolean atNight = !villager.method_37908().method_8530();
        String greeting = remembered
                ? speech.generateRecognition(rel, personality, player.method_5477().getString(), atNight)
                : speech.generateGreeting(rel, personality, atNight);
        // Bubbles, the action-bar dossier and the tips need the server world. Off it, only the
        // relationship, need, skill and memory updates run.
        if (villager.method_37908() instanceof class_3218 sw) {
            SpeechBubbles.show(
                    sw, villager, greeting, 110, SpeechBubbles.Priority.SOCIAL);
            // Dossier on the action bar: who they are, how they feel, where you stand.
            SocietySystem.SocialClass sc =
                    SocietySystem.getInstance()
                            .getSocialClass(villager.method_5667());
            // Rulers get their title prefixed with the §6 colour code. Every other class shows its
            // title with the surrounding §7 grey.
            String title = sc.title;
            if (sc == SocietySystem.SocialClass.RULER) {
                title = "§6" + title;
            }
            // Falls back to "calm" when no emotion dominates.
            String emo = emotionState.getDominantEmotion() != null
                    ? emotionState.getDominantEmotion().adjective() : "calm";
            String info = String.format("§7[%s] §8feeling %s §7· toward you: %s",
                    title, emo, dispositionWord(rel, player.method_5667()));
            // First-touch onboarding: a one-time chat tip.
            for (class_3222 p : sw.method_18456()) {
                if (p.method_5667().equals(player.method_5667())) {
                    p.method_7353(class_2561.method_43470(info), true);
                    // Set.add returns false once the UUID is present, so this tip shows once per
                    // player until resetSession.
                    if (FIRST_CONTACT_HINTED.add(player.method_5667())) {
                        p.method_7353(class_2561.method_43470(
                                "§e[Sapience] §7No shop here — these villagers have minds. "
                                        + "Type §f/villager §7to read this one, or §fsneak + gift "
                                        + "§7to befriend it."), false);
                    }
                    // The gift tip only shows once the player actually holds food.
                    if (player.method_6047().method_57826(class_9334.field_50075)
                            && GIFT_HINTED.add(player.method_5667())) {
                        p.method_7353(class_2561.method_43470(
                                "§e[Sapience] §7Hold the food and §fsneak + right-click "
                                        + "§7to give it as a gift."), false);
                    }
                }
            }
            speech.showEmotionParticles(sw, villager, emotionState);
        }
        memoryBank.store(new Memory(MemoryType.SOCIAL, "player_interaction",
                villager.method_37908().method_8510(), villager.method_24515(),
                player.method_5667(), Emotion.TRUST, 0.3f));
    }

    /** A player is hammering the villager with plain interact clicks. */
    private void onPlayerPester(class_1657 player, long n) {
        // Unlike a normal click, pestering does nothing at all off the server world.
        if (!(villager.method_37908() instanceof class_3218 sw)) return;
        lookAtSustained(player, 25);
        // Clicks two and three get a terse bubble plus an info line. For hash 7, n=2 gives index 9
        // mod 3 = 0 ("Yes?") with the family summary, and n=3 gives index 1 ("Still here.") with
        // the history highlight. floorMod keeps the index non-negative for negative hashes.
        if (n <= 3) {
            String[] terse = {"Yes?", "Still here.", "Hm?"};
            SpeechBubbles.show(sw, villager,
                    terse[Math.floorMod(villager.method_5667().hashCode() + n, terse.length)],
                    50, SpeechBubbles.Priority.SOCIAL);
            if (n == 2) sendActionBar(player, familySummary());
            else if (n == 3) sendActionBar(player, historyHighlight());
            return;
        }
        // From the fourth click on, agreeable villagers (0.4 or more) only ask. Others refuse,
        // back off and lose a little standing.
        if (personality.getAgreeableness() >= 0.4f) {
            SpeechBubbles.show(sw, villager,
                    "Was there something you needed?", 55,
                    SpeechBubbles.Priority.SOCIAL);
        } else {
            SpeechBubbles.show(sw, villager,
                    "Enough. Leave me be.", 55,
                    SpeechBubbles.Priority.SOCIAL);
            sw.method_65096(class_2398.field_11231,
                    villager.method_23317(), villager.method_23318() + 2.2, villager.method_23321(),
                    3, 0.3, 0.3, 0.3, 0.0);
            // Points from the player to the villager. The size check skips the retreat when both
            // stand at one spot, where no direction can be formed.
            class_243 away = villager.method_19538().method_1020(player.method_19538());
            if (away.method_1027() > 0.01) {
                // The direction is rescaled to 4 blocks, so the villager steps 4 blocks straight
                // away from the player.
                away = away.method_1029().method_1021(4.0);
                villager.method_5942().method_6337(
                        villager.method_23317() + away.field_1352, villager.method_23318(),
                        villager.method_23321() + away.field_1350, 0.6);
            }
            // Each refused click costs 0.01, so repeated pestering adds up.
            socialNetwork.getOrCreate(player.method_5667()).onNegativeInteraction(0.01f);
        }
    }

    /** Family in plain words for the 2nd click. */
    private String familySummary() {
        // Each name is null unless the relative is currently loaded in the server world as a
        // villager with a name. Relatives who are away simply drop out of the summary.
        String pa = familyName(familySystem.getParentA());
        String pb = familyName(familySystem.getParentB());
        String partner = familyName(familySystem.getPartnerId());
        int kids = familySystem.getChildren().size();
        List<String> parts = new ArrayList<>();
        // With parents named Ann and Bo and two children, the result is "<name> · child of Ann and
        // Bo · 2 children.". A spouse who is not loaded still yields "married"; a partner id held
        // while courting or engaged is not a marriage.
        if (pa != null && pb != null) parts.add("child of " + pa + " and " + pb);
        else if (pa != null || pb != null) parts.add("child of " + (pa != null ? pa : pb));
        if (familySystem.isMarried()) parts.add(partner != null ? "married to " + partner : "married");
        if (kids > 0) parts.add(kids == 1 ? "1 child" : kids + " children");
        String tone = bloodlineTone();
        // The bloodline tone is inserted at index 0, so it always leads the list.
        if (tone != null) parts.add(0, tone);
        if (parts.isEmpty()) return "§7" + selfName() + " has no kin you can see here.";
        return "§7" + selfName() + " · " + String.join(" · ", parts) + ".";
    }

    /** Plain-words bloodline tone for the family summary. Null when gene colors are off. */
    private String bloodlineTone() {
        // Warmth above 0.66 reads warm and below 0.34 reads cool. A warmth of 0.5 adds nothing,
        // and only the vigor names "hardy" and "frail" add a phrase.
        if (!SapienceConfig.get().enableGeneColors) return null;
        Genome g = getGenome();
        float w = g.warmth();
        String base = g.hueName() + "-toned";
        if (w > 0.66f) base += ", runs warm and lively";
        else if (w < 0.34f) base += ", runs cool and steady";
        String vn = g.vigorName();
        if (vn.equals("hardy")) base += "; hardy of frame";
        else if (vn.equals("frail")) base += "; frail of frame";
        return base;
    }

    private String familyName(UUID id) {
        if (id == null || !(villager.method_37908() instanceof class_3218 sw)) return null;
        // Returns null when the UUID does not resolve to a villager with a name in this world.
        class_1297 e = sw.method_14190(id);
        return (e instanceof class_1646 lv && lv.method_5797() != null)
                ? lv.method_5797().getString() : null;
    }

    /** The biggest Chronicle moment in this villager's own story, as one line. */
    private String historyHighlight() {
        List<Chronicle.ChronicleEntry> story =
                Chronicle.forVillager(villager.method_5667(), 8);
        if (story.isEmpty()) return "§7" + selfName() + " has lived a quiet life so far.";
        // Starts from the last entry, and the >= comparison lets later entries win ties. For
        // valences 0.4, -0.6, 0.6 the -0.6 replaces the starting 0.6, then the final 0.6 wins
        // back, so the last equal-strength entry is chosen.
        Chronicle.ChronicleEntry best = story.get(story.size() - 1);
        for (var e : story) if (Math.abs(e.valence()) >= Math.abs(best.valence())) best = e;
        return "§7" + best.render();
    }

    /**
     * Grievance-resolution ritual. When the villager holds a grudge against this player (or a recorded
     * betrayal), the attempt is read as an APOLOGY: the villager weighs it against its
     * agreeableness and current grudge. Accepted → cathartic release of the grudge, warm the bond,
     * repair trust. Refused → defiance (anger spike, no repair). Either way a cooldown follows.
     * No grievance → falls through to a normal interaction.
     */
    public void onPlayerApology(class_1657 player) {
        UUID id = player.method_5667();
        Relationship rel = socialNetwork.getOrCreate(id);
        float grudge = psychologySystem.getGrudge(id);
        // The same 0.12 threshold plus betrayal check is repeated in onSneakInteract. Changing one
        // without the other would route players differently.
        boolean hasGrievance = grudge > 0.12f || rel.wasBetrayed();
        if (!hasGrievance) { onPlayerInteract(player); return; }

        long now = villager.method_37908().method_8510();
        // The cooldown is only stamped after this check passes, so attempts made during the
        // cooldown do not extend it.
        if (now - lastApologyTick < 1200L) { // 60s between attempts
            sendActionBar(player, "§7" + selfName() + " isn't ready to hear it yet.");
            return;
        }
        lastApologyTick = now;
        villager.method_5942().method_6340();
        lookAtSustained(player, 40);

        float agree = personality.getAgreeableness();
        boolean accepts = apologyAccepted(agree, grudge);
        if (accepts) {
            psychologySystem.catharticRelease(id);
            // An agreeableness above 0.6 applies the release twice, clearing more of the grudge in
            // one accepted apology.
            if (agree > 0.6f) psychologySystem.catharticRelease(id); // very agreeable: a second release
            rel.onPositiveInteraction(0.1f);
            emotionState.trigger(Emotion.TRUST, 0.15f);
            if (SapienceConfig.get().enableSpeech)
                speech.say(villager, "...alright. Let's put it behind us.", emotionState);
            if (villager.method_37908() instanceof class_3218 sw) {
                sw.method_65096(class_2398.field_11201,
                        villager.method_23317(), villager.method_23318() + 2.2,
                        villager.method_23321(), 5, 0.3, 0.2, 0.3, 0.0);
            }
            sendActionBar(player, "§a" + selfName() + " accepts your apology.");
        } else {
            emotionState.trigger(Emotion.ANGER, 0.1f);
            if (SapienceConfig.get().enableSpeech)
                speech.say(villager, "Words are cheap. I haven't forgotten.", emotionState);
            sendActionBar(player, "§c" + selfName() + " refuses your apology.");
        }
        // Sent only to a server-side player when interaction analysis is enabled. It carries the
        // same agreeableness and grudge values that decided the outcome.
        if (SapienceConfig.get().showInteractionAnalysis
                && player instanceof class_3222 sp) {
            sp.method_7353(class_2561.method_43470(apologyBreakdownLine(agree, grudge, accepts)), false);
        }
    }

    private void sendActionBar(class_1657 player, String msg) {
        // Sends with the overlay flag set to true to the matching player only. Off the server
        // world nothing is sent.
        if (villager.method_37908() instanceof class_3218 sw) {
            for (class_3222 p : sw.method_18456()) {
                if (p.method_5667().equals(player.method_5667())) {
                    p.method_7353(class_2561.method_43470(msg), true);
                }
            }
        }
    }
    /** True while this villager has chosen to walk beside a player. */
    public boolean isFollowing() { return followingPlayer != null; }

    /**
     * Sneak + empty-hand right-click. Resolution order:
     *  1. Already following you → part ways.
     *  2. Not following anyone and follow-eligible (enough trust) → they walk with you,
     *     unless conditions give them a reason to decline.
     *  3. Grievance/betrayal on record → routes to the APOLOGY ritual.
     *  4. Otherwise → a curious neutral inspect, plus a nudge when they don't trust you enough.
     */
    public void onSneakInteract(class_1657 player) {
        UUID id = player.method_5667();
        // Checked first, so a follower's own sneak-click always ends the outing, even if a grudge
        // exists.
        if (isFollowing() && id.equals(followingPlayer)) {
            stopFollowing(player, "you parted ways");
            return;
        }
        Relationship rel = socialNetwork.getOrCreate(id);
        float disp = rel.getOverallDisposition();
        float grudge = psychologySystem.getGrudge(id);
        // This branch is only taken when following is enabled, the villager follows no one, and
        // the relationship passes the follow gate. A villager already with someone else falls to
        // the grievance or plain-interact branches.
        if (!isFollowing() && SapienceConfig.get().enableFollowing
                && eligibleToFollow(disp, grudge)) {
            String no = reasonToDecline();
            if (no == null) {
                startFollowing(player);
            } else {
                villager.method_5942().method_6340();
                lookAtSustained(player, 30);
                if (SapienceConfig.get().enableSpeech)
                    speech.say(villager, no, emotionState);
                sendActionBar(player, "§7" + selfName() + " won't come along right now.");
            }
        } else if (grudge > 0.12f || rel.wasBetrayed()) {
            onPlayerApology(player); // repair first
        } else {
            onPlayerInteract(player); // curious neutral inspect
            if (SapienceConfig.get().enableFollowing
                    && disp <= 0.55f) {
                sendActionBar(player, "§7" + selfName() + " doesn't trust you enough to come along. "
                        + "§8(earn it — gifts, kindness, time)");
            }
        }
    }

    /** Null if they can walk with you right now; otherwise a short in-character reason. */
    private String reasonToDecline() {
        // The day tick is reduced modulo 24000. "Dark" is strictly between 12200 and 23000, the
        // same window executeFollowPlayer uses to send cautious villagers home.
        long tod = villager.method_37908().method_8532() % 24000L;
        boolean dark = tod > 12200L && tod < 23000L;
        // Checks run in order and the first match wins. A timid villager at night cites the hour
        // even if it is also tired.
        if (dark && personality.getBravery() < 0.55f) return "It's too late to go wandering — ask me come morning.";
        if (!combatSystem.detectThreats().isEmpty() && personality.getBravery() < 0.5f)
            return "It's not safe to leave just now.";
        if (needSystem.getSatisfaction(NeedType.REST) < 0.3f) return "I'm worn out — another time.";
        return null;
    }

    private void startFollowing(class_1657 p) {
        followingPlayer = p.method_5667();
        followStartTick = villager.method_37908().method_8510();
        // Starting the remark timer at the outing start delays the first trail remark by 500
        // ticks.
        lastFollowRemarkTick = followStartTick;
        villager.method_5942().method_6340();
        emotionState.trigger(Emotion.JOY, 0.15f);
        // Extraversion above 0.6 takes priority over low bravery when choosing the reply.
        String yes = personality.getExtraversion() > 0.6f ? "Of course — lead the way!"
                : (personality.getBravery() < 0.4f ? "...alright. Not too far, and not for too long."
                : "I'll walk with you a while.");
        if (SapienceConfig.get().enableSpeech)
            speech.say(villager, yes, emotionState);
        sendActionBar(p, "§a" + selfName() + " agrees to come along for a while. "
                + "§7(sneak + empty hand to part ways)");
    }

    private void stopFollowing(class_1657 p, String reason) {
        // The gift and the parting message only happen when an outing was really active and a
        // player is known.
        boolean wasFollowing = followingPlayer != null;
        followingPlayer = null;
        villager.method_5942().method_6340();
        if (currentGoal != null && currentGoal.getType() == Goal.Type.FOLLOW_PLAYER) currentGoal = null;
        if (p != null && wasFollowing) {
            offerPartingGift(p);
            sendActionBar(p, "§7" + selfName() + " parts ways. §8(" + reason + ")");
        }
    }

    private float executeFollowPlayer() {
        class_1657 p = followingPlayer != null
                ? villager.method_37908().method_18470(followingPlayer) : null;
        // Losing the player this way clears the follow target directly, with no parting gift, no
        // message and no goal reset.
        if (p == null || !p.method_5805() || p.method_7325()
                || p.method_37908() != villager.method_37908()) {
            followingPlayer = null; // lost them
            return 0.3f;
        }
        long now = villager.method_37908().method_8510();
        double dist = villager.method_5739(p);

        // More than 40 blocks apart ends the outing through stopFollowing, which can still leave a
        // gift behind.
        if (dist > 40) { stopFollowing(p, "lost you in the distance"); return 0.3f; }

        // Cautious villagers head home at nightfall unless they are loyal to the player.
        long tod = villager.method_37908().method_8532() % 24000L;
        boolean dark = tod > 12200L && tod < 23000L;
        // Only cautious villagers (bravery below 0.55) turn back at dark, and a loyalty of 0.7 or
        // more to this player keeps them out.
        if (dark && personality.getBravery() < 0.55f
                && psychologySystem.getLoyalty(p.method_5667()) < 0.7f) {
            sayFollow("It's getting dark — I should head home.");
            stopFollowing(p, "nightfall");
            return 0.3f;
        }

        // Homebody radius — past it, they turn back no matter how much they like you.
        class_2338 home = memoryBank.recallLocation("home");
        if (home != null) {
            // With bravery 0.5 and sociability 0.5 the radius is 60+40+20 = 120 blocks. The
            // squared distance from home is compared against 14400, which avoids a square root.
            double comfort = 60.0f + personality.getBravery() * 80.0f
                    + personality.getSociability() * 40.0f;
            if (home.method_10262(villager.method_24515()) > comfort * comfort) {
                sayFollow("I've wandered far enough from home — take care.");
                stopFollowing(p, "too far from home");
                return 0.3f;
            }
        }

        // Outings end — how long depends on sociability and loyalty.
        long patience = 1800L + (long) (personality.getSociability() * 4800f)
                + (long) (psychologySystem.getLoyalty(p.method_5667()) * 3600f);
        if (now - followStartTick > patience) {
            sayFollow("I've enjoyed this, but I've my own day to get back to.");
            stopFollowing(p, "had their fill");
            return 0.3f;
        }

        // Closing in: faster when far, easing up alongside, sprinting when they do.
        if (dist > 3.2) {
            // At 8 blocks the base speed is 1.05. If the player sprints and the gap exceeds 5
            // blocks, it becomes 1.25, never above 1.6.
            double speed = dist > 12 ? 1.45 : dist > 6 ? 1.05 : 0.75;
            if (p.method_5624() && dist > 5) speed = Math.min(1.6, speed + 0.2);
            // A new path is set when the current one has finished or on every fifth tick, so the
            // target tracks a moving player without repathing every tick.
            if (villager.method_5942().method_6357() || now % 5 == 0) { // keep the path fresh
                class_243 beside = besidePoint(p);
                villager.method_5942().method_6337(beside.field_1352, beside.field_1351, beside.field_1350, speed);
            }
        } else {
            // Within 3.2 blocks the villager stops and only turns its head toward the player.
            villager.method_5942().method_6340(); // beside you, at ease
            villager.method_5988().method_6226(p, 30.0f, 30.0f);
        }

        // Now and then, a remark from the trail.
        if (now - lastFollowRemarkTick > 500L && SapienceConfig.get().enableSpeech) {
            lastFollowRemarkTick = now;
            speech.say(villager, followRemark(dark), emotionState);
        }

        // Walking together is nice while it lasts.
        needSystem.satisfy(NeedType.SOCIAL, 0.004f);
        // Returns 0.0 while the outing continues and 0.3 on every exit path above.
        return 0.0f;
    }

    /** A side-placed position near the player that isn't standing in their face. */
    private class_243 besidePoint(class_1657 p) {
        double yaw = Math.toRadians(p.method_36454());
        // The (cos, sin) pair of the player's yaw gives the sideways axis. Moving along it places
        // the villager 2.3 blocks to one side rather than ahead or behind.
        double sx = Math.cos(yaw), sz = Math.sin(yaw); // perpendicular to the player's facing
        // The side comes from the UUID hash parity, so a given villager always takes the same side
        // of the player.
        double side = ((villager.method_5667().hashCode() & 1) == 0) ? 1.0 : -1.0;
        return p.method_19538().method_1031(sx * 2.3 * side, 0.0, sz * 2.3 * side);
    }

    private void sayFollow(String line) {
        if (SapienceConfig.get().enableSpeech)
            speech.say(villager, line, emotionState);
    }

    private String followRemark(boolean dark) {
        String[] lines = dark
                ? new String[]{"We shouldn't stay out too long.", "Getting dark out here."}
                : new String[]{"Where are we headed?", "Good to stretch my legs.", "Nice enough day for it.", "Lead on, then."};
        // The index depends only on the villager and the outing's start tick. For one outing it is
        // fixed, so every remark in that outing uses the same line.
        return lines[Math.floorMod(villager.method_5667().hashCode() + (int) (followStartTick / 500L), lines.length)];
    }

    /** A small parting gift from surplus food or building blocks, at most once per 6000 ticks. */
    private void offerPartingGift(class_1657 p) {
        long now = villager.method_37908().method_8510();
        // Skips when too soon or off the server world. The cooldown is stamped only once something
        // is actually given.
        if (now - lastGiftToPlayerTick < 6000L) return;
        if (!(villager.method_37908() instanceof class_3218 sw)) return;
        class_1799 give = class_1799.field_8037;
        if (inventory.countFood() > 6) {
            class_1799 food = inventory.getBestFood();
            // At least 6 food is kept back. With 8 food the gift is min(4, 2) = 2 of the best food
            // item, and with 20 food it is 4.
            if (!food.method_7960()) give = inventory.removeItem(food.method_7909(), Math.min(4, inventory.countFood() - 6));
        }
        // Building blocks are offered only when no food was given and more than 48 are held, and
        // then 8 of one kind.
        if (give.method_7960() && inventory.countBuildingBlocks() > 48) {
            class_1799 block = inventory.getAnyBuildingBlock();
            if (!block.method_7960()) give = inventory.removeItem(block.method_7909(), 8);
        }
        if (give.method_7960()) return;
        lastGiftToPlayerTick = now;
        villager.method_6104(class_1268.field_5808);
        class_1542 drop = new class_1542(sw, villager.method_23317(), villager.method_23318() + 0.5,
                villager.method_23321(), give);
        // The drop spawns half a block above the villager's position, with a 10 passed to
        // method_6982 before it is added to the world.
        drop.method_6982(10);
        sw.method_8649(drop);
        if (SapienceConfig.get().enableSpeech)
            speech.say(villager, "Here — something for the road.", emotionState);
        sendActionBar(p, "§a" + selfName() + " leaves you "
                + give.method_7947() + "× " + give.method_7964().getString() + ".");
    }

    /*
     * Turns one villager's subsystems into visible behaviour and social consequences. The brain owns
     * the personality, emotion, memory, need, social, perception, psychology, skill, speech and
     * schedule objects. Its check methods compare each reading with a baseline kept in its own fields
     * and act only on a change: a new dominant trait, a newly mastered skill, a higher bond tier, fear
     * easing, or a wake-up that resets the once-per-day private leak. These checks rely on being
     * called repeatedly, because their flags and maps carry state from one call to the next. Gifts
     * enter through onReceiveGift, which computes a value from static formulas, damps it for repeats
     * of the same category, and spreads it into relationship, loyalty, knowledge, emotion and memory.
     */
    /*
     * The brain of a Sapience villager entity.
     *
     * Integrates:
     * - Long-term personality
     * - Real-time emotional state
     * - Memory
     * - Needs
     * - Daily schedule
     * - Social relationship network
     * - Perception system
     */

    // ── Personality shift: announced when the dominant trait changes ──
    private boolean traitShiftInit = false;
    /**
     * Null is a valid baseline: it records that Trait.of returned an empty list, so gaining a
     * first trait later still counts as a change.
     */
    private Trait lastDominantTrait;

    // Last announced bond tier per nearby player
    private final Map<UUID, Integer> lastBondTier = new HashMap<>();
    private static final int NBT_SCHEMA_VERSION = 1;

    /**
     * The checks run in strict order. A grudge outranks everything, even a missing relationship,
     * and a betrayal outranks any positive disposition. The familiarity test is reached only when
     * disposition is at most 0.1. For example, d = 0.05 with familiarity 0.05 gives "a stranger",
     * while the same d with familiarity 0.5 gives "neutral". Each result starts with a § colour
     * code.
     */
    private String dispositionWord(Relationship rel, UUID playerId) {
        float grudge = psychologySystem.getGrudge(playerId);
        if (grudge > 0.6f) return "§4out for revenge";
        if (grudge > 0.25f) return "§cholds a grudge";
        if (rel == null) return "§7indifferent";
        if (rel.wasBetrayed()) return "§cwary — you broke their trust";
        float d = rel.getOverallDisposition();
        if (d > 0.6f) return "§adevoted";
        if (d > 0.3f) return "§afriendly";
        if (d > 0.1f) return "§ewarming up";
        if (rel.getFamiliarity() < 0.1f) return "§7a stranger";
        if (d > -0.1f) return "§7neutral";
        if (d > -0.35f) return "§6wary";
        return "§chostile";
    }

    /** Write high-emotion events into the world's shared drama feed. */
    private void broadcastDrama(String message, double x, double y, double z, class_2394 marker) {
        // Both the feed submission and the particles need the villager's level to be a class_3218;
        // otherwise the message is dropped silently. The 34.0 radius matches the 34-block range
        // used in checkBondMilestones.
        if (!(villager.method_37908() instanceof class_3218 sw)) return;
        DramaDirector.submit(sw, message, x, y, z, 34.0);
        sw.method_65096(marker, x, y + 2.3, z, 14, 0.1, 0.9, 0.1, 0.03);
    }

    /**
     * Speak a reaction line in the villager's own voice, coloured by their current emotion,
     * when speech is enabled.
     */
    public void voiceReaction(String line) {
        // The config is read on every call, so toggling enableSpeech takes effect on the next
        // reaction.
        if (!SapienceConfig.get().enableSpeech) return;
        speech.say(villager, line, emotionState);
    }

    /** Detects a change in the villager's dominant trait and announces it. */
    private void checkTraitShift() {
        // Only the first element of Trait.of counts as dominant; an empty list means no dominant
        // trait and yields null.
        List<Trait> traits = Trait.of(personality);
        Trait cur = traits.isEmpty() ? null : traits.get(0);
        if (!traitShiftInit) {            // first read — bank the baseline, announce nothing
            lastDominantTrait = cur;
            traitShiftInit = true;
            return;
        }
        // Compared with ==, so any switch of the leading entry counts, including a switch to or
        // from null; repeated calls with the same trait announce nothing.
        if (cur == lastDominantTrait) return;
        Trait old = lastDominantTrait;
        lastDominantTrait = cur;
        announceTraitShift(old, cur);
    }

    private void announceTraitShift(Trait old, Trait now) {
        // Uses the bare given name, not displayName, so no epithet is mixed into the announcement.
        String name = (villagerName != null && !villagerName.isBlank()) ? villagerName : "A villager";
        String chronicle, drama;
        // Three wordings cover a trait replaced, a trait lost (now null) and a trait gained (old
        // null). Both-null never reaches here, because checkTraitShift returns when cur equals the
        // baseline.
        if (old != null && now != null) {
            chronicle = name + " is not who they once were — the " + old.label.toLowerCase()
                    + " soul has grown " + now.label.toLowerCase() + ".";
            drama = "§7" + name + " is changed by their days — once §f" + old.label + "§7, now §f" + now.label + "§7.";
        } else if (old != null) {
            chronicle = "Time has worn the " + old.label.toLowerCase() + " edge off " + name + ".";
            drama = "§7" + name + " has mellowed — no longer so §f" + old.label + "§7.";
        } else {
            chronicle = name + " has grown " + now.label.toLowerCase() + " over the years.";
            drama = "§7" + name + " has grown §f" + now.label + "§7.";
        }
        // This chronicle entry passes no player and 0 in the slot that announceBondMilestone fills
        // with the player and 1.
        Chronicle.record(
                Chronicle.Category.PERSONALITY_SHIFT,
                villager.method_5667(), null, 0, chronicle);
        broadcastDrama(drama, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                class_2398.field_11215);
    }

    /** Reports each skill the villager has just mastered to the village's value shift. */
    private void checkSkillMastery() {
        Set<SkillType> mastered =
                skillSystem.consumeJustMastered();
        // Returns at once when nothing was mastered or the level is not a class_3218; otherwise
        // each mastered SkillType gets its own HumanValueShift call.
        if (mastered.isEmpty() || !(villager.method_37908() instanceof class_3218 sw)) return;
        for (SkillType m : mastered)
            HumanValueShift.skillMastery(sw, villager, m);
    }

    /** Notices the bond with each nearby player rising to a higher tier and broadcasts it. A grudge
        holds the tier at 0. The first tier seen for a player is only recorded as a baseline, and
        {@link #lastBondTier} only takes new players while it holds fewer than 16. */
    private void checkBondMilestones() {
        if (!(villager.method_37908() instanceof class_3218 sw)) return;
        for (class_3222 p : sw.method_18456()) {
            // gate on squared distance (34 blocks)
            if (p.method_5858(villager) > 34 * 34) continue;
            UUID pid = p.method_5667();
            Relationship rel = socialNetwork.get(pid);
            if (rel == null) continue;
            // Without a grudge of 0.25 or more, the tier comes from bondTier applied to the
            // overall disposition.
            int tier = psychologySystem.getGrudge(pid) >= 0.25f ? 0 : bondTier(rel.getOverallDisposition());
            Integer prev = lastBondTier.get(pid);
            // A player seen for the first time only records a baseline, so a bond already at tier
            // 2 when first seen is never announced. Once 16 players are stored, newcomers are
            // never recorded and so never get milestones.
            if (prev == null) {
                if (lastBondTier.size() < 16) lastBondTier.put(pid, tier);
                continue;
            }
            // Only rises are announced, and a drop is stored silently. So falling from 2 to 1 and
            // climbing back to 2 announces devotion a second time.
            if (tier > prev && tier >= 1) announceBondMilestone(p, tier);
            lastBondTier.put(pid, tier);
        }
    }

    private void announceBondMilestone(class_1657 player, int tier) {
        String who = displayName();
        // Any tier of 2 or more gets the devotion text; tier 1 gets the friendship text.
        String drama = tier >= 2
                ? "§a" + who + " has become devoted to you — they'd stand by you now."
                : "§a" + who + " has warmed to you — a friend now.";
        String chronicle = tier >= 2
                ? who + " became devoted to you."
                : who + " came to count you a friend.";
        broadcastDrama(drama, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                class_2398.field_11201);
        // Unlike the trait-shift entry, this one names the player alongside the villager.
        Chronicle.record(
                Chronicle.Category.BOND,
                villager.method_5667(), player.method_5667(), 1, chronicle);
    }

    /** Relief joy: a villager whose strong fear has faded feels a brief lift of joy. */
    private void checkRelief() {
        float fear = emotionState.getIntensity(Emotion.FEAR);
        // Fear above 0.5 marks the villager as afraid. Relief fires only after fear falls below
        // 0.2, and readings in between leave the flag alone. For example, 0.7 then 0.3 does
        // nothing yet; a later 0.15 gives one JOY burst of 0.10 and clears the flag, so it cannot
        // repeat until fear passes 0.5 again.
        if (fear > 0.5f) { wasAfraid = true; return; }
        if (wasAfraid && fear < 0.2f) {
            wasAfraid = false;
            emotionState.trigger(Emotion.JOY, 0.10f);
            // The JOY trigger above happens on any level; only the particles need a class_3218.
            if (villager.method_37908() instanceof class_3218 sw) {
                sw.method_65096(class_2398.field_11204,
                        villager.method_23317(), villager.method_23318() + villager.method_17682(), villager.method_23321(),
                        2, 0.1, 0.1, 0.1, 0.01);
            }
        }
    }

    /** Run when the sleep phase ends — poor rest makes for a sad, stressed morning. */
    private void checkSleepQuality() {
        // With no need system there is no rest reading, so the morning passes without penalty.
        if (needSystem == null) return;
        // Rest satisfaction below 0.45 costs SADNESS 0.18 and 0.10 stress together; at or above
        // 0.45 nothing changes.
        if (needSystem.getSatisfaction(NeedType.REST) < 0.45f) {
            emotionState.trigger(Emotion.SADNESS, 0.18f);   // blue morning
            psychologySystem.addStress(0.10f);
        }
    }

    /**
     * At most once per day, a villager troubled by fear or sadness who still keeps their composure
     * lets it slip when alone at home during the sleep phase.
     */
    private void checkPrivateLeak() {
        // A missing schedule counts as never being in the sleep phase, so no wake-up is ever
        // detected and the leak can never fire.
        boolean sleepPhase = schedule != null && schedule.shouldSleep();
        if (!leakDayInit) { wasAsleepPhase = sleepPhase; leakDayInit = true; }
        // The day boundary is the falling edge of the sleep phase, not a clock time, so rest
        // quality is judged exactly once per night here.
        if (wasAsleepPhase && !sleepPhase) {             // the night ended — the day resets
            leakedToday = false;
            leakArmed = false;
            checkSleepQuality();                         // and how it went is felt now
        }
        // Updated after the edge test so that the next call compares against this call's phase.
        wasAsleepPhase = sleepPhase;

        // The stronger of fear and sadness measures distress; the two are not summed.
        float feltNeg = Math.max(emotionState.getIntensity(Emotion.FEAR),
                emotionState.getIntensity(Emotion.SADNESS));
        // Arm once the distress is strong while composure still holds.
        if (!leakArmed && leakArmable(feltNeg, composure())) {
            // Arming persists until the next wake-up even if distress or composure changes later,
            // so daytime distress can still slip out that night.
            leakArmed = true;
        }
        // The leak also needs the sleep phase and being alone at home. isAloneAtHome is evaluated
        // as an argument on every call, even when the other conditions already fail.
        if (leakReady(leakArmed, leakedToday, sleepPhase, isAloneAtHome())) {
            firePrivateLeak();
        }
    }

    /**
     * Whether the felt distress is strong enough to court a leak while composure still holds.
     */
    public static boolean leakArmable(float feltNeg, float composure) {
        // Both bounds are strict: a feltNeg of exactly 0.5 or a composure of exactly 0.40 does not
        // arm.
        return feltNeg > 0.5f && composure > 0.40f;
    }

    /**
     * Whether an armed, un-leaked villager, alone at home at night, actually slips. One leak per day.
     */
    public static boolean leakReady(boolean armed, boolean leakedToday,
                                    boolean night, boolean aloneAtHome) {
        return armed && !leakedToday && night && aloneAtHome;
    }

    /**
     * True when this villager is within 4 blocks of their remembered home, with no other villager
     * and no player within 6 blocks.
     */
    private boolean isAloneAtHome() {
        // Returns false when no "home" location is remembered or the villager is not within 4 of
        // it.
        class_2338 home = memoryBank.recallLocation("home");
        if (home == null || !villager.method_24515().method_19771(home, 4.0)) return false;
        for (class_1646 v : perception.getCachedNearbyVillagers())
            if (villager.method_5858(v) < 36.0) return false;
        return perception.getNearbyPlayers(6.0).isEmpty();
    }

    /**
     * The villager lets their distress slip: a particle tell (one kind for sadness, another for
     * fear) and, when speech is enabled, a private line spoken to themselves.
     */
    private void firePrivateLeak() {
        // Set first, so the day's one leak is spent even when no line is found and only particles
        // appear.
        leakedToday = true;
        boolean sadder = emotionState.getIntensity(Emotion.SADNESS)
                >= emotionState.getIntensity(Emotion.FEAR);
        // Hold for 60 ticks from now.
        leakHoldUntilAge = villager.field_6012 + 60;
        if (villager.method_37908() instanceof class_3218 sw) {
            // Particles are skipped when the level is not a class_3218, but the spoken line below
            // still runs.
            class_2394 tell = sadder
                    ? class_2398.field_18306 : class_2398.field_11202;
            sw.method_65096(tell, villager.method_23317(),
                    villager.method_23318() + villager.method_17682(),
                    villager.method_23321(), 2, 0.1, 0.1, 0.1, 0.0);
        }
        String line = sadder ? sadLeakLine() : fearLeakLine();
        // With neither a dead name nor a qualifying trauma, both helpers return null and the leak
        // is silent apart from the particles.
        if (line == null) line = sadder ? fearLeakLine() : sadLeakLine();   // fall back to the other story
        if (line != null && SapienceConfig.get().enableSpeech)
            speech.say(villager, line, emotionState, true);
    }

    /** A loss to confess, spoken out loud — or null when there's nobody to name. */
    private String sadLeakLine() {
        String lost = strongestNamedDead();
        // A null here makes firePrivateLeak fall back to the fear story.
        if (lost == null) return null;
        return pick(
                "I miss " + lost + ".",
                "It's so quiet now, without " + lost + ".",
                lost + "... I still can't believe it.",
                "I don't have to be strong tonight. I miss you, " + lost + ".");
    }

    /** The fear the trauma record can justify, spoken out loud — or null with no cause to name. */
    private String fearLeakLine() {
        String cause = worstFearCause();
        if (cause == null) return null;
        // Only the causes "betrayed" and "witnessed_death" get their own lines; any other cause
        // uses the generic fear lines.
        return switch (cause) {
            case "betrayed" -> pick(
                    "I trusted them. I still can't stop seeing it.",
                    "How do you trust anyone again, after that?");
            case "witnessed_death" -> pick(
                    "I keep seeing it happen, over and over.",
                    "It could have been me. It still could.");
            default -> pick(
                    "I'm still shaking from it.",
                    "I don't feel safe, even here.",
                    "Every shadow looks like them now.");
        };
    }

    /** The cause name of the worst usable fear-memory. */
    private String worstFearCause() {
        // 0.30 is the minimum effective severity a trauma needs before it can be voiced; weaker
        // traumas leave no fear line.
        return severestTraumaCause(psychologySystem.getTraumas(), 0.30f);
    }

    /**
     * The cause name of the highest-severity trauma at or above {@code minSeverity}, else null.
     */
    public static String severestTraumaCause(
            List<PsychologySystem.Trauma> traumas,
            float minSeverity) {
        PsychologySystem.Trauma worst = null;
        // The threshold is inclusive, but candidates are compared strictly. With severities 0.25,
        // 0.40, 0.40 and a minimum of 0.30, the first 0.40 trauma wins and the 0.25 one is
        // ignored. An empty list returns null.
        for (PsychologySystem.Trauma t : traumas)
            if (t.getEffectiveSeverity() >= minSeverity
                    && (worst == null || t.getEffectiveSeverity() > worst.getEffectiveSeverity()))
                worst = t;
        return worst == null ? null : worst.cause;
    }

    /** Debug hook — immediately arm and fire this villager's private leak, same tell + voice,
        bypassing the night/alone/once-a-day gates.
        Prefers whatever distress the villager actually holds (sadness → loss, else fear → worry).
        Returns the spoken line, or "SILENT" if there was nothing to name. */
    public String debugForcePrivateLeak() {
        leakArmed = true;
        // Clearing leakedToday lets this fire even after the day's leak. firePrivateLeak sets it
        // true again, so the natural leak is spent for the rest of that night.
        leakedToday = false;
        boolean sadder = emotionState.getIntensity(Emotion.SADNESS)
                >= emotionState.getIntensity(Emotion.FEAR);
        // The returned line is chosen here with the same sadness-first fallback that
        // firePrivateLeak then applies on its own.
        String line = sadder ? sadLeakLine() : fearLeakLine();
        if (line == null) line = sadder ? fearLeakLine() : sadLeakLine();
        firePrivateLeak();
        return line == null ? "SILENT" : line;
    }

    public String displayName() {
        // Without a given name, the generic label is returned with no epithet at all.
        if (villagerName == null || villagerName.isBlank()) return "A villager";
        // Mastery outranks the personality epithet.
        String ep = masterEpithet();
        // The personality epithet is used only when no skill qualifies for a master epithet. For
        // example, name X with one skill at 0.9 gives "X the Master " followed by that skill's
        // agent noun.
        if (ep == null) ep = Trait.epithetOf(personality);
        return ep == null ? villagerName : villagerName + " " + ep;
    }

    /** The master epithet for this villager's highest skill at level 0.85 or above, or null if
        no skill has reached that level. */
    private String masterEpithet() {
        SkillType best = null;
        // Starting just under 0.85, together with the >= 0.85 test, lets any skill at 0.85
        // qualify. The strict > keeps the earlier SkillType on ties.
        float bestLvl = 0.8499f;
        for (SkillType s
                : SkillType.values()) {
            float lvl = skillSystem.getLevel(s);
            if (lvl >= 0.85f && lvl > bestLvl) {
                bestLvl = lvl;
                best = s;
            }
        }
        return best == null ? null : "the Master " + best.getAgentNoun();
    }

    private String selfName() { return displayName(); }

    /** A name for an entity in a dramatic-event broadcast — a player's real name, or a
        villager's own given name, rather than Minecraft's auto entity-type label. */
    private static String dramaLabel(class_1309 e) {
        if (e instanceof class_1646 v) {
            // A villager is labelled by its brain's displayName only when that brain exists and
            // has a non-blank given name; otherwise it falls through to the checks below.
            VillagerBrain b = SmartVillagerManager.getInstance().getBrain(v);
            if (b != null && b.villagerName != null && !b.villagerName.isBlank()) return b.displayName();
        }
        // Players use their profile name. Other entities use method_5797 when it is non-null, and
        // "someone" is the last resort.
        if (e instanceof class_1657 p) return p.method_7334().getName();
        if (e.method_5797() != null) return e.method_5797().getString();
        return "someone";
    }

    /**
     * The name after the first ':' in a deceased-grief description ("Villager:Name" → "Name"),
     * or null if there is none.
     */
    public static String deadNameFromDesc(String desc) {
        if (desc == null) return null;
        // Splits on the first colon, so "a:b:c" gives "b:c". A trailing colon ("Villager:") or no
        // colon gives null.
        int i = desc.indexOf(':');
        if (i >= 0 && i + 1 < desc.length()) return desc.substring(i + 1);
        return null;
    }

    /**
     * categorizeGift puts an item into one of these categories and favoriteGift picks one from
     * personality traits. MISC is the fallback when no check matches.
     *
     * A coarse category of gift, so preferences turn on what something is rather than on one
     * exact item.
     */
    public enum GiftCategory { FLOWER, TOOL, WEAPON, BOOK, SHINY, FOOD, MISC }

    public void onReceiveGift(class_1657 player,
                               class_1799 stack) {
        // getOrCreate means any gift starts a relationship with the giver, even a first-time one.
        Relationship rel = socialNetwork.getOrCreate(player.method_5667());

        boolean isFood = stack.method_57826(class_9334.field_50075);
        // Desperation needs both an item carrying the class_9334.field_50075 component and hunger
        // satisfaction below 0.30.
        boolean desperate = isFood && needSystem.getSatisfaction(NeedType.HUNGER) < 0.30f;

        // How the gift lands against THEIR tastes: a loved category, or a weapon for a timid villager.
        GiftCategory giftCat = categorizeGift(stack);
        // MISC never counts as loved, even if favoriteGift returns MISC. Loved and disliked can
        // both hold for a timid villager whose favourite is WEAPON: giftTaste then applies the
        // loved factor, while the emotional handling below still follows dislikedGift.
        boolean lovedGift = giftCat != GiftCategory.MISC && giftCat == favoriteGift();
        boolean dislikedGift = giftCat == GiftCategory.WEAPON && personality.getBravery() < 0.30f;
        // For instance, 64 flowers with agreeableness 0.5, not desperate and not loved give 0.60
        // base × 1.0 appreciation × 1.15 taste = 0.69.
        float value = giftValue(stack.method_7947(), personality.getAgreeableness(), desperate,
                giftCat, lovedGift, dislikedGift);

        // Gift-spam guard: the same kind of gift again within the window lands for less.
        long giftTick = villager.method_37908().method_8510();
        ArrayDeque<long[]> recent =
                recentGifts.computeIfAbsent(player.method_5667(), k -> new ArrayDeque<>());
        // Entries older than 24000 ticks are pruned before counting, so only gifts inside that
        // window cause saturation.
        recent.removeIf(g -> giftTick - g[1] > GIFT_FADE_TICKS);   // only the last ~20 minutes carry weight
        int recentSameKind = 0;
        // Counted before this gift is added, so the first gift of a kind gets multiplier 1, the
        // second 1/2 and the third 1/3. The 0.69 above drops to 0.23 with two recent flower gifts.
        for (long[] g : recent) if (g[0] == giftCat.ordinal()) recentSameKind++;
        value *= giftSaturationMultiplier(recentSameKind);
        // Every gift is recorded, including ones already reduced, so steady repeats keep
        // shrinking.
        recent.addLast(new long[]{giftCat.ordinal(), giftTick});
        while (recent.size() > GIFT_MEMORY) recent.removeFirst();   // cap the history so it can't grow unbounded
        if (recentGifts.size() > 32)   // sweep lapsed entries so the map holds current givers, not every visitor ever
            recentGifts.values().removeIf(d -> d.isEmpty() || giftTick - d.peekLast()[1] > GIFT_FADE_TICKS);

        // A gift of THEIR kind lands as a small warm burst.
        if (lovedGift) emotionState.trigger(Emotion.JOY, 0.55f);

        // The relationship, loyalty, stimulus and memory all receive the saturated value, so
        // repeated gifts weaken every later effect.
        rel.onGift(value);
        inventory.addOrDrop(stack.method_7972());
        psychologySystem.addLoyalty(player.method_5667(), value * 0.30f); // Gratitude
        // Soft forgiveness: a gift eases an existing grudge
        if (psychologySystem.getGrudge(player.method_5667()) > 0.01f) {
            psychologySystem.catharticRelease(player.method_5667());
            if (desperate) psychologySystem.catharticRelease(player.method_5667());
        }
        long giftNow = villager.method_37908().method_8510();
        knowledge.witness(player.method_5667(), KnowledgeSystem.Topic.IS_KIND, giftNow);
        // Every gift marks the giver as kind, but only a desperate one also records
        // HELPED_VILLAGER.
        if (desperate) knowledge.witness(player.method_5667(), KnowledgeSystem.Topic.HELPED_VILLAGER, giftNow);
        personality.drift(0f, 0f, 0f, 0.002f, 0f);

        // Perceive the gift — what it LANDED as drives the emotion, not the intent. A weapon given to
        // a timid villager is a fear/wariness response; everything else reads as the kind it is.
        if (!dislikedGift) {
            // The stimulus strength is capped at 1.0. Desperation alone can exceed that: 64 items
            // at agreeableness 1, desperate, as a flower give 0.6 × 1.3 × 2.5 × 1.15 ≈ 2.24, which
            // is capped to 1.
            emotionEngine.processStimulus(new Stimulus(
                StimulusType.PLAYER_GIFT,
                villager.method_24515(),
                player.method_5667(),
                Math.min(1.0f, value),
                villager.method_37908().method_8510()
            ), socialNetwork);
        }

        // Being fed while starving is remembered far more strongly than an ordinary gift.
        if (desperate) {
            // A desperate gift stores a fixed 0.95 TRUST memory and adds 0.4 loyalty, instead of
            // storing a value-scaled JOY memory.
            memoryBank.store(new Memory(MemoryType.SOCIAL, "saved_me_when_starving",
                villager.method_37908().method_8510(), villager.method_24515(), player.method_5667(),
                Emotion.TRUST, 0.95f));
            psychologySystem.addLoyalty(player.method_5667(), 0.4f);
            emotionState.trigger(Emotion.TRUST, 0.6f);
            emotionState.trigger(Emotion.JOY, 0.5f);
        } else {
            memoryBank.store(new Memory(MemoryType.SOCIAL, "received_gift",
                villager.method_37908().method_8510(), villager.method_24515(), player.method_5667(),
                Emotion.JOY, Math.min(1.0f, value)));
        }

        // A gift they DIDN'T want brings a small touch of fear rather than warmth.
        if (dislikedGift) emotionState.trigger(Emotion.FEAR, 0.35f);

        // Animate: keep eye contact for ~4 seconds on the giver
        lookAtSustained(player, 80);
        // Visual feedback — more particles for a desperate or loved gift, none for a disliked one.
        if (villager.method_37908() instanceof class_3218 sw) {
            // This immediate look call happens only on class_3218 levels, while lookAtSustained
            // above runs regardless.
            villager.method_5988().method_6226(player, 30.0f, 30.0f);   // snap face to giver
            if (!dislikedGift) {
                // A desperate or loved gift gets six particles and an ordinary gift three; a
                // disliked gift gets none.
                sw.method_65096(
                    class_2398.field_11201,
                    villager.method_23317(), villager.method_23318() + villager.method_17682(), villager.method_23321(),
                    (desperate || lovedGift) ? 6 : 3, 0.3, 0.3, 0.3, 0.0);
            }
            if (player instanceof class_3222 sp) {
                String who = displayName();
                String item = stack.method_7964().getString();
                String msg;
                // Message priority is desperate, then loved, then disliked, so a desperately
                // needed weapon still reads as gratitude.
                if (desperate) msg = "§a" + who + " is grateful for the " + item + " — you may have saved their life.";
                else if (lovedGift) msg = "§a" + who + " lights up at the " + item + " — it's just their kind of thing!";
                else if (dislikedGift) msg = "§7" + who + " reluctantly accepts the " + item + ".";
                else msg = "§a" + who + " appreciates the " + item + ".";
                sp.method_7353(class_2561.method_43470(msg), true);
                // Optional breakdown of how the gift's value was computed.
                if (SapienceConfig.get().showInteractionAnalysis)
                    sp.method_7353(class_2561.method_43470(giftBreakdownLine(
                            stack.method_7947(), personality.getAgreeableness(), desperate,
                            giftCat, lovedGift, dislikedGift, recentSameKind)), false);
            }
            // Let nearby villagers react to the gift.
            ReactionDivergence.witness(sw, villager,
                    ReactionDivergence.Catalyst.GIFTED, 10.0);
        }
    }

    /**
     * A gift's total value — the product of its base worth (stack size), the receiver's
     * appreciation (agreeableness), a boost when desperate, and how it fits their taste.
     */
    public static float giftValue(int count, float agreeableness, boolean desperate,
                                  GiftCategory category, boolean loved, boolean disliked) {
        // The four factors are multiplied, so any one of them scales the whole. For example, one
        // MISC item at agreeableness 0 with no modifiers gives 0.3046875 × 0.7 × 0.9 ≈ 0.192.
        return giftBase(count) * giftAppreciation(agreeableness)
                * (desperate ? 2.5f : 1.0f) * giftTaste(category, loved, disliked);
    }

    private static float giftBase(int count) {
        // Rises linearly from 0.30 toward 0.60 for a full 64; larger counts keep rising, so 128
        // gives 0.90.
        return 0.30f + (count / 64.0f) * 0.30f;
    }

    private static float giftAppreciation(float agr) {
        // Maps agreeableness 0..1 onto 0.7..1.3, so 0.5 gives exactly 1.0.
        return 0.7f + agr * 0.6f;
    }

    /**
     * How the gift fits their taste: loved gifts count most, disliked ones least; flowers and food
     * get a modest boost, miscellaneous items a slight cut.
     */
    private static float giftTaste(GiftCategory category, boolean loved, boolean disliked) {
        // Loved is checked before disliked, so an item that is both gets 1.8.
        if (loved) return 1.8f;
        if (disliked) return 0.5f;
        if (category == GiftCategory.FLOWER || category == GiftCategory.FOOD) return 1.15f;
        return category == GiftCategory.MISC ? 0.9f : 1.0f;
    }

    /**
     * The repeat-gift saturation factor: {@code 1/(1+n)} where {@code n} is the count of
     * recent gifts of the same category (negative counts treated as 0). Never exceeds 1.
     */
    public static float giftSaturationMultiplier(int recentSameKind) {
        // Clamping negatives to 0 keeps the result in (0, 1]; for example, n = 3 gives 0.25.
        return 1.0f / (1.0f + Math.max(0, recentSameKind));
    }

    /*
     * Holds one villager's state objects (personality, emotions, memory, social ties, needs, skills,
     * inventory, family, psychology, habits and the rest) and routes events into them. Event handlers
     * such as the death and witnessed-catalyst reactions first read the villager's disposition and
     * grudge toward the other villager, then branch into different emotion triggers, memories and
     * speech. The static breakdown methods are pure helpers that rebuild a gift, hit or apology result
     * as a §8-prefixed line with every number at two decimals. toNbt writes each part under its own
     * key, and fromNbt builds a new brain from the saved personality before loading every other part
     * separately.
     */
    /*
     * The complete AI brain of a single villager.
     * Ties together Personality, Genetics, Emotions, Memory, Goals, Perception,
     * Communication, Social Networks, Learning, Needs, Skills, Inventory,
     * Economy, Building, Combat, Gathering, Family, and Military systems.
     */

    /**
     * Why did this gift land the way it did? A plain-language receipt of the
     * multipliers behind the gift's value: base, warmth, dire need, taste and
     * repetition.
     */
    public static String giftBreakdownLine(int count, float agreeableness,
            boolean desperate, GiftCategory category, boolean loved,
            boolean disliked, int recentSameKind) {
        // Uses the same four factor helpers as the gift value itself, so the line shows each
        // multiplier alongside the product.
        float base  = giftBase(count);
        float apr   = giftAppreciation(agreeableness);
        float taste = giftTaste(category, loved, disliked);
        float sat   = giftSaturationMultiplier(recentSameKind);
        // Dire need is a flat ×2.5. For example, base 1.00, warmth 1.20, desperate, taste 1.00 and
        // repeat 0.50 gives 1.00×1.20×2.5×1.00×0.50 = 1.50.
        float amt   = base * apr * (desperate ? 2.5f : 1.0f) * taste * sat;
        StringBuilder sb = new StringBuilder("§8(worth ").append(fmt(base)).append(" base");
        sb.append(" ×").append(fmt(apr)).append(" warmth");
        if (desperate) sb.append(" ×").append(fmt(2.5f)).append(" dire-need");
        // The taste factor is shown only when it differs from 1.0. Its label is chosen in a fixed
        // order: loved, then disliked, then liked if the factor is above 1, and "plain" otherwise.
        if (taste != 1.0f) sb.append(" ×").append(fmt(taste)).append(' ')
            .append(loved ? "loved" : disliked ? "disliked" : taste > 1f ? "liked" : "plain");
        // The repeat factor is listed only after at least one recent gift of the same kind.
        if (recentSameKind > 0) sb.append(" ×").append(fmt(sat)).append(" repeat");
        return sb.append(" = ").append(fmt(amt)).append(')').toString();
    }

    /** Locale.ROOT — the same decimal separator on every machine locale. */
    private static String fmt(float v) { return String.format(Locale.ROOT, "%.2f", v); }

    /**
     * Why was this hit so bad (or not)? The wound is amount-based
     * (amount/10) with betrayal amplification, and the breakdown notes when
     * the severity was capped.
     */
    public static String hitBreakdownLine(float amount, boolean fromFriend) {
        // The base wound is a tenth of the damage, so an amount of 8 gives 0.80.
        float base = amount / 10f;
        float severity = hitTraumaSeverity(amount, fromFriend);
        StringBuilder sb = new StringBuilder("§8(wound ").append(fmt(base)).append(" base");
        // The 1.8 shown here must match the betrayal factor applied inside hitTraumaSeverity, or
        // the printed arithmetic will not add up.
        if (fromFriend) sb.append(" ×").append(fmt(1.8f)).append(" betrayal");
        sb.append(" = ").append(fmt(severity));
        // "capped" appears when the final severity has reached 1.0 and the raw product exceeded
        // 1.0. For example, amount 8 from a friend gives 0.80×1.8 = 1.44, so a severity of 1.00 is
        // labelled capped.
        if (severity >= 1.0f && base * (fromFriend ? 1.8f : 1f) > 1.0f) sb.append(" capped");
        return sb.append(')').toString();
    }

    /**
     * Why did they accept the apology — or not? A plain-language receipt of
     * the forgiveness gate (warmth threshold and the grudge point of no
     * return).
     */
    public static String apologyBreakdownLine(float agreeableness, float grudge,
                                              boolean accepts) {
        // The caller decides acceptance, and this method only explains it. The 0.35 and 0.85 in
        // the text are fixed and must be kept in line with the real forgiveness check.
        if (accepts) return "§8(forgiven: warmth " + fmt(agreeableness)
            + " clears 0.35, grudge " + fmt(grudge) + " under the 0.85 limit)";
        // When a refusal could have either cause, low warmth is reported first. The grudge reason
        // appears only when warmth is above 0.35.
        if (agreeableness <= 0.35f) return "§8(refused: warmth " + fmt(agreeableness)
            + " is below the 0.35 needed to forgive)";
        return "§8(refused: grudge " + fmt(grudge) + " is past the 0.85 point of no return)";
    }

    private static GiftCategory categorizeGift(class_1799 stack) {
        // The checks run in order and return on the first match. An item in the flower list is
        // therefore never classed by the later checks. An item matching none of the checks falls
        // through to MISC.
        if (stack.method_31574(class_1802.field_8880) || stack.method_31574(class_1802.field_8491)
                || stack.method_31574(class_1802.field_17499) || stack.method_31574(class_1802.field_17500)
                || stack.method_31574(class_1802.field_17501) || stack.method_31574(class_1802.field_17512)
                || stack.method_31574(class_1802.field_17513) || stack.method_31574(class_1802.field_17514)
                || stack.method_31574(class_1802.field_17502) || stack.method_31574(class_1802.field_17509)
                || stack.method_31574(class_1802.field_17510) || stack.method_31574(class_1802.field_17511)
                || stack.method_31574(class_1802.field_17525) || stack.method_31574(class_1802.field_17526)
                || stack.method_31574(class_1802.field_17527) || stack.method_31574(class_1802.field_17529))
            return GiftCategory.FLOWER;
        if (stack.method_31573(class_3489.field_42611) || stack.method_31574(class_1802.field_8102)
                || stack.method_31574(class_1802.field_8399)) return GiftCategory.WEAPON;
        if (stack.method_31573(class_3489.field_42612) || stack.method_31573(class_3489.field_42614)
                || stack.method_31573(class_3489.field_42613) || stack.method_31573(class_3489.field_42615))
            return GiftCategory.TOOL;
        if (stack.method_31574(class_1802.field_8529) || stack.method_31574(class_1802.field_8674)
                || stack.method_31574(class_1802.field_8360) || stack.method_31574(class_1802.field_8598))
            return GiftCategory.BOOK;
        if (stack.method_31574(class_1802.field_8477) || stack.method_31574(class_1802.field_8687)
                || stack.method_31574(class_1802.field_8695)
                || stack.method_31574(class_1802.field_27063)) return GiftCategory.SHINY;
        // The food check tests whether the stack carries the class_9334 component. It comes last
        // among the checks, so any earlier category takes priority.
        if (stack.method_57826(class_9334.field_50075)) return GiftCategory.FOOD;
        return GiftCategory.MISC;
    }

    private GiftCategory favoriteGift() {
        // The first trait above its threshold wins. For example, bravery 0.70 with curiosity 0.90
        // still yields WEAPON.
        if (personality.getBravery()        > 0.66f) return GiftCategory.WEAPON;
        if (personality.getWorkEthic()      > 0.66f) return GiftCategory.TOOL;
        if (personality.getCuriosity()      > 0.66f) return GiftCategory.BOOK;
        if (personality.getCreativity()     > 0.66f) return GiftCategory.SHINY;
        // Warmth and sociability use a lower 0.60 cutoff. A villager with no trait past any
        // threshold prefers FOOD.
        if (personality.getAgreeableness()  > 0.60f || personality.getSociability() > 0.60f)
                                                      return GiftCategory.FLOWER;
        return GiftCategory.FOOD;
    }

    public void receiveAlert(class_2338 threatPos) {
        // When combat is disabled in the config, the alert has no effect at all: no emotions and
        // no memory.
        if (!SapienceConfig.get().enableCombat) return;
        emotionState.trigger(Emotion.FEAR, 0.2f);
        emotionState.trigger(Emotion.ANTICIPATION, 0.2f);

        if (threatPos != null) {
            // The threat position is stored under the "alarm" label. A null position still
            // triggers fear and anticipation but stores nothing.
            memoryBank.rememberLocation("alarm", threatPos);
        }
    }

    // ── Social / random reactions ───────────────────────────────────────────

    /**
     * React to a nearby villager death. The way they receive it follows the
     * character: a villager carrying a real grudge against the deceased (or
     * a clearly negative disposition) does not mourn, and may even feel
     * joy and release. Everyone else grieves in proportion to closeness.
     */
    public void onNearbyVillagerDeath(class_1646 deceased) {
        // Voiced by default.
        onNearbyVillagerDeath(deceased, true);
    }

    /**
     * @param allowVoice false when another spoken line for the same event is
     *        already coming, so the death reaction is not voiced twice. The
     *        emotional response is unchanged.
     */
    public void onNearbyVillagerDeath(class_1646 deceased, boolean allowVoice) {
        // No relationship counts as a neutral disposition of 0. The grudge is read separately, so
        // a stranger can still be resented.
        Relationship rel    = socialNetwork.get(deceased.method_5667());
        float        disp   = rel != null ? rel.getOverallDisposition() : 0.0f;
        float        grudge = psychologySystem.getGrudge(deceased.method_5667());
        long         now    = villager.method_37908().method_8510();
        // Record first-hand knowledge of the death.
        knowledge.witness(deceased.method_5667(), KnowledgeSystem.Topic.DIED, now);
        // Losing a partner is handled by the family system.
        if (deceased.method_5667().equals(familySystem.getPartnerId()))
            familySystem.onPartnerDeath();

        // A devout witness starts a funeral for the deceased.
        if (ReligionSystem.getInstance()
                .getDevotion(villager.method_5667()) > 0.3f
                && villager.method_37908() instanceof class_3218 sw)
            ReligionSystem.getInstance()
                .startFuneral(sw, deceased.method_5667());

        // A grudge above 0.25 or a disposition below -0.2 picks the no-mourning branch. The
        // knowledge record, the partner check and the funeral above run before this branch, so
        // they happen for both branches.
        if (grudge > 0.25f || disp < -0.2f) {
            // Joy grows with the grudge but is capped at 0.37. For example, grudge 0.5 gives 0.12
            // + min(0.25, 0.15) = 0.27.
            float joy = 0.12f + Math.min(0.25f, grudge * 0.3f);
            emotionState.trigger(Emotion.JOY, joy);
            // The grudge discharges: the death they wished for arrived.
            psychologySystem.catharticRelease(deceased.method_5667());
            // The voiced line is the non-grieving one. catharticRelease runs whether or not the
            // line is spoken.
            if (allowVoice) speech.sayDeathReaction(villager, false, emotionState);
        } else {
            // Impact starts at 0.2 and grows with positive disposition only. Disposition 0.5 gives
            // 0.2 + 0.4 = 0.6, and a disposition between -0.2 and 0 still gives 0.2.
            float imp = 0.2f + Math.max(0, disp) * 0.8f;
            emotionEngine.processStimulus(new Stimulus(
                StimulusType.VILLAGER_DEATH, deceased.method_24515(),
                deceased.method_5667(), imp, villager.method_37908().method_8510()
            ), socialNetwork);

            // Record the trauma, begin grief. Naming the dead villager in
            // the memory lets the villager refer to who died later.
            psychologySystem.addTrauma("witnessed_death",
                villager.method_37908().method_8510(), imp);
            // Grief starts only above 0.3 disposition, and the spoken line below needs more than
            // 0.35. A disposition of 0.32 therefore grieves silently.
            if (disp > 0.3f) psychologySystem.beginGrief(disp);
            // Generic labels ("someone", "A villager") and blank names are left out, so the memory
            // is named only when the deceased is identifiable.
            String deadName = dramaLabel(deceased);
            String deathDesc = (deadName != null && !deadName.isBlank()
                && !deadName.equals("someone") && !deadName.equals("A villager"))
                ? "witnessed_death:" + deadName : "witnessed_death";
            memoryBank.store(new Memory(
                MemoryType.EPISODIC, deathDesc,
                villager.method_37908().method_8510(), deceased.method_24515(),
                deceased.method_5667(), Emotion.SADNESS, imp
            ));

            // Only a villager who was close to the deceased voices the
            // grief; the emotion and trauma above apply either way.
            if (allowVoice && disp > 0.35f)
                speech.sayDeathReaction(villager, true, emotionState);
        }
    }

    /**
     * React to a catalyst witnessed happening to another villager. The same
     * event lands in opposite ways depending on the bond with the subject:
     *   STRUCK  for a liked one → anger and some fear;
     *           for a resented one → a little joy.
     *   GIFTED  for a liked one → shared joy;
     *           for a resented one → anger and sadness.
     *
     * @return the disposition delta for the reaction (0 if no read was warranted).
     */
    public float reactToWitnessedCatalyst(class_1646 subject,
                                          ReactionDivergence.Catalyst catalyst) {
        UUID sid = subject.method_5667();
        // Comparing UUIDs keeps a villager from reacting to a catalyst that happened to itself.
        if (sid.equals(villager.method_5667())) return 0.0f; // never self-witness
        Relationship rel    = socialNetwork.get(sid);
        float        disp   = rel != null ? rel.getOverallDisposition() : 0.0f;
        float        grudge = psychologySystem.getGrudge(sid);
        // Loved is checked before hated in each case. A villager with disposition above 0.30 but a
        // grudge above 0.25 therefore reacts as a friend.
        boolean      loved  = disp > 0.30f;
        boolean      hated  = grudge > 0.25f || disp < -0.20f;

        switch (catalyst) {
            case STRUCK -> {
                if (loved) {
                    // For example, disposition 0.6 gives anger 0.12 + 0.09 = 0.21, and the method
                    // returns 0.6.
                    emotionState.trigger(Emotion.ANGER, 0.12f + 0.15f * disp);
                    emotionState.trigger(Emotion.FEAR, 0.08f);
                    return disp;
                } else if (hated) {
                    emotionState.trigger(Emotion.JOY, 0.06f + Math.min(0.12f, grudge * 0.2f));
                    // The returned delta is negative and grows with the grudge. For example,
                    // grudge 0.4 gives joy 0.06 + min(0.12, 0.08) = 0.14 and returns -0.7.
                    return -(0.3f + grudge);
                }
            }
            case GIFTED -> {
                if (loved) {
                    emotionState.trigger(Emotion.JOY, 0.06f + 0.12f * disp);
                    return disp;
                } else if (hated) {
                    emotionState.trigger(Emotion.ANGER, 0.05f);
                    emotionState.trigger(Emotion.SADNESS, 0.04f);
                    // Resentment of a gifted rival costs less than the STRUCK case. Grudge 0.4
                    // returns -0.6.
                    return -(0.2f + grudge);
                }
            }
            default -> { }
        }
        // Reached for a bond that is neither loved nor hated, and for any other catalyst. An arrow
        // case whose inner ifs both fail also ends here, because arrow cases do not fall through.
        return 0.0f; // neutral bond — observed without strong colour
    }

    /** Find a nearby villager by UUID within 32 blocks; null if none. */
    class_1646 findVillager(UUID id) {
        // Searches the villager's bounding box grown by 32 in every direction and returns the
        // first villager whose UUID matches. Non-villager entities are skipped.
        for (class_1297 e : villager.method_37908().method_8335(villager,
            villager.method_5829().method_1014(32.0))) {
            if (e instanceof class_1646 vv && vv.method_5667().equals(id)) return vv;
        }
        return null;
    }

    // ── NBT persistence ──────────────────────────────────────────────────────

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        // fromNbt compares this number with 1 and warns when a saved brain is newer.
        nbt.method_10569("schemaVersion", NBT_SCHEMA_VERSION);
        nbt.method_10566("personality", personality.toNbt());
        // Saving through getGenome means a lazily seeded genome is written out. From then on it is
        // loaded from the tag rather than re-seeded.
        nbt.method_10566("genome",      getGenome().toNbt());
        nbt.method_10566("emotions",    emotionState.toNbt());
        nbt.method_10566("memory",      memoryBank.toNbt());
        nbt.method_10566("social",      socialNetwork.toNbt());
        nbt.method_10566("learning",    learningEngine.toNbt());
        nbt.method_10566("needs",       needSystem.toNbt());
        nbt.method_10566("skills",      skillSystem.toNbt());
        nbt.method_10566("inventory",   inventory.toNbt());
        nbt.method_10566("family",      familySystem.toNbt());
        nbt.method_10566("psychology",  psychologySystem.toNbt());
        nbt.method_10566("habits",      habits.toNbt());
        nbt.method_10566("knowledge",   knowledge.toNbt());
        nbt.method_10566("military",    militarySystem.toNbt());
        nbt.method_10566("combat",      combatSystem.toNbt());
        nbt.method_10566("building",    buildingSystem.saveToNbt());
        // The name is written only once assigned, and playerNamed only when true. fromNbt treats
        // either absent key as unset.
        if (villagerName != null) nbt.method_10582("name", villagerName);
        if (playerNamed) nbt.method_10556("playerNamed", true);
        nbt.method_10556("initialized", initialized);
        nbt.method_10556("leakedToday", leakedToday);
        nbt.method_10556("leakArmed",   leakArmed);
        nbt.method_10544("consoleRestUntil", consolation.restUntil);
        return nbt;
    }

    public static VillagerBrain fromNbt(class_1646 villager, class_2487 nbt) {
        // A tag without a schemaVersion key reads as schema 0 and loads normally. A newer schema
        // logs a warning but loading still continues.
        int schema = nbt.method_10545("schemaVersion") ? nbt.method_10550("schemaVersion") : 0;
        if (schema > NBT_SCHEMA_VERSION) {
            StarterMod.LOGGER.warn("Sapience: villager brain saved by a NEWER version (schema {} > {}); loading what we can \u2014 update the mod to avoid losing state.",
                    schema, NBT_SCHEMA_VERSION);
        }
        Personality p = Personality.fromNbt(nbt.method_10562("personality"));
        // Personality is the only part read before construction and is not guarded. Every later
        // part is restored into the brain the constructor built.
        VillagerBrain brain = new VillagerBrain(villager, p);
        // Each part loads on its own, so one corrupt part does not lose the rest.
        loadGuarded("emotions",  () -> brain.emotionState.loadFromNbt(nbt.method_10562("emotions")));
        loadGuarded("memory",    () -> brain.memoryBank.loadFromNbt(nbt.method_10562("memory")));
        loadGuarded("social",    () -> brain.socialNetwork.loadFromNbt(nbt.method_10562("social")));
        loadGuarded("learning",  () -> brain.learningEngine.loadFromNbt(nbt.method_10562("learning")));
        loadGuarded("needs",     () -> brain.needSystem.loadFromNbt(nbt.method_10562("needs")));
        loadGuarded("skills",    () -> brain.skillSystem.loadFromNbt(nbt.method_10562("skills")));
        loadGuarded("inventory", () -> brain.inventory.loadFromNbt(nbt.method_10562("inventory")));
        loadGuarded("family",    () -> brain.familySystem.loadFromNbt(nbt.method_10562("family")));
        if (nbt.method_10545("genome"))
            loadGuarded("genome", () -> brain.genome = Genome.fromNbt(nbt.method_10562("genome")));
        if (nbt.method_10545("psychology"))
            loadGuarded("psychology", () -> brain.psychologySystem.loadFromNbt(nbt.method_10562("psychology")));
        if (nbt.method_10545("habits"))
            loadGuarded("habits", () -> brain.habits.loadFromNbt(nbt.method_10562("habits")));
        if (nbt.method_10545("knowledge"))
            loadGuarded("knowledge", () -> brain.knowledge.loadFromNbt(nbt.method_10562("knowledge")));
        if (nbt.method_10545("military"))
            loadGuarded("military", () -> brain.militarySystem.loadFromNbt(nbt.method_10562("military")));
        if (nbt.method_10545("combat"))
            loadGuarded("combat", () -> brain.combatSystem.loadFromNbt(nbt.method_10562("combat")));
        if (nbt.method_10545("building"))
            loadGuarded("building", () -> brain.buildingSystem.loadFromNbt(nbt.method_10562("building")));
        // The consolation rest time is restored only when saved. Otherwise restUntil keeps its
        // constructed value.
        if (nbt.method_10545("consoleRestUntil"))
            brain.consolation.restUntil = nbt.method_10537("consoleRestUntil");
        if (nbt.method_10545("name")) brain.villagerName = nbt.method_10558("name");
        if (nbt.method_10577("playerNamed")) brain.playerNamed = true;
        brain.initialized = nbt.method_10577("initialized");
        brain.leakedToday = nbt.method_10577("leakedToday");
        brain.leakArmed   = nbt.method_10577("leakArmed");
        // Runs last so that both the restored name and the playerNamed flag are in place before it
        // is applied.
        brain.applyName();
        return brain;
    }

    /**
     * Catches any Throwable from one part, reports it to Diagnostics tagged with that part's name,
     * and lets fromNbt continue. The failed part keeps whatever state it had reached.
     */
    private static void loadGuarded(String part, Runnable load) {
        try {
            load.run();
        } catch (Throwable t) {
            Diagnostics.get().exception("VillagerBrain.fromNbt:" + part, t);
        }
    }

    // ── Accessors ────────────────────────────────────────────────────────────

    public KnowledgeSystem getKnowledge() { return knowledge; }
    public Personality getPersonality() { return personality; }

    /** Falls back to a genome seeded from the villager's UUID when none is set. */
    public Genome getGenome() {
        // The seed is the UUID's hashCode, so the same villager always gets the same fallback
        // genome until one is saved or set.
        if (genome == null) genome = Genome.fromSeed(new Random(villager.method_5667().hashCode()));
        return genome;
    }

    public void setGenome(Genome g) { genome = g; }
    public EmotionState getEmotionState() { return emotionState; }
    public MemoryBank getMemoryBank() { return memoryBank; }
    public NeedSystem getNeedSystem() { return needSystem; }
    public SocialNetwork getSocialNetwork() { return socialNetwork; }
    public LearningEngine getLearningEngine() { return learningEngine; }
    public VillagerInventory getInventory() { return inventory; }
    public SkillSystem getSkillSystem() { return skillSystem; }
    public BuildingSystem getBuildingSystem() { return buildingSystem; }
    public CombatSystem getCombatSystem() { return combatSystem; }
    public GatheringSystem getGatheringSystem() { return gatheringSystem; }
    public FamilySystem getFamilySystem() { return familySystem; }
    public MilitarySystem getMilitarySystem() { return militarySystem; }
    public EconomySystem getEconomySystem() { return economySystem; }
    public PsychologySystem getPsychologySystem() { return psychologySystem; }
    public Goal getCurrentGoal() { return currentGoal; }
    public String getCurrentState() { return currentState; }
    /**
     * Both lists come straight from the goal planner, so they describe its most recent planning
     * pass.
     */
    public List<String> getReasoning() { return goalPlanner.getReasoning(); }
    public List<String> getLastGoalScores() { return goalPlanner.getLastScores(); }
    public class_1646 getVillager() { return villager; }
    /**
     * Returns the current mood colour for the debug nameplate.
     */
    public class_124 debugNameplateColor() { return moodColor(); }
}
