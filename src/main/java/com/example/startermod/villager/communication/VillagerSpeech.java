/*
 * Chooses, gates and voices short lines of villager speech. Callers run tick() regularly to count
 * down two cooldowns, then call the say-style methods for event reactions or speak() for ambient
 * chat. Every broadcast line passes, in turn, a cooldown check, a freshness check against this
 * instance's last line and a static map of lines recently said by any instance, and a
 * nearby-player check. It is then shown as a bubble with particles and a pitched sound. Ambient
 * lines come first from a static rule table whose %slot% templates are filled from a SpeechQuery
 * snapshot, then from an ordered fallback ending in personality chat, while greetings and
 * recognitions only return text.
 */
package com.example.startermod.villager.communication;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.society.SocietySystem;
import com.example.startermod.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Each instance holds one villager's two cooldowns, its last line and its random source. The echo
 * map and every phrase pool are static and shared by all instances.
 */
public class VillagerSpeech {

    /**
     * Ambient cooldown in ticks. speak() and non-important say() are blocked while it is above
     * zero, and each successful ambient line resets it to a value from 80 to 299.
     */
    private int cooldownTicks;
    
    // Cooldown settings
    private static final int SPEECH_COOLDOWN_MIN = 80;   // ~4 seconds
    /**
     * The random span is MAX - MIN = 220, so nextInt yields 0..219 and a reset lands between 80
     * and 299 inclusive; the MAX value itself is never produced.
     */
    private static final int SPEECH_COOLDOWN_MAX = 300;  // ~15 seconds
    // A second, shorter cooldown that only IMPORTANT lines use — so a
    // threat or death can still be voiced soon after routine idle chat,
    // without the ambient-chat governor ever competing with it.
    private static final int IMPORTANT_COOLDOWN = 30;    // ~1.5s
    /**
     * Counts down alongside cooldownTicks in tick(). Only important say() calls consult it, so an
     * important line can go out while the ambient cooldown is still running.
     */
    private int importantCooldownTicks;
    
    // Context for speech generation
    private String lastUtterance = "";
    /**
     * Drives every pick, emit roll and cooldown length. Two instances built with the same seed,
     * including the 0L of the no-argument constructor, make the same choices when given the same
     * sequence of calls.
     */
    private final Random random;

    /**
     * Timestamps what was just said (ACROSS villagers) so we don't repeat
     * ourselves or each other within the echo window.
     */
    private static final Map<String, Long> RECENT_LINES =
            new ConcurrentHashMap<>();
    /**
     * Age, in the units of the world time passed as now, after which a line said by any villager
     * may be said again. A line exactly 300 old already counts as fresh because lineIsFresh
     * compares with >=.
     */
    private static final long ECHO_WINDOW = 300L; // 15 seconds

    /**
     * Seeds with 0L, so every instance made this way starts from the same deterministic random
     * sequence.
     */
    public VillagerSpeech() {
        this(0L);
    }

    public VillagerSpeech(long seed) {
        this.random = new Random(seed);
    }

    /** Wipe the shared echo memory. */
    public static void clear() {
        // Because the map is static, this resets echo suppression for every instance at once. Each
        // instance's own lastUtterance is not touched and still blocks an immediate self-repeat.
        RECENT_LINES.clear();
    }

    /** True if we didn't just say this line and no villager said it recently. */
    private boolean lineIsFresh(String text, long now) {
        // The exact-match test against this instance's previous line blocks a self-repeat however
        // much time has passed. The shared map then applies the time window across instances; for
        // example, a line stored at 1000 is fresh again at 1300 but not at 1299.
        if (text.equals(lastUtterance)) return false;
        Long last = RECENT_LINES.get(text);
        return last == null || now - last >= ECHO_WINDOW;
    }

    /**
     * Must run only after the line was actually shown, so that lines which were dropped never
     * enter either this instance's memory or the shared echo map.
     */
    private void markLine(String text, long now) {
        lastUtterance = text;
        RECENT_LINES.put(text, now);
        // Pruning starts only once the map exceeds 256 entries, and it removes only entries older
        // than the window. Under heavy chat the map can therefore stay above 256 when every entry
        // is recent.
        if (RECENT_LINES.size() > 256) {
            RECENT_LINES.entrySet().removeIf(e -> now - e.getValue() > ECHO_WINDOW);
        }
    }
    
    // ==================== DIALOGUE TEMPLATES ====================
    
    private static final Map<Emotion.CompoundEmotion, String[]> COMPOUND_PHRASES = new EnumMap<>(Emotion.CompoundEmotion.class);
    
    /**
     * Keyed by dominant emotion for fallback step 1 of generateUtterance. A dominant emotion
     * without an entry simply skips that step.
     */
    private static final Map<Emotion, String[]> EMOTION_PHRASES;

    /**
     * Used by sayIntent, by ambient fallback step 2 and, through the MOURN entry, by grieving
     * death reactions. isNarratable reports membership in this map.
     */
    private static final Map<Goal.Type, String[]> ACTIVITY_PHRASES;

    /**
     * generateGreeting chooses among these by relationship: romantic type first, then friend when
     * disposition is above 0.4, hostile below -0.2, and neutral in between.
     */
    private static final String[] GREETINGS_FRIEND;
    private static final String[] GREETINGS_NEUTRAL;
    private static final String[] GREETINGS_HOSTILE;
    private static final String[] GREETINGS_ROMANTIC;

    /**
     * Night pools are only mixed in by greet(). Each has fewer entries than its base pool, so at
     * night the base lines still make up most of the candidates.
     */
    private static final String[] GREETINGS_FRIEND_NIGHT;
    private static final String[] GREETINGS_NEUTRAL_NIGHT;
    private static final String[] GREETINGS_HOSTILE_NIGHT;
    private static final String[] GREETINGS_ROMANTIC_NIGHT;
    
    /**
     * Chosen by generatePersonalityChat: extraversion above 0.7 takes EXTROVERT_IDLE and below 0.3
     * takes INTROVERT_IDLE, both checked before openness and neuroticism.
     */
    private static final String[] INTROVERT_IDLE;
    private static final String[] EXTROVERT_IDLE;

    private static final String[] HIGH_OPENNESS_IDLE;

    private static final String[] HIGH_NEUROTICISM_IDLE;
    /**
     * Used by sayDeathReaction when grieving is false; the grieving case draws from the MOURN
     * activity pool instead.
     */
    private static final String[] COLD_DEATH;

    private static final String[] HEARTBREAK;

    /**
     * sayRejection picks this pool when bitter is true and HEARTBREAK otherwise, always as
     * ordinary speech under the ambient cooldown.
     */
    private static final String[] BITTER_REJECTION;

    /**
     * Only sayThreatNoticed reads this pool, and it always speaks it as important.
     */
    private static final String[] THREAT_ALERT;

    /**
     * speak() uses this pool instead of generateUtterance whenever villager.method_6109() returns
     * true. Those villagers skip the rule table and every fallback step.
     */
    private static final String[] CHILD_PHRASES;

    /**
     * Goal type → the noun phrase filled into the %goal% slot.
     */
    private static final Map<Goal.Type, String> GOAL_NOUN;

    /**
     * Fills %role%. The labour-pride rule also requires the role to be a key here, so roles
     * without a noun never reach that rule's template.
     */
    private static final Map<VillageManager.VillageRole, String> ROLE_NOUN;

