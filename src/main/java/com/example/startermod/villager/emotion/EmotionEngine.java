package com.example.startermod.villager.emotion;

import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;

import java.util.EnumMap;
import java.util.List;
import java.util.UUID;

/**
 * Processes perceptual stimuli and emotion contagion to update a villager's EmotionState.
 * Emotions of nearby villagers spread to each other as an immediate automatic process.
 */
public class EmotionEngine {

    private final EmotionState state;
    private final Personality personality;

    // Contagion spreads 60% of the local emotional climate — a transfer coefficient.
    private static final float TRANSMISSION = 0.6f;

    // A mirror must be at least this intense before it registers: without a floor, every
    // villager's faint baseline bleeds toward a quiet room.
    private static final float CONTAGION_ONSET = 0.15f;

    public EmotionEngine(EmotionState state, Personality personality) {
        this.state = state;
        this.personality = personality;
    }

    /**
     * Process a stimulus and trigger the appropriate emotional response.
     * The amount felt depends on stimulus intensity and personality traits.
     */
    public void processStimulus(Stimulus stimulus, SocialNetwork socialNetwork) {
        float reactivity = personality.getEmotionalReactivity();
        // Every response below scales from this product, so a personality with zero reactivity
        // produces no direct reaction to any stimulus.
        float intensity = stimulus.getIntensity() * reactivity;

        switch (stimulus.getType()) {
            case PLAYER_TRADE -> {
                // Only warm feelings get a nudge
                state.trigger(Emotion.JOY, intensity * 0.3f);
                state.trigger(Emotion.TRUST, intensity * 0.2f);
            }
            case HOSTILE_ENTITY_NEARBY -> {
                // Anxiety adds to the base multiplier, so fear here can exceed the raw intensity
                // before trigger caps it at 1. For example, intensity 0.5 and anxiety 0.4 add 0.7
                // fear.
                state.trigger(Emotion.FEAR, intensity * (1.0f + personality.getAnxietyProneness()));
                state.trigger(Emotion.ANTICIPATION, intensity * 0.3f);
            }
            case PLAYER_ATTACK, HURT -> {
                state.trigger(Emotion.FEAR, intensity * 0.7f);
                state.trigger(Emotion.ANGER, intensity * 0.5f);
                state.trigger(Emotion.SURPRISE, intensity * 0.3f);
                // Betrayal — an attacker who was liked before yields a deeper wound
                if (stimulus.getSourceEntity() != null) {
                    // This extra response comes on top of the three triggers above and fires only
                    // when the source is a known, liked entity.
                    processBetrayal(stimulus.getSourceEntity(), socialNetwork, intensity);
                }
            }
            case PLAYER_GIFT -> {
                state.trigger(Emotion.JOY, intensity * 0.8f);
                state.trigger(Emotion.TRUST, intensity * 0.5f);
                state.trigger(Emotion.SURPRISE, intensity * 0.2f);
            }
            case EXPLOSION -> {
                state.trigger(Emotion.FEAR, intensity * 0.9f);
                state.trigger(Emotion.SURPRISE, intensity * 0.8f);
            }
            case FIRE_NEARBY -> {
                state.trigger(Emotion.FEAR, intensity * 0.6f);
                state.trigger(Emotion.ANTICIPATION, intensity * 0.3f);
            }
            case FOOD_NEARBY -> {
                state.trigger(Emotion.ANTICIPATION, intensity * 0.4f);
                state.trigger(Emotion.JOY, intensity * 0.2f);
            }
            case VILLAGER_DEATH -> {
                state.trigger(Emotion.SADNESS, intensity * 0.9f);
                state.trigger(Emotion.FEAR, intensity * 0.4f);
                // Grief depth scales with relationship closeness
                if (stimulus.getSourceEntity() != null) {
                    processGrief(stimulus.getSourceEntity(), socialNetwork, intensity);
                }
            }
            case VILLAGER_NEARBY -> {
                float social = personality.getSociability();
                // Sociability scales this general warmth, which applies to any nearby villager,
                // known or not.
                state.trigger(Emotion.JOY, intensity * social * 0.2f);
                // Dispositions trigger emotions: a nearby friend registers as pleasure,
                // a nearby enemy as unease
                if (stimulus.getSourceEntity() != null) {
                    processEntityProximity(stimulus.getSourceEntity(), socialNetwork);
                }
            }
            case WEATHER_THUNDER -> {
                state.trigger(Emotion.FEAR, intensity * personality.getAnxietyProneness() * 0.4f);
                state.trigger(Emotion.SURPRISE, intensity * 0.2f);
            }
            case WEATHER_RAIN -> {
                // Rain is gentle melancholy
                state.trigger(Emotion.SADNESS, intensity * 0.1f);
                state.trigger(Emotion.DISGUST, intensity * 0.1f);
            }
            case NIGHT_TIME -> {
                state.trigger(Emotion.FEAR, intensity * personality.getAnxietyProneness() * 0.3f);
                state.trigger(Emotion.ANTICIPATION, intensity * 0.1f);
            }
            case DAY_TIME -> {
                state.trigger(Emotion.JOY, intensity * 0.15f);
                state.trigger(Emotion.ANTICIPATION, intensity * 0.1f);
            }
            case ITEM_ON_GROUND -> {
                // Curious villagers anticipate something new nearby
                state.trigger(Emotion.ANTICIPATION, intensity * personality.getCuriosity() * 0.3f);
            }
            case HEALED -> {
                state.trigger(Emotion.JOY, intensity * 0.6f);
                state.trigger(Emotion.TRUST, intensity * 0.3f);
            }
            case LOUD_SOUND -> {
                state.trigger(Emotion.SURPRISE, intensity * 0.5f);
                state.trigger(Emotion.FEAR, intensity * personality.getAnxietyProneness() * 0.3f);
            }
            case SOUND_ALARM -> {
                state.trigger(Emotion.FEAR, intensity * personality.getAnxietyProneness() * 0.4f);
                state.trigger(Emotion.ANTICIPATION, intensity * 0.3f);
                state.trigger(Emotion.SURPRISE, intensity * 0.2f);
            }
            case STARTLED -> {
                state.trigger(Emotion.SURPRISE, intensity * 0.9f);
                state.trigger(Emotion.FEAR, intensity * 0.5f);
            }
            case OUTNUMBERED -> {
                float anxiety = personality.getAnxietyProneness();
                // Fear ranges from half the intensity, at anxiety 0, up to the full intensity, at
                // anxiety 1.
                state.trigger(Emotion.FEAR, intensity * (0.5f + anxiety * 0.5f));
            }
            case ALLY_IN_DISTRESS -> {
                // Concern shading toward anticipation of acting to help
                state.trigger(Emotion.FEAR, intensity * 0.3f);
                state.trigger(Emotion.ANTICIPATION, intensity * (0.3f + personality.getBravery() * 0.3f));
            }
            case INJURED_ALLY -> {
                float sympathy = personality.getAgreeableness();
                state.trigger(Emotion.SADNESS, intensity * 0.3f * sympathy);
                state.trigger(Emotion.TRUST, intensity * 0.1f);
            }
            case ARMED_PLAYER -> {
                // An armed player makes anxious villagers edgy
                state.trigger(Emotion.FEAR, intensity * personality.getAnxietyProneness() * 0.3f);
                state.trigger(Emotion.ANTICIPATION, intensity * 0.2f);
            }
            case DARKNESS -> {
                state.trigger(Emotion.FEAR, intensity * personality.getAnxietyProneness() * 0.3f);
            }
            case SMELL_COOKING -> {
                // Cooking nearby — anticipation of a meal
                state.trigger(Emotion.ANTICIPATION, intensity * 0.4f);
                state.trigger(Emotion.JOY, intensity * 0.15f);
            }
            case SMELL_SMOKE -> {
                // Chimney smoke: the village is lived in — mild contentment
                state.trigger(Emotion.TRUST, intensity * 0.1f);
                state.trigger(Emotion.ANTICIPATION, intensity * 0.1f);
            }
        }
    }

