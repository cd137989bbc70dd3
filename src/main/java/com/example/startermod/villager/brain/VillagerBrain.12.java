/*
 * Turns one villager's subsystems into visible behaviour and social consequences. The brain owns
 * the personality, emotion, memory, need, social, perception, psychology, skill, speech and
 * schedule objects. Its check methods compare each reading with a baseline kept in its own fields
 * and act only on a change: a new dominant trait, a newly mastered skill, a higher bond tier, fear
 * easing, or a wake-up that resets the once-per-day private leak. These checks rely on being
 * called repeatedly, because their flags and maps carry state from one call to the next. Gifts
 * enter through onReceiveGift, which computes a value from static formulas, damps it for repeats
 * of the same category, and spreads it into relationship, loyalty, knowledge, emotion and memory.
 */
package com.example.startermod.villager.brain;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionEngine;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.perception.StimulusType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.personality.Trait;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.social.ReactionDivergence;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1646;
import net.minecraft.class_2394;

/**
 * The brain of a Sapience villager entity.
 *
 * Integrates:
 * - Long-term personality
 * - Real-time emotional state
 * - Memory
 * - Needs
 * - Daily schedule
 * - Social relationship network
 * - Perception system
 */
public class VillagerBrain {

    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    final PerceptionSystem perception;
    private final KnowledgeSystem knowledge;
    final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    final PsychologySystem psychologySystem;
    private final VillagerSpeech speech;
    private final DailySchedule schedule;

    // Fear-relief joy transition
    private boolean wasAfraid = false;
    // Private leak state — at most one leak per day
    private boolean leakArmed = false;
    /**
     * leakArmed, leakedToday and wasAsleepPhase form a small per-day state machine: once armed,
     * the villager stays armed until the sleep phase ends, and leakedToday blocks a second leak
     * until that same transition clears it.
     */
    private boolean leakedToday = false;
    private int leakHoldUntilAge = Integer.MIN_VALUE;   // villager-age leak hold fence sentinel
    /**
     * leakDayInit makes the first checkPrivateLeak call adopt the current sleep phase as
     * wasAsleepPhase, so a villager first seen mid-night is not treated as having just woken and
     * gets no sleep-quality check on that call.
     */
    private boolean leakDayInit = false;
    private boolean wasAsleepPhase = false;

    // Recent gifts per player: each entry is {category ordinal, game tick}
    private final Map<UUID, ArrayDeque<long[]>> recentGifts = new HashMap<>();

    // Generated name (set from naming system)
    private String villagerName;

    // ── Personality shift: announced when the dominant trait changes ──
    private boolean traitShiftInit = false;
    /**
     * Null is a valid baseline: it records that Trait.of returned an empty list, so gaining a
     * first trait later still counts as a change.
     */
    private Trait lastDominantTrait;

    // Last announced bond tier per nearby player
    private final Map<UUID, Integer> lastBondTier = new HashMap<>();
    private static final int NBT_SCHEMA_VERSION = 1;

    /**
     * The checks run in strict order. A grudge outranks everything, even a missing relationship,
     * and a betrayal outranks any positive disposition. The familiarity test is reached only when
     * disposition is at most 0.1. For example, d = 0.05 with familiarity 0.05 gives "a stranger",
     * while the same d with familiarity 0.5 gives "neutral". Each result starts with a § colour
     * code.
     */
    private String dispositionWord(Relationship rel, UUID playerId) {
        float grudge = psychologySystem.getGrudge(playerId);
        if (grudge > 0.6f) return "§4out for revenge";
        if (grudge > 0.25f) return "§cholds a grudge";
        if (rel == null) return "§7indifferent";
        if (rel.wasBetrayed()) return "§cwary — you broke their trust";
        float d = rel.getOverallDisposition();
        if (d > 0.6f) return "§adevoted";
        if (d > 0.3f) return "§afriendly";
        if (d > 0.1f) return "§ewarming up";
        if (rel.getFamiliarity() < 0.1f) return "§7a stranger";
        if (d > -0.1f) return "§7neutral";
        if (d > -0.35f) return "§6wary";
        return "§chostile";
    }

