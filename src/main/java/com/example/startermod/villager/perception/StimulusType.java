package com.example.startermod.villager.perception;

/**
 * Kinds of things a villager can perceive. Each carries how much attention it draws at full
 * intensity (its salience), whether it is a threat by nature, and whether it is welcome.
 */
public enum StimulusType {
    ALLY_IN_DISTRESS(0.8f, false, false),
    ANIMAL_NEARBY(0.2f, false, false),
    ARMED_PLAYER(0.5f, false, false),
    DARKNESS(0.3f, false, false),
    DAY_TIME(0.2f, false, false),
    EXPLOSION(1.0f, true, false),
    FIRE_NEARBY(0.8f, true, false),
    FOOD_NEARBY(0.4f, false, true),
    FRIENDLY_ENTITY_NEARBY(0.3f, false, true),
    HEALED(0.6f, false, true),
    HOSTILE_ENTITY_NEARBY(0.9f, true, false),
    HURT(1.0f, true, false),
    INJURED_ALLY(0.6f, false, false),
    ITEM_ON_GROUND(0.3f, false, false),
    LOUD_SOUND(0.6f, false, false),
    NIGHT_TIME(0.3f, false, false),
    OUTNUMBERED(0.9f, true, false),
    PLAYER_ATTACK(1.0f, true, false),
    PLAYER_GIFT(0.8f, false, true),
    PLAYER_NEARBY(0.4f, false, false),
    PLAYER_TRADE(0.6f, false, true),
    SMELL_COOKING(0.3f, false, true),
    SMELL_SMOKE(0.2f, false, false),
    SOUND_ALARM(0.9f, false, false),
    STARTLED(0.8f, false, false),
    VILLAGER_DEATH(1.0f, false, false),
    VILLAGER_NEARBY(0.3f, false, false),
    WEATHER_RAIN(0.2f, false, false),
    WEATHER_THUNDER(0.5f, false, false);

    final float salience;
    final boolean threatening;
    final boolean positive;

    StimulusType(float salience, boolean threatening, boolean positive) {
        this.salience = salience;
        this.threatening = threatening;
        this.positive = positive;
    }
}
