/*
 * Checks that each Goal.Type has three labels from GoalSpeechLabels (a verb phrase, a weighing
 * label and an intent label) and that none is blank, holds a capital letter or ends in a full
 * stop. It also pins the exact text for two types.
 */
package com.example.startermod.villager.brain;

import com.example.startermod.villager.goals.Goal;
import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class GoalSpeechLabelsTest {

    /** Labels are hand-written words spliced into sentences and compared with equals: lower case and bare. */
    @Test
    void everyTypeHasBareLowerCaseLabels() {
        for (Goal.Type t : Goal.Type.values()) {
            for (String s : new String[]{GoalSpeechLabels.goalVerb(t), GoalSpeechLabels.weighLabel(t),
                    GoalSpeechLabels.intentLabel(t)}) {
                assertFalse(s.isBlank(), t.name());
                // Comparing with the Locale.ROOT lower-case form fails on any capital letter; the
                // type's name is the failure message, so a bad label points to its type.
                assertEquals(s.toLowerCase(Locale.ROOT), s, t.name());
                assertFalse(s.endsWith("."), t.name());
            }
        }
        assertEquals("chop some wood", GoalSpeechLabels.goalVerb(Goal.Type.CHOP_WOOD));
        assertEquals("woodcutting", GoalSpeechLabels.weighLabel(Goal.Type.CHOP_WOOD));
        assertEquals("going to tend the fields", GoalSpeechLabels.intentLabel(Goal.Type.FARM));
    }
}