    /** Write high-emotion events into the world's shared drama feed. */
    private void broadcastDrama(String message, double x, double y, double z, class_2394 marker) {
        // Both the feed submission and the particles need the villager's level to be a class_3218;
        // otherwise the message is dropped silently. The 34.0 radius matches the 34-block range
        // used in checkBondMilestones.
        if (!(villager.method_37908() instanceof net.minecraft.class_3218 sw)) return;
        com.example.startermod.villager.communication.DramaDirector.submit(sw, message, x, y, z, 34.0);
        sw.method_65096(marker, x, y + 2.3, z, 14, 0.1, 0.9, 0.1, 0.03);
    }

    /**
     * Speak a reaction line in the villager's own voice, coloured by their current emotion,
     * when speech is enabled.
     */
    public void voiceReaction(String line) {
        // The config is read on every call, so toggling enableSpeech takes effect on the next
        // reaction.
        if (!com.example.startermod.config.SapienceConfig.get().enableSpeech) return;
        speech.say(villager, line, emotionState);
    }

    /** Detects a change in the villager's dominant trait and announces it. */
    private void checkTraitShift() {
        // Only the first element of Trait.of counts as dominant; an empty list means no dominant
        // trait and yields null.
        java.util.List<Trait> traits = Trait.of(personality);
        Trait cur = traits.isEmpty() ? null : traits.get(0);
        if (!traitShiftInit) {            // first read — bank the baseline, announce nothing
            lastDominantTrait = cur;
            traitShiftInit = true;
            return;
        }
        // Compared with ==, so any switch of the leading entry counts, including a switch to or
        // from null; repeated calls with the same trait announce nothing.
        if (cur == lastDominantTrait) return;
        Trait old = lastDominantTrait;
        lastDominantTrait = cur;
        announceTraitShift(old, cur);
    }

    private void announceTraitShift(Trait old, Trait now) {
        // Uses the bare given name, not displayName, so no epithet is mixed into the announcement.
        String name = (villagerName != null && !villagerName.isBlank()) ? villagerName : "A villager";
        String chronicle, drama;
        // Three wordings cover a trait replaced, a trait lost (now null) and a trait gained (old
        // null). Both-null never reaches here, because checkTraitShift returns when cur equals the
        // baseline.
        if (old != null && now != null) {
            chronicle = name + " is not who they once were — the " + old.label.toLowerCase()
                    + " soul has grown " + now.label.toLowerCase() + ".";
            drama = "§7" + name + " is changed by their days — once §f" + old.label + "§7, now §f" + now.label + "§7.";
        } else if (old != null) {
            chronicle = "Time has worn the " + old.label.toLowerCase() + " edge off " + name + ".";
            drama = "§7" + name + " has mellowed — no longer so §f" + old.label + "§7.";
        } else {
            chronicle = name + " has grown " + now.label.toLowerCase() + " over the years.";
            drama = "§7" + name + " has grown §f" + now.label + "§7.";
        }
        // This chronicle entry passes no player and 0 in the slot that announceBondMilestone fills
        // with the player and 1.
        com.example.startermod.villager.village.Chronicle.record(
                com.example.startermod.villager.village.Chronicle.Category.PERSONALITY_SHIFT,
                villager.method_5667(), null, 0, chronicle);
        broadcastDrama(drama, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                net.minecraft.class_2398.field_11215);
    }

    /** Reports each skill the villager has just mastered to the village's value shift. */
    private void checkSkillMastery() {
        java.util.Set<com.example.startermod.villager.skills.SkillType> mastered =
                skillSystem.consumeJustMastered();
        // Returns at once when nothing was mastered or the level is not a class_3218; otherwise
        // each mastered SkillType gets its own HumanValueShift call.
        if (mastered.isEmpty() || !(villager.method_37908() instanceof net.minecraft.class_3218 sw)) return;
        for (com.example.startermod.villager.skills.SkillType m : mastered)
            com.example.startermod.villager.social.HumanValueShift.skillMastery(sw, villager, m);
    }

