/*
 * Tests trait labels derived from a personality. A neutral personality has no traits and no
 * epithet and is described as Even-tempered. Pronounced scores yield traits ordered by how far
 * they pass their thresholds, and the first of them gives the epithet.
 */
package com.example.startermod.villager.personality;

import java.util.List;

import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TraitTest {

    @Test
    void middlingPersonalityHasNoTraitOrEpithet() {
        Personality p = Personality.fromNbt(new class_2487());
        assertTrue(Trait.of(p).isEmpty());
        assertNull(Trait.epithetOf(p));
        assertEquals("Even-tempered", Trait.describe(p));
    }

    @Test
    void mostPronouncedTraitLeads() {
        class_2487 tag = new class_2487();
        tag.method_10548("A", 0.1f);   // gruff by 0.2
        tag.method_10548("O", 0.8f);   // curiosity 0.68: not past 0.7
        tag.method_10548("curiosity", 1f);  // curiosity 0.88: curious by 0.18
        Personality p = Personality.fromNbt(tag);
        List<Trait> traits = Trait.of(p);
        // GRUFF leads because it passes its threshold by 0.2, ahead of CURIOUS at 0.18.
        assertEquals(List.of(Trait.GRUFF, Trait.CURIOUS), traits);
        assertEquals("the Gruff", Trait.epithetOf(p));
        assertEquals("Gruff, Curious", Trait.describe(p));
    }
}
