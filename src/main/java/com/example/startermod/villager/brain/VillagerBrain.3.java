/*
 * Turns a villager's perceptions and internal state into feelings, memories, speech lines and
 * actions, holding one instance of each subsystem and passing work between them. initialize()
 * seeds home and birthplace memories, items, a village role, a name, soldier duty and spawn
 * clearing, then sets the initialized flag. processStimuli() sends every perceived stimulus
 * through emotional appraisal, memory, threat, gaze, speech, combat and location memory steps. It
 * then updates a per-source habituation map and a threat-distance trend that both carry over
 * between scans. introspect(), observationLine() and playerHistoryLine() build spoken lines from
 * the same state and share one Random.
 */
package com.example.startermod.villager.brain;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.VillagerNames;
import com.example.startermod.villager.building.Blueprint;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionEngine;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.perception.StimulusType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.village.VillageManager;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;

/**
 * The cognitive core of a sapient villager — coordinates its systems:
 * personality, emotions, memory, social network, perception, inventory,
 * combat, gathering, family, military, psychology and speech.
 */
public class VillagerBrain {

    /**
     * The villager this brain drives; every world, position and identity lookup in the class goes
     * through it.
     */
    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    /**
     * Private because only this class calls the engine, for stimulus appraisal and emotional
     * contagion.
     */
    private final EmotionEngine emotionEngine;
    final MemoryBank memoryBank;
    final SocialNetwork socialNetwork;
    final PerceptionSystem perception;
    final VillagerInventory inventory;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem familySystem;
    private final MilitarySystem militarySystem;
    final PsychologySystem psychologySystem;
    private final VillagerSpeech speech;

    /**
     * Set only as the last step of initialize(), so it stays false if an earlier step throws.
     */
    private boolean initialized = false;
    /**
     * Stores the nearest threat distance value from the previous scan; -1 means no threat was seen
     * then, which appraiseThreatTrend reads as nothing to compare against and nothing to be
     * relieved about.
     */
    private double lastThreatDist = -1.0;
    private final Random rng;
    private String villagerName;
    /**
     * A brief look-at target and its countdown; new glances are refused while the countdown is
     * above zero, so only one glance runs at a time.
     */
    private class_243 transientGazePoint;
    private int transientGazeTicks;
    private String lastSetPlainName = null;
    /**
     * When true, applyName returns at once, so a player-given name is never replaced by the
     * generated one.
     */
    private boolean playerNamed = false;

    /** An inner-thought line reflecting the villager's current state, or null if nothing comes to mind. */
    private String introspect() {
        // The name is used only in one musing line; a blank name counts as no name.
        String name = villagerName != null && !villagerName.isBlank() ? villagerName : null;
        // hp is the ratio of the two villager values; below 0.4 the fear lines win over every
        // other branch, because the checks run in priority order and the first match returns.
        float hp = villager.method_6032() / villager.method_6063();
        if (hp < 0.4f) return pick("I don't want to die...", "Am I going to make it through this?",
                "I can feel how fragile I am.", "Please... not yet.");
        if (psychologySystem.isGrieving()) {
            // Name whom it's actually about, when we can — makes the sorrow feel real.
            String lost = strongestNamedDead();
            if (lost != null) return pick("I still expect to see " + lost + ".", "Why did " + lost + " have to go?",
                    lost + "... I keep replaying it in my head.", "Part of me is still waiting for " + lost + " to walk back in.");
            return pick("I still expect to see them.", "Why does it hurt this much?", "They're really gone, aren't they?",
                    "I keep replaying it in my head.");
        }
        // Loneliness above 0.5 and stress above 0.7 are checked only when the villager is not
        // badly hurt and not grieving.
        if (psychologySystem.getLoneliness() > 0.5f) return pick("Does anyone even know I exist?",
                "I'm so alone out here.", "I'd give anything for a friend.", "Is anyone listening?");
        if (psychologySystem.getStress() > 0.7f) return pick("I can't keep doing this.", "It never stops...",
                "I'm so tired of being afraid.");
        if (familySystem.isMarried() && !familySystem.getChildren().isEmpty())
            return pick("My family is everything to me.", "I'd do anything to keep them safe.", "I have something to live for now.");
        // A dominant emotion speaks only above 0.5 intensity, so mild moods fall through to the
        // random musing.
        Emotion dom = emotionState.getDominantEmotion();
        if (dom != null && emotionState.getIntensity(dom) > 0.5f)
            return "Why do I feel so " + dom.adjective() + "?";
        // Idle curiosity / musing — named villagers wonder about their own existence and identity.
        if (rng.nextFloat() < 0.22f) {
            // Picked on about 22% of calls that reach this point; on the rest the method returns
            // null and the villager has no thought.
            return pick("Sometimes I wonder why I'm here at all.", "Another day. But for what?",
                    "Is this... all there is?", name != null ? "I am " + name + ". I think. I feel. I'm real... aren't I?" : "I think. I feel. I'm real... aren't I?",
                    "Do you ever feel like something is watching all of us?", "I had the strangest dream. Or was it a memory?",
                    "How long have I been here? It all blurs together.");
        }
        return null;
    }

