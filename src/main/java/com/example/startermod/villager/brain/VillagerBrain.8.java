/*
 * Runs one villager's actions (sleeping, socializing, trading, exploring and investigating
 * alarms), each returning a float that stays 0 while the action is under way and turns positive
 * when its need or completion condition holds. The subsystems are held as fields, and other
 * villagers' brains are fetched through SmartVillagerManager.getBrain and changed directly, so a
 * conversation, barter or story updates both sides. The remembered "home" and "alarm" locations
 * link sleep, exploration and investigation. Costly or repeated work is throttled by tickCounter
 * modulo checks and by the sleepBedCheck countdown.
 */
package com.example.startermod.villager.brain;

import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import java.util.Collections;

/**
 * The Brain — picks and carries out the actions of one villager.
 */
public class VillagerBrain {

    /**
     * Subsystem fields are package-visible so that another villager's brain can read and change
     * them directly, as the social, trade and story code does.
     */
    final net.minecraft.class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    final PerceptionSystem perception;
    final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    final CombatSystem combatSystem;
    private final MilitarySystem militarySystem;
    final PsychologySystem psychologySystem;
    private final DailySchedule schedule;

    /**
     * Drives every modulo throttle below (4, 5, 100, 500 and 600) and the slow turn of heading();
     * the methods shown only read it.
     */
    private int tickCounter = 0;

    // Last perception results
    private java.util.List<Stimulus> lastStimuli = Collections.emptyList();

    // True while the villager is intentionally standing still, not because a
    // pathfinder gave up.
    boolean intentionalStillness = false;

    /** Remaining ticks of the current eating action; 0 when not eating. */
    int eatingTicks = 0;

