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
package com.example.startermod.villager.brain;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.economy.EconomySystem;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import java.util.Random;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_243;

/**
 * The brain of a villager — integrates all systems into a cohesive AI.
 */
public class VillagerBrain {

    // Core references
    final class_1646 villager;
    /**
     * These fields are package-private so another VillagerBrain can read and change a neighbour's
     * needs, emotions, relationships and grudges directly, as tryShareFood and ambientSocialTick
     * do.
     */
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    final PerceptionSystem perception;
    /**
     * Although private, gossipWith reads other.knowledge directly, which Java allows between
     * instances of the same class.
     */
    private final KnowledgeSystem knowledge;

    // Sub-systems
    final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;

    // Consciousness systems
    final PsychologySystem psychologySystem;
    private final VillagerSpeech speech;
    private final DailySchedule schedule;

    // Brain state
    private int tickCounter = 0;
    /**
     * applyCooperationBonus compares this with equals, so two brains cooperate only when these
     * strings match exactly.
     */
    private String currentState = "idle";
    /**
     * Every random choice here comes from this: idle gaze timing, gaze target rolls and the
     * night-time upward glance.
     */
    private final Random rng;

    // ---- Body / movement state -------------------------------------------
    /** Awareness-of-being-watched system. */
    private final com.example.startermod.villager.awareness.AwarenessSystem awareness
            = new com.example.startermod.villager.awareness.AwarenessSystem();
    /** The villager's baseline movement speed (captured once from the real attribute). */
    private double baseMoveSpeed = -1.0;
    /** Was in combat last tick (to detect the combat→peace transition). */
    private boolean wasInCombat;
    /** Game-time until which a villager stays panicked (sprints). */
    private long panicUntil = Long.MIN_VALUE;
    /** Game-time until which a villager stays wary (sneaks). */
    private long waryUntil = Long.MIN_VALUE;

    /** Ticks remaining of eating. */
    int eatingTicks;

    // ---- Natural head-look state ------------------------------------------
    /** Ticks until the casual idle gaze re-targets. */
    private int gazeTimer;
    /** Point the casual idle gaze is settled on (null = body-direction look). */
    private class_243 gazeTarget;
    /** Transient prioritized gaze state (reactive events take over briefly). */
    private class_243 transientGazePoint;
    /**
     * Decremented once per updateNaturalLook call while positive; the transient point is used only
     * while this stays above zero.
     */
    private int transientGazeTicks;
    /** Social gaze pin — a person to look at, even while standing still, so 1:1
     *  conversation doesn't read as cardboard villagers gazing at the floor. */
    private net.minecraft.class_1297 socialLookTarget;
    /**
     * Set by lookAtSustained and counted down only in updateNaturalLook; reset to zero once the
     * target is null or fails its method_5805 check.
     */
    private int socialLookTicks;