    /**
     * An idle/observation line that reacts to the player. When the player has past interactions
     * (gifts, saves, hostility) it may recall them — favorably or not, per current disposition. Otherwise a
     * curiosity / warmth / unease line.
     */
    private String observationLine(UUID watcherId, float disposition) {
        // Recalled history is used on about 45% of calls when it exists; otherwise the disposition
        // thresholds choose the tone.
        String history = playerHistoryLine(watcherId);
        // Recalling a shared past with the player — lean on it when we have it.
        if (history != null && rng.nextFloat() < 0.45f) return history;
        // Above 0.3 the villager is warm and below -0.2 it is hostile; values from -0.2 to 0.3
        // fall through to the neutral or eerie lines.
        if (disposition > 0.3f) return pick("Oh — it's you. Watching over me?", "I don't mind you watching, friend.",
                "You're always around, aren't you? I'm glad.");
        if (disposition < -0.2f) return pick("Stop watching me.", "I know what you are.", "Leave me be.", "What do you want from me?");
        String[] base = {"...why are you watching me?", "You've been staring for a while now.", "Can I... help you?", "I can feel you watching.", "What are you?"};
        // High neuroticism (over 0.6) or high openness (over 0.7) gives an even chance of an eerie
        // line in place of a neutral one.
        if (personality.getNeuroticism() > 0.6f || personality.getOpenness() > 0.7f) {
            String[] eerie = {"I can feel you there. Always watching.", "Are you... real?", "You're not from here, are you?", "Why do you keep watching me?"};
            return rng.nextFloat() < 0.5f ? pick(eerie) : pick(base);
        }
        return pick(base);
    }

    /** If the villager remembers something specific about this player, recall it in-character. null if no history. */
    private String playerHistoryLine(UUID playerId) {
        // bestScore starts at 0, so a memory is chosen only if intensity times strength is above
        // zero. For example, 0.8 × 0.5 = 0.4 beats 0.3 × 0.9 = 0.27.
        Memory best = null; float bestScore = 0f;
        for (Memory m : memoryBank.recallAboutEntity(playerId)) {
            if (m.getDescription().startsWith("heard: ")) continue; // hearsay, not their own history with this player
            float score = m.getEmotionalIntensity() * m.getStrength();
            if (score > bestScore) { bestScore = score; best = m; }
        }
        if (best == null) return null;
        String d = best.getDescription();
        Relationship rel = socialNetwork.get(playerId);
        // A missing relationship counts as not hostile, so betrayal and attack memories then get
        // the forgiving line.
        boolean hostileNow = rel != null && rel.getOverallDisposition() < 0;
        // The substring checks run in this order, so a description that matches several keywords
        // gets the first matching line; descriptions with none of them give null.
        if (d.contains("saved_me_when_starving")) return "You fed me when I was starving. I'll never forget that.";
        if (d.contains("received_gift") || d.contains("gift")) return "You were kind to me once. I remember.";
        if (d.contains("betrayed")) return hostileNow ? "You betrayed me. I haven't forgotten." : "We had our reckoning, you and I. But it's behind us now.";
        if (d.contains("attacked")) return hostileNow ? "You hurt me before. I remember your face." : "You hurt me once. I've chosen to let it go.";
        return null;
    }

