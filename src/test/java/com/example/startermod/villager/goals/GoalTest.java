/*
 * Checks that an activated FLEE_DANGER goal stays unexpired through exactly getMaxTicks ticks and
 * expires on the very next tick.
 */
package com.example.startermod.villager.goals;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GoalTest {

    @Test
    void expiresOnlyAfterItsBudgetRunsOut() {
        Goal g = new Goal(Goal.Type.FLEE_DANGER).withPriority(1.2f);
        g.activate();
        for (int i = 0; i < g.getMaxTicks(); i++) g.tick();
        assertFalse(g.isExpired());
        g.tick();
        assertTrue(g.isExpired());
    }
}
