/*
 * Holds one villager's state objects (personality, emotions, memory, social ties, needs, skills,
 * inventory, family, psychology, habits and the rest) and routes events into them. Event handlers
 * such as the death and witnessed-catalyst reactions first read the villager's disposition and
 * grudge toward the other villager, then branch into different emotion triggers, memories and
 * speech. The static breakdown methods are pure helpers that rebuild a gift, hit or apology result
 * as a §8-prefixed line with every number at two decimals. toNbt writes each part under its own
 * key, and fromNbt builds a new brain from the saved personality before loading every other part
 * separately.
 */
package com.example.startermod.villager.brain;

import com.example.startermod.StarterMod;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.building.BuildingSystem;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.economy.EconomySystem;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionEngine;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.genetics.Genome;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.goals.GoalPlanner;
import com.example.startermod.villager.goals.HabitTracker;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.learning.LearningEngine;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.perception.StimulusType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.social.ReactionDivergence;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3489;
import net.minecraft.class_9334;

/**
 * The complete AI brain of a single villager.
 * Ties together Personality, Genetics, Emotions, Memory, Goals, Perception,
 * Communication, Social Networks, Learning, Needs, Skills, Inventory,
 * Economy, Building, Combat, Gathering, Family, and Military systems.
 */
public class VillagerBrain {

    /**
     * The villager this brain belongs to. Its UUID, world and position feed the reaction and
     * lookup methods, and its UUID also seeds the fallback genome.
     */
    final class_1646       villager;
    /**
     * fromNbt restores this before the brain is constructed, because the constructor takes it.
     * favoriteGift reads its traits.
     */
    final Personality        personality;
    /**
     * Not final, because fromNbt may replace it and getGenome fills it in when it is still null.
     */
    private Genome           genome;
    final EmotionState       emotionState;
    private final EmotionEngine  emotionEngine;
    final MemoryBank         memoryBank;
    final NeedSystem         needSystem;
    final SocialNetwork      socialNetwork;
    private final LearningEngine     learningEngine;
    private final GoalPlanner        goalPlanner;
    private final KnowledgeSystem    knowledge;
    final VillagerInventory  inventory;
    private final SkillSystem          skillSystem;

    private final BuildingSystem     buildingSystem;
    final CombatSystem       combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem       familySystem;
    private final MilitarySystem     militarySystem;
    private final EconomySystem      economySystem;
    /** Stress, fears, grief, grudges, and cathartic acts. */
    final PsychologySystem psychologySystem;
    /**
     * Only its restUntil value is persisted by this class, under the consoleRestUntil key.
     */
    final ConsolationBehavior consolation;

    private final VillagerSpeech       speech;
    /**
     * Saved and restored exactly as stored. A brain loaded from a tag that lacks this key gets
     * whatever method_10577 returns for it.
     */
    private boolean initialized = false;

    /**
     * Package-private so other classes in this package can set it. Outside the package it is read
     * through getCurrentGoal.
     */
    Goal   currentGoal;

    /** Coarse activity label for the villager; "idle" by default. */
    private String currentState = "idle";

    /** Habits formed from recurring committed goals; persisted. */
    private final HabitTracker habits = new HabitTracker();

    /** Name the villager presents to others; persisted. null until assigned. */
    private String villagerName;

    // Persisted trait-leak state.
    private boolean leakArmed   = false;
    private boolean leakedToday = false;
    /** Whether the player gave this villager its name; persisted. */
    private boolean playerNamed = false;

    /**
     * categorizeGift puts an item into one of these categories and favoriteGift picks one from
     * personality traits. MISC is the fallback when no check matches.
     */
    public enum GiftCategory { FLOWER, TOOL, WEAPON, BOOK, SHINY, FOOD, MISC }

