package com.example.startermod.villager.brain;

import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.social.Relationship;

import java.util.UUID;

import net.minecraft.class_1646;

/**
 * Comforting a grieving neighbour: pick the griever this villager cares most about, weighted by
 * how deep the distress runs, walk over and stay beside it for a few comforting beats. Each beat
 * eases the griever's stress, lifts its morale and teaches it that the comforter is kind. After a
 * consolation (or giving up on one) the comforter rests for a while before consoling again.
 */
public class ConsolationBehavior {

    /** Ticks between comforting beats while standing beside the griever. */
    private static final int BEAT_INTERVAL = 40;
    /** Beats that make one full consolation. */
    private static final int BEATS = 3;
    /** Ticks of rest after a consolation ends or is given up. */
    private static final long REST_TICKS = 2400;
    /** Ticks after which an unfinished consolation is given up. */
    private static final long GIVE_UP_TICKS = 1200;
    /** Squared distance at which the comforter is close enough to comfort. */
    private static final double NEAR_SQ = 2.5 * 2.5;
    /** Squared distance beyond which the griever counts as gone. */
    private static final double LOST_SQ = 32.0 * 32.0;

    private final VillagerBrain brain;

    /** World time until which this villager will not console again; persisted by the brain. */
    long restUntil = Long.MIN_VALUE;

    private UUID target;
    private long startedAt;
    private long nextBeatAt;
    private int beats;

    public ConsolationBehavior(VillagerBrain brain) {
        this.brain = brain;
    }

    /**
     * True while a consolation is under way (same target on every planning pass) or a griever in
     * need is nearby; false while resting.
     */
    public boolean shouldConsole() {
        long now = now();
        if (now < restUntil) {
            target = null;
            return false;
        }
        if (target != null) {
            if (now - startedAt <= GIVE_UP_TICKS && comfortable(grieverBrain()) != null) return true;
            finish(now);
            return false;
        }
        UUID found = findGriever();
        if (found == null) return false;
        target = found;
        startedAt = now;
        nextBeatAt = now;
        beats = 0;
        return true;
    }

    /** The griever being consoled, or null. */
    public UUID currentTarget() {
        return target;
    }

    /**
     * One tick of the CONSOLE goal: 0 while walking over or between beats, a reward above 0.3 once
     * the consolation is done or the griever is at peace, negative when the griever is gone.
     */
    public float executeConsole() {
        long now = now();
        VillagerBrain ob = target != null ? comfortable(grieverBrain()) : null;
        if (ob == null) {
            finish(now);
            return -0.1f;
        }
        class_1646 self = brain.villager;
        class_1646 griever = ob.getVillager();
        if (!ob.psychologySystem.isGrieving()) {
            finish(now);
            return 0.5f;
        }
        if (self.method_5858(griever) > NEAR_SQ) {
            self.method_5942().method_6335(griever, 0.55);
            return 0.0f;
        }
        self.method_5942().method_6340();
        brain.intentionalStillness = true;
        brain.lookAtSustained(griever, 40);
        if (now < nextBeatAt) return 0.0f;
        beat(ob);
        nextBeatAt = now + BEAT_INTERVAL;
        if (++beats < BEATS) return 0.0f;
        finish(now);
        return 0.6f;
    }

    /** The nearby griever this villager would console, without committing to it; null if none. */
    public UUID debugFindGriever() {
        return findGriever();
    }

    /** One comforting beat for the given griever, with no walking and no cooldown. */
    public void debugConsoleBeat(UUID grieverId) {
        VillagerBrain ob = SmartVillagerManager.getInstance().getBrain(grieverId);
        if (ob != null && ob != brain) beat(ob);
    }

    /**
     * Highest consoleScore among grieving neighbours of the last perception scan that do not
     * refuse this villager's company.
     */
    private UUID findGriever() {
        SmartVillagerManager mgr = SmartVillagerManager.getInstance();
        UUID best = null;
        float bestScore = 0f;
        for (class_1646 v : brain.perception.getCachedNearbyVillagers()) {
            if (v == brain.villager || !v.method_5805()) continue;
            VillagerBrain ob = mgr.getBrain(v);
            if (ob == null || !ob.psychologySystem.isGrieving() || brain.refusesToTalk(ob)) continue;
            Relationship rel = brain.socialNetwork.get(v.method_5667());
            float disp = rel != null ? rel.getOverallDisposition() : 0f;
            float score = VillagerBrain.consoleScore(disp, distress(ob));
            if (score > bestScore) {
                bestScore = score;
                best = v.method_5667();
            }
        }
        return best;
    }

    private static float distress(VillagerBrain ob) {
        return VillagerBrain.consoleDistressDepth(
                VillagerBrain.griefStageWeight(ob.psychologySystem.getGriefStage()),
                ob.emotionState.getIntensity(Emotion.SADNESS),
                ob.emotionState.getIntensity(Emotion.FEAR));
    }

    /**
     * Presence eases, never erases: less stress, a little therapy (morale, grief carried onward),
     * warmth toward the comforter and the knowledge that it is kind.
     */
    private void beat(VillagerBrain ob) {
        UUID me = brain.villager.method_5667();
        Relationship theirView = ob.socialNetwork.get(me);
        float care = Math.max(0.1f, theirView != null ? theirView.getOverallDisposition() : 0f);
        float ease = 0.03f + 0.05f * Math.min(1f, care);
        ob.psychologySystem.relieveStress(ease);
        ob.psychologySystem.receiveTherapy(ease);
        ob.socialNetwork.getOrCreate(me).onPositiveInteraction(0.05f);
        ob.witnessKindness(me);
        ob.lookAtSustained(brain.villager, 40);
        brain.voiceReaction(comfortLine(ob.psychologySystem.getGriefStage()));
    }

    private static String comfortLine(PsychologySystem.GriefStage stage) {
        return switch (stage) {
            case DENIAL -> "I know. It doesn't feel real yet.";
            case ANGER -> "Be angry if you need to. I'm not going anywhere.";
            case BARGAINING -> "There was nothing more you could have done.";
            case DEPRESSION -> "I'm here. You don't have to say anything.";
            default -> "I'm here for you.";
        };
    }

    private VillagerBrain grieverBrain() {
        return target != null ? SmartVillagerManager.getInstance().getBrain(target) : null;
    }

    /** The griever's brain if it can still be comforted here: alive, same world, within reach. */
    private VillagerBrain comfortable(VillagerBrain ob) {
        if (ob == null) return null;
        class_1646 g = ob.getVillager();
        if (g == null || !g.method_5805() || g.method_37908() != brain.villager.method_37908()) return null;
        return brain.villager.method_5858(g) <= LOST_SQ ? ob : null;
    }

    private void finish(long now) {
        target = null;
        beats = 0;
        restUntil = now + REST_TICKS;
    }

    private long now() {
        return brain.villager.method_37908().method_8510();
    }
}
