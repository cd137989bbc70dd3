/*
 * Tests the static Chronicle log. recent() gives the newest formatted lines oldest first,
 * forVillager() keeps entries where the villager is actor or other party, and the oldest entries
 * are dropped past MAX_ENTRIES. Because the state is static, it is cleared after each test.
 */
package com.example.startermod.villager.village;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ChronicleTest {

    private final UUID joe = UUID.randomUUID(), ann = UUID.randomUUID();

    @AfterEach
    void clear() { Chronicle.clear(); }

    @Test
    void recentGivesTheLastLinesOldestFirst() {
        Chronicle.record(Chronicle.Category.DEATH, joe, null, -1, "first");
        Chronicle.record(Chronicle.Category.DEED, joe, null, 1, "second");
        Chronicle.record(Chronicle.Category.BOND, ann, null, 1, " ");
        Chronicle.record(Chronicle.Category.BOND, ann, null, 1, "third");
        // The whitespace-only entry is absent, so the last two lines are "second" and "third",
        // each carrying a prefix before "Day 0" that render() does not add.
        assertEquals(List.of("\u00a77Day 0: second", "\u00a77Day 0: third"), Chronicle.recent(2));
    }

    @Test
    void aVillagersStoryHoldsItsOwnEntriesAsActorOrOtherUpToTheLimit() {
        Chronicle.record(Chronicle.Category.DEED, joe, null, 1, "a");
        Chronicle.record(Chronicle.Category.BOND, ann, null, 1, "b");
        Chronicle.record(Chronicle.Category.ROMANTIC_REJECTION, ann, joe, -1, "c");
        Chronicle.record(Chronicle.Category.PERSONALITY_SHIFT, joe, null, 0, "d");
        List<Chronicle.ChronicleEntry> story = Chronicle.forVillager(joe, 2);
        // Entry "c" counts because joe is its other party; with a limit of 2, only the last two of
        // joe's three entries are kept.
        assertEquals(List.of("c", "d"), story.stream().map(Chronicle.ChronicleEntry::text).toList());
        assertEquals("Day 0: c", story.get(0).render());
    }

    @Test
    void theOldestEntriesFallOutPastTheCap() {
        for (int i = 0; i <= Chronicle.MAX_ENTRIES; i++) Chronicle.record(Chronicle.Category.DEED, joe, null, 1, "e" + i);
        List<Chronicle.ChronicleEntry> all = Chronicle.forVillager(joe, Integer.MAX_VALUE);
        assertEquals(Chronicle.MAX_ENTRIES, all.size());
        // Recording MAX_ENTRIES + 1 entries pushes out "e0", which leaves "e1" as the oldest.
        assertEquals("e1", all.get(0).text());
    }
}
