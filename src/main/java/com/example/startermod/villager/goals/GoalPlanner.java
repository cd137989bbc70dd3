package com.example.startermod.villager.goals;

import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.learning.LearningEngine;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.social.SocialNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * The GoalPlanner is the brain's strategy center.
 *
 * It evaluates the villager's current state —
 * needs, emotions, personality, memories, stimuli, and relationships —
 * and decides what the villager should be doing right now.
 *
 * The planner uses a scoring system: each possible goal gets points based
 * on how urgent, appropriate, and personality-consistent it is.
 *
 * Cognition features:
 *   - Reactive vs deliberative — a switch cost (stickiness) so the planner
 *     doesn't flip-flop; survival goals bypass it and interrupt at once.
 *   - Priors — blends genetic predisposition (via geneWarmth) with what
 *     actually works (via LearningEngine) into every goal's score.
 *   - Confidence — exposes a top-vs-second score gap for metacognition.
 */
public class GoalPlanner {

    private Goal currentGoal;
    private final Personality personality;

    // Reactive vs deliberative. A new goal must beat the
    // current one by this much (scaled by conscientiousness: the disciplined
    // stick with their plans, the flighty switch on a whim) to take over.
    private static final float REACT_MARGIN = 0.25f;
    /**
     * With conscientiousness in 0..1, the switch threshold runs from 0.25 to 0.65.
     */
    private static final float REACT_STUBBORNNESS = 0.4f;

    // Learned priors.
    private LearningEngine learning;
    private Supplier<String> situationSupplier;

    public GoalPlanner(Personality personality) {
        this.personality = personality;
    }

    /** Wire in per-world learning + the villager's context key. */
    public void setLearning(LearningEngine learning, Supplier<String> situationSupplier) {
        this.learning = learning;
        this.situationSupplier = situationSupplier;
    }

    // Genetics: this body's warmth gene. The goal planner blends this into
    // its personality reads — warmer villagers lean social/outward, colder
    // ones lean inward/industrious — so heredity facets action, not just traits.
    // 0.5 = neutral (leaves behaviour unchanged).
    private float geneWarmth = 0.5f;
    /**
     * NaN falls back to neutral 0.5 and anything else is clamped into 0..1.
     */
    public void setGeneWarmth(float w) { this.geneWarmth = Float.isNaN(w) ? 0.5f : Math.max(0f, Math.min(1f, w)); }

    // Whether this villager's work is currently possible NEARBY (a crop to
    // harvest, a stone to mine, a tree to chop).
    // The planner uses it to stop fixating on undoable jobs.
    private boolean farmFeasible  = true;
    private boolean mineFeasible  = true;
    private boolean chopFeasible  = true;
    public void setWorkFeasibility(boolean farm, boolean mine, boolean chop) {
        this.farmFeasible = farm;
        this.mineFeasible = mine;
        this.chopFeasible = chop;
    }
    public boolean isFarmFeasible() { return farmFeasible; }
    public boolean isMineFeasible() { return mineFeasible; }
    public boolean isChopFeasible() { return chopFeasible; }

    // Civic planning: how much a house is needed (0..1), which raises the
    // priority of building.
    private float homeDemand = 0f;   // 0..1
    public void setHomeDemand(float demand01) { this.homeDemand = Math.max(0f, Math.min(1f, demand01)); }

    // Taught / habit / danger context (set each planning cycle).
    private DailySchedule schedule;
    private HabitTracker habits;
    private long dayTime;
    private float areaDanger; // 0..1

    public void setPlanningContext(DailySchedule schedule, HabitTracker habits, long dayTime, float areaDanger) {
        setPlanningContext(schedule, habits, dayTime, areaDanger, false);
    }

    private boolean villageUnderAttack;

    public void setPlanningContext(DailySchedule schedule, HabitTracker habits, long dayTime, float areaDanger, boolean villageUnderAttack) {
        this.schedule = schedule; this.habits = habits; this.dayTime = dayTime; this.areaDanger = areaDanger;
        this.villageUnderAttack = villageUnderAttack;
    }

    // The reason lines of the LAST decision, for metacognition
    // ("why did you do that?"). Cleared + rebuilt every planning cycle.
    private final List<String> reasoning = new ArrayList<>(6);