    /**
     * Each call uses one draw from the shared rng. An empty array would make nextInt throw
     * IllegalArgumentException, so every caller passes at least one option.
     */
    private String pick(String... options) { return options[rng.nextInt(options.length)]; }

    /** Lingering loneliness slowly erodes sociability, and a poignant memory nearby
     *  washes over them emotionally. */
    private void updateEmotionalLife() {
        boolean hasCloseFriend = !socialNetwork.getFriends().isEmpty();
        // Having at least one friend is the only social input to loneliness here.
        psychologySystem.updateLoneliness(hasCloseFriend);
        // Each call above 0.6 loneliness lowers the third personality trait by 0.002, so the
        // change builds up only over many repeated calls.
        if (psychologySystem.getLoneliness() > 0.6f) personality.drift(0, 0, -0.002f, 0, 0); // gradual withdrawal
        // A memory within 8.0 of the villager with an emotional tag re-triggers that emotion at
        // 30% of its stored intensity; 0.5 intensity gives 0.15.
        Memory near = memoryBank.getStrongestMemoryNear(villager.method_24515(), 8.0);
        if (near != null && near.getEmotionalTag() != null)
            emotionState.trigger(near.getEmotionalTag(), near.getEmotionalIntensity() * 0.3f);
    }

    /** Miss the most-cherished person they remember: feel their absence, and warm when they're near. */
    private void missSomeone() {
        Memory cherished = memoryBank.getMostCherishedSocialMemory();
        if (cherished == null) return;
        UUID who = cherished.getRelatedEntity();
        if (who == null) return;
        // The person counts as present if either a villager brain lookup or the world's UUID
        // lookup finds them.
        boolean present = (findVillager(who) != null) || (villager.method_37908().method_18470(who) != null);
        if (present) {
            emotionState.trigger(Emotion.JOY, 0.1f);
            emotionState.trigger(Emotion.TRUST, 0.05f);
        } else {
            emotionState.trigger(Emotion.SADNESS, 0.15f);
            emotionState.trigger(Emotion.TRUST, 0.05f);
            // Reinforcing only while the person is absent keeps the memory from fading, so missing
            // them can continue on later calls.
            cherished.reinforce(); // keep the memory fresh so the loneliness has a target
        }
    }

