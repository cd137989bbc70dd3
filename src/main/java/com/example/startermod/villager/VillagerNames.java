package com.example.startermod.villager;

import java.util.Random;

/** Given names for villagers, built from a first and a last syllable. */
public final class VillagerNames {
    private static final String[] HEADS = {"Al", "Bren", "Cor", "Da", "El", "Fen", "Gar", "Hal", "Is", "Jor",
            "Ka", "Lor", "Mar", "Ned", "Os", "Per", "Quin", "Ro", "Sel", "Tam", "Ul", "Ves", "Wil", "Yor"};
    private static final String[] TAILS = {"a", "an", "ric", "en", "wyn", "o", "ia", "us", "eth", "mond", "ra", "is"};

    private VillagerNames() {}

    /** A name drawn only from rng, so the same seed always gives the same name. */
    public static String random(Random rng) {
        return HEADS[rng.nextInt(HEADS.length)] + TAILS[rng.nextInt(TAILS.length)];
    }
}
