package com.example.startermod.villager.goals;

import java.util.HashMap;
import java.util.Map;

/**
 * One thing a villager means to do: a type, a priority the planner scores and adjusts, a few
 * context values (threat, target, partner ...) and a lifetime counted in ticks.
 * A goal that runs longer than its type's budget is expired and counts as failed.
 */
public class Goal {

    /**
     * Every kind of goal, with its time budget in ticks. Long jobs (BUILD, MINE, CHOP_WOOD) get
     * budgets the planner can compare against what is left of the schedule phase.
     */
    public enum Type {
        AVOID_ENEMY(400),
        BUILD(6000),
        CARE_FOR_CHILD(1200),
        CELEBRATE(1200),
        CHOP_WOOD(2400),
        CONFRONT(600),
        CONSOLE(1200),
        COURT(1200),
        CRAFT(600),
        DEFEND_VILLAGE(1200),
        EAT(600),
        EXPLORE(1200),
        FARM(2400),
        FIGHT(1200),
        FIND_FOOD(1200),
        FLEE_DANGER(400),
        FOLLOW_PLAYER(6000),
        GATHER_RESOURCES(2400),
        GO_HOME(1200),
        HELP_FRIEND(1200),
        INVESTIGATE(600),
        LEARN_SKILL(1200),
        MARRY(1200),
        MINE(2400),
        MOURN(1200),
        PATROL(1200),
        PICK_UP_ITEMS(400),
        RELAX(600),
        SEEK_HELP(600),
        SEEK_REVENGE(1200),
        SEEK_SHELTER(1200),
        SLEEP(12000),
        SOCIALIZE(1200),
        STORE_ITEMS(600),
        TRADE(600),
        WANDER(600),
        WORK(2400);

        final int maxTicks;

        Type(int maxTicks) { this.maxTicks = maxTicks; }
    }

    private final Type type;
    private float priority;
    private Map<String, Object> context;
    private int ticksActive;
    private boolean active;

    public Goal(Type type) {
        this.type = type;
    }

    /** Sets the priority and returns this goal, for chaining. */
    public Goal withPriority(float p) {
        this.priority = p;
        return this;
    }

    /** Stores a context value on this goal and returns it, for chaining. */
    public Goal withContext(String key, Object value) {
        if (context == null) context = new HashMap<>(4);
        context.put(key, value);
        return this;
    }

    /** The context value under key, or null when none was set. */
    public Object getContextValue(String key) {
        return context == null ? null : context.get(key);
    }

    public Type getType() { return type; }
    public float getPriority() { return priority; }
    public void setPriority(float p) { this.priority = p; }
    public int getMaxTicks() { return type.maxTicks; }
    public int getTicksActive() { return ticksActive; }

    /** One tick of pursuit. */
    public void tick() { ticksActive++; }

    /** True once the goal has run past its type's budget. */
    public boolean isExpired() { return ticksActive > type.maxTicks; }

    public boolean isActive() { return active; }

    /**
     * Marks the goal as pursued. Re-activating a goal that is kept across planning passes keeps
     * its tick count, so its budget still runs out.
     */
    public void activate() { active = true; }

    public void abandon() { active = false; }

    public void complete() { active = false; }
}
