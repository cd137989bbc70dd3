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
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.awareness.AwarenessSystem;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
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
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.social.HumanValueShift;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.village.VillageManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

/**
 * Holds all per-villager state. Package-private fields can be reached from the same-package
 * helpers (SurvivalReflexes, ConsolationBehavior, VillagerForaging), which receive this instance
 * when constructed.
 */
public class VillagerBrain {
    /**
     * UUID of the player being followed, or null. In the reduced-distance branch it is cleared as
     * soon as the player lookup fails any of its checks or the player is beyond
     * simulationDistance, and following does not resume on its own.
     */
    private UUID followingPlayer = null;

    // Core
    final class_1646 villager;
    final Personality personality;
    private Genome genome;

    // Brain Systems
    final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    final PerceptionSystem perception;
    private final LearningEngine learningEngine;
    private final GoalPlanner goalPlanner;
    private final KnowledgeSystem knowledge;

    // Extended Systems
    final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem familySystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    final PsychologySystem psychologySystem;
    private final SurvivalReflexes survival;
    final ConsolationBehavior consolation;
    private final VillagerForaging foraging;
    private final VillagerSpeech speech;
    private final DailySchedule schedule;

    // State
    private int tickCounter = 0;
    private boolean initialized = false;
    Goal currentGoal;
    private String currentState = "idle";
    private List<Stimulus> lastStimuli = Collections.emptyList();
    private double lastThreatDist = -1;
    private final Random rng;
    private final HabitTracker habits = new HabitTracker(); // play habits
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

    private String villagerName;

    private class_243 lastBodyPos;
    int stuckTicks;

    private int pitRestTicks;
    private boolean actuallyEngaged;

    private double baseMoveSpeed = -1;
    private static final double VILLAGER_BASE_SPEED = 0.5;

    private boolean wasInCombat;

    /**
     * Long.MIN_VALUE means never set, so any "until > now" comparison against world time reads as
     * expired.
     */
    private long panicUntil = Long.MIN_VALUE;
    private long threatenedUntil = Long.MIN_VALUE;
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
    private long waryUntil = Long.MIN_VALUE;
    boolean intentionalStillness;

    private boolean wasAfraid = false;
    private boolean leakArmed = false;
    private boolean leakedToday = false;
    private int leakHoldUntilAge = Integer.MIN_VALUE;   // holds the nameplate mask to 0 while active
    private boolean leakDayInit = false;
    private boolean wasAsleepPhase = false;
    // Displayed-mood lag: the name tag eases toward the current composure
    // rather than snapping.
    private float displayMask = -1f;
    private long weighingUntil = Long.MIN_VALUE;
    private long weighingHalf = Long.MIN_VALUE;
    private long weighingThrottleUntil = Long.MIN_VALUE;
    private Goal.Type weighingChosen = null;
    private Goal.Type weighingOther = null;
    private class_243 weighRefA = null, weighRefB = null;
    private boolean weighNarratePending = false;
    private static final float WEIGH_EPSILON = 0.02f;
    private static final long WEIGH_THROTTLE = 1200; // ~1/min
    private static final double WEIGH_WATCH_RANGE = 16.0;
    private final Map<UUID, long[]> interactWindow = new HashMap<>();
    private static final long PESTER_WINDOW = 200; // ~10s


    private int idleCycle;
    private int wanderPauseTicks;
    /**
     * Positive while a meal is in progress; the active branch calls tickEating only then.
     */
    int eatingTicks;
    private int eatPhase = -1;
    private int mealStartDelay = -1;

    private Goal.Type chainGoalType;
    private String chainReason;
    private int regretCooldown;

    private int gazeTimer;
    private class_243 gazeTarget;

    private class_243 transientGazePoint;
    private int transientGazeTicks;

    private class_1297 socialLookTarget;
    private int socialLookTicks;

    private class_2338 sleepBed;
    private int sleepBedCheck;
    private boolean forceGroundSleep;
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

}