    /**
     * Why did this gift land the way it did? A plain-language receipt of the
     * multipliers behind the gift's value: base, warmth, dire need, taste and
     * repetition.
     */
    public static String giftBreakdownLine(int count, float agreeableness,
            boolean desperate, GiftCategory category, boolean loved,
            boolean disliked, int recentSameKind) {
        // Uses the same four factor helpers as the gift value itself, so the line shows each
        // multiplier alongside the product.
        float base  = giftBase(count);
        float apr   = giftAppreciation(agreeableness);
        float taste = giftTaste(category, loved, disliked);
        float sat   = giftSaturationMultiplier(recentSameKind);
        // Dire need is a flat ×2.5. For example, base 1.00, warmth 1.20, desperate, taste 1.00 and
        // repeat 0.50 gives 1.00×1.20×2.5×1.00×0.50 = 1.50.
        float amt   = base * apr * (desperate ? 2.5f : 1.0f) * taste * sat;
        StringBuilder sb = new StringBuilder("§8(worth ").append(fmt(base)).append(" base");
        sb.append(" ×").append(fmt(apr)).append(" warmth");
        if (desperate) sb.append(" ×").append(fmt(2.5f)).append(" dire-need");
        // The taste factor is shown only when it differs from 1.0. Its label is chosen in a fixed
        // order: loved, then disliked, then liked if the factor is above 1, and "plain" otherwise.
        if (taste != 1.0f) sb.append(" ×").append(fmt(taste)).append(' ')
            .append(loved ? "loved" : disliked ? "disliked" : taste > 1f ? "liked" : "plain");
        // The repeat factor is listed only after at least one recent gift of the same kind.
        if (recentSameKind > 0) sb.append(" ×").append(fmt(sat)).append(" repeat");
        return sb.append(" = ").append(fmt(amt)).append(')').toString();
    }

    /** Locale.ROOT — the same decimal separator on every machine locale. */
    private static String fmt(float v) { return String.format(Locale.ROOT, "%.2f", v); }

    /**
     * Why was this hit so bad (or not)? The wound is amount-based
     * (amount/10) with betrayal amplification, and the breakdown notes when
     * the severity was capped.
     */
    public static String hitBreakdownLine(float amount, boolean fromFriend) {
        // The base wound is a tenth of the damage, so an amount of 8 gives 0.80.
        float base = amount / 10f;
        float severity = hitTraumaSeverity(amount, fromFriend);
        StringBuilder sb = new StringBuilder("§8(wound ").append(fmt(base)).append(" base");
        // The 1.8 shown here must match the betrayal factor applied inside hitTraumaSeverity, or
        // the printed arithmetic will not add up.
        if (fromFriend) sb.append(" ×").append(fmt(1.8f)).append(" betrayal");
        sb.append(" = ").append(fmt(severity));
        // "capped" appears when the final severity has reached 1.0 and the raw product exceeded
        // 1.0. For example, amount 8 from a friend gives 0.80×1.8 = 1.44, so a severity of 1.00 is
        // labelled capped.
        if (severity >= 1.0f && base * (fromFriend ? 1.8f : 1f) > 1.0f) sb.append(" capped");
        return sb.append(')').toString();
    }

    /**
     * Why did they accept the apology — or not? A plain-language receipt of
     * the forgiveness gate (warmth threshold and the grudge point of no
     * return).
     */
    public static String apologyBreakdownLine(float agreeableness, float grudge,
                                              boolean accepts) {
        // The caller decides acceptance, and this method only explains it. The 0.35 and 0.85 in
        // the text are fixed and must be kept in line with the real forgiveness check.
        if (accepts) return "§8(forgiven: warmth " + fmt(agreeableness)
            + " clears 0.35, grudge " + fmt(grudge) + " under the 0.85 limit)";
        // When a refusal could have either cause, low warmth is reported first. The grudge reason
        // appears only when warmth is above 0.35.
        if (agreeableness <= 0.35f) return "§8(refused: warmth " + fmt(agreeableness)
            + " is below the 0.35 needed to forgive)";
        return "§8(refused: grudge " + fmt(grudge) + " is past the 0.85 point of no return)";
    }

