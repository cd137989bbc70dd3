package com.example.startermod.villager.needs;

/** The needs a villager has; each one's satisfaction drains over time until acted on. */
public enum NeedType {
    HUNGER,
    REST,
    SAFETY,
    SOCIAL,
    PURPOSE,
    COMFORT,
    CURIOSITY
}