    /**
     * Betrayal: the attacker was liked before, so the wound runs deeper.
     * Only villagers with a genuine bond feel betrayal — a stranger
     * attacking you is just a bad day.
     */
    private void processBetrayal(UUID attacker, SocialNetwork socialNetwork, float intensity) {
        if (socialNetwork == null) return;
        Relationship rel = socialNetwork.get(attacker);
        // The threshold is strict, so a disposition of exactly 0.3 gets no betrayal response. A
        // missing network or an unknown attacker also gets none.
        if (rel != null && rel.getOverallDisposition() > 0.3f) {
            state.trigger(Emotion.SADNESS, intensity * 0.5f);
            state.trigger(Emotion.ANGER, intensity * 0.3f);
        }
    }

    /** Grief over a death scales with how attached we were to the deceased. */
    private void processGrief(UUID deceased, SocialNetwork socialNetwork, float intensity) {
        if (socialNetwork == null) return;
        Relationship rel = socialNetwork.get(deceased);
        if (rel == null) return;
        float closeness = rel.getOverallDisposition();
        if (closeness > 0.5f) {
            // The cap limits the amount added, not the total; trigger clamps the total separately.
            // For example, intensity 0.6 and closeness 0.8 give min(1, 1.0) = 1.0.
            state.trigger(Emotion.SADNESS, Math.min(1f, intensity + closeness * 0.5f));
            // Losing someone close also brings anger
            state.trigger(Emotion.ANGER, intensity * closeness * 0.3f);
        }
    }