    /** Notices the bond with each nearby player rising to a higher tier and broadcasts it. A grudge
        holds the tier at 0. The first tier seen for a player is only recorded as a baseline, and
        {@link #lastBondTier} only takes new players while it holds fewer than 16. */
    private void checkBondMilestones() {
        if (!(villager.method_37908() instanceof net.minecraft.class_3218 sw)) return;
        for (net.minecraft.class_3222 p : sw.method_18456()) {
            // gate on squared distance (34 blocks)
            if (p.method_5858(villager) > 34 * 34) continue;
            java.util.UUID pid = p.method_5667();
            Relationship rel = socialNetwork.get(pid);
            if (rel == null) continue;
            // Without a grudge of 0.25 or more, the tier comes from bondTier applied to the
            // overall disposition.
            int tier = psychologySystem.getGrudge(pid) >= 0.25f ? 0 : bondTier(rel.getOverallDisposition());
            Integer prev = lastBondTier.get(pid);
            // A player seen for the first time only records a baseline, so a bond already at tier
            // 2 when first seen is never announced. Once 16 players are stored, newcomers are
            // never recorded and so never get milestones.
            if (prev == null) {
                if (lastBondTier.size() < 16) lastBondTier.put(pid, tier);
                continue;
            }
            // Only rises are announced, and a drop is stored silently. So falling from 2 to 1 and
            // climbing back to 2 announces devotion a second time.
            if (tier > prev && tier >= 1) announceBondMilestone(p, tier);
            lastBondTier.put(pid, tier);
        }
    }

    private void announceBondMilestone(net.minecraft.class_1657 player, int tier) {
        String who = displayName();
        // Any tier of 2 or more gets the devotion text; tier 1 gets the friendship text.
        String drama = tier >= 2
                ? "§a" + who + " has become devoted to you — they'd stand by you now."
                : "§a" + who + " has warmed to you — a friend now.";
        String chronicle = tier >= 2
                ? who + " became devoted to you."
                : who + " came to count you a friend.";
        broadcastDrama(drama, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                net.minecraft.class_2398.field_11201);
        // Unlike the trait-shift entry, this one names the player alongside the villager.
        com.example.startermod.villager.village.Chronicle.record(
                com.example.startermod.villager.village.Chronicle.Category.BOND,
                villager.method_5667(), player.method_5667(), 1, chronicle);
    }

    /** Relief joy: a villager whose strong fear has faded feels a brief lift of joy. */
    private void checkRelief() {
        float fear = emotionState.getIntensity(Emotion.FEAR);
        // Fear above 0.5 marks the villager as afraid. Relief fires only after fear falls below
        // 0.2, and readings in between leave the flag alone. For example, 0.7 then 0.3 does
        // nothing yet; a later 0.15 gives one JOY burst of 0.10 and clears the flag, so it cannot
        // repeat until fear passes 0.5 again.
        if (fear > 0.5f) { wasAfraid = true; return; }
        if (wasAfraid && fear < 0.2f) {
            wasAfraid = false;
            emotionState.trigger(Emotion.JOY, 0.10f);
            // The JOY trigger above happens on any level; only the particles need a class_3218.
            if (villager.method_37908() instanceof net.minecraft.class_3218 sw) {
                sw.method_65096(net.minecraft.class_2398.field_11204,
                        villager.method_23317(), villager.method_23318() + villager.method_17682(), villager.method_23321(),
                        2, 0.1, 0.1, 0.1, 0.01);
            }
        }
    }

    /** Run when the sleep phase ends — poor rest makes for a sad, stressed morning. */
    private void checkSleepQuality() {
        // With no need system there is no rest reading, so the morning passes without penalty.
        if (needSystem == null) return;
        // Rest satisfaction below 0.45 costs SADNESS 0.18 and 0.10 stress together; at or above
        // 0.45 nothing changes.
        if (needSystem.getSatisfaction(com.example.startermod.villager.needs.NeedType.REST) < 0.45f) {
            emotionState.trigger(Emotion.SADNESS, 0.18f);   // blue morning
            psychologySystem.addStress(0.10f);
        }
    }