    /** Clears the main-hand item unless the villager is in combat. */
    private void clearHeldVisual() {
        // During combat the hand is left alone; otherwise the slot is written only when the held
        // stack is not already empty.
        if (!combatSystem.isInCombat()
                && !villager.method_6118(net.minecraft.class_1304.field_6173).method_7960()) {
            villager.method_5673(net.minecraft.class_1304.field_6173,
                    net.minecraft.class_1799.field_8037);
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
        java.util.UUID me = villager.method_5667();
        SmartVillagerManager mgr = SmartVillagerManager.getInstance();
        for (net.minecraft.class_1646 v : perception.getCachedNearbyVillagers()) {
            // 64.0 is 8 squared: method_5858 distances are compared squared, which matches the
            // 8-block radius without a square root.
            if (v == villager || !v.method_5805() || v.method_5858(villager) > 64.0) continue;
            VillagerBrain b = mgr.getBrain(v);
            if (b == null || !b.isEating()) continue;
            // UUID order gives each pair of eaters a fixed ranking, so only one of two eating
            // neighbors counts the other as ahead. The pre-increment ends the scan once the count
            // reaches 3; for example, four earlier-sorting eaters still give 3.
            if (v.method_5667().compareTo(me) < 0 && ++ahead >= 3) break;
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
        villager.method_18799(net.minecraft.class_243.field_1353);
        villager.method_5930(0f);
        villager.method_5938(0f);
    }

    private int sleepBedCheck = 0;
    private net.minecraft.class_2338 sleepBed = null;
    private boolean forceGroundSleep = false; // debug/test hook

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
        net.minecraft.class_2338 rest = sleepBed != null ? sleepBed : memoryBank.recallLocation("home");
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
                villager.method_18380(net.minecraft.class_4050.field_18078);
            } else if (villager.method_6113()) {
                // Not in a bed but still flagged as sleeping: wake and stand.
                villager.method_18400();
                villager.method_18380(net.minecraft.class_4050.field_18076);
            } else {
                // Ground sleep: look down at the feet.
                villager.method_5988().method_20248(villager.method_23317(),
                        villager.method_23320() - 1.0, villager.method_23321());
            }
            // Particles are spawned only in a server world, and only when field_6012 is a multiple
            // of 40.
            if (villager.method_37908() instanceof net.minecraft.class_3218 sw && villager.field_6012 % 40 == 0) {
                sw.method_65096(net.minecraft.class_2398.field_11204, villager.method_23317(),
                        villager.method_23320() + 0.3, villager.method_23321(), 1, 0.05, 0.05, 0.05, 0.0);
            }
        }
        // Rest accrues faster in a real bed; sleeping on the floor still helps.
        needSystem.satisfy(com.example.startermod.villager.needs.NeedType.REST, inBed ? 0.001f : 0.0007f);
        // Comfort, stress relief and therapy while sleeping.
        needSystem.satisfy(com.example.startermod.villager.needs.NeedType.COMFORT, inBed ? 0.002f : 0.001f);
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
        if (needSystem.getSatisfaction(com.example.startermod.villager.needs.NeedType.REST) > 0.9f) {
            if (villager.method_6113()) { villager.method_18400(); villager.method_18380(net.minecraft.class_4050.field_18076); }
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
        if (villager.method_37908() instanceof net.minecraft.class_3218 w) {
            net.minecraft.class_2338 below = villager.method_24515().method_10074();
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
    private net.minecraft.class_2338 findNearestBed(int range) {
        net.minecraft.class_2338 c = villager.method_24515();
        net.minecraft.class_1937 world = villager.method_37908();
        java.util.List<net.minecraft.class_1646> nearby = perception.getCachedNearbyVillagers();
        net.minecraft.class_2338 best = null, bestFree = null;
        double bd = Double.MAX_VALUE, bdFree = Double.MAX_VALUE;
        net.minecraft.class_2338.class_2339 cursor = new net.minecraft.class_2338.class_2339();
        // The box spans 2*range+1 columns each way but only 4 blocks up and down; range 16 gives
        // 33*33*9 = 9801 block lookups per scan.
        for (int dx = -range; dx <= range; dx++)
            for (int dz = -range; dz <= range; dz++)
                for (int dy = -4; dy <= 4; dy++) {
                    cursor.method_10103(c.method_10263() + dx, c.method_10264() + dy, c.method_10260() + dz);
                    if (!(world.method_8320(cursor).method_26204() instanceof net.minecraft.class_2244)) continue;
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

    private boolean bedTakenByOther(java.util.List<net.minecraft.class_1646> nearby,
                                    net.minecraft.class_2338 bed) {
        for (net.minecraft.class_1646 v : nearby) {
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
            net.minecraft.class_2338 center = com.example.startermod.villager.village.VillageManager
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
        java.util.List<net.minecraft.class_1646> nearby = perception.getNearbyVillagers(16.0);
        if (nearby.isEmpty()) return executeWander();

        // Prefer the most liked; ties keep the first one found.
        net.minecraft.class_1646 target = nearby.get(0);
        // -2 starts below the 0 used for strangers, so the first neighbor replaces it unless its
        // affection is -2 or lower. Example: affections 0.2, none and 0.2 pick the first neighbor.
        float bestAff = -2f;
        for (net.minecraft.class_1646 v : nearby) {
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
                        com.example.startermod.villager.emotion.Emotion.SADNESS, 0.05f);
                if (tickCounter % 100 == 0) rel.onNegativeInteraction(0.02f);
                return 0f;
            }

            needSystem.satisfy(com.example.startermod.villager.needs.NeedType.SOCIAL, 0.01f);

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
                        com.example.startermod.villager.needs.NeedType.SOCIAL, 0.004f);
            }
            skillSystem.practice(com.example.startermod.villager.skills.SkillType.SOCIAL);
            // Small talk takes the edge off the mind.
            psychologySystem.relieveStress(0.003f);
            psychologySystem.receiveTherapy(0.005f);
            // A strongly-liked partner occasionally brightens the mood.
            if (rel.getOverallDisposition() > 0.3f && tickCounter % 600 == 0) {
                emotionState.trigger(
                        com.example.startermod.villager.emotion.Emotion.JOY, 0.15f);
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
            com.example.startermod.villager.society.SocietySystem society =
                    com.example.startermod.villager.society.SocietySystem.getInstance();
            java.util.UUID ruler = society.getRulerId();
            // Loyalty is credited only when the partner's UUID equals the ruler id.
            if (target.method_5667().equals(ruler)) {
                psychologySystem.addLoyalty(ruler, 0.01f);
            }
        }
        // 0.4 is returned whenever social satisfaction is above 0.8, even on approach calls; the
        // refusal and center-walk paths return 0 early.
        return needSystem.getSatisfaction(
                com.example.startermod.villager.needs.NeedType.SOCIAL) > 0.8f ? 0.4f : 0;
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
        net.minecraft.class_2338 market = com.example.startermod.villager.village.VillageManager
                .getInstance().getVillageCenter(villager.method_5667());
        // Beyond 6 blocks from the center the call only walks there; with no center the search
        // starts wherever the villager stands.
        if (market != null && !villager.method_24515().method_19771(market, 6.0)) {
            villager.method_5942().method_6337(market.method_10263() + 0.5,
                    market.method_10264(), market.method_10260() + 0.5, 0.55);
            return 0f;
        }
        // Find the nearest neighbor we can barter with
        net.minecraft.class_1646 bestV = null;
        VillagerBrain bestPartner = null;
        double bestSq = Double.MAX_VALUE;
        for (net.minecraft.class_1646 v : perception.getCachedNearbyVillagers()) {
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
                    needSystem.satisfy(com.example.startermod.villager.needs.NeedType.PURPOSE, 0.05f);
                    bestPartner.needSystem.satisfy(
                            com.example.startermod.villager.needs.NeedType.PURPOSE, 0.03f);
                    // Commerce trains the trading skill over time
                    skillSystem.practice(
                            com.example.startermod.villager.skills.SkillType.TRADING);
                    // Friendship for both sides
                    socialNetwork.getOrCreate(bestV.method_5667()).onPositiveInteraction(0.1f);
                    bestPartner.socialNetwork
                            .getOrCreate(villager.method_5667()).onPositiveInteraction(0.1f);
                    if (villager.method_37908()
                            instanceof net.minecraft.class_3218 sw) {
                        sw.method_65096(net.minecraft.class_2398.field_11211,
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
        needSystem.satisfy(com.example.startermod.villager.needs.NeedType.SOCIAL, 0.004f);
        return needSystem.getSatisfaction(
                com.example.startermod.villager.needs.NeedType.PURPOSE) > 0.7f ? 0.2f : 0f;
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
        net.minecraft.class_1792 iGive = BarterMath
                .surplusItem(this.inventory, partner.inventory);
        net.minecraft.class_1792 iGet = BarterMath
                .surplusItem(partner.inventory, this.inventory);
        if (iGive == null || iGet == null || iGive == iGet) return false;
        // Example: holding 10 of the given item and 30 of the received item gives 5 for 8; a count
        // of 1 halves to 0, and the trade is refused before anything moves.
        int giveN = Math.min(8, this.inventory.countItem(iGive) / 2);
        int getN = Math.min(8, partner.inventory.countItem(iGet) / 2);
        if (giveN <= 0 || getN <= 0) return false;
        // Both stacks are removed before either is added, so neither side gets its own outgoing
        // items back.
        net.minecraft.class_1799 out = this.inventory.removeItem(iGive, giveN);
        net.minecraft.class_1799 in = partner.inventory.removeItem(iGet, getN);
        partner.inventory.addOrDrop(out);
        this.inventory.addOrDrop(in);
        com.example.startermod.villager.diagnostics.Diagnostics.get().event(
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
                com.example.startermod.villager.memory.MemoryType.SEMANTIC,
                heard, now, notable.getLocation(), notable.getRelatedEntity(),
                notable.getEmotionalTag(), notable.getEmotionalIntensity() * 0.5f));

        // Negative story about X → cools listener's opinion of X.
        com.example.startermod.villager.emotion.Emotion tag = notable.getEmotionalTag();
        boolean negative = tag == com.example.startermod.villager.emotion.Emotion.FEAR
                || tag == com.example.startermod.villager.emotion.Emotion.ANGER
                || tag == com.example.startermod.villager.emotion.Emotion.DISGUST;
        // Stories with no subject, or with any tag other than fear, anger or disgust, stop once
        // stored.
        if (notable.getRelatedEntity() != null && negative) {
            listener.socialNetwork.getOrCreate(notable.getRelatedEntity())
                    .onNegativeInteraction(0.08f);
            // The listener says so out loud when a player is within speech range.
            if (com.example.startermod.config.SapienceConfig.get().enableSpeech
                    && listener.villager.method_37908()
                            instanceof net.minecraft.class_3218 lw
                    && lw.method_18460(listener.villager,
                            com.example.startermod.config.SapienceConfig.get().speechRadius) != null) {
                com.example.startermod.villager.communication.SpeechBubbles.show(lw, listener.villager,
                        gossipReactionLine(tag), 70,
                        com.example.startermod.villager.communication.SpeechBubbles.Priority.SOCIAL);
            }
        }
    }

    /** A short in-character line for how a soured listener receives gossip. */
    private static String gossipReactionLine(com.example.startermod.villager.emotion.Emotion tag) {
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
        needSystem.satisfy(com.example.startermod.villager.needs.NeedType.CURIOSITY, 0.003f);
        net.minecraft.class_2338 self = villager.method_24515();
        net.minecraft.class_2338 alarm = memoryBank.recallLocation("alarm");
        net.minecraft.class_2338 home = memoryBank.recallLocation("home");
        net.minecraft.class_243 dir;
        // Standing on the alarm block, or within 2 blocks of home, is excluded, so a direction is
        // never computed from a zero difference.
        if (alarm != null && !alarm.equals(self)
                && alarm.method_19771(self, 30.0)) {
            // Head away from an alarm within 30 blocks.
            dir = net.minecraft.class_243.method_24953(self)
                    .method_1020(net.minecraft.class_243.method_24953(alarm)).method_1029();
        } else if (home != null && !home.method_19771(self, 2.0)) {
            // Otherwise head away from home.
            dir = net.minecraft.class_243.method_24953(self)
                    .method_1020(net.minecraft.class_243.method_24953(home)).method_1029();
        } else {
            dir = heading();
        }
        // Example: curiosity 0.6 gives 15 + 15 = 30 blocks; with dir (0.6, 0, 0.8) the target is
        // offset by (18, 0, 24) at the same height.
        int range = 15 + (int) (personality.getCuriosity() * 25);
        net.minecraft.class_2338 target = self.method_10069(
                (int) (dir.field_1352 * range), 0, (int) (dir.field_1350 * range));
        villager.method_5942().method_6337(target.method_10263(), target.method_10264(),
                target.method_10260(), 0.5);
        // A new "explored" memory is stored on every call, at the starting position.
        memoryBank.store(new Memory(
                com.example.startermod.villager.memory.MemoryType.SPATIAL, "explored",
                villager.method_37908().method_8510(), self, null,
                com.example.startermod.villager.emotion.Emotion.ANTICIPATION, 0.15f));
        return needSystem.getSatisfaction(
                com.example.startermod.villager.needs.NeedType.CURIOSITY) > 0.7f ? 0.2f : 0;
    }

    /** A per-villager heading — UUID-derived so villagers don't march in lockstep,
     *  slowly turning with tickCounter. */
    private net.minecraft.class_243 heading() {
        // Only the low 16 bits of the hash are used. Example: low bits of 100 and tickCounter 50
        // give an angle of 70 + 1 = 71 radians.
        double angle = (villager.method_5667().hashCode() & 0xFFFF) * 0.7 + tickCounter * 0.02;
        return new net.minecraft.class_243(Math.cos(angle), 0, Math.sin(angle));
    }

    /** Walk to the alarm location to see for yourself. On arrival a fighter engages a
     *  threat found there; otherwise the alarm is forgotten, with fear if a threat is
     *  still perceived, or joy and curiosity if not. */
    private float executeInvestigate() {
        net.minecraft.class_2338 target = memoryBank.recallLocation("alarm");
        // Without a remembered alarm the call becomes exploration.
        if (target == null) return executeExplore();
        needSystem.satisfy(com.example.startermod.villager.needs.NeedType.CURIOSITY, 0.004f);
        // Warriors and villagers willing to fight stop at 6 blocks instead of 3.
        boolean fighter = com.example.startermod.villager.village.VillageManager
                .getInstance().getRole(villager.method_5667())
                == com.example.startermod.villager.village.VillageManager.VillageRole.WARRIOR
                || combatSystem.shouldFight();
        // Example: a fighter 5 blocks from the alarm has arrived, while a non-fighter at 5 blocks
        // keeps walking until within 3.
        double arriveAt = fighter ? 6.0 : 3.0;
        if (villager.method_24515().method_19771(target, arriveAt)) {
            // A threat on site: a fighter engages it when combat is enabled.
            if (fighter && com.example.startermod.config.SapienceConfig.get().enableCombat
                    && !combatSystem.isInCombat()) {
                net.minecraft.class_1309 foe = findThreatNear(target, 14.0);
                if (foe != null) {
                    // A player foe is also set as the vendetta target, with false as the second
                    // argument.
                    if (foe instanceof net.minecraft.class_1657) {
                        combatSystem.setVendettaTarget(foe.method_5667(), false);
                    }
                    combatSystem.enterCombat(foe);
                    militarySystem.equipForDuty();
                    emotionState.trigger(com.example.startermod.villager.emotion.Emotion.ANGER, 0.25f);
                    return 0.3f;
                }
            }
            // Nothing to fight here: forget the alarm.
            memoryBank.forgetLocation("alarm");
            // Uses the stored perception results rather than a fresh scan.
            boolean threatPresent = lastStimuli.stream().anyMatch(Stimulus::isThreatening);
            if (threatPresent) {
                emotionState.trigger(com.example.startermod.villager.emotion.Emotion.FEAR, 0.3f);
            } else {
                emotionState.trigger(com.example.startermod.villager.emotion.Emotion.JOY, 0.1f);
                needSystem.satisfy(com.example.startermod.villager.needs.NeedType.CURIOSITY, 0.1f);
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
    private net.minecraft.class_1309 findHostileNear(net.minecraft.class_2338 pos, double radius) {
        // The box is grown by radius around pos, but the nearest hostile is picked by its distance
        // to this villager, not to pos.
        net.minecraft.class_238 box = new net.minecraft.class_238(pos).method_1014(radius);
        net.minecraft.class_1309 best = null;
        double bestD = Double.MAX_VALUE;
        for (net.minecraft.class_1297 e : villager.method_37908()
                .method_8335(villager, box)) {
            // Only living class_1588 entities are considered; the entity query excludes this
            // villager.
            if (e instanceof net.minecraft.class_1588 h && h.method_5805()) {
                double d = h.method_5858(villager);
                if (d < bestD) { bestD = d; best = h; }
            }
        }
        return best;
    }

}