    private static GiftCategory categorizeGift(class_1799 stack) {
        // The checks run in order and return on the first match. An item in the flower list is
        // therefore never classed by the later checks. An item matching none of the checks falls
        // through to MISC.
        if (stack.method_31574(class_1802.field_8880) || stack.method_31574(class_1802.field_8491)
                || stack.method_31574(class_1802.field_17499) || stack.method_31574(class_1802.field_17500)
                || stack.method_31574(class_1802.field_17501) || stack.method_31574(class_1802.field_17512)
                || stack.method_31574(class_1802.field_17513) || stack.method_31574(class_1802.field_17514)
                || stack.method_31574(class_1802.field_17502) || stack.method_31574(class_1802.field_17509)
                || stack.method_31574(class_1802.field_17510) || stack.method_31574(class_1802.field_17511)
                || stack.method_31574(class_1802.field_17525) || stack.method_31574(class_1802.field_17526)
                || stack.method_31574(class_1802.field_17527) || stack.method_31574(class_1802.field_17529))
            return GiftCategory.FLOWER;
        if (stack.method_31573(class_3489.field_42611) || stack.method_31574(class_1802.field_8102)
                || stack.method_31574(class_1802.field_8399)) return GiftCategory.WEAPON;
        if (stack.method_31573(class_3489.field_42612) || stack.method_31573(class_3489.field_42614)
                || stack.method_31573(class_3489.field_42613) || stack.method_31573(class_3489.field_42615))
            return GiftCategory.TOOL;
        if (stack.method_31574(class_1802.field_8529) || stack.method_31574(class_1802.field_8674)
                || stack.method_31574(class_1802.field_8360) || stack.method_31574(class_1802.field_8598))
            return GiftCategory.BOOK;
        if (stack.method_31574(class_1802.field_8477) || stack.method_31574(class_1802.field_8687)
                || stack.method_31574(class_1802.field_8695)
                || stack.method_31574(class_1802.field_27063)) return GiftCategory.SHINY;
        // The food check tests whether the stack carries the class_9334 component. It comes last
        // among the checks, so any earlier category takes priority.
        if (stack.method_57826(class_9334.field_50075)) return GiftCategory.FOOD;
        return GiftCategory.MISC;
    }

    private GiftCategory favoriteGift() {
        // The first trait above its threshold wins. For example, bravery 0.70 with curiosity 0.90
        // still yields WEAPON.
        if (personality.getBravery()        > 0.66f) return GiftCategory.WEAPON;
        if (personality.getWorkEthic()      > 0.66f) return GiftCategory.TOOL;
        if (personality.getCuriosity()      > 0.66f) return GiftCategory.BOOK;
        if (personality.getCreativity()     > 0.66f) return GiftCategory.SHINY;
        // Warmth and sociability use a lower 0.60 cutoff. A villager with no trait past any
        // threshold prefers FOOD.
        if (personality.getAgreeableness()  > 0.60f || personality.getSociability() > 0.60f)
                                                      return GiftCategory.FLOWER;
        return GiftCategory.FOOD;
    }

    public void receiveAlert(class_2338 threatPos) {
        // When combat is disabled in the config, the alert has no effect at all: no emotions and
        // no memory.
        if (!SapienceConfig.get().enableCombat) return;
        emotionState.trigger(Emotion.FEAR, 0.2f);
        emotionState.trigger(Emotion.ANTICIPATION, 0.2f);

        if (threatPos != null) {
            // The threat position is stored under the "alarm" label. A null position still
            // triggers fear and anticipation but stores nothing.
            memoryBank.rememberLocation("alarm", threatPos);
        }
    }

    // ── Social / random reactions ───────────────────────────────────────────

    /**
     * React to a nearby villager death. The way they receive it follows the
     * character: a villager carrying a real grudge against the deceased (or
     * a clearly negative disposition) does not mourn, and may even feel
     * joy and release. Everyone else grieves in proportion to closeness.
     */
    public void onNearbyVillagerDeath(class_1646 deceased) {
        // Voiced by default.
        onNearbyVillagerDeath(deceased, true);
    }

