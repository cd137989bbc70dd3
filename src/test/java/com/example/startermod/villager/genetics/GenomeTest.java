/*
 * Tests Genome. fromSeed gives the same genes for the same Random seed, packColor always has its
 * top byte set, and different seeds mostly give different colours. vigorName takes exactly the
 * values hardy, sound and frail, each matching its decay factor. toNbt and fromNbt round-trip the
 * genes, while an empty tag gives neutral 0.5 genes and a decay factor of 1.
 */
package com.example.startermod.villager.genetics;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GenomeTest {

    @Test
    void sameSeedSameGenesAndColourIsNeverUnassigned() {
        Set<Integer> colours = new HashSet<>();
        for (int seed = 0; seed < 50; seed++) {
            Genome a = Genome.fromSeed(new Random(seed)), b = Genome.fromSeed(new Random(seed));
            assertEquals(a.packColor(), b.packColor());
            assertEquals(a.warmth(), b.warmth());
            // Masking with 0xFF000000 must leave exactly that value, so a packed colour always has
            // all top bits set and is never 0.
            assertEquals(0xFF000000, a.packColor() & 0xFF000000);
            colours.add(a.packColor());
        }
        // More than 40 distinct colours from 50 seeds shows that colour depends on the seed.
        assertTrue(colours.size() > 40, "other seeds, other genes");
    }

    @Test
    void vigorNameAndFatigueAgree() {
        Set<String> names = new HashSet<>();
        for (int seed = 0; seed < 200; seed++) {
            Genome g = Genome.fromSeed(new Random(seed));
            names.add(g.vigorName());
            // hardy must tire slower than 1 and frail faster; sound is not checked.
            if (g.vigorName().equals("hardy")) assertTrue(g.vigorDecayFactor() < 1f);
            if (g.vigorName().equals("frail")) assertTrue(g.vigorDecayFactor() > 1f);
        }
        // 200 seeds must reach all three names and no other.
        assertEquals(Set.of("hardy", "sound", "frail"), names);
        assertEquals(1f, Genome.fromNbt(new class_2487()).vigorDecayFactor(), 1e-6f);
    }

    @Test
    void nbtRoundTripsAndEmptyTagIsNeutral() {
        Genome g = Genome.fromSeed(new Random(42));
        Genome back = Genome.fromNbt(g.toNbt());
        assertEquals(g.packColor(), back.packColor());
        assertEquals(g.hueName(), back.hueName());
        assertEquals(g.warmth(), back.warmth());
        assertEquals(g.getVigor(), back.getVigor());
        Genome empty = Genome.fromNbt(new class_2487());
        // An empty tag gives 0.5 for both warmth and vigor, the neutral middle.
        assertEquals(0.5f, empty.warmth());
        assertEquals(0.5f, empty.getVigor());
    }
}
