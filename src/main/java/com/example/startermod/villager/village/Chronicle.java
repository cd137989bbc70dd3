package com.example.startermod.villager.village;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The village's history: notable events in the order they happened, each stamped with the village
 * day. Server-wide static state; {@link #clear()} empties it between worlds.
 */
public final class Chronicle {
    private Chronicle() {}

    public enum Category { DEATH, DEED, ROMANTIC_REJECTION, PERSONALITY_SHIFT, BOND, LANDMARK }

    /**
     * One remembered event. {@code other} is the second party (a villager or a player), or null.
     */
    public record ChronicleEntry(Category category, UUID actor, UUID other, float valence, String text, int day) {
        /** One line, without a leading colour code: "Day 3: Joe was slain by Zombie." */
        public String render() {
            return "Day " + day + ": " + text;
        }

        boolean involves(UUID id) {
            return id.equals(actor) || id.equals(other);
        }
    }

    /** The oldest entries are dropped past this many. */
    static final int MAX_ENTRIES = 500;

    private static final Deque<ChronicleEntry> ENTRIES = new ArrayDeque<>();

    /** Adds an event; a blank text is ignored. */
    public static synchronized void record(Category category, UUID actor, UUID other, float valence, String text) {
        if (text == null || text.isBlank()) return;
        ENTRIES.addLast(new ChronicleEntry(category, actor, other, valence, text,
                Math.max(0, VillageManager.getInstance().getDayAge())));
        if (ENTRIES.size() > MAX_ENTRIES) ENTRIES.removeFirst();
    }

    /** The last n events as chat lines, oldest first. */
    public static synchronized List<String> recent(int n) {
        List<String> out = new ArrayList<>();
        for (ChronicleEntry e : lastMatching(null, n)) out.add("\u00a77" + e.render());
        return out;
    }

    /** The villager's last {@code max} events (as actor or other party), oldest first; never null. */
    public static synchronized List<ChronicleEntry> forVillager(UUID villagerId, int max) {
        if (villagerId == null) return new ArrayList<>();
        return lastMatching(villagerId, max);
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }

    /** Walks from the newest entry back, then reverses, so the result is chronological. */
    private static List<ChronicleEntry> lastMatching(UUID id, int max) {
        List<ChronicleEntry> out = new ArrayList<>();
        for (Iterator<ChronicleEntry> it = ENTRIES.descendingIterator(); it.hasNext() && out.size() < max; ) {
            ChronicleEntry e = it.next();
            if (id == null || e.involves(id)) out.add(e);
        }
        java.util.Collections.reverse(out);
        return out;
    }
}