    /**
     * Runs one-time setup in a fixed order. The role is assigned before the builder items and
     * soldier duty that depend on it, and initialized is set last.
     */
    private void initialize() {
        // Store current position as home memory
        memoryBank.rememberLocation("home", villager.method_24515());

        // Birthplace memory
        memoryBank.store(new Memory(
            MemoryType.SPATIAL, "birthplace",
            villager.method_37908().method_8510(), villager.method_24515(),
            null, Emotion.JOY, 0.3f
        ));

        // Starting inventory
        inventory.addItem(new class_1799(class_1802.field_8229, 5));
        // A fixed starting stock is added for every villager regardless of role.
        inventory.addItem(new class_1799(class_1802.field_8317, 6));
        inventory.addItem(new class_1799(class_1802.field_8179, 4));
        inventory.addItem(new class_1799(class_1802.field_8567, 4));

        inventory.addItem(new class_1799(class_1802.field_8387));
        inventory.addItem(new class_1799(class_1802.field_8062));
        inventory.addItem(new class_1799(class_1802.field_8431));

        // Determine village role
        VillageManager.VillageRole role = VillageManager.getInstance().determineOptimalRole(this);
        // determineOptimalRole receives this brain, so it sees the starting inventory added just
        // above.
        VillageManager.getInstance().assignRole(villager.method_5667(), role);

        if (role == VillageManager.VillageRole.BUILDER) {
            // Builders get 24 extra of the same block type that debugGiveBuildingBlocks hands out.
            inventory.addItem(new class_1799(class_1802.field_20412, 24));
        }

        // Assign a name from the pool (deterministic by UUID).
        if (villagerName == null && SapienceConfig.get().nameVillagers) {
            // The seed is the UUID's most significant bits, so the same villager always draws the
            // same name.
            villagerName = VillagerNames.random(new Random(villager.method_5667().getMostSignificantBits()));
        }
        // Called even when no name was generated; applyName then does nothing.
        applyName();

        // Soldiers get a patrol route around their village and are equipped for duty.
        if (SapienceConfig.get().enableMilitary && role == VillageManager.VillageRole.WARRIOR) {
            // The route is centred on patrolHub(), which falls back to the villager's own position
            // when no village centre is known.
            militarySystem.generatePatrolRoute(patrolHub(), 12, 6);
            militarySystem.equipForDuty();
        }

        // Clear natural growth at and around the spawn spot, unless it belongs to a structure
        // or touches constructed blocks.
        if (SapienceConfig.get().allowTerrainModification && villager.method_37908() instanceof class_3218 initWorld) {
            // The spawn block and five neighbouring positions are checked.
            class_2338 f = villager.method_24515();
            class_2338[] around = {f, f.method_10084(), f.method_10095(), f.method_10072(),
                f.method_10078(), f.method_10067()};
            for (class_2338 c : around) {
                // A block is removed only if all three conditions hold: it is natural growth, it
                // is not in or under a structure within a margin of 1, and it does not touch
                // constructed blocks.
                if (GatheringSystem.isNaturalGrowth(initWorld.method_8320(c).method_26204())
                        && !VillageManager.getInstance().isInOrUnderStructure(c, 1)
                        && !GatheringSystem.touchesConstructed(initWorld, c)) {
                    initWorld.method_22352(c, false); // break without drops
                }
            }
        }

        initialized = true;
    }

    /** Patrol centre: the village's known centre, or the villager's current position if there is none. */
    private class_2338 patrolHub() {
        // The centre is looked up by the villager's UUID; a null result means no centre is known.
        class_2338 hub = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        return hub != null ? hub : villager.method_24515();
    }

    /** Applies the villager's name as their vanilla custom name. Safe to call whenever the name may have changed. */
    private void applyName() {
        if (playerNamed) return; // a player-given name must not be overwritten
        // Naming depends on the config flag at the time of the call, so turning nameVillagers off
        // later leaves names already set in place.
        if (villagerName != null && SapienceConfig.get().nameVillagers) {
            villager.method_5665(class_2561.method_43470(displayName()));
            villager.method_5880(SapienceConfig.get().alwaysShowNames);
            // Records the last name string this method set on the villager.
            lastSetPlainName = displayName();
        }
    }

    public String getVillagerName() { return villagerName; }

    /** The villager notices a block near them changing; briefly glances at it unless already busy. */
    public void noticeBlockChange(class_2338 pos) {
        // Glances are skipped during combat and while another glance is still running.
        if (transientGazeTicks > 0 || combatSystem.isInCombat()) return;
        transientGazePoint = class_243.method_24953(pos);
        // The duration is 10 plus the low three bits of the UUID hash, which gives 10 to 17 ticks.
        // It differs between villagers but stays fixed for each one.
        transientGazeTicks = 10 + (villager.method_5667().hashCode() & 7);
    }