    /**
     * @param allowVoice false when another spoken line for the same event is
     *        already coming, so the death reaction is not voiced twice. The
     *        emotional response is unchanged.
     */
    public void onNearbyVillagerDeath(class_1646 deceased, boolean allowVoice) {
        // No relationship counts as a neutral disposition of 0. The grudge is read separately, so
        // a stranger can still be resented.
        Relationship rel    = socialNetwork.get(deceased.method_5667());
        float        disp   = rel != null ? rel.getOverallDisposition() : 0.0f;
        float        grudge = psychologySystem.getGrudge(deceased.method_5667());
        long         now    = villager.method_37908().method_8510();
        // Record first-hand knowledge of the death.
        knowledge.witness(deceased.method_5667(), KnowledgeSystem.Topic.DIED, now);
        // Losing a partner is handled by the family system.
        if (deceased.method_5667().equals(familySystem.getPartnerId()))
            familySystem.onPartnerDeath();

        // A devout witness starts a funeral for the deceased.
        if (ReligionSystem.getInstance()
                .getDevotion(villager.method_5667()) > 0.3f
                && villager.method_37908() instanceof class_3218 sw)
            ReligionSystem.getInstance()
                .startFuneral(sw, deceased.method_5667());

        // A grudge above 0.25 or a disposition below -0.2 picks the no-mourning branch. The
        // knowledge record, the partner check and the funeral above run before this branch, so
        // they happen for both branches.
        if (grudge > 0.25f || disp < -0.2f) {
            // Joy grows with the grudge but is capped at 0.37. For example, grudge 0.5 gives 0.12
            // + min(0.25, 0.15) = 0.27.
            float joy = 0.12f + Math.min(0.25f, grudge * 0.3f);
            emotionState.trigger(Emotion.JOY, joy);
            // The grudge discharges: the death they wished for arrived.
            psychologySystem.catharticRelease(deceased.method_5667());
            // The voiced line is the non-grieving one. catharticRelease runs whether or not the
            // line is spoken.
            if (allowVoice) speech.sayDeathReaction(villager, false, emotionState);
        } else {
            // Impact starts at 0.2 and grows with positive disposition only. Disposition 0.5 gives
            // 0.2 + 0.4 = 0.6, and a disposition between -0.2 and 0 still gives 0.2.
            float imp = 0.2f + Math.max(0, disp) * 0.8f;
            emotionEngine.processStimulus(new Stimulus(
                StimulusType.VILLAGER_DEATH, deceased.method_24515(),
                deceased.method_5667(), imp, villager.method_37908().method_8510()
            ), socialNetwork);

            // Record the trauma, begin grief. Naming the dead villager in
            // the memory lets the villager refer to who died later.
            psychologySystem.addTrauma("witnessed_death",
                villager.method_37908().method_8510(), imp);
            // Grief starts only above 0.3 disposition, and the spoken line below needs more than
            // 0.35. A disposition of 0.32 therefore grieves silently.
            if (disp > 0.3f) psychologySystem.beginGrief(disp);
            // Generic labels ("someone", "A villager") and blank names are left out, so the memory
            // is named only when the deceased is identifiable.
            String deadName = dramaLabel(deceased);
            String deathDesc = (deadName != null && !deadName.isBlank()
                && !deadName.equals("someone") && !deadName.equals("A villager"))
                ? "witnessed_death:" + deadName : "witnessed_death";
            memoryBank.store(new Memory(
                MemoryType.EPISODIC, deathDesc,
                villager.method_37908().method_8510(), deceased.method_24515(),
                deceased.method_5667(), Emotion.SADNESS, imp
            ));

            // Only a villager who was close to the deceased voices the
            // grief; the emotion and trauma above apply either way.
            if (allowVoice && disp > 0.35f)
                speech.sayDeathReaction(villager, true, emotionState);
        }
    }

    /**
     * React to a catalyst witnessed happening to another villager. The same
     * event lands in opposite ways depending on the bond with the subject:
     *   STRUCK  for a liked one → anger and some fear;
     *           for a resented one → a little joy.
     *   GIFTED  for a liked one → shared joy;
     *           for a resented one → anger and sadness.
     *
     * @return the disposition delta for the reaction (0 if no read was warranted).
     */
    public float reactToWitnessedCatalyst(class_1646 subject,
                                          ReactionDivergence.Catalyst catalyst) {
        UUID sid = subject.method_5667();
        // Comparing UUIDs keeps a villager from reacting to a catalyst that happened to itself.
        if (sid.equals(villager.method_5667())) return 0.0f; // never self-witness
        Relationship rel    = socialNetwork.get(sid);
        float        disp   = rel != null ? rel.getOverallDisposition() : 0.0f;
        float        grudge = psychologySystem.getGrudge(sid);
        // Loved is checked before hated in each case. A villager with disposition above 0.30 but a
        // grudge above 0.25 therefore reacts as a friend.
        boolean      loved  = disp > 0.30f;
        boolean      hated  = grudge > 0.25f || disp < -0.20f;

        switch (catalyst) {
            case STRUCK -> {
                if (loved) {
                    // For example, disposition 0.6 gives anger 0.12 + 0.09 = 0.21, and the method
                    // returns 0.6.
                    emotionState.trigger(Emotion.ANGER, 0.12f + 0.15f * disp);
                    emotionState.trigger(Emotion.FEAR, 0.08f);
                    return disp;
                } else if (hated) {
                    emotionState.trigger(Emotion.JOY, 0.06f + Math.min(0.12f, grudge * 0.2f));
                    // The returned delta is negative and grows with the grudge. For example,
                    // grudge 0.4 gives joy 0.06 + min(0.12, 0.08) = 0.14 and returns -0.7.
                    float rel2 = -(0.3f + grudge);
                    return rel2;
                }
            }
            case GIFTED -> {
                if (loved) {
                    emotionState.trigger(Emotion.JOY, 0.06f + 0.12f * disp);
                    return disp;
                } else if (hated) {
                    emotionState.trigger(Emotion.ANGER, 0.05f);
                    emotionState.trigger(Emotion.SADNESS, 0.04f);
                    // Resentment of a gifted rival costs less than the STRUCK case. Grudge 0.4
                    // returns -0.6.
                    float rel2 = -(0.2f + grudge);
                    return rel2;
                }
            }
            default -> { }
        }
        // Reached for a bond that is neither loved nor hated, and for any other catalyst. An arrow
        // case whose inner ifs both fail also ends here, because arrow cases do not fall through.
        return 0.0f; // neutral bond — observed without strong colour
    }