    /**
     * This returns the live list, which is cleared and refilled on the next planning cycle.
     */
    public List<String> getReasoning() { return reasoning; }

    // Metacognition + tie-breaking inspectables.
    private final List<String> lastScores = new ArrayList<>(6);
    /**
     * Float.MAX_VALUE marks that no two candidates have been compared yet.
     */
    private float lastTopGap = Float.MAX_VALUE;
    private Goal.Type lastSecondType = null;
    public List<String> getLastScores()    { return lastScores; }
    public float getLastTopGap()           { return lastTopGap; }
    public Goal.Type getLastSecondType()   { return lastSecondType; }

    /** The first reason line, or null. Non-destructive read — safe to call anytime. */
    public String getTopReason() { return reasoning.isEmpty() ? null : reasoning.get(0); }

    /** Add an extra reason line at the front,
     *  capped so metacognition shows the chain without flooding. */
    public void noteReason(String reason) {
        if (reason == null || reason.isEmpty()) return;
        // Inserting at the front and trimming the tail means a full list loses its last line
        // first, which is usually the Decision line.
        reasoning.add(0, reason);
        while (reasoning.size() > 4) reasoning.remove(reasoning.size() - 1);
    }

    /**
     * The main planning method.
     */
    public Goal planNextGoal(NeedSystem needs, EmotionState emotions,
                              List<Stimulus> stimuli, MemoryBank memory,
                              SocialNetwork social, boolean isNight) {

        List<Goal> candidates = new ArrayList<>();

        // === 1. Survival goals from stimuli (always checked first) ===
        for (Stimulus s : stimuli) {
            // Only strongly salient threats count, and bravery above 0.5 turns flight into a
            // fight. Example: salience 0.8 with bravery 0.6 gives FIGHT 1.04 + 0.18 = 1.22, while
            // a timid villager gets FLEE 1.2. Both can exceed 1.
            if (s.isThreatening() && s.getEffectiveSalience() > 0.5f) {
                float bravery = personality.getBravery();
                if (bravery > 0.5f) {
                    candidates.add(new Goal(Goal.Type.FIGHT)
                        .withPriority(s.getEffectiveSalience() * 1.3f + bravery * 0.3f)
                        .withContext("threat", s));
                } else {
                    candidates.add(new Goal(Goal.Type.FLEE_DANGER)
                        .withPriority(s.getEffectiveSalience() * 1.5f)
                        .withContext("threat", s));
                }
            }
        }

        // === 2. Need-driven goals ===
        for (NeedType need : NeedType.values()) {
            float urgency = needs.getUrgency01(need);
            // Each mapped goal takes the raw urgency as its priority, so a need feeding several
            // goals scores them all equally before weighting.
            if (urgency > 0.25f) {
                List<Goal.Type> goals = mapNeedToGoals(need);
                for (Goal.Type type : goals) {
                    candidates.add(new Goal(type).withPriority(urgency));
                }
            }
        }

        // Survival-critical overrides
        if (needs.isCritical(NeedType.HUNGER)) {
            // The fixed scores of 1.1 and 1.0 sit above any need urgency in the 0..1 range.
            candidates.add(new Goal(Goal.Type.FIND_FOOD).withPriority(1.1f));
            candidates.add(new Goal(Goal.Type.EAT).withPriority(1.0f));
        }

        // Night-time general
        if (isNight) {
            candidates.add(new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.7f));
            // SLEEP runs from 0.8 up to 1.8 with full rest urgency, so at night it usually beats
            // shelter.
            candidates.add(new Goal(Goal.Type.SLEEP).withPriority(0.8f + needs.getUrgency01(NeedType.REST)));
        } else {
            // Daytime — the village RUNS on three trades, not generic "work",
            // so each is an explicit scored job (low enough base that needs,
            // desires and taught habit outrank an idle trade, but visible so
            // mining/woodcutting/farming actually happen and get seen).
            candidates.add(new Goal(Goal.Type.FARM).withPriority(0.45f));
            // Building is a shared village duty. Scale it with live civic
            // demand so villagers prioritise building when there is need.
            candidates.add(new Goal(Goal.Type.BUILD).withPriority(0.40f + 0.40f * homeDemand));
            candidates.add(new Goal(Goal.Type.MINE).withPriority(0.35f));
            candidates.add(new Goal(Goal.Type.CHOP_WOOD).withPriority(0.35f));
            candidates.add(new Goal(Goal.Type.GATHER_RESOURCES).withPriority(0.3f));
        }

