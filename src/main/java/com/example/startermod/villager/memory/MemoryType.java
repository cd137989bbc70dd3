package com.example.startermod.villager.memory;

/** Kinds of memory: places, lived events, learned facts and hearsay, and dealings with others. */
public enum MemoryType {
    SPATIAL,
    EPISODIC,
    SEMANTIC,
    SOCIAL
}
