/*
 * Tests a villager's memory store. Memories can be recalled by emotion, by related entity and by
 * exact description. tick weakens memories, reinforce restores them, and faint ones are dropped.
 * consolidate merges nearby repeats into the newest one. Place queries skip memories that have no
 * location or lie out of range, and they scale danger down by age. NBT saving keeps every memory
 * field plus the named locations.
 */
package com.example.startermod.villager.memory;

import com.example.startermod.villager.emotion.Emotion;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MemoryBankTest {
    private static final UUID WHO = new UUID(1, 2);
    private static final class_2338 HERE = new class_2338(10, 64, 10);

    /**
     * Builds a SOCIAL memory stamped at time 100, the time the area-danger checks measure age
     * from.
     */
    private static Memory mem(String desc, class_2338 at, UUID who, Emotion tag, float intensity) {
        return new Memory(MemoryType.SOCIAL, desc, 100L, at, who, tag, intensity);
    }

    @Test
    void storedMemoryIsRecalledAtOnce() {
        MemoryBank b = new MemoryBank();
        Memory m = mem("witnessed_death:Alric", HERE, WHO, Emotion.SADNESS, 0.8f);
        b.store(m);
        // The memory is found right after store, with no tick in between, through both the emotion
        // lookup and the entity lookup.
        assertEquals(List.of(m), b.recallByEmotion(Emotion.SADNESS));
        assertEquals(List.of(m), b.recallAboutEntity(WHO));
        assertTrue(b.recallAboutEntity(new UUID(3, 4)).isEmpty());
        assertTrue(b.hasMemoryOf("witnessed_death:Alric"));
        // Description matching is exact, so a prefix of a stored description does not count.
        assertFalse(b.hasMemoryOf("witnessed_death"));
    }

    @Test
    void weakMemoriesFadeFirstAndReinforceKeepsThemFresh() {
        MemoryBank b = new MemoryBank();
        Memory faint = mem("explored", HERE, null, Emotion.ANTICIPATION, 0.1f);
        Memory vivid = mem("attacked_by", HERE, WHO, Emotion.FEAR, 0.9f);
        Memory kept = mem("received_gift", HERE, WHO, Emotion.JOY, 0.1f);
        b.store(faint); b.store(vivid); b.store(kept);
        // Over 150 ticks the 0.1-intensity memory is forgotten and the 0.9 one weakens but stays.
        // The 0.1 memory reinforced every tick stays at full strength 1.
        for (int i = 0; i < 150; i++) { b.tick(); kept.reinforce(); }
        assertFalse(b.hasMemoryOf("explored"));
        assertTrue(vivid.getStrength() > 0f && vivid.getStrength() < 1f);
        assertEquals(1f, kept.getStrength());
        assertEquals(2, b.getTotalMemoryCount());
    }

    @Test
    void consolidateFoldsRepeatsIntoTheNewest() {
        MemoryBank b = new MemoryBank();
        Memory old = mem("explored", HERE, null, Emotion.ANTICIPATION, 0.15f);
        b.store(old);
        b.tick();
        // This repeat sits one block from the first in x and z, while the third lies far away at
        // (40, 64, 40).
        Memory again = mem("explored", new class_2338(11, 64, 9), null, Emotion.ANTICIPATION, 0.15f);
        b.store(again);
        b.store(mem("explored", new class_2338(40, 64, 40), null, Emotion.ANTICIPATION, 0.15f));
        // The two nearby repeats fold into the newer one and the distant one stays, leaving 2.
        b.consolidate();
        assertEquals(2, b.getTotalMemoryCount());
        assertSame(again, b.getStrongestMemoryNear(HERE, 4.0));
    }

    @Test
    void placeQueriesIgnoreUnplacedAndFarMemories() {
        MemoryBank b = new MemoryBank();
        b.store(mem("betrayed_by", null, WHO, Emotion.ANGER, 1f));
        b.store(mem("attacked_by", new class_2338(100, 64, 100), WHO, Emotion.FEAR, 1f));
        // One memory has no location and the other is about 127 blocks away (90 in both x and z),
        // so nothing lies within 8.
        assertNull(b.getStrongestMemoryNear(HERE, 8.0));
        assertEquals(0f, b.getAreaDanger(HERE, 16.0, 100L, 1000L));
        Memory near = mem("attacked_by", HERE, WHO, Emotion.FEAR, 0.4f);
        b.store(near);
        assertSame(near, b.getStrongestMemoryNear(HERE, 8.0));
        // Read at its own timestamp 100, the danger equals the memory's full 0.4 intensity.
        assertEquals(0.4f, b.getAreaDanger(HERE, 16.0, 100L, 1000L), 1e-6f);
        // 600 - 100 = 500 of the 1000-tick window has passed, scaling 0.4 down by half.
        assertEquals(0.2f, b.getAreaDanger(HERE, 16.0, 600L, 1000L), 1e-6f);   // half the window gone
        // At 2000 the memory is 1900 ticks old, beyond the window, so it adds no danger.
        assertEquals(0f, b.getAreaDanger(HERE, 16.0, 2000L, 1000L));
        // These five lie 0 to 20 blocks along z. The four within 16 join the first for five
        // memories at 0.4 each, yet danger reads exactly 1, so the total is capped.
        for (int i = 0; i < 5; i++) b.store(mem("attacked_by", HERE.method_10069(0, 0, i * 5), WHO, Emotion.FEAR, 0.4f));
        assertEquals(1f, b.getAreaDanger(HERE, 16.0, 100L, 1000L));
    }

    @Test
    void cherishedIsAWarmSocialMemoryOfSomeone() {
        MemoryBank b = new MemoryBank();
        b.store(mem("betrayed_by", HERE, WHO, Emotion.ANGER, 0.95f));
        b.store(new Memory(MemoryType.SPATIAL, "birthplace", 0L, HERE, null, Emotion.JOY, 0.3f));
        // Neither a social memory tagged ANGER nor a SPATIAL memory tagged JOY counts as
        // cherished.
        assertNull(b.getMostCherishedSocialMemory());
        Memory gift = mem("received_gift", HERE, WHO, Emotion.JOY, 0.5f);
        b.store(gift);
        assertSame(gift, b.getMostCherishedSocialMemory());
        // The most notable memory is the 0.95-intensity betrayal, not the 0.5 gift.
        assertEquals("betrayed_by", b.getMostNotableMemory().getDescription());
    }

    @Test
    void nbtRoundTripsEveryFieldAndEmptyTagGivesAnEmptyBank() {
        MemoryBank b = new MemoryBank();
        b.store(mem("saved_me_when_starving", HERE, WHO, Emotion.TRUST, 0.95f));
        // This memory has no location, entity or emotion, so null fields must survive saving too.
        b.store(new Memory(MemoryType.EPISODIC, "rain", 7L, null, null, null, 0.45f));
        // One tick before saving, so the strength compared below is a decayed value rather than a
        // starting one.
        b.tick();
        b.rememberLocation("alarm", HERE);
        b.rememberLocation("water_spot", new class_2338(-5, 60, 3));

        MemoryBank back = new MemoryBank();
        back.loadFromNbt(b.toNbt());
        assertEquals(2, back.getTotalMemoryCount());
        Memory m = back.recallAboutEntity(WHO).get(0);
        assertEquals("saved_me_when_starving", m.getDescription());
        assertEquals(MemoryType.SOCIAL, m.getType());
        assertEquals(100L, m.getTimestamp());
        assertEquals(HERE, m.getLocation());
        assertEquals(Emotion.TRUST, m.getEmotionalTag());
        assertEquals(0.95f, m.getEmotionalIntensity());
        assertEquals(b.recallAboutEntity(WHO).get(0).getStrength(), m.getStrength());
        Memory bare = back.recallByEmotion(null).get(0);           // the untagged one
        assertNull(bare.getLocation());
        assertNull(bare.getRelatedEntity());
        assertEquals(7L, bare.getTimestamp());
        assertEquals(HERE, back.recallLocation("alarm"));
        assertEquals(new class_2338(-5, 60, 3), back.recallLocation("water_spot"));

        // An empty tag clears both the memories and the remembered locations.
        back.loadFromNbt(new class_2487());
        assertEquals(0, back.getTotalMemoryCount());
        assertNull(back.recallLocation("alarm"));
    }
}
