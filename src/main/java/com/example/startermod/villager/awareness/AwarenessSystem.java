package com.example.startermod.villager.awareness;

import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_243;

/**
 * Awareness of being watched, and the clock of the villager's inner voice. It counts how long
 * the same watcher has held their gaze, and how long it has been since the last thought.
 * Not saved: a stare does not outlast a restart.
 */
public class AwarenessSystem {

    /** Gaze ticks after which a look becomes a stare. */
    private static final int STARE_TICKS = 40;
    /** Cosine slack of the look cone at one block; the cone narrows with distance. */
    private static final double LOOK_SLACK = 0.08;

    private UUID watcher;
    private int gazeTicks;
    private int ticksSinceLastThought;

    public AwarenessSystem() {}

    /**
     * Whether the player is looking at the villager's head: the look direction must point at the
     * villager's eyes within a cone that narrows with distance, and the player must be able to
     * see the villager.
     */
    public static boolean isLookingAt(class_1657 player, class_1646 villager) {
        class_243 toEyes = villager.method_33571().method_1020(player.method_33571());
        double dist = toEyes.method_1033();
        if (dist < 1.0e-4) return true;
        double dot = player.method_5828(1.0f).method_1029().method_1026(toEyes.method_1029());
        return dot > 1.0 - LOOK_SLACK / Math.max(1.0, dist) && player.method_6057(villager);
    }

    /**
     * Advances the clocks by elapsedTicks. A gaze accumulates while the same watcher keeps
     * looking; a new watcher starts over, and nobody looking clears it.
     */
    public void update(boolean watched, UUID watcherId, int elapsedTicks) {
        ticksSinceLastThought += elapsedTicks;
        if (watched && watcherId != null && watcherId.equals(watcher)) {
            gazeTicks += elapsedTicks;
        } else if (watched) {
            watcher = watcherId;
            gazeTicks = elapsedTicks;
        } else {
            watcher = null;
            gazeTicks = 0;
        }
    }

    /** A sustained stare from one watcher. */
    public boolean isBeingStaredAt() { return gazeTicks >= STARE_TICKS; }

    public int getGazeTicks() { return gazeTicks; }

    public int getTicksSinceLastThought() { return ticksSinceLastThought; }

    /** The villager just had a thought; the wait for the next starts now. */
    public void markThought() { ticksSinceLastThought = 0; }
}