    /**
     * At most once per day, a villager troubled by fear or sadness who still keeps their composure
     * lets it slip when alone at home during the sleep phase.
     */
    private void checkPrivateLeak() {
        // A missing schedule counts as never being in the sleep phase, so no wake-up is ever
        // detected and the leak can never fire.
        boolean sleepPhase = schedule != null && schedule.shouldSleep();
        if (!leakDayInit) { wasAsleepPhase = sleepPhase; leakDayInit = true; }
        // The day boundary is the falling edge of the sleep phase, not a clock time, so rest
        // quality is judged exactly once per night here.
        if (wasAsleepPhase && !sleepPhase) {             // the night ended — the day resets
            leakedToday = false;
            leakArmed = false;
            checkSleepQuality();                         // and how it went is felt now
        }
        // Updated after the edge test so that the next call compares against this call's phase.
        wasAsleepPhase = sleepPhase;

        // The stronger of fear and sadness measures distress; the two are not summed.
        float feltNeg = Math.max(emotionState.getIntensity(Emotion.FEAR),
                emotionState.getIntensity(Emotion.SADNESS));
        // Arm once the distress is strong while composure still holds.
        if (!leakArmed && leakArmable(feltNeg, composure())) {
            // Arming persists until the next wake-up even if distress or composure changes later,
            // so daytime distress can still slip out that night.
            leakArmed = true;
        }
        // The leak also needs the sleep phase and being alone at home. isAloneAtHome is evaluated
        // as an argument on every call, even when the other conditions already fail.
        if (leakReady(leakArmed, leakedToday, sleepPhase, isAloneAtHome())) {
            firePrivateLeak();
        }
    }

    /**
     * Whether the felt distress is strong enough to court a leak while composure still holds.
     */
    public static boolean leakArmable(float feltNeg, float composure) {
        // Both bounds are strict: a feltNeg of exactly 0.5 or a composure of exactly 0.40 does not
        // arm.
        return feltNeg > 0.5f && composure > 0.40f;
    }

    /**
     * Whether an armed, un-leaked villager, alone at home at night, actually slips. One leak per day.
     */
    public static boolean leakReady(boolean armed, boolean leakedToday,
                                    boolean night, boolean aloneAtHome) {
        return armed && !leakedToday && night && aloneAtHome;
    }

    /**
     * True when this villager is within 4 blocks of their remembered home, with no other villager
     * and no player within 6 blocks.
     */
    private boolean isAloneAtHome() {
        // Returns false when no "home" location is remembered or the villager is not within 4 of
        // it.
        net.minecraft.class_2338 home = memoryBank.recallLocation("home");
        if (home == null || !villager.method_24515().method_19771(home, 4.0)) return false;
        for (net.minecraft.class_1646 v : perception.getCachedNearbyVillagers())
            if (villager.method_5858(v) < 36.0) return false;
        return perception.getNearbyPlayers(6.0).isEmpty();
    }

    /**
     * The villager lets their distress slip: a particle tell (one kind for sadness, another for
     * fear) and, when speech is enabled, a private line spoken to themselves.
     */
    private void firePrivateLeak() {
        // Set first, so the day's one leak is spent even when no line is found and only particles
        // appear.
        leakedToday = true;
        boolean sadder = emotionState.getIntensity(Emotion.SADNESS)
                >= emotionState.getIntensity(Emotion.FEAR);
        // Hold for 60 ticks from now.
        leakHoldUntilAge = villager.field_6012 + 60;
        if (villager.method_37908() instanceof net.minecraft.class_3218 sw) {
            // Particles are skipped when the level is not a class_3218, but the spoken line below
            // still runs.
            net.minecraft.class_2394 tell = sadder
                    ? net.minecraft.class_2398.field_18306 : net.minecraft.class_2398.field_11202;
            sw.method_65096(tell, villager.method_23317(),
                    villager.method_23318() + villager.method_17682(),
                    villager.method_23321(), 2, 0.1, 0.1, 0.1, 0.0);
        }
        String line = sadder ? sadLeakLine() : fearLeakLine();
        // With neither a dead name nor a qualifying trauma, both helpers return null and the leak
        // is silent apart from the particles.
        if (line == null) line = sadder ? fearLeakLine() : sadLeakLine();   // fall back to the other story
        if (line != null && com.example.startermod.config.SapienceConfig.get().enableSpeech)
            speech.say(villager, line, emotionState, true);
    }