    /** Find a nearby villager by UUID within 32 blocks; null if none. */
    class_1646 findVillager(UUID id) {
        // Searches the villager's bounding box grown by 32 in every direction and returns the
        // first villager whose UUID matches. Non-villager entities are skipped.
        for (class_1297 e : villager.method_37908().method_8335(villager,
            villager.method_5829().method_1014(32.0))) {
            if (e instanceof class_1646 vv && vv.method_5667().equals(id)) return vv;
        }
        return null;
    }

    // ── NBT persistence ──────────────────────────────────────────────────────

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        // fromNbt compares this number with 1 and warns when a saved brain is newer.
        nbt.method_10569("schemaVersion", 1);
        nbt.method_10566("personality", personality.toNbt());
        // Saving through getGenome means a lazily seeded genome is written out. From then on it is
        // loaded from the tag rather than re-seeded.
        nbt.method_10566("genome",      getGenome().toNbt());
        nbt.method_10566("emotions",    emotionState.toNbt());
        nbt.method_10566("memory",      memoryBank.toNbt());
        nbt.method_10566("social",      socialNetwork.toNbt());
        nbt.method_10566("learning",    learningEngine.toNbt());
        nbt.method_10566("needs",       needSystem.toNbt());
        nbt.method_10566("skills",      skillSystem.toNbt());
        nbt.method_10566("inventory",   inventory.toNbt());
        nbt.method_10566("family",      familySystem.toNbt());
        nbt.method_10566("psychology",  psychologySystem.toNbt());
        nbt.method_10566("habits",      habits.toNbt());
        nbt.method_10566("knowledge",   knowledge.toNbt());
        nbt.method_10566("military",    militarySystem.toNbt());
        nbt.method_10566("combat",      combatSystem.toNbt());
        nbt.method_10566("building",    buildingSystem.saveToNbt());
        // The name is written only once assigned, and playerNamed only when true. fromNbt treats
        // either absent key as unset.
        if (villagerName != null) nbt.method_10582("name", villagerName);
        if (playerNamed) nbt.method_10556("playerNamed", true);
        nbt.method_10556("initialized", initialized);
        nbt.method_10556("leakedToday", leakedToday);
        nbt.method_10556("leakArmed",   leakArmed);
        nbt.method_10544("consoleRestUntil", consolation.restUntil);
        return nbt;
    }

    public static VillagerBrain fromNbt(class_1646 villager, class_2487 nbt) {
        // A tag without a schemaVersion key reads as schema 0 and loads normally. A newer schema
        // logs a warning but loading still continues.
        int schema = nbt.method_10545("schemaVersion") ? nbt.method_10550("schemaVersion") : 0;
        if (schema > 1) {
            StarterMod.LOGGER.warn("Sapience: villager brain saved by a NEWER version (schema {} > {}); loading what we can \u2014 update the mod to avoid losing state.",
                    Integer.valueOf(schema), Integer.valueOf(1));
        }
        Personality p = Personality.fromNbt(nbt.method_10562("personality"));
        // Personality is the only part read before construction and is not guarded. Every later
        // part is restored into the brain the constructor built.
        VillagerBrain brain = new VillagerBrain(villager, p);
        // Each part loads on its own, so one corrupt part does not lose the rest.
        loadGuarded("emotions",  () -> brain.emotionState.loadFromNbt(nbt.method_10562("emotions")));
        loadGuarded("memory",    () -> brain.memoryBank.loadFromNbt(nbt.method_10562("memory")));
        loadGuarded("social",    () -> brain.socialNetwork.loadFromNbt(nbt.method_10562("social")));
        loadGuarded("learning",  () -> brain.learningEngine.loadFromNbt(nbt.method_10562("learning")));
        loadGuarded("needs",     () -> brain.needSystem.loadFromNbt(nbt.method_10562("needs")));
        loadGuarded("skills",    () -> brain.skillSystem.loadFromNbt(nbt.method_10562("skills")));
        loadGuarded("inventory", () -> brain.inventory.loadFromNbt(nbt.method_10562("inventory")));
        loadGuarded("family",    () -> brain.familySystem.loadFromNbt(nbt.method_10562("family")));
        if (nbt.method_10545("genome"))
            loadGuarded("genome", () -> brain.genome = Genome.fromNbt(nbt.method_10562("genome")));
        if (nbt.method_10545("psychology"))
            loadGuarded("psychology", () -> brain.psychologySystem.loadFromNbt(nbt.method_10562("psychology")));
        if (nbt.method_10545("habits"))
            loadGuarded("habits", () -> brain.habits.loadFromNbt(nbt.method_10562("habits")));
        if (nbt.method_10545("knowledge"))
            loadGuarded("knowledge", () -> brain.knowledge.loadFromNbt(nbt.method_10562("knowledge")));
        if (nbt.method_10545("military"))
            loadGuarded("military", () -> brain.militarySystem.loadFromNbt(nbt.method_10562("military")));
        if (nbt.method_10545("combat"))
            loadGuarded("combat", () -> brain.combatSystem.loadFromNbt(nbt.method_10562("combat")));
        if (nbt.method_10545("building"))
            loadGuarded("building", () -> brain.buildingSystem.loadFromNbt(nbt.method_10562("building")));
        // The consolation rest time is restored only when saved. Otherwise restUntil keeps its
        // constructed value.
        if (nbt.method_10545("consoleRestUntil"))
            brain.consolation.restUntil = nbt.method_10537("consoleRestUntil");
        if (nbt.method_10545("name")) brain.villagerName = nbt.method_10558("name");
        if (nbt.method_10577("playerNamed")) brain.playerNamed = true;
        brain.initialized = nbt.method_10577("initialized");
        brain.leakedToday = nbt.method_10577("leakedToday");
        brain.leakArmed   = nbt.method_10577("leakArmed");
        // Runs last so that both the restored name and the playerNamed flag are in place before it
        // is applied.
        brain.applyName();
        return brain;
    }

    /**
     * Catches any Throwable from one part, reports it to Diagnostics tagged with that part's name,
     * and lets fromNbt continue. The failed part keeps whatever state it had reached.
     */
    private static void loadGuarded(String part, Runnable load) {
        try {
            load.run();
        } catch (Throwable t) {
            Diagnostics.get().exception("VillagerBrain.fromNbt:" + part, t);
        }
    }

    // ── Accessors ────────────────────────────────────────────────────────────

    public KnowledgeSystem getKnowledge() { return knowledge; }
    public Personality getPersonality() { return personality; }

    /** Falls back to a genome seeded from the villager's UUID when none is set. */
    public Genome getGenome() {
        // The seed is the UUID's hashCode, so the same villager always gets the same fallback
        // genome until one is saved or set.
        if (genome == null) genome = Genome.fromSeed(new Random(villager.method_5667().hashCode()));
        return genome;
    }

    public void setGenome(Genome g) { genome = g; }
    public EmotionState getEmotionState() { return emotionState; }
    public MemoryBank getMemoryBank() { return memoryBank; }
    public NeedSystem getNeedSystem() { return needSystem; }
    public SocialNetwork getSocialNetwork() { return socialNetwork; }
    public LearningEngine getLearningEngine() { return learningEngine; }
    public VillagerInventory getInventory() { return inventory; }
    public SkillSystem getSkillSystem() { return skillSystem; }
    public BuildingSystem getBuildingSystem() { return buildingSystem; }
    public CombatSystem getCombatSystem() { return combatSystem; }
    public GatheringSystem getGatheringSystem() { return gatheringSystem; }
    public FamilySystem getFamilySystem() { return familySystem; }
    public MilitarySystem getMilitarySystem() { return militarySystem; }
    public EconomySystem getEconomySystem() { return economySystem; }
    public PsychologySystem getPsychologySystem() { return psychologySystem; }
    public Goal getCurrentGoal() { return currentGoal; }
    public String getCurrentState() { return currentState; }
    /**
     * Both lists come straight from the goal planner, so they describe its most recent planning
     * pass.
     */
    public List<String> getReasoning() { return goalPlanner.getReasoning(); }
    public List<String> getLastGoalScores() { return goalPlanner.getLastScores(); }
    public class_1646 getVillager() { return villager; }
    /**
     * Returns the current mood colour for the debug nameplate.
     */
    public class_124 debugNameplateColor() { return moodColor(); }
}
