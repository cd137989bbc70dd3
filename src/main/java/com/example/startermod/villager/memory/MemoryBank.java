package com.example.startermod.villager.memory;

import com.example.startermod.villager.emotion.Emotion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2487;

/**
 * A villager's memories, oldest first, plus labelled places ("home", "alarm", ...) where only
 * the latest position per label is kept. Memories fade on tick and are forgotten once weak;
 * consolidate folds repeats of the same memory into the newest one and caps the bank's size.
 */
public class MemoryBank {
    /** Memories at or below this strength are forgotten. */
    private static final float FORGET = 0.05f;
    private static final int CAPACITY = 200;

    private final List<Memory> memories = new ArrayList<>();
    private final Map<String, class_2338> locations = new LinkedHashMap<>();

    public void store(Memory m) {
        memories.add(m);
    }

    /** Fades every memory and forgets the ones too weak to recall. */
    public void tick() {
        for (Iterator<Memory> it = memories.iterator(); it.hasNext(); ) {
            Memory m = it.next();
            m.fade();
            if (m.strength <= FORGET) it.remove();
        }
    }

    /**
     * Repeats (same type, description, subject and emotion, within the same 4-block cell) merge
     * into the newest copy, which keeps the strongest strength among them. Past CAPACITY, the
     * least salient memories are dropped.
     */
    public void consolidate() {
        Map<String, Memory> newest = new HashMap<>();
        List<Memory> kept = new ArrayList<>();
        for (int i = memories.size() - 1; i >= 0; i--) {
            Memory m = memories.get(i);
            Memory twin = newest.putIfAbsent(repeatKey(m), m);
            if (twin == null) kept.add(m);
            else twin.strength = Math.max(twin.strength, m.strength);
        }
        Collections.reverse(kept);
        if (kept.size() > CAPACITY) {
            List<Memory> bySalience = new ArrayList<>(kept);
            bySalience.sort((a, b) -> Float.compare(a.salience(), b.salience()));
            kept.removeAll(new HashSet<>(bySalience.subList(0, kept.size() - CAPACITY)));
        }
        memories.clear();
        memories.addAll(kept);
    }

    private static String repeatKey(Memory m) {
        class_2338 p = m.getLocation();
        String cell = p == null ? "-" : (p.method_10263() >> 2) + "," + (p.method_10264() >> 2) + "," + (p.method_10260() >> 2);
        return m.getType() + "|" + m.getDescription() + "|" + m.getRelatedEntity() + "|" + m.getEmotionalTag() + "|" + cell;
    }

    public void rememberLocation(String label, class_2338 pos) {
        locations.put(label, pos.method_10062());
    }

    /** The latest position stored under label, or null. */
    public class_2338 recallLocation(String label) {
        return locations.get(label);
    }

    public void forgetLocation(String label) {
        locations.remove(label);
    }

    public List<Memory> recallByEmotion(Emotion e) {
        List<Memory> out = new ArrayList<>();
        for (Memory m : memories) if (m.getEmotionalTag() == e) out.add(m);
        return out;
    }

    public List<Memory> recallAboutEntity(UUID id) {
        List<Memory> out = new ArrayList<>();
        for (Memory m : memories) if (id.equals(m.getRelatedEntity())) out.add(m);
        return out;
    }

    /** The most salient memory placed within radius of pos, or null. */
    public Memory getStrongestMemoryNear(class_2338 pos, double radius) {
        Memory best = null;
        for (Memory m : memories) {
            if (m.getLocation() == null || m.getLocation().method_10262(pos) > radius * radius) continue;
            if (best == null || m.salience() > best.salience()) best = m;
        }
        return best;
    }

    /** The most salient warm (JOY or TRUST) social memory of someone, or null. */
    public Memory getMostCherishedSocialMemory() {
        Memory best = null;
        for (Memory m : memories) {
            if (m.getType() != MemoryType.SOCIAL || m.getRelatedEntity() == null) continue;
            if (m.getEmotionalTag() != Emotion.JOY && m.getEmotionalTag() != Emotion.TRUST) continue;
            if (best == null || m.salience() > best.salience()) best = m;
        }
        return best;
    }

    /** The most salient memory of all, or null when the bank is empty. */
    public Memory getMostNotableMemory() {
        Memory best = null;
        for (Memory m : memories) if (best == null || m.salience() > best.salience()) best = m;
        return best;
    }

    public boolean hasMemoryOf(String description) {
        for (Memory m : memories) if (m.getDescription().equals(description)) return true;
        return false;
    }

    /**
     * Danger remembered near pos, 0..1: the fear and anger memories placed within radius and no
     * older than window ticks, each weighted by salience and by how recent it is, summed and capped.
     */
    public float getAreaDanger(class_2338 pos, double radius, long now, long window) {
        float danger = 0f;
        for (Memory m : memories) {
            if (m.getEmotionalTag() != Emotion.FEAR && m.getEmotionalTag() != Emotion.ANGER) continue;
            if (m.getLocation() == null || m.getLocation().method_10262(pos) > radius * radius) continue;
            long age = Math.max(0L, now - m.getTimestamp());
            if (age > window) continue;
            danger += m.salience() * (1f - (float) age / window);
        }
        return Math.min(1f, danger);
    }

    public int getTotalMemoryCount() {
        return memories.size();
    }

    public class_2487 toNbt() {
        class_2487 tag = new class_2487();
        tag.method_10569("count", memories.size());
        for (int i = 0; i < memories.size(); i++) tag.method_10566("m" + i, memories.get(i).toNbt());
        class_2487 places = new class_2487();
        places.method_10569("count", locations.size());
        int i = 0;
        for (Map.Entry<String, class_2338> e : locations.entrySet()) {
            places.method_10582("k" + i, e.getKey());
            places.method_10544("p" + i++, e.getValue().method_10063());
        }
        tag.method_10566("locations", places);
        return tag;
    }

    /** Replaces the memories and places with the saved ones; an empty tag leaves the bank empty. */
    public void loadFromNbt(class_2487 tag) {
        memories.clear();
        locations.clear();
        int count = tag.method_10550("count");
        for (int i = 0; i < count; i++) memories.add(Memory.fromNbt(tag.method_10562("m" + i)));
        class_2487 places = tag.method_10562("locations");
        int placeCount = places.method_10550("count");
        for (int i = 0; i < placeCount; i++) {
            locations.put(places.method_10558("k" + i), class_2338.method_10092(places.method_10537("p" + i)));
        }
    }
}