    /** A loss to confess, spoken out loud — or null when there's nobody to name. */
    private String sadLeakLine() {
        String lost = strongestNamedDead();
        // A null here makes firePrivateLeak fall back to the fear story.
        if (lost == null) return null;
        return pick(
                "I miss " + lost + ".",
                "It's so quiet now, without " + lost + ".",
                lost + "... I still can't believe it.",
                "I don't have to be strong tonight. I miss you, " + lost + ".");
    }

    /** The fear the trauma record can justify, spoken out loud — or null with no cause to name. */
    private String fearLeakLine() {
        String cause = worstFearCause();
        if (cause == null) return null;
        // Only the causes "betrayed" and "witnessed_death" get their own lines; any other cause
        // uses the generic fear lines.
        return switch (cause) {
            case "betrayed" -> pick(
                    "I trusted them. I still can't stop seeing it.",
                    "How do you trust anyone again, after that?");
            case "witnessed_death" -> pick(
                    "I keep seeing it happen, over and over.",
                    "It could have been me. It still could.");
            default -> pick(
                    "I'm still shaking from it.",
                    "I don't feel safe, even here.",
                    "Every shadow looks like them now.");
        };
    }

    /** The cause name of the worst usable fear-memory. */
    private String worstFearCause() {
        // 0.30 is the minimum effective severity a trauma needs before it can be voiced; weaker
        // traumas leave no fear line.
        return severestTraumaCause(psychologySystem.getTraumas(), 0.30f);
    }

    /**
     * The cause name of the highest-severity trauma at or above {@code minSeverity}, else null.
     */
    public static String severestTraumaCause(
            java.util.List<com.example.startermod.villager.psychology.PsychologySystem.Trauma> traumas,
            float minSeverity) {
        com.example.startermod.villager.psychology.PsychologySystem.Trauma worst = null;
        // The threshold is inclusive, but candidates are compared strictly. With severities 0.25,
        // 0.40, 0.40 and a minimum of 0.30, the first 0.40 trauma wins and the 0.25 one is
        // ignored. An empty list returns null.
        for (com.example.startermod.villager.psychology.PsychologySystem.Trauma t : traumas)
            if (t.getEffectiveSeverity() >= minSeverity
                    && (worst == null || t.getEffectiveSeverity() > worst.getEffectiveSeverity()))
                worst = t;
        return worst == null ? null : worst.cause;
    }

    /** Debug hook — immediately arm and fire this villager's private leak, same tell + voice,
        bypassing the night/alone/once-a-day gates.
        Prefers whatever distress the villager actually holds (sadness → loss, else fear → worry).
        Returns the spoken line, or "SILENT" if there was nothing to name. */
    public String debugForcePrivateLeak() {
        leakArmed = true;
        // Clearing leakedToday lets this fire even after the day's leak. firePrivateLeak sets it
        // true again, so the natural leak is spent for the rest of that night.
        leakedToday = false;
        boolean sadder = emotionState.getIntensity(Emotion.SADNESS)
                >= emotionState.getIntensity(Emotion.FEAR);
        // The returned line is chosen here with the same sadness-first fallback that
        // firePrivateLeak then applies on its own.
        String line = sadder ? sadLeakLine() : fearLeakLine();
        if (line == null) line = sadder ? fearLeakLine() : sadLeakLine();
        firePrivateLeak();
        return line == null ? "SILENT" : line;
    }

    public String displayName() {
        // Without a given name, the generic label is returned with no epithet at all.
        if (villagerName == null || villagerName.isBlank()) return "A villager";
        // Mastery outranks the personality epithet.
        String ep = masterEpithet();
        // The personality epithet is used only when no skill qualifies for a master epithet. For
        // example, name X with one skill at 0.9 gives "X the Master " followed by that skill's
        // agent noun.
        if (ep == null) ep = Trait.epithetOf(personality);
        return ep == null ? villagerName : villagerName + " " + ep;
    }

