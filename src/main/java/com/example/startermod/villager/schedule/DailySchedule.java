package com.example.startermod.villager.schedule;

import com.example.startermod.villager.personality.Personality;

/**
 * A villager's day plan: which phase of the day it is, read from the world's time of day
 * (0 = sunrise, 24000 ticks a day). Each villager's day is shifted a little: by a seed (its UUID
 * hash), earlier for conscientious villagers, and extraverts stay up socialising longer.
 * Rebuilt from the seed, so it is not saved.
 */
public class DailySchedule {

    /** The phases in the order they follow through a day; SLEEP wraps round to MORNING_EAT. */
    public enum Phase {
        MORNING_EAT(0.6f),
        WORK(1.0f),
        FREE_TIME(0.7f),
        EVENING_EAT(0.6f),
        SOCIAL(0.5f),
        SLEEP(0.0f);

        /** How lively the villager is in this phase, 0..1. */
        final float activity;

        Phase(float activity) { this.activity = activity; }
    }

    static final int DAY = 24000;
    /** Start of each phase in the unshifted day, in Phase order; SLEEP gets a personal extra. */
    private static final int[] BASE_START = {0, 1000, 9000, 11000, 12000, 13000};
    /** Extra social time before bed for the most extraverted, in ticks. */
    private static final int MAX_SOCIAL_EXTRA = 800;
    /** Largest seed shift either way, in ticks. */
    private static final int SEED_JITTER = 200;
    /** Largest conscientiousness shift either way, in ticks. */
    private static final int DISCIPLINE_SHIFT = 200;

    private final int[] start = new int[BASE_START.length];
    private final int shift;
    private Phase currentPhase;

    public DailySchedule(Personality personality, int seed) {
        System.arraycopy(BASE_START, 0, start, 0, start.length);
        start[Phase.SLEEP.ordinal()] += Math.round(personality.getExtraversion() * MAX_SOCIAL_EXTRA);
        // Conscientious villagers keep an earlier day; the seed spreads everyone else out.
        this.shift = Math.floorMod(seed, 2 * SEED_JITTER + 1) - SEED_JITTER
                - Math.round((personality.getConscientiousness() - 0.5f) * 2f * DISCIPLINE_SHIFT);
        this.currentPhase = phaseAt(0L);
    }

    /** Sets the current phase from the world's time of day (which may exceed one day). */
    public void update(long timeOfDay) {
        currentPhase = phaseAt(timeOfDay);
    }

    private int local(long timeOfDay) {
        return (int) Math.floorMod(timeOfDay - shift, (long) DAY);
    }

    private Phase phaseAt(long timeOfDay) {
        int t = local(timeOfDay);
        Phase[] phases = Phase.values();
        Phase p = phases[0];
        for (int i = 0; i < phases.length; i++) {
            if (t >= start[i]) p = phases[i];
        }
        return p;
    }

    public boolean shouldSleep()      { return currentPhase == Phase.SLEEP; }
    public boolean shouldWork()       { return currentPhase == Phase.WORK; }
    public boolean shouldEat()        { return currentPhase == Phase.MORNING_EAT || currentPhase == Phase.EVENING_EAT; }
    public boolean shouldSocialize()  { return currentPhase == Phase.SOCIAL; }

    /** Free of duties: the afternoon's free time and the evening's social hours. */
    public boolean isFreeTime()       { return currentPhase == Phase.FREE_TIME || currentPhase == Phase.SOCIAL; }

    /** 0 asleep, 1 at work; the meal and leisure phases lie between. */
    public float getActivityModifier() { return currentPhase.activity; }

    public Phase getCurrentPhase() { return currentPhase; }

    public Phase getNextPhase() {
        Phase[] phases = Phase.values();
        return phases[(currentPhase.ordinal() + 1) % phases.length];
    }

    /** Ticks from dayTime until the phase it falls in ends. */
    public int remainingTicksInPhase(long dayTime) {
        int t = local(dayTime);
        int i = phaseAt(dayTime).ordinal();
        int end = i + 1 < start.length ? start[i + 1] : DAY;
        return end - t;
    }
}