    static {
        // Fills every phrase pool once at class load. All arrays are shared by every instance and
        // are only read afterwards in this class.
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.LOVE, new String[]{
            "My heart is so full...", "I feel such warmth today.", "*sighs contentedly*",
            "Everything feels dear to me."
        });
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.SUBMISSION, new String[]{
            "I'd rather not make waves.", "I'll go along with things.", "Best not to rock the boat."
        });
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.AWE, new String[]{
            "I can hardly believe my eyes...", "This is beyond anything I've seen!", "*stares in wonder*"
        });
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.DISAPPROVAL, new String[]{
            "This isn't right...", "I don't approve of this at all.", "Something feels deeply wrong."
        });
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.REMORSE, new String[]{
            "What have I done...", "I regret this so much.", "I wish I could take it back."
        });
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.CONTEMPT, new String[]{
            "It's all beneath me.", "Pathetic, the whole lot.", "*sneers in disdain*"
        });
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.AGGRESSIVENESS, new String[]{
            "I'm ready for a fight!", "Let them try me.", "I'm spoiling for a scrap."
        });
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.OPTIMISM, new String[]{
            "Tomorrow will be even better!", "Good things are coming, I can feel it!", "The future is bright!"
        });
        
        // Generic emotion phrases
        EMOTION_PHRASES = new EnumMap<>(Emotion.class);
        EMOTION_PHRASES.put(Emotion.JOY, new String[]{
            "What a wonderful day!", "Life is beautiful!", "I feel so alive today!",
            "*hums a cheerful tune*", "Everything is going well!", "I love this village!",
            "Today feels special somehow.", "*whistles happily*", "The sun is shining, and so am I!",
            "I couldn't be happier!", "Days like these make it all worth it.", "I feel so grateful."
        });
        EMOTION_PHRASES.put(Emotion.SADNESS, new String[]{
            "*sighs deeply*", "I miss the way things were...", "Why does it hurt so much?",
            "If only things were different...", "*stares at the ground*", "Some days are harder than others.",
            "I feel so empty inside.", "*wipes a tear away*", "The world feels grey today.",
            "I just need some time alone.", "It's hard to keep going sometimes.", "I remember happier times..."
        });
        EMOTION_PHRASES.put(Emotion.FEAR, new String[]{
            "Did you hear that?!", "I don't feel safe...", "I should get inside.",
            "Something's not right...", "*trembles*", "Something's out there...",
            "I have a terrible feeling about this.", "I need to be careful.", "Every shadow seems dangerous.",
            "My heart is pounding...", "I can't stop looking over my shoulder.", "I don't like being out here."
        });
        EMOTION_PHRASES.put(Emotion.ANGER, new String[]{
            "This is unacceptable!", "I've had enough!", "Someone needs to answer for this!",
            "*clenches fists*", "How dare they!", "I won't stand for this!",
            "My blood is boiling!", "This injustice cannot continue!", "I swear, one more thing...",
            "Why does nobody listen?!", "I'm going to do something about this!", "Enough is ENOUGH!"
        });
        EMOTION_PHRASES.put(Emotion.TRUST, new String[]{
            "I believe in us.", "We're stronger together.", "I have faith in our village.",
            "Together we can overcome anything.", "I feel safe here."
        });
        EMOTION_PHRASES.put(Emotion.SURPRISE, new String[]{
            "Oh!", "Well, I never!", "How unexpected!", "What in the world?!",
            "I did NOT see that coming!", "You're full of surprises!", "My goodness!",
            "That caught me off guard!", "Wait, what just happened?", "I can't believe my eyes!"
        });
        EMOTION_PHRASES.put(Emotion.DISGUST, new String[]{
            "How revolting.", "I can't stand this.", "Ugh...", "That's terrible.",
            "Keep that away from me.", "This is beneath us.", "Absolutely disgusting.",
            "I refuse to accept this.", "Have some standards!", "No, just... no."
        });
        EMOTION_PHRASES.put(Emotion.ANTICIPATION, new String[]{
            "Something is about to change, I can feel it.", "I wonder what tomorrow brings.",
            "I'm ready for whatever comes next.", "The future is full of possibility.",
            "I have a good feeling about this.", "Let's see what happens!", "Change is in the air.",
            "I can barely contain my excitement!", "Big things are coming, I know it.",
            "Today feels like the start of something new."
        });
        
        // Activity-based phrases
        ACTIVITY_PHRASES = new EnumMap<>(Goal.Type.class);
        ACTIVITY_PHRASES.put(Goal.Type.FARM, new String[]{
            "Time to tend the crops!", "These plants won't water themselves.",
            "The harvest is looking good this season.", "Farming is honest work.",
            "I love the smell of fresh soil.", "Let's see how the wheat is doing.",
            "A good farmer knows patience.", "Mother nature provides.",
            "These carrots are coming along nicely!", "Back to the fields!"
        });
        ACTIVITY_PHRASES.put(Goal.Type.MINE, new String[]{
            "There's ore down here, I can feel it!", "Mining away!", "Watch out for caves!",
            "I think I see iron!", "A good pickaxe makes all the difference.", "Into the depths we go!",
            "Coal first, then we go deeper.", "Mind the ceiling.", "Every stone tells a story.",
            "Strike the earth!"
        });
        ACTIVITY_PHRASES.put(Goal.Type.CHOP_WOOD, new String[]{
            "These trees won't chop themselves!", "Good wood builds good homes.",
            "The sound of chopping is music to my ears.", "We need lumber for building.",
            "Oak or birch? I prefer oak.", "Careful around the saplings!"
        });
        ACTIVITY_PHRASES.put(Goal.Type.BUILD, new String[]{
            "Building is an art!", "One block at a time.", "This is going to be a fine structure.",
            "The village grows!", "I can see the blueprint in my mind.",
            "Careful measurements, steady hands.", "We're making something beautiful here.",
            "A roof over every head!", "The foundation is the most important part.",
            "Stand back, I'm building!"
        });
        ACTIVITY_PHRASES.put(Goal.Type.FIGHT, new String[]{
            "For the village!", "Stand your ground!", "I won't let them hurt anyone!",
            "Come at me, monster!", "Defend the walls!", "No creature threatens MY home!",
            "Together we fight!", "This is what I trained for!", "Stay behind me!",
            "You picked the wrong village!"
        });
        ACTIVITY_PHRASES.put(Goal.Type.COURT, new String[]{
            "*blushes*", "I wonder if they notice me...", "My heart races whenever they're near.",
            "Should I say something?", "I picked these flowers... for no reason at all.",
            "They have the most beautiful eyes.", "*nervously fixes hair*",
            "Act natural, act natural...", "I think I'm in love...",
            "Every moment together is precious."
        });
        ACTIVITY_PHRASES.put(Goal.Type.EAT, new String[]{
            "I'm so hungry!", "Time for a meal!", "My stomach won't stop growling.",
            "Food first, everything else second.", "A well-fed villager is a happy villager.",
            "Let's see what we have to eat.", "I could eat a whole cow right now."
        });
        ACTIVITY_PHRASES.put(Goal.Type.SLEEP, new String[]{
            "*yawns widely*", "I can barely keep my eyes open...", "Time for bed.",
            "Sleep is a blessing.", "Good night, world.", "Tomorrow is another day.",
            "I need my rest.", "The bed is calling my name.",
            "Just... five... more... *snores*"
        });
        ACTIVITY_PHRASES.put(Goal.Type.EXPLORE, new String[]{
            "I wonder what's over that hill?", "Adventure calls!", "The world is so vast and mysterious.",
            "I've never been this way before!", "Every path leads somewhere interesting.",
            "Let's discover something new!", "The unknown doesn't scare me... much.",
            "Explorers make the best stories!"
        });
        ACTIVITY_PHRASES.put(Goal.Type.SOCIALIZE, new String[]{
            "Have you heard the latest?", "It's been too quiet around here.", "Let's catch up!",
            "I love a good conversation.", "Company makes everything better.",
            "Tell me, how have you been?", "Nothing like good friends.", "We should do this more often!"
        });
        ACTIVITY_PHRASES.put(Goal.Type.TRADE, new String[]{
            "I have a great deal for you!", "Fair trade benefits everyone.",
            "Supply and demand, my friend.", "Let's negotiate!", "I've got quality goods!",
            "A fair price for fair work.", "Business is business.", "I think we can work something out."
        });
        ACTIVITY_PHRASES.put(Goal.Type.GATHER_RESOURCES, new String[]{
            "We need more supplies.", "Resources won't gather themselves!", "A little of this, a little of that.",
            "Stockpiling for the future.", "You can never have too much material.", "Every bit counts!"
        });
        ACTIVITY_PHRASES.put(Goal.Type.FLEE_DANGER, new String[]{
            "RUN! RUN!", "GET TO SAFETY!", "HELP! SOMEONE HELP!", "MONSTERS!", "EVERYONE INSIDE, NOW!",
            "WE HAVE TO GO!", "DON'T LOOK BACK!"
        });
        ACTIVITY_PHRASES.put(Goal.Type.MOURN, new String[]{
            "They were taken too soon...", "I'll never forget them.", "Rest in peace, dear friend.",
            "*weeps quietly*", "The village feels emptier now.", "Why do the good ones leave first?",
            "I wish I could have said goodbye.", "Their memory lives on in us all."
        });
        ACTIVITY_PHRASES.put(Goal.Type.DEFEND_VILLAGE, new String[]{
            "To arms!", "The village must be protected!", "I'll guard this entrance!",
            "Nothing gets past me!", "Stay alert, everyone!", "Patrol the perimeter!",
            "Our village, our rules!", "We will not fall!"
        });
        
        // Greeting phrases based on relationship
        GREETINGS_FRIEND = new String[]{
            "My dear friend! So good to see you!", "Welcome back! I've missed you!",
            "Ah, my favorite visitor!", "You always brighten my day!",
            "I was just thinking about you!", "Friend! Come, come!",
            "The village is better with you here!", "What a wonderful surprise!"
        };
        GREETINGS_NEUTRAL = new String[]{
            "Hello there.", "Greetings, traveler.", "Hmm? Can I help you?",
            "Welcome to our village.", "Good day.", "What brings you here?",
            "Hello.", "Nice to meet you."
        };
        GREETINGS_HOSTILE = new String[]{
            "You again? Stay away from me.", "I haven't forgotten what you did.",
            "Don't come any closer.", "You're not welcome here.", "I have nothing to say to you.",
            "Leave. Now.", "The village would be better without you.", "I don't trust you one bit."
        };
        GREETINGS_ROMANTIC = new String[]{
            "My love! You came to see me!", "There you are! I was looking everywhere!",
            "Darling! My heart sings!", "*blushes and waves*",
            "Every moment apart felt like an eternity.", "You look wonderful today, as always."
        };

        // Night variants: mixed in with the base greetings when the
        // greeting happens at night.
        GREETINGS_FRIEND_NIGHT = new String[]{
            "Out so late, friend? Mind yourself.",
            "Glad to see you, though it's a dark hour to be about.",
            "Past sundown already? The day runs off.",
            "Careful out here after dark, friend."
        };
        GREETINGS_NEUTRAL_NIGHT = new String[]{
            "Late to be wandering. Safe travels.",
            "Evening. Mind the dark.",
            "Out after sundown? Take care."
        };
        GREETINGS_HOSTILE_NIGHT = new String[]{
            "Skulking about after dark, are you?",
            "Night's no hour for the likes of you here."
        };
        GREETINGS_ROMANTIC_NIGHT = new String[]{
            "You came, even at this hour...",
            "Out under the dark, just to see me?"
        };

        // Personality-based idle chat
        INTROVERT_IDLE = new String[]{
            "I prefer my own company.", "Peace and quiet... perfect.", "Sometimes silence says more than words.",
            "I'll be in my corner if you need me.", "*reading quietly*", "The best conversations are with yourself."
        };
        EXTROVERT_IDLE = new String[]{
            "Hey! HEY! Come talk to me!", "Is anyone around? HELLO?", "I need PEOPLE!",
            "Party at my house tonight!", "The more the merrier!", "Let's get everyone together!"
        };
        HIGH_OPENNESS_IDLE = new String[]{
            "I had the strangest dream last night...", "What if we tried something completely different?", "There's a whole world out there to explore!",
            "I love learning new things!", "Creativity is the spice of life!", "Let's think outside the box!"
        };
        HIGH_NEUROTICISM_IDLE = new String[]{
            "I just have this feeling something bad will happen...", "Did I leave the furnace on?", "What if the crops fail?",
            "I worry too much, I know...", "Are the walls thick enough?", "I can't shake this anxiety..."
        };

        /** Said about a death the speaker doesn't grieve. */
        COLD_DEATH = new String[]{
            "I won't pretend to grieve.", "They got what was coming to them.",
            "The village won't miss them. Nor will I.", "*stays silent, unmoved*",
            "Some debts get settled in the end.", "I feel nothing for them."
        };

        /** Reactions to being turned down. */
        HEARTBREAK = new String[]{
            "I thought they cared for me...", "So that's how it is, then.",
            "*looks away, crestfallen*", "I had hoped for more than this.",
            "Maybe I was a fool to dream.", "My heart's heavier than it was this morning."
        };
        BITTER_REJECTION = new String[]{
            "Their loss, not mine.", "Fine. I never needed them anyway.",
            "*scoffs* I'm better off without them.", "Let them find someone else, then.",
            "I won't waste another thought on them."
        };

        /** Alarm lines when a threat is sighted. */
        THREAT_ALERT = new String[]{
            "Something's out there!", "Did you see that?", "Stay sharp — trouble.",
            "We're not alone...", "Something's coming.", "On your guard!"
        };
        
        CHILD_PHRASES = new String[]{
            "I'm hungry...", "I'm bored...", "Watch me!", "Wheee!", "What's that?",
            "When I grow up, I'll be the best!", "I don't wanna sleep yet.", "I found a neat rock!",
            "Is it dinnertime?", "Look how high I can jump!"
        };

        // Only six goal types have a noun. Any rule line containing %goal% is dropped by fill()
        // whenever the current goal is another type or null, so the married rule only speaks
        // during one of these six goals.
        GOAL_NOUN = new EnumMap<>(Goal.Type.class);
        GOAL_NOUN.put(Goal.Type.BUILD, "building");
        GOAL_NOUN.put(Goal.Type.FARM, "field work");
        GOAL_NOUN.put(Goal.Type.MINE, "mining");
        GOAL_NOUN.put(Goal.Type.CHOP_WOOD, "woodcutting");
        GOAL_NOUN.put(Goal.Type.GATHER_RESOURCES, "gathering");
        GOAL_NOUN.put(Goal.Type.CRAFT, "crafting");

        ROLE_NOUN = new EnumMap<>(VillageManager.VillageRole.class);
        ROLE_NOUN.put(VillageManager.VillageRole.FARMER, "farmer");
        ROLE_NOUN.put(VillageManager.VillageRole.MINER, "miner");
        ROLE_NOUN.put(VillageManager.VillageRole.WOODCUTTER, "woodcutter");
        ROLE_NOUN.put(VillageManager.VillageRole.BUILDER, "builder");
        ROLE_NOUN.put(VillageManager.VillageRole.WARRIOR, "guard");
        ROLE_NOUN.put(VillageManager.VillageRole.TRADER, "trader");
        ROLE_NOUN.put(VillageManager.VillageRole.LEADER, "leader");
    }

    // ======================= SPEECH RULES =======================
    //
    // An ordered (most-specific-first) list of context predicates; the
    // first whose condition matches AND whose emit-roll passes picks ONE of
    // its paired lines, and %slot% tokens in that line are resolved against
    // this villager's live state.

    /** Context for one utterance, built by buildQuery. */
    static final class SpeechQuery {
        // --- inner state ---
        Emotion dominant; float dominantIntensity;
        Goal.Type goalType; boolean engaged;
        /**
         * urgentUrgency01 and bestSkillLevel stay 0 when the need or skill is null, which keeps
         * every threshold guard on them false.
         */
        NeedType urgentNeed; float urgentUrgency01;
        SkillType bestSkill; float bestSkillLevel;
        /**
         * marriage stays null when no FamilySystem is given, and hasChildren then stays false.
         */
        FamilySystem.MarriageState marriage; boolean hasChildren;
        float neuroticism;
        // --- identity and grief ---
        String masterTitle; String socialClassTitle; String ideologyMotto;

        /**
         * role is looked up from VillageManager by the villager's method_5667() value, and it
         * stays null for villagers without a role, which empties %role%.
         */
        VillageManager.VillageRole role;
        /**
         * deadName is already normalised by buildQuery so a blank name arrives as null. griefStage
         * is null whenever no PsychologySystem was given, which leaves only the catch-all memory
         * rule able to match.
         */
        PsychologySystem.GriefStage griefStage; String deadName;
        // --- felt state ---
        float loneliness, stress, morale, pride, paranoia;
        // --- world ---
        boolean isDay, raining, thundering, exposedToSky; String biomePath;

        long voiceSeed; // taken from the speaker's UUID
    }

    /**
     * specificity only orders RULES. emitChance is compared with a fresh nextFloat after a line
     * has been filled, so a matching rule with emitChance 0.4 still lets evaluation fall to lower
     * rules 60% of the time.
     */
    private record SpeechRule(
            int specificity,         // higher = checked earlier
            float emitChance,        // how often a valid match actually speaks this turn
            Predicate<SpeechQuery> when,
            String[] lines) {
    }

    /** %slot% resolvers. */
    private interface Slot { String resolve(SpeechQuery q); }

    /**
     * Keys are the token text between two percent signs. Each resolver returns null when its data
     * is absent, and fill() treats null or blank as a reason to drop the whole line. For %tier%,
     * level 0.85 gives master, 0.7 expert, 0.3 skilled and 0 null.
     */
    private static final Map<String, Slot> SLOTS = Map.of(
            "goal", q -> q.goalType != null ? GOAL_NOUN.get(q.goalType) : null,
            "skill", q -> q.bestSkill != null ? q.bestSkill.getDisplayName() : null,
            // Perception: never call a modest skill "master".
            "tier", q -> q.bestSkillLevel > 0 ? (q.bestSkillLevel > 0.8f ? "master" : q.bestSkillLevel > 0.6f ? "expert" : "skilled") : null,
            "title", q -> (q.masterTitle == null || q.masterTitle.isBlank()) ? null : q.masterTitle,
            "class", q -> (q.socialClassTitle == null || q.socialClassTitle.isBlank()) ? null : q.socialClassTitle.toLowerCase(Locale.ROOT),
            "motto", q -> (q.ideologyMotto == null || q.ideologyMotto.isBlank()) ? null : q.ideologyMotto,
            "role", q -> q.role != null ? ROLE_NOUN.get(q.role) : null,
            "deadName", q -> q.deadName == null || q.deadName.isBlank() ? null : q.deadName);

    // ---- CORE (personal operational state) ----
    private static final SpeechRule[] CORE_RULES = {
        // starvation safety valve
        new SpeechRule(100, 0.7f,
            q -> q.urgentNeed == NeedType.HUNGER && q.urgentUrgency01 > 0.85f,
            new String[]{ "I can't keep working, I have to eat.",
                    "My hands are shaking from hunger..." }),
        // deep work — pride while it is actually running
        new SpeechRule(90, 0.6f,
            q -> q.goalType == Goal.Type.BUILD
                    && q.engaged && q.dominant == Emotion.JOY && q.dominantIntensity > 0.5f,
            new String[]{ "There's real satisfaction in this %goal%.",
                    "This %goal% is good, honest work." }),
        // craft referent — being good at what you do
        new SpeechRule(80, 0.6f,
            q -> q.engaged && q.bestSkillLevel > 0.8f
                    && goalMatchesSkill(q.goalType, q.bestSkill),
            new String[]{ "A %tier% %skill% never tires of this." }),
        // social surface on a solitary task
        new SpeechRule(70, 0.6f,
            q -> q.engaged && q.urgentNeed == NeedType.SOCIAL && q.urgentUrgency01 > 0.4f,
            new String[]{ "Working alone again... wish someone would stop by.",
                    "Quiet work — I miss the company." }),
        // married, no children yet
        new SpeechRule(60, 0.5f,
            q -> q.marriage == FamilySystem.MarriageState.MARRIED
                    && !q.hasChildren && q.dominant == Emotion.JOY,
            new String[]{ "Even a hard day's %goal% feels light, married as I am." }),
        // neurotic worrier
        new SpeechRule(50, 0.5f,
            q -> !q.engaged && q.neuroticism > 0.7f && q.dominant == Emotion.FEAR,
            new String[]{ "I should be doing something... why can't I settle?",
                    "My thoughts won't sit still today." })
    };

    // ---- MEMORY (grief) — above identity ----
    // The first three are disjoint by grief stage; the last catches the rest.
    private static final SpeechRule[] MEMORY_RULES = {
        new SpeechRule(78, 0.6f,
            q -> q.deadName != null && (q.griefStage == PsychologySystem.GriefStage.DENIAL
                    || q.griefStage == PsychologySystem.GriefStage.BARGAINING),
            new String[]{ "I keep expecting %deadName% to walk in.",
                    "It still doesn't feel real that %deadName% is gone." }),
        new SpeechRule(77, 0.6f,
            q -> q.deadName != null && q.griefStage == PsychologySystem.GriefStage.DEPRESSION,
            new String[]{ "The quiet without %deadName% is the hardest part.",
                    "I miss %deadName% more than I can say." }),
        new SpeechRule(76, 0.5f,
            q -> q.deadName != null && q.griefStage == PsychologySystem.GriefStage.ACCEPTANCE,
            new String[]{ "I think of %deadName% kindly these days.",
                    "%deadName% would have loved a day like this." }),
        // any grief stage not covered above
        new SpeechRule(75, 0.4f,
            q -> q.deadName != null,
            new String[]{ "I still catch myself looking for %deadName%.",
                    "Funny, the small things that bring %deadName% to mind." })
    };

    // ---- IDENTITY (+ felt state) ----
    private static final SpeechRule[] IDENTITY_RULES = {
        // labour pride — proud to be this role
        new SpeechRule(52, 0.45f,
            q -> q.role != null && q.pride > 0.5f && ROLE_NOUN.containsKey(q.role),
            new String[]{ "Proud to be this village's %role%.",
                    "A good %role% is worth their weight." }),
        // status consciousness (socialClass:  %class% slot)
        new SpeechRule(48, 0.4f,
            q -> q.socialClassTitle != null && !q.socialClassTitle.isBlank() && q.pride > 0.4f,
            new String[]{ "An honest %class%, that's me.",
                    "I know my place: %class%, and content with it." }),
        // ideology (ideologyMotto:  %motto% slot)
        new SpeechRule(44, 0.35f,
            q -> q.ideologyMotto != null && !q.engaged && q.stress < 0.5f,
            new String[]{ "%motto%", "Mark my words. %motto%", "I stand by this: %motto%" }),
        // paranoia, not cowardice
        new SpeechRule(42, 0.4f,
            q -> q.paranoia > 0.6f && !q.engaged,
            new String[]{ "Can't shake the feeling I'm being watched.",
                    "Something's off today. I can feel it." }),
        // contentment filler
        new SpeechRule(40, 0.3f,
            q -> !q.engaged && q.morale > 0.6f && q.loneliness < 0.35f,
            new String[]{ "Good people around here. I'm lucky in that.",
                    "A body could do worse than settle here.",
                    "Quiet life, good neighbours. I'll take it." })
    };

    // ---- WORLD (weather and time of day) ----
    // Low specificity: only surfaces when no other rule has spoken.
    private static final SpeechRule[] WORLD_RULES = {
        new SpeechRule(32, 0.5f,
            q -> q.thundering,
            new String[]{ "That thunder rattles me.", "Best stay clear of the open in this." }),
        new SpeechRule(30, 0.45f,
            q -> q.raining && q.exposedToSky,
            new String[]{ "This rain chills me to the bone.", "Soaked through again.",
                    "Rain's set in for the day." }),
        new SpeechRule(28, 0.4f,
            q -> !q.isDay && q.exposedToSky,
            new String[]{ "I don't like being caught out past dark.", "The night puts me on edge." }),
        new SpeechRule(26, 0.3f,
            q -> q.isDay && !q.raining && q.stress < 0.5f,
            new String[]{ "Fine weather for it.", "A good day to be out and about." })
    };

    /**
     * The selector, pre-sorted most-specific-first.
     */
    private static final List<SpeechRule> RULES;
    static {
        // Concatenates the four tables and sorts them by descending specificity. Because every
        // specificity is distinct, the order becomes 100, 90, 80, the memory rules 78 to 75, then
        // 70, 60, 52, 50, 48, 44, 42, 40, and the world rules 32 to 26. Grief lines therefore
        // interleave with the core rules rather than following the whole core table.
        List<SpeechRule> all = new ArrayList<>();
        Collections.addAll(all, CORE_RULES);
        Collections.addAll(all, MEMORY_RULES);
        Collections.addAll(all, IDENTITY_RULES);
        Collections.addAll(all, WORLD_RULES);
        // List.sort is stable, so any rules that share a specificity keep their table order.
        all.sort(Comparator.comparingInt(SpeechRule::specificity).reversed());
        // List.copyOf returns an unmodifiable list, so RULES cannot be reordered after the check
        // below.
        RULES = List.copyOf(all);
        // self-check the load-time invariant: specificity never rises down the list
        for (int i = 1; i < RULES.size(); i++) {
            // A failure throws during static initialization, which makes the class unusable rather
            // than letting it speak out of order.
            if (RULES.get(i).specificity() > RULES.get(i - 1).specificity()) {
                throw new IllegalStateException("VillagerSpeech.RULES sort failed");
            }
        }
    }

    /** Package-level access to every rule line and slot key. */
    static List<String> allRuleLines() {
        // Returns every template in RULES order with its raw %slot% tokens intact; slotKeys
        // returns the set of tokens fill() can resolve.
        List<String> out = new ArrayList<>();
        for (SpeechRule r : RULES) Collections.addAll(out, r.lines());
        return out;
    }

    static Set<String> slotKeys() { return SLOTS.keySet(); }

    /** Does this goal count as practising this skill? */
    private static boolean goalMatchesSkill(Goal.Type g, SkillType s) {
        // A null goal or skill counts as no match. Only the five craft goals map to a skill, and
        // every other goal type returns false.
        if (g == null || s == null) return false;
        return switch (g) {
            case FARM -> s == SkillType.FARMING;
            case MINE -> s == SkillType.MINING;
            case CHOP_WOOD -> s == SkillType.WOODCUTTING;
            case BUILD -> s == SkillType.BUILDING;
            case CRAFT -> s == SkillType.CRAFTING;
            default -> false;
        };
    }

    /**
     * Snapshots everything the rules read into one SpeechQuery, so each guard is a plain field
     * test. em, needs, skills and pers are dereferenced without checks and must be non-null. goal,
     * family and psych may be null; when psych is null, every psychology float stays 0, which
     * keeps the pride and morale guards false.
     */
    private SpeechQuery buildQuery(class_1646 v,
                                    EmotionState em, Goal goal, NeedSystem needs,
                                    Personality pers, SkillSystem skills,
                                    FamilySystem family, boolean engaged,
                                    PsychologySystem psych, String deadName,
                                    String masterTitle) {
        SpeechQuery q = new SpeechQuery();
        q.dominant = em.getDominantEmotion();
        q.dominantIntensity = q.dominant != null ? em.getIntensity(q.dominant) : 0f;
        q.goalType = goal != null ? goal.getType() : null;
        q.engaged = engaged;
        q.urgentNeed = needs.getMostUrgent();
        q.urgentUrgency01 = q.urgentNeed != null ? needs.getUrgency01(q.urgentNeed) : 0f;
        q.bestSkill = skills.getBestSkill();
        q.bestSkillLevel = q.bestSkill != null ? skills.getLevel(q.bestSkill) : 0f;
        q.marriage = family != null ? family.getMarriageState() : null;
        q.hasChildren = family != null && !family.getChildren().isEmpty();
        q.neuroticism = pers.getNeuroticism();
        // Blank names become null here, so the MEMORY guards, which test only deadName != null,
        // never fire on an empty name.
        q.deadName = (deadName == null || deadName.isBlank()) ? null : deadName;
        q.masterTitle = (masterTitle == null || masterTitle.isBlank()) ? null : masterTitle;
        if (psych != null) {
            q.griefStage = psych.getGriefStage();
            q.loneliness = psych.getLoneliness();
            q.stress = psych.getStress();
            q.morale = psych.getMorale();
            q.pride = psych.getPride();
            q.paranoia = psych.getParanoia();
            PsychologySystem.Ideology ideo = psych.getIdeology();
            q.ideologyMotto = ideo != null ? ideo.motto : null;
        }
        // Role and social class come from global singletons keyed by the villager's method_5667()
        // value rather than from the parameters.
        q.role = VillageManager.getInstance().getRole(v.method_5667());
        SocietySystem.SocialClass sc = SocietySystem.getInstance().getSocialClass(v.method_5667());
        q.socialClassTitle = sc != null ? sc.title : null;
        class_1937 w = v.method_37908();
        // World flags are read from the villager's current world at query time, and exposedToSky
        // is tested at the villager's method_24515() position.
        q.isDay = w.method_8530(); q.raining = w.method_8419(); q.thundering = w.method_8546();
        q.exposedToSky = w.method_8311(v.method_24515());
        q.voiceSeed = v.method_5667().getLeastSignificantBits();
        return q;
    }

    /** First matching rule (most-specific-first) that passes its emit-roll. */
    String evaluateRules(SpeechQuery q) {
        // Walks RULES in descending specificity. A matching rule picks one random line first;
        // fill() may then drop it for a missing slot, and the emit roll may drop it after that.
        // Either drop moves on to the next rule. For example, hunger urgency 0.9 matches rule 100,
        // but 30% of the time the roll fails and a lower rule, or finally null, results.
        for (SpeechRule rule : RULES) {
            if (!rule.when().test(q)) continue;
            String line = fill(rule.lines()[random.nextInt(rule.lines().length)], q);
            if (line != null && random.nextFloat() < rule.emitChance()) return line;
        }
        return null;
    }

    /** Resolve %slot% tokens; a missing slot kills the template, caller tries lower specificity. */
    private String fill(String template, SpeechQuery q) {
        // A template with no percent sign is returned as it is, without building a new string.
        if (template.indexOf('%') < 0) return template;
        StringBuilder out = new StringBuilder(template.length() + 16);
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c != '%') { out.append(c); i++; continue; }
            // Each token runs from one percent sign to the next; starting the search at i + 1
            // keeps the opening sign from matching itself.
            int end = template.indexOf('%', i + 1);
            // An unpaired trailing percent sign is kept literally, together with everything after
            // it.
            if (end < 0) { out.append(template, i, template.length()); break; }
            String token = template.substring(i + 1, end);
            Slot slot = SLOTS.get(token);
            // An unknown token drops the line just as a missing value does. For example, "A %tier%
            // %skill% never tires of this." with level 0.85 becomes "A master " plus the skill's
            // display name plus " never tires of this.".
            if (slot == null) return null;
            String v = slot.resolve(q);
            if (v == null || v.isBlank()) return null;
            out.append(v);
            i = end + 1;
        }
        return out.toString();
    }
    
    /**
     * Update speech cooldown
     */
    public void tick() {
        // Both cooldowns drop by one per call and stop at zero. Nothing else lowers them, so a
        // villager that has spoken stays silent until tick() has run enough times.
        if (cooldownTicks > 0) {
            cooldownTicks--;
        }
        if (importantCooldownTicks > 0) {
            importantCooldownTicks--;
        }
    }

    /**
     * True when this villager is free to speak BY COOLDOWN (the shared
     * echo window is a separate check that can still drop the utterance).
     */
    public boolean readyToSpeak() {
        // Checks only the ambient cooldown, so a false result does not block important say()
        // calls, which use importantCooldownTicks instead.
        return cooldownTicks <= 0;
    }

    /** The cooldown decision, independent of any world. */
    static boolean speechBlocked(boolean important, int idleCooldown, int importantCooldown) {
        // Static and free of world access, so the gate can be evaluated with plain numbers. An
        // important line with idle 120 and important 0 returns false and lets an alarm through; a
        // non-important line with idle 0 returns false whatever the important cooldown is.
        return important ? importantCooldown > 0 : idleCooldown > 0;
    }

    /**
     * True if the goal has an activity phrase set (see sayIntent).
     */
    public static boolean isNarratable(Goal.Type type) {
        // Exactly the goal types for which sayIntent can find a pool; for any other type sayIntent
        // returns false without speaking.
        return ACTIVITY_PHRASES.containsKey(type);
    }

    /**
     * Try to say something
     */
    public boolean say(class_1646 villager, String text, EmotionState emotions) {
        // Ordinary speech: gated by the ambient cooldown and shown with SOCIAL bubble priority.
        return say(villager, text, emotions, false);
    }

    /**
     * @param important reactions to real events (a death, a sighted
     *                  threat) — allowed through their OWN short
     *                  cooldown instead of the ambient one.
     */
    public boolean say(class_1646 villager, String text, EmotionState emotions, boolean important) {
        // Cooldown and empty text are checked before any world access, then the method_6113()
        // state, freshness and the listener check. Only a line that passes all of them is shown,
        // voiced and recorded. Because recording comes after the listener check, a line nobody
        // could hear stays out of the echo memory and can be tried again.
        if (speechBlocked(important, cooldownTicks, importantCooldownTicks)) return false;
        if (text == null || text.isEmpty()) return false;

        // A world that is not a class_3218 returns false with no state changed.
        if (villager.method_37908() instanceof class_3218 serverWorld) {
            if (villager.method_6113()) return false;
            long now = serverWorld.method_8510();
            if (!lineIsFresh(text, now)) {
                return false;
            }

            if (!hasNearbyListener(serverWorld, villager)) {
                return false;
            }

            // Important lines get DRAMA priority and ordinary ones SOCIAL.
            broadcastSpeech(serverWorld, villager, text, important ? SpeechBubbles.Priority.DRAMA : SpeechBubbles.Priority.SOCIAL);
            showEmotionParticles(serverWorld, villager, emotions);
            playVoice(serverWorld, villager, emotions);
            markLine(text, now);

            if (important) {
                // The important cooldown always resets to 30. The ambient one is only raised: an
                // idle cooldown at 20 becomes 80, while one at 250 stays at 250.
                importantCooldownTicks = IMPORTANT_COOLDOWN;
                // Don't let an important line be immediately followed by
                // ambient chat either — keep at least the ambient floor.
                cooldownTicks = Math.max(cooldownTicks, SPEECH_COOLDOWN_MIN);
            } else {
                cooldownTicks = SPEECH_COOLDOWN_MIN + random.nextInt(SPEECH_COOLDOWN_MAX - SPEECH_COOLDOWN_MIN);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Say something based on current intent
     */
    public boolean sayIntent(class_1646 villager, Goal.Type goalType, EmotionState emotions) {
        // Picks uniformly from the goal's activity pool and goes through ordinary say(), so it
        // obeys the ambient cooldown and echo checks. An unmapped goal type, including null,
        // returns false.
        String[] phrases = ACTIVITY_PHRASES.get(goalType);
        if (phrases == null || phrases.length == 0) return false;
        
        String phrase = phrases[random.nextInt(phrases.length)];
        return say(villager, phrase, emotions);
    }

    /**
     * A real death has happened. Allowed through cooldown the way all
     * important reactions are.
     */
    public boolean sayDeathReaction(class_1646 villager, boolean grieving, EmotionState emotions) {
        // Grieving draws from the MOURN activity pool, otherwise COLD_DEATH. Both are spoken as
        // important, so they bypass the ambient cooldown.
        String[] pool = grieving ? ACTIVITY_PHRASES.get(Goal.Type.MOURN) : COLD_DEATH;
        if (pool == null || pool.length == 0) return false;
        return say(villager, pool[random.nextInt(pool.length)], emotions, true);
    }

    /**
     * A real rejection just happened to this villager — heartbroken or
     * bitter words, spoken as ordinary (not important) speech.
     */
    public boolean sayRejection(class_1646 villager, boolean bitter, EmotionState emotions) {
        String[] pool = bitter ? BITTER_REJECTION : HEARTBREAK;
        // Goes through ordinary say(), so a rejection line is dropped, not queued, while the
        // ambient cooldown runs.
        return say(villager, pool[random.nextInt(pool.length)], emotions);
    }

    /** A real hostile was sighted — alarm line, important by definition. */
    public boolean sayThreatNoticed(class_1646 villager, EmotionState emotions) {
        // As important speech, the alarm is blocked only by the 30-tick important cooldown, never
        // by ambient chat.
        return say(villager, THREAT_ALERT[random.nextInt(THREAT_ALERT.length)], emotions, true);
    }
    
    /**
     * Speak based on internal state. {@code engaged} says whether the
     * villager's current goal came from an actual reason or just the
     * wander fallback.
     *
     * @param deadName   name of someone this villager is grieving, or null.
     * @param masterTitle this villager's master title, or null
     *                   if not a master.
     */
    public void speak(class_1646 villager, EmotionState emotions, Goal currentGoal,
                      NeedSystem needs, Personality personality,
                      SkillSystem skills, FamilySystem family,
                      boolean engaged, String groundedState, PsychologySystem psych,
                      String deadName, String masterTitle) {
        // Only the ambient cooldown gates ambient chat; the important cooldown is not consulted
        // here.
        if (cooldownTicks > 0) return;
        if (villager.method_6113()) return;
        
        if (villager.method_37908() instanceof class_3218 serverWorld) {
            // Emotion intensifies expression — a furious villager talks far
            // more often than a flat one. Scaled by the config frequency.
            float speechChance = (0.0018f + personality.getExtraversion() * 0.006f)
                    * (float) SapienceConfig.get().speechFrequency;
            // With extraversion 0.5 and speechFrequency 1.0, the chance is 0.0018 + 0.003 = 0.0048
            // per call. Overall intensity above 0.5 lifts it to 0.012, and a distressed villager's
            // multiplier then brings it to 0.036. The result is not capped, so a large frequency
            // can push it past 1.
            if (emotions.getOverallIntensity() > 0.5f) speechChance *= 2.5f;
            if (emotions.isDistressed()) speechChance *= 3.0f;

            // The random roll runs before the player scan, so most calls return without looping
            // over players.
            if (random.nextFloat() > speechChance) return;
            if (!hasNearbyListener(serverWorld, villager)) return;

            String utterance;
            // The method_6109() branch replaces the whole generation chain with a uniform pick
            // from CHILD_PHRASES.
            if (villager.method_6109()) {
                utterance = CHILD_PHRASES[random.nextInt(CHILD_PHRASES.length)];
            } else {
                utterance = generateUtterance(villager, emotions, currentGoal, needs, personality, skills, family, engaged, groundedState, psych, deadName, masterTitle);
            }

            // null means there was nothing to say.
            if (utterance == null) return;
            // Freshness is checked after generation, so a stale line wastes the turn without
            // setting the cooldown, and the next eligible call rolls again.
            long now = serverWorld.method_8510();
            if (!lineIsFresh(utterance, now)) return;

            broadcastSpeech(serverWorld, villager, utterance, SpeechBubbles.Priority.AMBIENT);
            showEmotionParticles(serverWorld, villager, emotions);
            playVoice(serverWorld, villager, emotions);
            markLine(utterance, now);

            // Ambient chat always resets the cooldown to a fresh 80..299, unlike the important
            // path in say(), which only raises it.
            cooldownTicks = SPEECH_COOLDOWN_MIN + random.nextInt(SPEECH_COOLDOWN_MAX - SPEECH_COOLDOWN_MIN);
        }
    }
    
    /**
     * Generate an utterance: first the rule table, then the ordered
     * fallback below, which ends in personality chat.
     */
    private String generateUtterance(class_1646 villager, EmotionState emotions, Goal currentGoal,
                                     NeedSystem needs, Personality personality,
                                     SkillSystem skills, FamilySystem family,
                                     boolean engaged, String groundedState, PsychologySystem psych,
                                     String deadName, String masterTitle) {
        // The rule table gets the first chance. Only a null from every rule moves on to the
        // numbered fallback, and each fallback step that fails its roll or condition passes to the
        // next.
        String ruled = evaluateRules(
                buildQuery(villager, emotions, currentGoal, needs, personality, skills, family, engaged, psych, deadName, masterTitle));
        if (ruled != null) return ruled;
        // 0. Compound emotion, half the time when there is one.
        Emotion.CompoundEmotion compound = emotions.getCompoundEmotion();
        // When a compound emotion with a phrase pool is present, half of the calls stop here;
        // compound emotions without a pool fall through.
        if (compound != null && random.nextFloat() < 0.5f) {
            String[] phrases = COMPOUND_PHRASES.get(compound);
            if (phrases != null) {
                return phrases[random.nextInt(phrases.length)];
            }
        }
        
        // 1. Strong emotion speaks for the villager when it has an existing voice.
        Emotion dominant = emotions.getDominantEmotion();
        // Needs intensity above 0.5 and then a 70% roll, so even a strong emotion leaves 30% of
        // calls to the later steps.
        if (dominant != null && emotions.getIntensity(dominant) > 0.5f) {
            String[] phrases = EMOTION_PHRASES.get(dominant);
            if (phrases != null && random.nextFloat() < 0.7f) {
                return phrases[random.nextInt(phrases.length)];
            }
        }
        
        // 2. Current activity — ONLY when there is a real reason behind it.
        if (engaged && currentGoal != null && random.nextFloat() < 0.6f) {
            // Only engaged villagers narrate their goal, at 60%, so a wander-fallback goal never
            // reaches the activity pools here.
            String[] phrases = ACTIVITY_PHRASES.get(currentGoal.getType());
            if (phrases != null) {
                return phrases[random.nextInt(phrases.length)];
            }
        }
        
        // 3. Urgent need.
        NeedType urgent = needs.getMostUrgent();
        // Once a need passes 0.6 this step always returns, so steps 4 to 6 run only when no need
        // is that urgent.
        if (urgent != null && needs.getUrgency(urgent) > 0.6f) {
            return generateNeedSpeech(urgent);
        }

        // 4. Occasional pride in the best skill.
        if (random.nextFloat() < 0.12f) {
            SkillType best = skills.getBestSkill();
            // The best skill must exceed 0.5. generateSkillPride then calls a level up to 0.6
            // skilled, up to 0.8 expert, and anything higher master.
            if (skills.getLevel(best) > 0.5f) {
                return generateSkillPride(best, skills.getLevel(best));
            }
        }

        // 5. Family — only when this villager has family data.
        if (family != null && random.nextFloat() < 0.18f) {
            // Reached only when family is non-null and the 18% roll passes. Otherwise
            // generatePersonalityChat always returns a line, so the fallback chain ends with text.
            return generateFamilySpeech(family);
        }

        // 6. Personality-flavoured idle chat.
        return generatePersonalityChat(personality);
    }
    
    private String generateNeedSpeech(NeedType need) {
        // A switch expression with no default must list every NeedType constant to compile, so
        // adding a need means adding its lines here.
        return switch (need) {
            case HUNGER -> pick("I'm starving!", "Need food... now.", "My stomach is eating itself.", "When was the last time I ate?", "Food... please...");
            case REST -> pick("I can't... keep... eyes... open...", "I desperately need sleep.", "Running on empty here.", "Is it bedtime yet?");
            case SAFETY -> pick("This place isn't safe.", "We need better defenses.", "I keep looking over my shoulder.", "Someone help, I'm scared.");
            case SOCIAL -> pick("It's so lonely...", "Does anyone want to talk?", "I miss having friends around.", "Hello? Anyone out there?");
            case PURPOSE -> pick("I need something meaningful to do.", "What's my purpose?", "I feel so useless right now.", "Give me a task, anything!");
            case COMFORT -> pick("I wish I had a warm bed.", "This place is uncomfortable.", "Home sweet home... if only I had one.", "I need shelter.");
            case CURIOSITY -> pick("There MUST be more to discover!", "I'm bored out of my mind.", "The same routine every day...", "I need an adventure!");
        };
    }
    
    private String generateSkillPride(SkillType skill, float level) {
        // Uses the same 0.6 and 0.8 cutoffs as the %tier% slot, so both paths name a level the
        // same way. Skills without a case get a generic line with no tier.
        String tier = level > 0.8f ? "master" : (level > 0.6f ? "expert" : "skilled");
        return switch (skill) {
            case FARMING -> "I'm quite the " + tier + " farmer, if I do say so myself!";
            case MINING -> "These mines hold no secrets from a " + tier + " miner like me!";
            case COMBAT -> "I've become a " + tier + " warrior through many battles.";
            case BUILDING -> "As a " + tier + " builder, I take pride in every structure.";
            case WOODCUTTING -> "Nobody chops wood like this " + tier + " lumberjack!";
            case TRADING -> "As a " + tier + " trader, I always get the best deals.";
            case COOKING -> "My cooking has reached " + tier + " level! Taste for yourself!";
            default -> "I've been practicing hard and it shows!";
        };
    }
    
    private String generateFamilySpeech(FamilySystem family) {
        // COURTING, ENGAGED and MARRIED have their own pools, and married villagers split on
        // whether getChildren() is empty. Any other state gets the single-villager lines.
        return switch (family.getMarriageState()) {
            case COURTING -> pick("I think I'm falling in love...", "They're so wonderful.", "*daydreams about someone special*", "My heart belongs to another.");
            case ENGAGED -> pick("We're getting married!", "I can't wait for the wedding!", "I'm the happiest villager alive!", "Have you heard? I'm engaged!");
            case MARRIED -> {
                if (family.getChildren().isEmpty()) {
                    yield pick("Married life is wonderful.", "I love coming home to my partner.", "We're thinking about starting a family.", "My spouse is my everything.");
                } else {
                    yield pick("The children are growing so fast!", "Being a parent is exhausting but worth it.", "I'd do anything for my family.", "My kids make me so proud!", "Family is everything.", "Home is where my family is.");
                }
            }
            default -> pick("Maybe someday I'll find someone special.", "Love will find me when the time is right.", "I see couples and wonder...");
        };
    }
    
    private String generatePersonalityChat(Personality p) {
        // Tests run in order and the first match wins. A villager with extraversion 0.8 and
        // neuroticism 0.9 gets extrovert lines, and neuroticism only matters when extraversion is
        // between 0.3 and 0.7 and openness is at most 0.7; anyone else gets the generic list.
        if (p.getExtraversion() > 0.7f) return pick(EXTROVERT_IDLE);
        if (p.getExtraversion() < 0.3f) return pick(INTROVERT_IDLE);
        if (p.getOpenness() > 0.7f) return pick(HIGH_OPENNESS_IDLE);
        if (p.getNeuroticism() > 0.7f) return pick(HIGH_NEUROTICISM_IDLE);
        // Generic but not template-y
        return pick("...", "Hmm.", "Nice weather.", "Another day in the village.", "I wonder what's for dinner.", "Life goes on.",
                "Things could be worse.", "Things could be better, too.");
    }
    
    /**
     * Generate a greeting.
     *
     * @param atNight fold in the night variants.
     */
    public String generateGreeting(Relationship relationship, Personality personality,
                                   boolean atNight) {
        // A null relationship or familiarity below 0.1 counts as a first meeting, and this takes
        // priority even over a romantic type.
        if (relationship == null || relationship.getFamiliarity() < 0.1f) {
            // First time meeting
            return greet(GREETINGS_NEUTRAL, GREETINGS_NEUTRAL_NIGHT, atNight);
        }

        // Romantic partners skip the disposition check entirely.
        if (relationship.getType() == Relationship.Type.ROMANTIC_PARTNER) {
            return greet(GREETINGS_ROMANTIC, GREETINGS_ROMANTIC_NIGHT, atNight);
        }

        float disposition = relationship.getOverallDisposition();
        // Disposition 0.5 greets as a friend and -0.3 as hostile. Exactly 0.4, exactly -0.2 and
        // everything between them greet as neutral, because both comparisons are strict.
        if (disposition > 0.4f) {
            return greet(GREETINGS_FRIEND, GREETINGS_FRIEND_NIGHT, atNight);
        } else if (disposition < -0.2f) {
            return greet(GREETINGS_HOSTILE, GREETINGS_HOSTILE_NIGHT, atNight);
        } else {
            return greet(GREETINGS_NEUTRAL, GREETINGS_NEUTRAL_NIGHT, atNight);
        }
    }

    /** The base greeting, sometimes dusked up with a night variant. */
    private String greet(String[] base, String[] nightExtra, boolean atNight) {
        if (!atNight || nightExtra == null || nightExtra.length == 0) return pick(base);
        int i = random.nextInt(base.length + nightExtra.length);
        return i < base.length ? base[i] : nightExtra[i - base.length];
    }

    public String generateRecognition(Relationship relationship, Personality personality, String playerName, boolean atNight) {
        // relationship is dereferenced with no null check, so callers must supply one, and there
        // is no familiarity or romantic branch. The 0.4 and -0.2 cutoffs match generateGreeting.
        // Only the friendly and neutral lines include playerName, and only the friendly branch has
        // night variants.
        float d = relationship.getOverallDisposition();
        if (d > 0.4f) {
            return atNight ? pick(playerName + "! Out so late?", "Even at this hour, good to see you, " + playerName + ".", "It's been too long, " + playerName + ". Mind the dark out there.")
                    : pick(playerName + "! You came back!", "It's been too long, " + playerName + ".", "There you are. I'd started to wonder where you'd gone.", "Welcome back, friend. Good to see you again.");
        }
        if (d < -0.2f) return pick("You're back. I haven't forgotten.", "Didn't expect to see you again.", "So you've returned. Keep your distance.");
        return pick(playerName + ", wasn't it? It's been a while.", "I remember you. It's been some time.", "Back again, after all this time.");
    }
    
    // --- Helpers ---

    private void broadcastSpeech(class_3218 world, class_1646 villager, String text, SpeechBubbles.Priority priority) {
        int duration = Math.max(60, Math.min(170, 45 + text.length() * 3));
        SpeechBubbles.show(world, villager, text, duration, priority);
    }
    
    private boolean hasNearbyListener(class_3218 world, class_1646 villager) {
        // Returns true at the first player from method_18456() whose method_5739 value to the
        // villager is strictly below the configured speechRadius. With no players the loop never
        // runs and nothing can be said.
        double radius = SapienceConfig.get().speechRadius;
        for (class_3222 player : world.method_18456()) {
            if (player.method_5739(villager) < radius) return true;
        }
        return false;
    }
    
    public void showEmotionParticles(class_3218 world, class_1646 villager, EmotionState emotions) {
        Emotion dominant = emotions.getDominantEmotion();
        // Below 0.55 intensity nothing is spawned. playVoice uses a lower 0.45 threshold, so
        // intensity 0.5 shifts the voice pitch without showing particles.
        if (dominant == null || emotions.getIntensity(dominant) < 0.55f) return;

        double x = villager.method_23317();
        // The spawn point sits 0.3 above the villager's y plus its method_17682() value.
        double y = villager.method_23318() + villager.method_17682() + 0.3;
        double z = villager.method_23321();

        // Only some emotions have a particle; the rest show nothing.
        class_2394 p = switch (dominant) {
            case JOY -> class_2398.field_11211;
            case TRUST -> class_2398.field_11201;
            case ANGER, DISGUST -> class_2398.field_11231;
            case SADNESS -> class_2398.field_18306;
            default -> null;
        };
        if (p != null) {
            // Intensity above 0.8 doubles the count from one to two. The 0.2 spreads and the final
            // 0.0 are passed unchanged to method_65096.
            int count = emotions.getIntensity(dominant) > 0.8f ? 2 : 1;
            world.method_65096(p, x, y, z, count, 0.2, 0.2, 0.2, 0.0);
        }
    }
    
    private String pick(String... options) {
        // nextInt(0) throws, so this relies on callers passing at least one option, which every
        // call in this class does.
        return options[random.nextInt(options.length)];
    }
    
    /**
     * Synthesizes the emotional state into a vocalized sound.
     * Uses PITCH to simulate prosody (emotional tone).
     */
    public void playVoice(class_3218 world, class_1646 villager, EmotionState emotions) {
        // 1. Emotional Prosody: Shift pitch based on dominant emotion and intensity
        Emotion dominant = emotions.getDominantEmotion();
        // Intensity is 0 when no emotion dominates, which keeps the pitch shift at zero and the
        // default sound.
        float intensity = dominant != null ? emotions.getIntensity(dominant) : 0f;
        
        float pitchShift = 0.0f;
        class_3414 sound = class_3417.field_15175;

        // JOY at 0.8 shifts the pitch by +0.176 and swaps the sound, while FEAR at 0.8 shifts it
        // by -0.224. Intensity at or below 0.45 keeps a zero shift and the default sound.
        if (dominant != null && intensity > 0.45f) {
            switch (dominant) {
                case JOY, TRUST, ANTICIPATION -> {
                    pitchShift = 0.22f * intensity;      // Higher pitch for joy
                    sound = class_3417.field_14815;
                }
                case ANGER, DISGUST -> {
                    pitchShift = -0.2f * intensity;      // Lower, grittier pitch
                    sound = class_3417.field_15008;
                }
                case SADNESS, FEAR -> {
                    pitchShift = -0.28f * intensity;     // Very low, quiet pitch
                    sound = class_3417.field_15008;
                }
                case SURPRISE -> {
                    pitchShift = 0.3f * intensity;       // Sharp, high pitch
                    sound = class_3417.field_14815;
                }
                default -> {
                    sound = class_3417.field_15175;
                }
            }
        }

        // 2. Timbre: Every agent has a unique offset based on their UUID.
        // Range: -0.1 to +0.1 around a base pitch of 1.0
        float timbre = ((villager.method_5667().hashCode() & 0xff) / 255.0f - 0.5f) * 0.2f;

        // The timbre depends only on the hash of method_5667(), so it is the same on every call
        // for one villager. Hash byte 255 gives (1.0 - 0.5) * 0.2 = +0.1; with SURPRISE at 1.0 the
        // total is 1.0 + 0.3 + 0.1 = 1.4. With intensity at most 1 the sum stays between 0.62 and
        // 1.4, inside the clamp.
        float finalPitch = Math.max(0.6f, Math.min(1.6f, 1.0f + pitchShift + timbre));

        world.method_43128(null, villager.method_23317(), villager.method_23318(), villager.method_23321(), 
                       sound, class_3419.field_15254, 0.9f, finalPitch);
    }
}
