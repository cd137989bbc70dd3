package com.example.startermod.villager;

import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VillagerNamesTest {

    @Test
    void nameDependsOnlyOnTheRandomAndIsUsable() {
        for (long seed = 0; seed < 100; seed++) {
            String name = VillagerNames.random(new Random(seed));
            assertEquals(name, VillagerNames.random(new Random(seed)));
            assertFalse(name.isBlank() || name.contains(":") || name.equals("someone"));
        }
    }
}