    // ---------------- Continuous-stimulus habituation ----------------
    // The scan refires continuous stimuli on every scan while they stay true. Treat these as
    // registering when they START, not every scan. Discrete stimuli still appraise every time.
    private static final EnumSet<StimulusType> CONTINUOUS_STIMULI = EnumSet.of(
            StimulusType.VILLAGER_NEARBY, StimulusType.PLAYER_NEARBY, StimulusType.FRIENDLY_ENTITY_NEARBY,
            StimulusType.ANIMAL_NEARBY, StimulusType.DAY_TIME, StimulusType.NIGHT_TIME, StimulusType.SMELL_COOKING,
            StimulusType.SMELL_SMOKE, StimulusType.WEATHER_RAIN, StimulusType.WEATHER_THUNDER,
            StimulusType.FOOD_NEARBY, StimulusType.ITEM_ON_GROUND, StimulusType.DARKNESS,
            StimulusType.ARMED_PLAYER);
    /**
     * Maps each stimulus key to the last tick it was seen, for telling a new onset apart from a
     * stimulus that is still present.
     */
    private final Map<String, Long> stimLastTick = new HashMap<>();
    /**
     * A stimulus whose key was last seen 60 ticks ago or less is still the same encounter. If it
     * was seen at tick 100, it is not an onset at 150 but is one again at 170.
     */
    private static final long STIM_ONSET_TOLERANCE = 60L; // ticks

    /**
     * The key uses the type plus the source entity, otherwise the type plus the encoded location,
     * otherwise the type alone. Two stimuli of one type with neither source nor location therefore
     * share a key.
     */
    private static String stimKey(Stimulus s) {
        if (s.getSourceEntity() != null) return s.getType().name() + ":" + s.getSourceEntity();
        if (s.getLocation() != null) return s.getType().name() + ":" + s.getLocation().method_10063();
        return s.getType().name();
    }

