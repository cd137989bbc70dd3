package com.example.startermod.villager.social;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_3218;

/**
 * One event, many readings: every witness reads what happened to a villager through its own bond
 * with that villager (VillagerBrain.reactToWitnessedCatalyst). Sympathy deepens the bond, relish
 * deepens the rift, and the strongest voice on each side speaks up.
 */
public final class ReactionDivergence {
    /** Something that happened to a villager in front of others. */
    public enum Catalyst { STRUCK, GIFTED }

    /** Share of a witness's reaction delta that lands on its relationship with the subject. */
    static final float BOND_SHARE = 0.1f;

    private ReactionDivergence() { }

    /** Gathers the villagers with brains within radius of the subject and resolves among them. */
    public static void witness(class_3218 world, class_1646 subject, Catalyst catalyst, double radius) {
        List<VillagerBrain> witnesses = new ArrayList<>();
        double r2 = radius * radius;
        for (class_1297 e : world.method_8335(subject, subject.method_5829().method_1014(radius))) {
            if (!(e instanceof class_1646 v) || v.method_5858(subject) > r2) continue;
            VillagerBrain b = SmartVillagerManager.getInstance().getBrain(v);
            if (b != null) witnesses.add(b);
        }
        resolve(subject, catalyst, witnesses);
    }

    /** Each witness reacts; the warmest and the coldest reaction are voiced. */
    public static void resolve(class_1646 subject, Catalyst catalyst, List<VillagerBrain> witnesses) {
        VillagerBrain warmest = null, coldest = null;
        float high = 0f, low = 0f;
        for (VillagerBrain w : witnesses) {
            float delta = w.reactToWitnessedCatalyst(subject, catalyst);
            if (delta == 0f) continue;
            Relationship rel = w.getSocialNetwork().getOrCreate(subject.method_5667());
            if (delta > 0f) rel.onPositiveInteraction(delta * BOND_SHARE);
            else rel.onNegativeInteraction(-delta * BOND_SHARE);
            if (delta > high) { high = delta; warmest = w; }
            if (delta < low) { low = delta; coldest = w; }
        }
        if (warmest != null) warmest.voiceReaction(line(catalyst, true));
        if (coldest != null) coldest.voiceReaction(line(catalyst, false));
    }

    static String line(Catalyst catalyst, boolean fond) {
        return switch (catalyst) {
            case STRUCK -> fond ? "Hey! Leave them alone!" : "Hmph. They had that coming.";
            case GIFTED -> fond ? "How lovely. They deserve it." : "Why do THEY get the gifts?";
        };
    }
}