        // === 3. Emotion-driven goals ===
        if (emotions.getIntensity(Emotion.SADNESS) > 0.6f) {
            candidates.add(new Goal(Goal.Type.MOURN)
                .withPriority(0.6f));
        }
        if (emotions.getIntensity(Emotion.JOY) > 0.7f) {
            candidates.add(new Goal(Goal.Type.CELEBRATE).withPriority(0.4f));
        }
        // Only mid-range fear adds shelter here; both bounds are exclusive.
        if (emotions.getIntensity(Emotion.FEAR) > 0.3f && emotions.getIntensity(Emotion.FEAR) < 0.7f) {
            candidates.add(new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.6f));
        }

        // === 4. Social goals ===
        if (social != null) {
            // A lonely villager goes and finds someone. Driven by the SOCIAL
            // NEED; the priority scales up as the need drops, targeting the
            // best friend when there is one.
            float socialSat = needs.getSatisfaction(NeedType.SOCIAL);
            if (socialSat < 0.70f) {
                // Example: satisfaction 0 gives 0.32 + 0.70 * 0.45 = 0.635, and satisfaction 0.70
                // or above adds no goal.
                float p = 0.32f + (0.70f - socialSat) * 0.45f; // ~0.32 .. 0.64
                Goal g = new Goal(Goal.Type.SOCIALIZE).withPriority(p);
                if (social.getBestFriend() != null) {
                    g.withContext("target", social.getBestFriend());
                }
                candidates.add(g);
            }
            // Avoid enemies
            if (social.getWorstEnemy() != null) {
                candidates.add(new Goal(Goal.Type.AVOID_ENEMY).withPriority(0.4f));
            }
        }

        // === 4b. Courtship ===
        // A lonely villager goes COURTING rather than only generic socialising.
        // Gated to free time so a working day isn't swapped for a date;
        // scales with sociability.
        if (needs.getSatisfaction(NeedType.SOCIAL) < 0.50f
                && (schedule == null || schedule.isFreeTime())) {
            // Example: sociability 1 gives 0.65 and sociability 0 gives 0.45. With no schedule,
            // courting is always allowed.
            candidates.add(new Goal(Goal.Type.COURT)
                .withPriority(0.45f + personality.getSociability() * 0.20f));
        }

        // === 4c. Curiosity — discovering new things ===
        // A villager whose CURIOSITY need has dropped wants to explore or
        // investigate rather than just idle.
        if (needs.getSatisfaction(NeedType.CURIOSITY) < 0.50f) {
            candidates.add(new Goal(Goal.Type.EXPLORE).withPriority(0.30f));
            candidates.add(new Goal(Goal.Type.INVESTIGATE).withPriority(0.25f));
        }
        // === 4d. Alarm — investigate a recent community alarm ===
        if (memory != null && memory.recallLocation("alarm") != null) {
            // Curious + brave villagers investigate sirens
            float p = 0.40f + personality.getCuriosity() * 0.20f + personality.getBravery() * 0.20f;
            // This ranges from 0.40 to 0.80 for traits in 0..1. It replaces the curiosity
            // INVESTIGATE only if higher, through deduplication.
            candidates.add(new Goal(Goal.Type.INVESTIGATE).withPriority(p));
        }

        // === 5. Default idle behaviors ===
        if (candidates.isEmpty()) {
            candidates.add(new Goal(Goal.Type.WANDER).withPriority(0.1f));
            candidates.add(new Goal(Goal.Type.RELAX).withPriority(0.15f));
        }

        // === Deduplicate: keep highest priority per goal type ===
        if (candidates.size() > 1) {
            // LinkedHashMap keeps first-seen order, and the strict '>' keeps the earliest goal on
            // equal priority. Deduplicating before the modifiers means each type is weighted
            // exactly once.
            java.util.Map<Goal.Type, Goal> byType = new LinkedHashMap<>();
            for (Goal g : candidates) {
                Goal prev = byType.get(g.getType());
                if (prev == null || g.getPriority() > prev.getPriority()) {
                    byType.put(g.getType(), g);
                }
            }
            // The list is only rebuilt when at least one type appeared twice.
            if (byType.size() < candidates.size()) {
                candidates.clear();
                candidates.addAll(byType.values());
            }
        }

        // === Apply personality modifiers ===
        for (Goal g : candidates) {
            float mod = getPersonalityWeight(g.getType());
            g.setPriority(g.getPriority() * mod);
        }

        // === Apply emotional modifiers ===
        for (Goal g : candidates) {
            float mod = getEmotionalWeight(g.getType(), emotions);
            g.setPriority(g.getPriority() * mod);
        }

        // === Down-weight infeasible jobs ===
        // A job with no reachable target right now gets a steep discount so
        // the planner tries something else (or wanders/relaxes) instead of
        // looping on it. It stays a CANDIDATE (not removed) so the villager
        // keeps an answer if nothing better exists.
        for (Goal g : candidates) {
            boolean undoable = (g.getType() == Goal.Type.FARM && !farmFeasible)
                || (g.getType() == Goal.Type.MINE && !mineFeasible)
                || (g.getType() == Goal.Type.CHOP_WOOD && !chopFeasible);
            if (undoable) g.setPriority(g.getPriority() * 0.15f);
        }

        // Recompute this cycle's reasoning.
        reasoning.clear();

        // Area danger. A dangerous place makes exploration/gathering
        // unattractive and safety/shelter more so.
        if (areaDanger > 0.25f) {
            // Example: at danger 0.5, exploration-type goals get ×0.7 and shelter or home get
            // ×1.25. At 0.25 or below nothing changes and no reason line is added.
            for (Goal g : candidates) {
                switch (g.getType()) {
                    case EXPLORE, INVESTIGATE, MINE, CHOP_WOOD, PATROL, WANDER ->
                        g.setPriority(g.getPriority() * (1f - areaDanger * 0.6f));
                    case SEEK_SHELTER, GO_HOME ->
                        g.setPriority(g.getPriority() * (1f + areaDanger * 0.5f));
                    default -> {}
                }
            }
            reasoning.add(String.format("This area feels dangerous (%.0f%%) - staying cautious", areaDanger * 100f));
        }

        // Village under MASS attack: drop everything and defend. Crush the
        // non-defence goals so workers desert mining/farming/building and
        // rally, and surge survival/defence so they fight back.
        if (villageUnderAttack) {
            // These multipliers stack on the area-danger ones. Goals not listed here, such as
            // SLEEP, EAT, MOURN and AVOID_ENEMY, keep their score.
            for (Goal g : candidates) {
                switch (g.getType()) {
                    case EXPLORE, INVESTIGATE, MINE, CHOP_WOOD, WANDER, FARM, BUILD,
                         GATHER_RESOURCES, TRADE, SOCIALIZE, CELEBRATE, COURT,
                         LEARN_SKILL, RELAX ->
                        g.setPriority(g.getPriority() * 0.4f);
                    case SEEK_SHELTER, GO_HOME, FIGHT, DEFEND_VILLAGE, FLEE_DANGER ->
                        g.setPriority(g.getPriority() * 1.6f);
                    default -> {}
                }
            }
            reasoning.add("The village is under attack - everything else can wait");
        }

        // Taught schedule. Approaching night → wind toward home and bed;
        // approaching a meal → find food.
        if (schedule != null) {
            DailySchedule.Phase next = schedule.getNextPhase();
            // Both this boost and the meal boost below can apply in the same cycle, each adding a
            // reason line.
            if (next == DailySchedule.Phase.SLEEP && needs.getSatisfaction(NeedType.REST) < 0.55f) {
                boost(candidates, 1.4f, Goal.Type.GO_HOME, Goal.Type.SEEK_SHELTER, Goal.Type.SLEEP);
                reasoning.add("Night is coming - I should head home soon");
            }
            if ((next == DailySchedule.Phase.EVENING_EAT || next == DailySchedule.Phase.MORNING_EAT)
                    && needs.getSatisfaction(NeedType.HUNGER) < 0.55f) {
                boost(candidates, 1.3f, Goal.Type.FIND_FOOD, Goal.Type.EAT);
                reasoning.add("It'll be mealtime soon - I should find food");
            }
        }

        // Effort estimates: don't commit to a long job that
        // won't fit in what's left of this phase. Phase-aware effort: with
        // little time before the phase ends, long jobs are unattractive (a
        // shorter job should win). Only dampened, not banned.
        if (schedule != null) {
            int remaining = schedule.remainingTicksInPhase(dayTime);
            for (Goal g : candidates) {
                // A 200-tick grace is allowed before a job counts as too long. Only BUILD, MINE
                // and CHOP_WOOD are halved, and only once per cycle.
                if (g.getMaxTicks() > remaining + 200 && isLongJob(g.getType())) {
                    g.setPriority(g.getPriority() * 0.5f);
                }
            }
        }

        // Habit + learned priors. The current phase's learned routine adds a
        // bonus; the situation×action learning map scales each score by
        // how confident experience is in that action.
        if (habits != null && schedule != null) {
            DailySchedule.Phase phase = schedule.getCurrentPhase();
            for (Goal g : candidates) {
                float strength = habits.habitStrength(phase, g.getType());
                // The habit bonus is added after the personality, emotion, danger and attack
                // multipliers, so those do not scale it. The learned multiplier below still does.
                if (strength > 0) g.setPriority(g.getPriority() + 0.15f * strength);
            }
        }
        if (learning != null && situationSupplier != null) {
            String situation = situationSupplier.get();
            for (Goal g : candidates) {
                float conf = learning.getActionConfidence(situation, g.getType().name());
                // A confidence of 0.375 leaves the score unchanged (0.7 + 0.3 = 1.0). Zero
                // confidence gives ×0.7, and 1.0 gives ×1.5.
                g.setPriority(g.getPriority() * (0.7f + conf * 0.8f));
            }
        }

        // === Pick the highest-scoring goal ===
        candidates.sort((a, b) -> Float.compare(b.getPriority(), a.getPriority()));

        // Capture the scoring table + confidence so we can
        // tie-break and report ("how sure was this choice?").
        lastScores.clear();
        for (int i = 0; i < Math.min(5, candidates.size()); i++) {
            Goal g = candidates.get(i);
            // Locale.ROOT keeps the decimal point as '.' regardless of the default locale.
            lastScores.add(g.getType().name().toLowerCase().replace('_', ' ')
                + " " + String.format(Locale.ROOT, "%.2f", g.getPriority()));
        }
        if (candidates.size() >= 2) {
            // The gap is never negative after the descending sort. A value of Float.MAX_VALUE
            // means there was no rival.
            lastTopGap = candidates.get(0).getPriority() - candidates.get(1).getPriority();
            lastSecondType = candidates.get(1).getType();
        } else {
            lastTopGap = Float.MAX_VALUE;
            lastSecondType = null;
        }

        // candidates is never empty here because either the night branch or the daytime branch
        // always adds goals.
        Goal chosen = candidates.get(0);

        // Reactive vs deliberative. Survival is never sticky:
        // flee/fight/shelter/critical hunger interrupt immediately. Otherwise the
        // newcomer must beat the standing plan by a conscientiousness-scaled
        // margin, so a disciplined villager sees a task through and a flighty one drifts.
        boolean survivalCritical = chosen.getType() == Goal.Type.FLEE_DANGER
                || chosen.getType() == Goal.Type.FIGHT
                || chosen.getType() == Goal.Type.SEEK_SHELTER
                || (chosen.getType() == Goal.Type.FIND_FOOD && needs.isCritical(NeedType.HUNGER));

        // The standing goal keeps the priority it was scored with when chosen; it is not rescored
        // this cycle. With conscientiousness 0.5 the threshold is 0.25 + 0.5 * 0.4 = 0.45, so a
        // newcomer at 0.90 against a standing 0.50 (gap 0.40) does not take over.
        if (!survivalCritical && currentGoal != null && currentGoal.isActive() && !currentGoal.isExpired()) {
            float switchThreshold = REACT_MARGIN + personality.getConscientiousness() * REACT_STUBBORNNESS;
            if (chosen.getPriority() - currentGoal.getPriority() < switchThreshold) {
                // The reasoning lines describe the goal kept. lastScores and lastTopGap still
                // describe this cycle's ranking, not the goal kept.
                recordReasoning(currentGoal, needs, emotions);
                return currentGoal; // deliberate — stay the course
            }
        }

        // Record the reasoning for reflection ("why did you do that?").
        recordReasoning(chosen, needs, emotions);

        // Swap goals
        if (currentGoal != null && currentGoal.isActive()) {
            currentGoal.abandon();
        }
        currentGoal = chosen;
        currentGoal.activate();

        return currentGoal;
    }

    /**
     * The break keeps each goal from being multiplied more than once, even if a type is passed
     * twice.
     */
    private void boost(List<Goal> candidates, float factor, Goal.Type... types) {
        for (Goal g : candidates) {
            for (Goal.Type t : types) {
                if (g.getType() == t) { g.setPriority(g.getPriority() * factor); break; }
            }
        }
    }

    /** Long jobs the effort estimate dampens when time is short. */
    private boolean isLongJob(Goal.Type t) {
        return t == Goal.Type.BUILD || t == Goal.Type.MINE || t == Goal.Type.CHOP_WOOD;
    }

    /** Keep the top reasoning lines — dominant need, emotion, the decision. */
    private void recordReasoning(Goal chosen, NeedSystem needs, EmotionState emotions) {
        // This runs after the danger, attack and schedule lines, and the cap trims from the end.
        // With all four of those lines present, the need, emotion and Decision lines are all
        // dropped.
        NeedType urgent = needs.getMostUrgent();
        if (urgent != null && needs.getUrgency(urgent) > 0.4f) {
            reasoning.add(String.format("My strongest need is %s (%.0f%%)",
                urgent.name().toLowerCase(), needs.getUrgency(urgent) * 100));
        }
        Emotion dom = emotions.getDominantEmotion();
        if (dom != null && emotions.getIntensity(dom) > 0.4f) {
            reasoning.add("I'm feeling " + dom.adjective());
        }
        Goal.Type ct = chosen.getType();
        boolean nowhere = (ct == Goal.Type.FARM && !farmFeasible)
            || (ct == Goal.Type.MINE && !mineFeasible)
            || (ct == Goal.Type.CHOP_WOOD && !chopFeasible);
        reasoning.add("Decision: " + ct.name().toLowerCase().replace('_', ' ')
            + (nowhere ? " (but there's nowhere nearby to do it)" : ""));
        while (reasoning.size() > 4) reasoning.remove(reasoning.size() - 1);
    }

    /**
     * Map an unmet need to possible goals.
     */
    private List<Goal.Type> mapNeedToGoals(NeedType need) {
        // This switch expression over the enum has no default, so adding a NeedType will not
        // compile until a case is added here.
        return switch (need) {
            case HUNGER -> List.of(Goal.Type.FIND_FOOD, Goal.Type.EAT, Goal.Type.FARM);
            case REST -> List.of(Goal.Type.SLEEP, Goal.Type.GO_HOME);
            case SAFETY -> List.of(Goal.Type.SEEK_SHELTER, Goal.Type.DEFEND_VILLAGE);
            case SOCIAL -> List.of(Goal.Type.SOCIALIZE);
            // A villager with no purpose works, BUILDS or farms.
            case PURPOSE -> List.of(Goal.Type.WORK, Goal.Type.BUILD, Goal.Type.FARM);
            case COMFORT -> List.of(Goal.Type.GO_HOME, Goal.Type.RELAX);
            // An unsatisfied curiosity pulls toward explore / learn.
            case CURIOSITY -> List.of(Goal.Type.EXPLORE, Goal.Type.LEARN_SKILL);
        };
    }

    /**
     * Personality-based weight for each goal type.
     * Returns a multiplier (1.0 = neutral).
     */
    private float getPersonalityWeight(Goal.Type type) {
        // Example: curiosity 1 gives ×1.3 for exploring and curiosity 0 gives ×0.7. CELEBRATE
        // swings widest, from 0.4 to 1.6.
        float base = switch (type) {
            case EXPLORE, INVESTIGATE, LEARN_SKILL ->
                0.7f + personality.getCuriosity() * 0.6f;
            case MINE, CHOP_WOOD ->
                0.7f + personality.getWorkEthic() * 0.5f;
            case WANDER ->
                0.5f + personality.getOpenness() * 1.0f;
            case SEEK_SHELTER, FLEE_DANGER ->
                0.7f + personality.getAnxietyProneness() * 0.6f;
            case FIGHT, DEFEND_VILLAGE ->
                0.5f + personality.getBravery() * 1.0f;
            case FARM, TRADE, WORK, CRAFT ->
                0.7f + personality.getWorkEthic() * 0.6f;
            // Purposeful work — building reflects creativity + work ethic
            case BUILD ->
                0.6f + personality.getCreativity() * 0.4f + personality.getWorkEthic() * 0.3f;
            case SOCIALIZE, COURT, HELP_FRIEND ->
                0.75f + personality.getSociability() * 0.3f;
            case CELEBRATE ->
                0.4f + personality.getExtraversion() * 1.2f;
            default -> 1.0f;
        };
        // Genetics: lean the read by genetic warmth (neutral 0.5 → ×1.0).
        return base * geneTilt(type);
    }

    /** Genetic warmth gently re-weights whether a villager leans outward/social
     *  (warm) or inward/industrious (cold) — a heredity facet of action. */
    private float geneTilt(Goal.Type type) {
        // The setter keeps geneWarmth in 0..1. Warmth 1 gives outward goals ×1.1 and inward ones
        // ×0.9, while 0.5 leaves both at ×1.0.
        float lean = (geneWarmth - 0.5f) * 0.2f;   // ±0.10 at the extremes
        return switch (type) {
            case EXPLORE, INVESTIGATE, WANDER, SOCIALIZE, CELEBRATE,
                 COURT, LEARN_SKILL, HELP_FRIEND -> 1.0f + lean;     // outward
            case MINE, CHOP_WOOD, GO_HOME, FARM, GATHER_RESOURCES,
                 RELAX, WORK, CRAFT -> 1.0f - lean;                  // inward
            default -> 1.0f;
        };
    }

    /**
     * Emotion-based weight for each goal type.
     * Returns a multiplier (1.0 = neutral).
     */
    private float getEmotionalWeight(Goal.Type type, EmotionState emotions) {
        float fear = emotions.getIntensity(Emotion.FEAR);
        float anger = emotions.getIntensity(Emotion.ANGER);
        float joy = emotions.getIntensity(Emotion.JOY);
        float sadness = emotions.getIntensity(Emotion.SADNESS);

        // Example: full fear with no joy halves EXPLORE (×0.5) and raises FLEE to ×1.6.
        return switch (type) {
            case EXPLORE, INVESTIGATE -> 1.0f - fear * 0.5f + joy * 0.3f;
            case MINE, CHOP_WOOD, FARM, BUILD ->
                1.0f - fear * 0.3f - sadness * 0.2f + joy * 0.1f; // Don't work when scared or sad
            case SEEK_SHELTER, FLEE_DANGER -> 1.0f + fear * 0.6f;
            case FIGHT, DEFEND_VILLAGE -> 1.0f + anger * 0.5f - fear * 0.3f;
            case SOCIALIZE, CELEBRATE, COURT -> 1.0f + joy * 0.4f - sadness * 0.5f;
            case MOURN -> 1.0f + sadness * 0.6f;
            default -> 1.0f;
        };
    }

    /**
     * Signal that the current goal was completed successfully.
     */
    public void onGoalCompleted(Goal goal) {
        goal.complete();
        // Reference equality is used, so finishing a goal that is not the current one leaves
        // currentGoal in place.
        if (currentGoal == goal) currentGoal = null;
    }

    /**
     * Signal that the current goal failed.
     */
    public void onGoalFailed(Goal goal) {
        goal.abandon();
        if (currentGoal == goal) currentGoal = null;
    }

    public Goal getCurrentGoal() { return currentGoal; }
}