    /**
     * The map is written only after the loop, so two stimuli with the same key in one scan both
     * count as onsets.
     */
    private void processStimuli(List<Stimulus> stimuli) {
        Set<String> curKeys = new HashSet<>();
        long now = villager.method_37908().method_8510();
        boolean threatAlerted = false;
        for (Stimulus s : stimuli) {
            String key = stimKey(s);
            Long last = stimLastTick.get(key);
            // A key seen for the first time, or one not seen for more than 60 ticks, counts as an
            // onset.
            boolean onset = (last == null) || (now - last) > STIM_ONSET_TOLERANCE;
            curKeys.add(key);

            // 1. Emotional appraisal — a continuous stimulus appraises only on its onset.
            if (onset || !CONTINUOUS_STIMULI.contains(s.getType())) {
                emotionEngine.processStimulus(s, socialNetwork);
                // Stress grows by 2% of salience for each appraisal; a salience of 0.8 adds 0.016.
                psychologySystem.addStress(s.getEffectiveSalience() * 0.02f);
            }

            // 2. Memory formation (once per encounter, on onset)
            if (onset && s.getEffectiveSalience() > 0.4f) {
                // The memory's description is the lower-cased stimulus type name, and its emotion
                // comes from mapStimulusToEmotion, which may be null.
                memoryBank.store(new Memory(
                    MemoryType.EPISODIC,
                    s.getType().name().toLowerCase(),
                    villager.method_37908().method_8510(),
                    s.getLocation(),
                    s.getSourceEntity(),
                    mapStimulusToEmotion(s),
                    s.getEffectiveSalience()
                ));
            }

            // 3. Threat response
            if (s.isThreatening()) {
                // This runs on every scan where the threat is present, not only at onset.
                psychologySystem.onThreatPerceived();
            }

            // 3b. Attention: glance at significant events outside the current view (unless already glancing).
            if (s.getLocation() != null && transientGazeTicks <= 0 && s.getEffectiveSalience() > 0.35f
                    && (s.isThreatening() || s.getType() == StimulusType.SOUND_ALARM || s.getType() == StimulusType.STARTLED)) {
                // Only threats, alarms and startles with salience above 0.35 and a location can
                // draw a glance. The offset from eye position must exceed 1.0 and the second
                // measure must fall below 0.6 before the gaze moves.
                class_243 toEvt = class_243.method_24953(s.getLocation()).method_1020(villager.method_33571());
                if (toEvt.method_37268() > 1.0 && toEvt.method_1029().method_1026(villager.method_5828(1.0f)) < 0.6) {
                    transientGazePoint = class_243.method_24953(s.getLocation());
                    // The window is 12 to 19 ticks, slightly longer than a block-change glance.
                    transientGazeTicks = 12 + (villager.method_5667().hashCode() & 7);
                }
            }

            // Noticed a threat (onset only) — call it out, at most once per scan.
            if (!threatAlerted && onset && s.isThreatening() && !combatSystem.isInCombat()
                    && SapienceConfig.get().enableSpeech && speech.sayThreatNoticed(villager, emotionState)) {
                // threatAlerted is set only when sayThreatNoticed returns true, so a refused line
                // lets a later threat in the same scan try again.
                threatAlerted = true;
            }

            // 4. Combat engagement
            if (SapienceConfig.get().enableCombat && s.isThreatening() && s.getEffectiveSalience() > 0.5f) {
                // Combat needs combat motivation above 0.3 and shouldFight() to agree.
                if (psychologySystem.getCombatMotivation() > 0.3f && combatSystem.shouldFight()) {
                    // Scans entities within 20 of the villager's bounds, engages the first living
                    // hostile it can see, raises a village alert at that hostile's position and
                    // adds one combat experience point.
                    for (class_1297 e : villager.method_37908().method_8335(villager,
                            villager.method_5829().method_1014(20))) {
                        if (e instanceof class_1588 hostile && hostile.method_5805()
                                && villager.method_6057(hostile)) {
                            combatSystem.enterCombat(hostile);
                            VillageManager.getInstance().raiseDefenseAlert(hostile.method_24515());
                            militarySystem.addCombatExperience(1);
                            break;
                        }
                    }
                }
            }

            // 5. Remember food locations
            if (s.getType() == StimulusType.FOOD_NEARBY && s.getLocation() != null) {
                // Only the latest position is kept under each location label, assuming
                // rememberLocation replaces the earlier one.
                memoryBank.rememberLocation("food_source", s.getLocation());
            }

            // 6. Remember alarm locations
            if ((s.getType() == StimulusType.SOUND_ALARM || s.getType() == StimulusType.STARTLED) 
                && s.getLocation() != null) {
                memoryBank.rememberLocation("alarm", s.getLocation());
            }
        }
        // Roll the tracked-keys window forward; forget sources we no longer see.
        for (String k : curKeys) stimLastTick.put(k, now);
        stimLastTick.entrySet().removeIf(e -> now - e.getValue() > STIM_ONSET_TOLERANCE);

        // 7. Threat-approach appraisal — fear climbs while the nearest threat closes in,
        //    relief once it is gone.
        appraiseThreatTrend(stimuli);
    }

    /** Feel the approaching danger: fear on the closing gap, relief when the nearest threat is gone. */
    private void appraiseThreatTrend(List<Stimulus> stimuli) {
        // -1 means no threatening stimulus with a location was found in this scan.
        double nearest = -1;
        for (Stimulus s : stimuli)
            if (s.isThreatening() && s.getLocation() != null) {
                double d = villager.method_24515().method_10262(s.getLocation());
                if (nearest < 0 || d < nearest) nearest = d;
            }
        if (nearest >= 0) {
            // Fear rises only when the nearest value dropped by more than 1.0 since the last scan.
            // Going from 100 to 64 gives (10 − 8) × 0.03 = 0.06 fear, kept between 0.02 and 0.15.
            if (lastThreatDist >= 0 && nearest < lastThreatDist - 1.0) {
                float closing = (float) Math.min(0.15, (Math.sqrt(lastThreatDist) - Math.sqrt(nearest)) * 0.03);
                emotionState.trigger(Emotion.FEAR, Math.max(0.02f, closing));
                emotionState.trigger(Emotion.ANTICIPATION, 0.03f);
            }
            lastThreatDist = nearest;
        } else if (lastThreatDist >= 0) {
            // Relief fires once, when threats disappear after having been present, because
            // lastThreatDist is reset to -1 straight after.
            emotionState.trigger(Emotion.JOY, 0.12f); // relief — the threat is gone
            psychologySystem.relieveStress(0.03f);
            lastThreatDist = -1;
        }
    }