    /** The master epithet for this villager's highest skill at level 0.85 or above, or null if
        no skill has reached that level. */
    private String masterEpithet() {
        com.example.startermod.villager.skills.SkillType best = null;
        // Starting just under 0.85, together with the >= 0.85 test, lets any skill at 0.85
        // qualify. The strict > keeps the earlier SkillType on ties.
        float bestLvl = 0.8499f;
        for (com.example.startermod.villager.skills.SkillType s
                : com.example.startermod.villager.skills.SkillType.values()) {
            float lvl = skillSystem.getLevel(s);
            if (lvl >= 0.85f && lvl > bestLvl) {
                bestLvl = lvl;
                best = s;
            }
        }
        return best == null ? null : "the Master " + best.getAgentNoun();
    }

    private String selfName() { return displayName(); }

    /** A name for an entity in a dramatic-event broadcast — a player's real name, or a
        villager's own given name, rather than Minecraft's auto entity-type label. */
    private static String dramaLabel(net.minecraft.class_1309 e) {
        if (e instanceof net.minecraft.class_1646 v) {
            // A villager is labelled by its brain's displayName only when that brain exists and
            // has a non-blank given name; otherwise it falls through to the checks below.
            VillagerBrain b = SmartVillagerManager.getInstance().getBrain(v);
            if (b != null && b.villagerName != null && !b.villagerName.isBlank()) return b.displayName();
        }
        // Players use their profile name. Other entities use method_5797 when it is non-null, and
        // "someone" is the last resort.
        if (e instanceof net.minecraft.class_1657 p) return p.method_7334().getName();
        if (e.method_5797() != null) return e.method_5797().getString();
        return "someone";
    }

    /**
     * The name after the first ':' in a deceased-grief description ("Villager:Name" → "Name"),
     * or null if there is none.
     */
    public static String deadNameFromDesc(String desc) {
        if (desc == null) return null;
        // Splits on the first colon, so "a:b:c" gives "b:c". A trailing colon ("Villager:") or no
        // colon gives null.
        int i = desc.indexOf(':');
        if (i >= 0 && i + 1 < desc.length()) return desc.substring(i + 1);
        return null;
    }

    /**
     * A coarse category of gift, so preferences turn on what something is rather than on one
     * exact item.
     */
    public enum GiftCategory { FLOWER, TOOL, WEAPON, BOOK, SHINY, FOOD, MISC }