    /**
     * Drive the villager's movement speed + held-item pose from its emotions,
     * needs, schedule, and condition. This is what makes a villager hustle when
     * excited, slouch when miserable, and slow down when tired or hurt — instead
     * of every villager walking at one mindless fixed pace.
     */
    private void updateBodyState() {
        // Without this attribute nothing below runs, so a null return also skips the performance
        // modifiers and the held-item update.
        net.minecraft.class_1324 attr = villager.method_5996(net.minecraft.class_5134.field_23719);
        if (attr == null) return;
        // -1 marks "not captured yet". Capturing once means every later multiplier scales the same
        // stored base rather than an already scaled value; e.g. a read of 0.7 is stored as 0.5,
        // while 0.3 stays 0.3.
        if (baseMoveSpeed < 0) {
            // Capture the base pace once, clamped to a sane walking speed.
            baseMoveSpeed = Math.min(attr.method_6201(), 0.5);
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
        com.example.startermod.villager.emotion.Emotion dom = emotionState.getDominantEmotion();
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
        float chronicSad = emotionState.getMood(com.example.startermod.villager.emotion.Emotion.SADNESS);
        float chronicJoy = emotionState.getMood(com.example.startermod.villager.emotion.Emotion.JOY);
        // E.g. a sadness mood of 0.4 and a joy mood of 0.2 give 1 - 0.06 + 0.01 = 0.95.
        mult *= 1.0f - chronicSad * 0.15f + chronicJoy * 0.05f;
        // Schedule: low-activity periods slow the pace.
        mult *= net.minecraft.class_3532.method_16439(schedule.getActivityModifier(), 0.8f, 1.0f);
        // A tired or badly hurt villager drags along.
        float restSat = needSystem.getSatisfaction(com.example.startermod.villager.needs.NeedType.REST);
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
        net.minecraft.class_1799 desired = net.minecraft.class_1799.field_8037;
        if (gatheringSystem.isWorking()) {
            desired = switch (gatheringSystem.getCurrentTask()) {
                // Each list is tried in order and the first item carried wins; if none is carried,
                // the hand is emptied even though the villager is working.
                case MINING -> firstHeld(net.minecraft.class_1802.field_22024, net.minecraft.class_1802.field_8377,
                        net.minecraft.class_1802.field_8403, net.minecraft.class_1802.field_8387, net.minecraft.class_1802.field_8647);
                case WOODCUTTING -> firstHeld(net.minecraft.class_1802.field_22025, net.minecraft.class_1802.field_8556,
                        net.minecraft.class_1802.field_8475, net.minecraft.class_1802.field_8062, net.minecraft.class_1802.field_8406);
                case FARMING -> firstHeld(net.minecraft.class_1802.field_22026, net.minecraft.class_1802.field_8527,
                        net.minecraft.class_1802.field_8609, net.minecraft.class_1802.field_8431, net.minecraft.class_1802.field_8167);
                default -> net.minecraft.class_1799.field_8037;
            };
        } else {
            // Only PATROL and GUARD_POST show a weapon; any other assignment leaves desired empty.
            MilitarySystem.Assignment a = militarySystem.getAssignment();
            if (a == MilitarySystem.Assignment.PATROL || a == MilitarySystem.Assignment.GUARD_POST) {
                net.minecraft.class_1799 w = inventory.getBestWeapon();
                // A new stack built from just the weapon's item is equipped, not the inventory's
                // own stack.
                if (!w.method_7960()) desired = new net.minecraft.class_1799(w.method_7909());
            }
        }

        // Items are compared, not counts or other stack data, so an unchanged choice isn't
        // re-equipped on every call.
        net.minecraft.class_1799 current = villager.method_6118(net.minecraft.class_1304.field_6173);
        if (desired.method_7960()) {
            // Only strip the hand when it isn't already empty.
            if (!current.method_7960()) villager.method_5673(net.minecraft.class_1304.field_6173, net.minecraft.class_1799.field_8037);
        } else if (current.method_7960() || current.method_7909() != desired.method_7909()) {
            // Swapped only when the hand is empty or holds a different item.
            villager.method_5673(net.minecraft.class_1304.field_6173, desired);
        }
    }

    /** The first of the given items the villager actually carries, as a stack. */
    private net.minecraft.class_1799 firstHeld(net.minecraft.class_1792... options) {
        // Argument order is preference order; the empty stack comes back when nothing matches or
        // no options are given.
        for (net.minecraft.class_1792 o : options) if (inventory.hasItem(o)) return new net.minecraft.class_1799(o);
        return net.minecraft.class_1799.field_8037;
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
    public void lookAtSustained(net.minecraft.class_1297 target, int ticks) {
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
        java.util.List<class_1657> players = perception.getNearbyPlayers(12.0);
        // Always the first player in the list, never a random one; e.g. curiosity 0.5 gives a 0.5
        // chance.
        if (!players.isEmpty() && rng.nextFloat() < 0.40f + personality.getCuriosity() * 0.2f) {
            return players.get(0).method_33571();
        }
        java.util.List<class_1646> near = perception.getCachedNearbyVillagers();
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
                com.example.startermod.villager.emotion.Emotion.JOY) * 0.2f;
        if (generosity < 0.3f) return;
        if (inventory.countFood() < 6) return; // keep our own food for a rainy day
        // Neighbours are tried in the returned order, and every successful path returns, so at
        // most one villager is approached or fed per call.
        for (class_1646 other : perception.getNearbyVillagers(8.0)) {
            VillagerBrain ob = SmartVillagerManager.getInstance().getBrain(other);
            // Entities with no registered brain are skipped.
            if (ob == null) continue;
            // Only feed someone genuinely hungry we hold no grudge against.
            if (ob.needSystem.getSatisfaction(com.example.startermod.villager.needs.NeedType.HUNGER) >= 0.4f) continue;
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
            net.minecraft.class_1799 food = inventory.getBestFood();
            if (food.method_7960()) return;
            // The cast truncates: agreeableness 0.5 gives 2 items and 1.0 gives 3.
            int give = 1 + (int) (personality.getAgreeableness() * 2.0f);
            net.minecraft.class_1799 gift = inventory.removeItem(food.method_7909(), give);
            // Stops when nothing was removed, so the receiver gets no need, bond or emotion
            // effects from an empty gift.
            if (gift.method_7960()) return;
            ob.inventory.addOrDrop(gift);
            ob.needSystem.satisfy(com.example.startermod.villager.needs.NeedType.HUNGER, 0.2f);
            // The receiver's bond gain (0.4) is larger than the giver's (0.3).
            socialNetwork.getOrCreate(other.method_5667()).onGift(0.3f);
            ob.socialNetwork.getOrCreate(villager.method_5667()).onGift(0.4f);
            needSystem.satisfy(com.example.startermod.villager.needs.NeedType.PURPOSE, 0.05f);
            emotionState.trigger(com.example.startermod.villager.emotion.Emotion.JOY, 0.2f);
            ob.emotionState.trigger(com.example.startermod.villager.emotion.Emotion.TRUST, 0.3f);
            // Particles appear only when the level is a class_3218, two units above the receiver.
            if (villager.method_37908() instanceof net.minecraft.class_3218 sw) {
                sw.method_65096(net.minecraft.class_2398.field_11201, other.method_23317(),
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
        java.util.List<class_1646> near = perception.getCachedNearbyVillagers();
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
            emotionState.trigger(com.example.startermod.villager.emotion.Emotion.JOY, 0.08f);
            if (ob != null) ob.emotionState.trigger(com.example.startermod.villager.emotion.Emotion.JOY, 0.06f);
            socialParticle(other, net.minecraft.class_2398.field_11211); // happy villager
        } else if (disp < -0.25f) {
            mine.onNegativeInteraction(0.06f);
            if (theirs != null) theirs.onNegativeInteraction(0.05f);
            emotionState.trigger(com.example.startermod.villager.emotion.Emotion.ANGER, 0.10f);
            if (ob != null) ob.emotionState.trigger(com.example.startermod.villager.emotion.Emotion.ANGER, 0.08f);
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
                villager.method_6104(net.minecraft.class_1268.field_5808);
                // Knockback strength is 0.3, with direction taken from the x and z offset from the
                // other villager to this one.
                other.method_6005(0.3f,
                        villager.method_23317() - other.method_23317(),
                        villager.method_23321() - other.method_23321());
                socialParticle(other, net.minecraft.class_2398.field_11231); // angry villager
                // The target's reaction follows its own bravery: above 0.5 it grows angry and
                // glares for 40, otherwise it grows fearful.
                if (ob != null) {
                    ob.psychologySystem.addGrudge(villager.method_5667(), 0.25f);
                    if (ob.personality.getBravery() > 0.5f) {
                        ob.emotionState.trigger(com.example.startermod.villager.emotion.Emotion.ANGER, 0.20f);
                        ob.lookAtSustained(villager, 40); // glare
                    } else {
                        // Setting waryUntil 100 game-time ticks ahead makes the target crouch in
                        // its own updateBodyState until then.
                        ob.emotionState.trigger(com.example.startermod.villager.emotion.Emotion.FEAR, 0.20f);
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
    private void applyHeardReputation(java.util.UUID subject,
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
    void witnessKindness(java.util.UUID kindActor) {
        // A null actor is ignored; the belief is stamped with the current game time.
        if (kindActor == null) return;
        knowledge.witness(kindActor, KnowledgeSystem.Topic.IS_KIND,
                villager.method_37908().method_8510());
    }

    /**
     * A brief particle burst over a villager — the visible stand-in for a
     * chat-bubble emote between two NPCs who otherwise only make babble sounds.
     */
    private void socialParticle(class_1646 other, net.minecraft.class_2394 particle) {
        // One particle, 2.2 units above the other villager, and only on a class_3218 level.
        if (villager.method_37908() instanceof net.minecraft.class_3218 sw) {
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
        if (!com.example.startermod.config.SapienceConfig.get().enableConsciousness) return;
        class_1657 watcher = null;
        // The first player within 16 who passes isLookingAt is taken, and the rest are ignored.
        for (class_1657 p : perception.getNearbyPlayers(16.0)) {
            if (com.example.startermod.villager.awareness.AwarenessSystem.isLookingAt(p, villager)) {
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
                emotionState.trigger(com.example.startermod.villager.emotion.Emotion.FEAR, 0.06f);
            } else if (disp > 0.3f) {
                emotionState.trigger(com.example.startermod.villager.emotion.Emotion.JOY, 0.05f);
            } else if (personality.getCuriosity() > 0.5f) {
                emotionState.trigger(com.example.startermod.villager.emotion.Emotion.ANTICIPATION, 0.05f);
            } else {
                emotionState.trigger(com.example.startermod.villager.emotion.Emotion.SURPRISE, 0.04f);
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
                com.example.startermod.villager.emotion.Emotion.SADNESS)) {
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
        float freq = (float) com.example.startermod.config.SapienceConfig.get().introspectionFrequency;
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

}