    private Emotion mapStimulusToEmotion(Stimulus s) {
        // Threatening and positive stimuli are checked before the type switch, so a threatening
        // VILLAGER_NEARBY maps to fear rather than trust.
        if (s.isThreatening()) return Emotion.FEAR;
        if (s.isPositive()) return Emotion.JOY;
        return switch (s.getType()) {
            case VILLAGER_DEATH -> Emotion.SADNESS;
            case VILLAGER_NEARBY -> Emotion.TRUST;
            case WEATHER_THUNDER -> Emotion.FEAR;
            // A null emotion is stored on the memory; updateEmotionalLife skips memories whose
            // emotional tag is null.
            default -> null;
        };
    }

    private void spreadEmotions() {
        List<EmotionState> nearbyStates = new ArrayList<>();
        // Only nearby villagers that have a brain take part; the rest are skipped.
        for (class_1646 v : perception.getCachedNearbyVillagers()) {
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(v);
            if (other != null) {
                nearbyStates.add(other.emotionState);
            }
        }
        emotionEngine.spreadEmotions(nearbyStates);
    }

    // ==================== DEBUG / DEV ====================

    private long forcedMineUntil = Long.MIN_VALUE;
    private long forcedBuildUntil = Long.MIN_VALUE;
    private Blueprint.Type forcedBuildType = null;
    private long forcedForageUntil = Long.MIN_VALUE;
    private int buildAwaitTicks;

    /** Force this villager to gather continuously for the given ticks (debug only). */
    public void debugForceMine(int ticks) {
        // The deadline is the current world tick plus the given count; the gathering system is
        // also set to dig at once, without waiting for its scan cooldown.
        forcedMineUntil = villager.method_37908().method_8510() + ticks;
        gatheringSystem.resetScanCooldown();
        gatheringSystem.setForcedDig(true);
        gatheringSystem.startMining();
    }

    /** Force this villager to build for the given ticks (debug only). */
    public void debugForceBuild(int ticks) {
        forcedBuildUntil = villager.method_37908().method_8510() + ticks;
        // Clearing the type means no specific structure is requested, unlike debugForceBuildType.
        forcedBuildType = null;
    }

    /** Force this villager to build a specific structure type for the given ticks (debug only). */
    public void debugForceBuildType(Blueprint.Type type, int ticks) {
        forcedBuildUntil = villager.method_37908().method_8510() + ticks;
        forcedBuildType = type;
    }

    /** Give this villager construction blocks in stacks of up to 64 (debug only). */
    public void debugGiveBuildingBlocks(int total) {
        // Adds full stacks of 64 followed by the remainder; 150 gives 64, 64 and 22. A total of
        // zero or less adds nothing.
        int remaining = total;
        while (remaining > 0) {
            int n = Math.min(64, remaining);
            inventory.addItem(new class_1799(class_1802.field_20412, n));
            remaining -= n;
        }
    }

    /** Force this villager to forage for the given ticks (debug only). */
    public void debugForceForage(int ticks) {
        // Only the deadline is recorded here; unlike debugForceMine, no gathering state is
        // changed.
        forcedForageUntil = villager.method_37908().method_8510() + ticks;
    }

    /** Dev/test: set a grudge toward the given target. */
    public void debugAddGrudge(UUID target, float value) { psychologySystem.debugSetGrudge(target, value); }

    /** Dev/test: set loyalty toward the given target. */
    public void debugAddLoyalty(UUID target, float value) { psychologySystem.debugSetLoyalty(target, value); }
}