    public void onReceiveGift(net.minecraft.class_1657 player,
                               net.minecraft.class_1799 stack) {
        // getOrCreate means any gift starts a relationship with the giver, even a first-time one.
        Relationship rel = socialNetwork.getOrCreate(player.method_5667());

        boolean isFood = stack.method_57826(net.minecraft.class_9334.field_50075);
        // Desperation needs both an item carrying the class_9334.field_50075 component and hunger
        // satisfaction below 0.30.
        boolean desperate = isFood && needSystem.getSatisfaction(com.example.startermod.villager.needs.NeedType.HUNGER) < 0.30f;

        // How the gift lands against THEIR tastes: a loved category, or a weapon for a timid villager.
        GiftCategory giftCat = categorizeGift(stack);
        // MISC never counts as loved, even if favoriteGift returns MISC. Loved and disliked can
        // both hold for a timid villager whose favourite is WEAPON: giftTaste then applies the
        // loved factor, while the emotional handling below still follows dislikedGift.
        boolean lovedGift = giftCat != GiftCategory.MISC && giftCat == favoriteGift();
        boolean dislikedGift = giftCat == GiftCategory.WEAPON && personality.getBravery() < 0.30f;
        // For instance, 64 flowers with agreeableness 0.5, not desperate and not loved give 0.60
        // base × 1.0 appreciation × 1.15 taste = 0.69.
        float value = giftValue(stack.method_7947(), personality.getAgreeableness(), desperate,
                giftCat, lovedGift, dislikedGift);

        // Gift-spam guard: the same kind of gift again within the window lands for less.
        long giftTick = villager.method_37908().method_8510();
        java.util.ArrayDeque<long[]> recent =
                recentGifts.computeIfAbsent(player.method_5667(), k -> new java.util.ArrayDeque<>());
        // Entries older than 24000 ticks are pruned before counting, so only gifts inside that
        // window cause saturation.
        recent.removeIf(g -> giftTick - g[1] > 24000L);   // only the last ~20 minutes carry weight
        int recentSameKind = 0;
        // Counted before this gift is added, so the first gift of a kind gets multiplier 1, the
        // second 1/2 and the third 1/3. The 0.69 above drops to 0.23 with two recent flower gifts.
        for (long[] g : recent) if (g[0] == giftCat.ordinal()) recentSameKind++;
        value *= giftSaturationMultiplier(recentSameKind);
        // Every gift is recorded, including ones already reduced, so steady repeats keep
        // shrinking.
        recent.addLast(new long[]{giftCat.ordinal(), giftTick});
        while (recent.size() > 8) recent.removeFirst();   // cap the history so it can't grow unbounded
        if (recentGifts.size() > 32)   // sweep lapsed entries so the map holds current givers, not every visitor ever
            recentGifts.values().removeIf(d -> d.isEmpty() || giftTick - d.peekLast()[1] > 24000L);

        // A gift of THEIR kind lands as a small warm burst.
        if (lovedGift) emotionState.trigger(Emotion.JOY, 0.55f);

        // The relationship, loyalty, stimulus and memory all receive the saturated value, so
        // repeated gifts weaken every later effect.
        rel.onGift(value);
        inventory.addOrDrop(stack.method_7972());
        psychologySystem.addLoyalty(player.method_5667(), value * 0.30f); // Gratitude
        // Soft forgiveness: a gift eases an existing grudge
        if (psychologySystem.getGrudge(player.method_5667()) > 0.01f) {
            psychologySystem.catharticRelease(player.method_5667());
            if (desperate) psychologySystem.catharticRelease(player.method_5667());
        }
        long giftNow = villager.method_37908().method_8510();
        knowledge.witness(player.method_5667(), KnowledgeSystem.Topic.IS_KIND, giftNow);
        // Every gift marks the giver as kind, but only a desperate one also records
        // HELPED_VILLAGER.
        if (desperate) knowledge.witness(player.method_5667(), KnowledgeSystem.Topic.HELPED_VILLAGER, giftNow);
        personality.drift(0f, 0f, 0f, 0.002f, 0f);

        // Perceive the gift — what it LANDED as drives the emotion, not the intent. A weapon given to
        // a timid villager is a fear/wariness response; everything else reads as the kind it is.
        if (!dislikedGift) {
            // The stimulus strength is capped at 1.0. Desperation alone can exceed that: 64 items
            // at agreeableness 1, desperate, as a flower give 0.6 × 1.3 × 2.5 × 1.15 ≈ 2.24, which
            // is capped to 1.
            emotionEngine.processStimulus(new Stimulus(
                StimulusType.PLAYER_GIFT,
                villager.method_24515(),
                player.method_5667(),
                Math.min(1.0f, value),
                villager.method_37908().method_8510()
            ), socialNetwork);
        }

        // Being fed while starving is remembered far more strongly than an ordinary gift.
        if (desperate) {
            // A desperate gift stores a fixed 0.95 TRUST memory and adds 0.4 loyalty, instead of
            // storing a value-scaled JOY memory.
            memoryBank.store(new Memory(MemoryType.SOCIAL, "saved_me_when_starving",
                villager.method_37908().method_8510(), villager.method_24515(), player.method_5667(),
                Emotion.TRUST, 0.95f));
            psychologySystem.addLoyalty(player.method_5667(), 0.4f);
            emotionState.trigger(Emotion.TRUST, 0.6f);
            emotionState.trigger(Emotion.JOY, 0.5f);
        } else {
            memoryBank.store(new Memory(MemoryType.SOCIAL, "received_gift",
                villager.method_37908().method_8510(), villager.method_24515(), player.method_5667(),
                Emotion.JOY, Math.min(1.0f, value)));
        }

        // A gift they DIDN'T want brings a small touch of fear rather than warmth.
        if (dislikedGift) emotionState.trigger(Emotion.FEAR, 0.35f);

        // Animate: keep eye contact for ~4 seconds on the giver
        lookAtSustained(player, 80);
        // Visual feedback — more particles for a desperate or loved gift, none for a disliked one.
        if (villager.method_37908() instanceof net.minecraft.class_3218 sw) {
            // This immediate look call happens only on class_3218 levels, while lookAtSustained
            // above runs regardless.
            villager.method_5988().method_6226(player, 30.0f, 30.0f);   // snap face to giver
            if (!dislikedGift) {
                // A desperate or loved gift gets six particles and an ordinary gift three; a
                // disliked gift gets none.
                sw.method_65096(
                    net.minecraft.class_2398.field_11201,
                    villager.method_23317(), villager.method_23318() + villager.method_17682(), villager.method_23321(),
                    (desperate || lovedGift) ? 6 : 3, 0.3, 0.3, 0.3, 0.0);
            }
            if (player instanceof net.minecraft.class_3222 sp) {
                String who = displayName();
                String item = stack.method_7964().getString();
                String msg;
                // Message priority is desperate, then loved, then disliked, so a desperately
                // needed weapon still reads as gratitude.
                if (desperate) msg = "§a" + who + " is grateful for the " + item + " — you may have saved their life.";
                else if (lovedGift) msg = "§a" + who + " lights up at the " + item + " — it's just their kind of thing!";
                else if (dislikedGift) msg = "§7" + who + " reluctantly accepts the " + item + ".";
                else msg = "§a" + who + " appreciates the " + item + ".";
                sp.method_7353(net.minecraft.class_2561.method_43470(msg), true);
                // Optional breakdown of how the gift's value was computed.
                if (com.example.startermod.config.SapienceConfig.get().showInteractionAnalysis)
                    sp.method_7353(net.minecraft.class_2561.method_43470(giftBreakdownLine(
                            stack.method_7947(), personality.getAgreeableness(), desperate,
                            giftCat, lovedGift, dislikedGift, recentSameKind)), false);
            }
            // Let nearby villagers react to the gift.
            ReactionDivergence.witness(sw, villager,
                    ReactionDivergence.Catalyst.GIFTED, 10.0);
        }
    }