    /** Closeness brings comfort; a known enemy nearby brings unease. */
    private void processEntityProximity(UUID entityId, SocialNetwork socialNetwork) {
        if (socialNetwork == null) return;
        Relationship rel = socialNetwork.get(entityId);
        if (rel == null) return;
        float disposition = rel.getOverallDisposition();
        // Dispositions in the band from -0.3 to 0.3 have no effect. These nudges ignore stimulus
        // intensity and depend only on disposition.
        if (disposition > 0.3f) {
            state.trigger(Emotion.JOY, disposition * 0.1f);
            state.trigger(Emotion.TRUST, disposition * 0.05f);
        } else if (disposition < -0.3f) {
            state.trigger(Emotion.ANGER, Math.abs(disposition) * 0.1f);
            state.trigger(Emotion.DISGUST, Math.abs(disposition) * 0.05f);
        }
    }

    /**
     * Emotional contagion with nearby villagers.
     * Emotions spread like a mirror, not a pail: the villager approaches the room's
     * dominant emotional climate at a susceptibility-scaled rate and is never pushed
     * beyond what the source shows.
     *
     * @param nearbyVillagerStates emotion states of nearby villagers
     */
    public void spreadEmotions(List<EmotionState> nearbyVillagerStates) {
        // This early return is required. With no states, ambient stays empty, and ambient.get
        // would return null and fail on unboxing, besides the division by zero.
        if (nearbyVillagerStates.isEmpty()) return;

        // Susceptibility to contagion — a reflection of sociability
        float susceptibility = personality.getSociability() * 0.3f;
        // A villager with zero sociability never catches contagion.
        if (susceptibility <= 0f) return;

        // Room climate: per-emotion mean intensity across nearby villagers
        EnumMap<Emotion, Float> ambient = new EnumMap<>(Emotion.class);
        for (EmotionState other : nearbyVillagerStates) {
            for (Emotion e : Emotion.values()) {
                // Each emotion key gets merged once per villager, so ambient holds every emotion
                // by the time it is read below.
                ambient.merge(e, other.getIntensity(e), Float::sum);
            }
        }

        int n = nearbyVillagerStates.size();

        // Only the room's dominant emotion spreads, and only above the onset floor
        Emotion roomDominant = null;
        float roomLevel = 0f;
        for (Emotion e : Emotion.values()) {
            float avg = ambient.get(e) / n;
            // The comparison is strict, so on a tie the emotion earlier in enum order wins. A room
            // where every emotion is zero leaves roomDominant null.
            if (avg > roomLevel) { roomLevel = avg; roomDominant = e; }
        }
        if (roomDominant == null || roomLevel < CONTAGION_ONSET) return;

        // The mirror: approach a fraction of the room's level of its dominant emotion
        state.approachFromContagion(roomDominant, roomLevel * TRANSMISSION, susceptibility);
    }

    /** Tick the emotion state (decay intensities and update mood). */
    public void tick() {
        // Decay also updates mood, so skipping ticks freezes both.
        state.decay();
    }

    public EmotionState getState() {
        return state;
    }
}
