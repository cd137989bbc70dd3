/*
 * Checks VillagerNames.random over 100 seeds. The same seed must give the same name, each name
 * must be a capital letter followed by lower-case letters, and more than 50 names must differ.
 */
package com.example.startermod.villager;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VillagerNamesTest {

    @Test
    void nameDependsOnlyOnTheRandomAndIsUsable() {
        Set<String> names = new HashSet<>();
        for (long seed = 0; seed < 100; seed++) {
            String name = VillagerNames.random(new Random(seed));
            assertEquals(name, VillagerNames.random(new Random(seed)));
            assertTrue(name.matches("[A-Z][a-z]+"), name);
            names.add(name);
        }
        assertTrue(names.size() > 50, "names vary with the Random: " + names);
    }
}