    /**
     * A gift's total value — the product of its base worth (stack size), the receiver's
     * appreciation (agreeableness), a boost when desperate, and how it fits their taste.
     */
    public static float giftValue(int count, float agreeableness, boolean desperate,
                                  GiftCategory category, boolean loved, boolean disliked) {
        // The four factors are multiplied, so any one of them scales the whole. For example, one
        // MISC item at agreeableness 0 with no modifiers gives 0.3046875 × 0.7 × 0.9 ≈ 0.192.
        return giftBase(count) * giftAppreciation(agreeableness)
                * (desperate ? 2.5f : 1.0f) * giftTaste(category, loved, disliked);
    }

    private static float giftBase(int count) {
        // Rises linearly from 0.30 toward 0.60 for a full 64; larger counts keep rising, so 128
        // gives 0.90.
        return 0.30f + (count / 64.0f) * 0.30f;
    }

    private static float giftAppreciation(float agr) {
        // Maps agreeableness 0..1 onto 0.7..1.3, so 0.5 gives exactly 1.0.
        return 0.7f + agr * 0.6f;
    }

    /**
     * How the gift fits their taste: loved gifts count most, disliked ones least; flowers and food
     * get a modest boost, miscellaneous items a slight cut.
     */
    private static float giftTaste(GiftCategory category, boolean loved, boolean disliked) {
        // Loved is checked before disliked, so an item that is both gets 1.8.
        if (loved) return 1.8f;
        if (disliked) return 0.5f;
        if (category == GiftCategory.FLOWER || category == GiftCategory.FOOD) return 1.15f;
        return category == GiftCategory.MISC ? 0.9f : 1.0f;
    }

    /**
     * The repeat-gift saturation factor: {@code 1/(1+n)} where {@code n} is the count of
     * recent gifts of the same category (negative counts treated as 0). Never exceeds 1.
     */
    public static float giftSaturationMultiplier(int recentSameKind) {
        // Clamping negatives to 0 keeps the result in (0, 1]; for example, n = 3 gives 0.25.
        return 1.0f / (1.0f + Math.max(0, recentSameKind));
    }

}
