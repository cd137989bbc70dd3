/*
 * Drives one villager's reactions to danger, hunger and loneliness by coordinating its own
 * emotion, memory, need, social, psychology, combat, military and gathering subsystems. The main
 * path starts in onDamaged: a hit becomes a stimulus, trauma, stress and grudges, and then either
 * a fight or a flee goal. After that comes a rate-limited rally that calls calledToDefend on every
 * nearby brain, which may in turn call witnessMobAttack on onlookers. panicUntil, threatenedUntil
 * and lastThreatPos hold absolute world ticks and a position, and both witnessMobAttack and
 * onDamaged set them. Brains find one another through SmartVillagerManager and read or change each
 * other's package-visible fields directly. The private executors return a progress fraction rather
 * than a done flag.
 */
package com.example.startermod.villager.brain;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionEngine;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.perception.StimulusType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.social.ReactionDivergence;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9334;

public class VillagerBrain {

    /**
     * The entity this brain controls; every world query, navigation call and look-control call
     * goes through it.
     */
    final class_1646 villager;

    // Core internal systems
    final Personality personality;
    /**
     * Package-visible, so other brains trigger emotions on it directly, as the food-sharing giver
     * does.
     */
    final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    final PerceptionSystem perception;
    private final KnowledgeSystem knowledge;
    /**
     * Other brains read countFood on this inventory and remove items from it directly while
     * sharing food.
     */
    final VillagerInventory inventory;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem militarySystem;
    final PsychologySystem psychologySystem;
    final ConsolationBehavior consolation;
    private final VillagerSpeech speech;

    /**
     * Replaced outright by a FLEE_DANGER goal when the villager is scared; executeHelpFriend reads
     * its "target" context value.
     */
    Goal currentGoal;

    // Fear reaction: a threatened villager panics and flees until these ticks pass.
    private long panicUntil = Long.MIN_VALUE;
    private long threatenedUntil = Long.MIN_VALUE;
    /**
     * Block position of the most recent threat; it stays null until the villager is first scared
     * or hit without fighting back.
     */
    private class_2338 lastThreatPos;

    // ── Player-struck anger: the resentment, consequences and apology ──────────

    private static final Set<UUID> HIT_HINTED = ConcurrentHashMap.newKeySet();
    /**
     * Strike counts per attacker UUID; clearing the map also resets the counts, so tutorial grace
     * can apply again afterwards.
     */
    private final Map<UUID, Integer> playerStrikes = new HashMap<>();
    /**
     * Starts far in the past so that the first hit can always start a rally.
     */
    private long lastRallyTick = -100000L;
    private UUID followingPlayer = null;

    /**
     * Returns a reason code, and only "ok" has side effects. The gates run in order: validity,
     * config, already fighting, bond, grudge, readiness, timidity. Example: an ally with loyalty
     * 0.55 is struck by a player; bonded is true, the grudge is 0.1, deeplyBonded is false,
     * bravery is 0.15 and shouldFight is false, so the result is "timid".
     */
    public String calledToDefend(class_1646 ally, class_1309 attacker) {
        // The identity check stops a villager from being rallied against itself.
        if (ally == null || attacker == null || !attacker.method_5805() || attacker == villager) return "no_attacker";
        if (!SapienceConfig.get().enableCombat) return "combat_off";
        if (combatSystem.isInCombat()) return "in_combat";
        if (attacker instanceof class_1657 && !SapienceConfig.get().enableCombatVsPlayers) return "player_off";

        UUID allyId = ally.method_5667();
        Relationship rel = socialNetwork.get(allyId);
        float loyalty = psychologySystem.getLoyalty(allyId);
        boolean bonded = (rel != null && rel.wouldDefend()) || loyalty > 0.5f;
        boolean mobThreat = attacker instanceof class_1588;
        // A mob attacker skips the bond requirement, so any villager may defend against mobs,
        // subject to the later gates.
        if (!bonded && !mobThreat) return "not_bonded";

        // A grudge against the ally means no rallying behind them.
        if (psychologySystem.getGrudge(allyId) > 0.3f) return "grudge";
        // Unless deeply bonded, a villager not ready to fight stays out of it.
        boolean deeplyBonded = loyalty > 0.6f || (rel != null && rel.getOverallDisposition() > 0.6f);
        // The readiness gate applies only to mob threats; bonded allies facing a player or
        // villager reach the bravery check instead.
        if (mobThreat && !combatSystem.shouldFight() && !deeplyBonded) return "unready";
        if (personality.getBravery() < 0.2f && !combatSystem.shouldFight() && !deeplyBonded) return "timid";

        // Villager and player attackers become a vendetta target.
        if (attacker instanceof class_1646 || attacker instanceof class_1657) {
            // Only villager and player attackers are recorded this way; mobs simply enter combat
            // below.
            combatSystem.setVendettaTarget(attacker.method_5667(), false);
        }
        // Combat is entered before equipping, and only after every gate has passed, so a refusal
        // leaves no anger or grudge behind.
        combatSystem.enterCombat(attacker);
        militarySystem.equipForDuty();
        emotionState.trigger(Emotion.ANGER, 0.3f);
        psychologySystem.addGrudge(attacker.method_5667(), 0.2f);
        Diagnostics.get().event("DEFEND", villager, "rushed to an ally's defence");
        return "ok";
    }

    /**
     * Onlooker fear. A villager already in combat is left alone so that a fighter never turns to
     * flee.
     */
    public void witnessMobAttack(class_1309 attacker) {
        if (attacker == null || !attacker.method_5805() || combatSystem.isInCombat()) return;
        long now = villager.method_37908().method_8510();
        emotionState.trigger(Emotion.FEAR, 0.4f);
        villager.method_5988().method_6226(attacker, 60f, 60f);
        // Brave villagers (0.5 and up) only feel fear and stare. Timid ones panic: with now=1000,
        // panicUntil becomes 1020 and threatenedUntil 1060.
        if (personality.getBravery() < 0.5f) {
            lastThreatPos = attacker.method_24515();
            threatenedUntil = now + 60L;
            panicUntil = now + 20L;
            // The gathering task is stopped before the goal is swapped, so work does not keep
            // running while the villager flees.
            gatheringSystem.stopTask();
            currentGoal = new Goal(Goal.Type.FLEE_DANGER).withPriority(1.3f);
        }
    }

    // ── Behavior executors: completion = progress fraction ──

    private float executeAvoidEnemy() {
        UUID enemy = socialNetwork.getWorstEnemy();
        UUID grudge = psychologySystem.getWorstGrudge();
        // A social-network enemy takes precedence over the worst grudge.
        UUID avoidId = enemy != null ? enemy : grudge;
        if (avoidId == null) return 0.2f;
        class_1646 target = findVillager(avoidId);
        if (target == null) return 0.2f;
        if (villager.method_5739(target) < 12f) {
            class_243 ad = villager.method_19538().method_1020(target.method_19538());
            // Direction away from the target, normalized. If the two overlap, its squared length
            // is 0.0001 or less and the facing direction from yaw is used instead; yaw 0 gives (0,
            // 0, 1), a point 12 blocks along +z.
            class_243 away = ad.method_1027() > 0.0001 ? ad.method_1029()
                    : new class_243(-Math.sin(Math.toRadians(villager.method_36454())), 0,
                      Math.cos(Math.toRadians(villager.method_36454())));
            // The offsets are truncated to ints, so a diagonal direction of about 0.707 gives 8
            // blocks on each axis.
            class_2338 flee = villager.method_24515().method_10069((int)(away.field_1352 * 12), 0, (int)(away.field_1350 * 12));
            villager.method_5942().method_6337(flee.method_10263(), flee.method_10264(), flee.method_10260(), 0.8);
            return 0.0f; // still establishing distance
        }
        return 0.3f; // far enough is a partial-safety fraction, not a finish
    }

    /**
     * Walks to a friend and keeps them company, returning 0.3 once the social need is above 0.8
     * and 0.0 until then.
     */
    private float executeHelpFriend() {
        // Prefer the friend the goal targets; fall back to the best friend.
        UUID friendId = currentGoal != null ? (UUID) currentGoal.getContextValue("target") : null;
        if (friendId == null) friendId = socialNetwork.getBestFriend();
        // With no friend at all, the general socialize behavior runs instead.
        if (friendId == null) return executeSocialize();
        // Don't rush in to 'help' someone you're angry at.
        if (psychologySystem.getGrudge(friendId) > 0.4f) {
            if (SapienceConfig.get().enableSpeech) {
                speech.say(villager, "Some wounds are too fresh to mend.", emotionState);
            }
            return 0.2f;
        }
        class_1646 friend = findVillager(friendId);
        if (friend == null) return 0.1f;
        // Beyond 3 blocks the villager paths toward the friend. Within 3 it stops, faces them, and
        // gains a little social need and relationship on each call.
        if (villager.method_5739(friend) > 3f) {
            villager.method_5942().method_6335(friend, 0.7);
        } else {
            villager.method_5942().method_6340();
            villager.method_5988().method_6226(friend, 30f, 30f);
            needSystem.satisfy(NeedType.SOCIAL, 0.008f);
            socialNetwork.getOrCreate(friendId).onPositiveInteraction(0.05f);
        }
        // Partial completion once the social need is met.
        return needSystem.getSatisfaction(NeedType.SOCIAL) > 0.8f ? 0.3f : 0.0f;
    }

    // ── Food sharing

    /** Starving with no food and no known food source: is anyone willing to help? */
    private boolean shouldSeekHelp() {
        if (!needSystem.isCritical(NeedType.HUNGER)) return false;
        if (inventory.hasAnyFood()) return false;                              // not desperate yet
        if (memoryBank.recallLocation("food_source") != null) return false;    // would just forage
        return findHelper() != null;
    }

    /** Villager with a spare meal and the warmest disposition toward us. */
    private class_1646 findHelper() {
        class_1646 best = null;
        float bestScore = 0f;
        for (class_1646 v : perception.getNearbyVillagers(16.0)) {
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(v);
            if (other == null || other.inventory.countFood() < 4) continue; // keeps enough for itself
            Relationship rel = socialNetwork.get(v.method_5667());
            float disp = rel != null ? rel.getOverallDisposition() : 0f;
            if (disp < -0.1f) continue;                 // will not feed an enemy
            float score = 1.0f + disp;                  // base weight plus warmth
            if (score > bestScore) { bestScore = score; best = v; }
        }
        return best;
    }

    /**
     * Finds a helper again on every call, so the helper can change between calls. Returns 0.0
     * while walking over, 0.5 after receiving food, 0.2 on refusal and 0.1 when no helper or brain
     * is found.
     */
    private float executeSeekHelp() {
        class_1646 helper = findHelper();
        if (helper == null) return 0.1f;
        if (villager.method_5739(helper) > 3f) {
            villager.method_5942().method_6335(helper, 0.7);
            if (SapienceConfig.get().enableSpeech) {
                speech.say(villager, "Please... can you spare some food?", emotionState);
            }
            return 0.0f;                               // making progress by walking over
        }
        villager.method_5988().method_6226(helper, 30f, 30f);
        VillagerBrain other = SmartVillagerManager.getInstance().getBrain(helper);
        if (other == null) return 0.1f;
        // Personality-gated: stingy villagers, or those short on food, refuse.
        if (other.personality.getAgreeableness() >= 0.25f && other.inventory.countFood() >= 4) {
            class_1799 food = other.inventory.getBestFood();
            if (!food.method_7960()) {
                // Asks for two of the giver's best food; an empty result counts as a refusal.
                class_1799 gift = other.inventory.removeItem(food.method_7909(), 2);
                if (!gift.method_7960()) {
                    inventory.addOrDrop(gift);
                    // Hunger relief is a fixed 0.3 however much was actually received.
                    needSystem.satisfy(NeedType.HUNGER, 0.3f);
                    // Relationship + emotional bookends for both sides.
                    socialNetwork.getOrCreate(helper.method_5667()).onGift(0.5f);
                    other.socialNetwork.getOrCreate(villager.method_5667()).onPositiveInteraction(0.2f);
                    psychologySystem.addLoyalty(helper.method_5667(), 0.3f);
                    emotionState.trigger(Emotion.TRUST, 0.4f);
                    emotionState.trigger(Emotion.JOY, 0.2f);
                    other.needSystem.satisfy(NeedType.PURPOSE, 0.05f); // giving gives purpose
                    other.emotionState.trigger(Emotion.JOY, 0.15f);
                    memoryBank.store(new Memory(MemoryType.SOCIAL, "helped_when_starving",
                            villager.method_37908().method_8510(), villager.method_24515(),
                            helper.method_5667(), Emotion.TRUST, 0.9f));
                    // Particles are spawned only when the world is a server world.
                    if (villager.method_37908() instanceof class_3218 sw) {
                        sw.method_65096(class_2398.field_11201, villager.method_23317(), villager.method_23318() + 2.0,
                                villager.method_23321(), 3, 0.4, 0.3, 0.4, 0.0);
                    }
                    return 0.5f;
                }
            }
        }
        emotionState.trigger(Emotion.SADNESS, 0.1f);   // no food given; mildly deflating
        return 0.2f;
    }

    /** Emotional weight of a grief stage. */
    public static float griefStageWeight(PsychologySystem.GriefStage stage) {
        return switch (stage) {
            case DENIAL -> 0.4f;
            case ANGER -> 0.6f;
            case BARGAINING -> 0.7f;
            case DEPRESSION -> 1.0f;
            default -> 0.0f;
        };
    }

    /** Distress depth for consolation: the strongest of grief-stage weight, sadness and fear. */
    public static float consoleDistressDepth(float stageWeight, float sadness, float fear) {
        return Math.max(stageWeight, Math.max(sadness, fear));
    }

    /**
     * The consolation score: disposition times distress depth, with disposition
     * floored at 0.1 so strangers still console a little.
     */
    public static float consoleScore(float disp, float distressDepth) {
        return Math.max(0.1f, disp) * distressDepth;
    }

    public void debugRefreshPerception() {
        // Discards the cached neighbor list so the next lookup scans the world again.
        perception.invalidateNearbyCache();
    }

    public UUID debugFindGriever() {
        return consolation.debugFindGriever();
    }

    public void debugConsoleBeat(UUID grieverId) {
        consolation.debugConsoleBeat(grieverId);
    }

    // ── Dropped-item pickup ─────────

    /** The nearest unclaimed drop within range (food only if asked); the pick is claimed briefly. */
    private class_1542 nearestDroppedItem(double range, boolean foodOnly) {
        class_1542 best = null;
        double bd = Double.MAX_VALUE;
        UUID self = villager.method_5667();
        long now = villager.method_37908().method_8510();
        TaskClaimRegistry claims = TaskClaimRegistry.get();
        for (class_1297 e : villager.method_37908().method_8335(villager,
                villager.method_5829().method_1014(range))) {
            if (!(e instanceof class_1542 ie) || !ie.method_5805()) continue;
            // With foodOnly set, only stacks that carry the food component count.
            if (foodOnly && !ie.method_6983().method_57826(class_9334.field_50075)) continue;
            // Items under water are skipped unless the villager is in the water too.
            if (ie.method_5869() && !villager.method_5799()) continue;
            if (claims.isClaimedByOther(ie.method_24515(), self, now)) continue;
            double d = villager.method_5858(ie);
            if (d < bd) { bd = d; best = ie; }
        }
        // Only the winning item's position is claimed, for 60 from now.
        if (best != null) claims.tryClaim(best.method_24515(), self, now, 60);
        return best;
    }

    /** Ambient pickup: absorbs items within 1.25 blocks while there is room. */
    private void scanForItems() {
        // This check runs once per scan; if the inventory fills partway through, later addItem
        // calls return false and those items stay.
        if (inventory.isFull()) return;
        class_238 box = villager.method_5829().method_1014(1.25);
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (e instanceof class_1542 ie && ie.method_5805()) {
                class_1799 stack = ie.method_6983();
                if (inventory.addItem(stack.method_7972())) {
                    ie.method_31472();
                    needSystem.satisfy(NeedType.PURPOSE, 0.02f);
                }
            }
        }
    }

    /**
     * React to taking damage: fear, trauma, grudges, retaliation or flight,
     * and a rally of nearby allies.
     */
    public void onDamaged(class_1282 source, float amount) {
        // Only damage with no causing entity and at least 1 point goes to the hazard report.
        if (source != null && source.method_5529() == null && amount >= 1.0f) {
            Diagnostics.get().hazard(villager, source.method_5525(), amount);
        }
        // Stimulus intensity is damage/10 capped at 1: 4 damage gives 0.4 and 15 damage gives 1.0.
        Stimulus hurt = new Stimulus(StimulusType.HURT, villager.method_24515(),
            source.method_5529() != null ? source.method_5529().method_5667() : null,
            Math.min(1.0f, amount / 10.0f), villager.method_37908().method_8510());
        emotionEngine.processStimulus(hurt, socialNetwork);

        if (source != null && source.method_5529() != null) {
            // Face the attacker immediately.
            villager.method_5988().method_6226(source.method_5529(), 90f, 90f);
            // Swinging the main hand right away gives a visible reaction toward the attacker.
            villager.method_6104(class_1268.field_5808);
            // An axe-wielding attacker disables a raised shield.
            if (villager.method_6039() && source.method_5529() instanceof class_1309 axer
                    && axer.method_6047().method_7909() instanceof class_1743) {
                combatSystem.disableShield();
            }
        }

        // Betrayal check without creating a Relationship
        boolean betrayal = false;
        if (source.method_5529() != null) {
            Relationship preRel = socialNetwork.get(source.method_5529().method_5667());
            // Betrayal means this villager's disposition toward the attacker was above 0.3 before
            // this hit.
            betrayal = preRel != null && preRel.getOverallDisposition() > 0.3f;
        }
        // Severity scales with damage; betrayal amplifies.
        float traumaSeverity = hitTraumaSeverity(amount, betrayal);
        psychologySystem.addTrauma(betrayal ? "betrayed" : "attacked",
            villager.method_37908().method_8510(), traumaSeverity);
        // Stress is passed as damage/10 with no cap here, so 15 damage adds 1.5.
        psychologySystem.addStress(amount / 10.0f);
        // A near-fatal hit drifts personality
        if (villager.method_6032() - amount < villager.method_6063() * 0.25f) {
            personality.drift(0f, 0f, 0f, 0f, 0.02f); // drift Neuroticism
        }

        if (source.method_5529() != null) {
            UUID attackerId = source.method_5529().method_5667();
            // From here on the attacker always has a relationship entry, even a stranger.
            Relationship rel = socialNetwork.getOrCreate(attackerId);

            boolean wasTrusted = rel.getOverallDisposition() > 0.3f;
            boolean attackerIsVillager = source.method_5529() instanceof class_1646;

            // The betrayal branch adds a 0.6 grudge on top of the per-blow grudge below, so a
            // trusted attacker is resented far more than a stranger.
            if (wasTrusted) {
                // BETRAYAL: a trusted friend attacked you - this hurts more
                rel.onBetrayal();
                if (attackerIsVillager) {
                    psychologySystem.addVillagerGrudge(attackerId, 0.6f);
                } else {
                    psychologySystem.addGrudge(attackerId, 0.6f);
                }
                emotionState.trigger(Emotion.SADNESS, 0.5f);
                personality.drift(0f, 0f, 0f, -0.01f, 0.005f); // slight decrease in A
                memoryBank.store(new Memory(MemoryType.SOCIAL, "betrayed_by",
                    villager.method_37908().method_8510(), villager.method_24515(),
                    attackerId, Emotion.ANGER, 0.95f));
            } else {
                // A stranger striking first is an attack, not a betrayal.
                memoryBank.store(new Memory(MemoryType.SOCIAL, "attacked_by",
                    villager.method_37908().method_8510(), villager.method_24515(),
                    attackerId, Emotion.FEAR, 0.9f));
            }

            // Always register the attacker as a threat.
            rel.onHurt(Math.min(1.0f, amount / 10.0f));
            if (attackerIsVillager) {
                psychologySystem.addVillagerGrudge(attackerId, blowGrudge(amount));
            } else {
                psychologySystem.addGrudge(attackerId, blowGrudge(amount));
            }

            if (source.method_5529() instanceof class_1657) {
                long now = villager.method_37908().method_8510();
                // Keep the strike map bounded.
                if (playerStrikes.size() > 16) playerStrikes.clear();
                // merge returns the updated count, so the first strike is 1.
                int strikes = playerStrikes.merge(attackerId, 1, Integer::sum);
                // Tutorial mode: the first three strikes get grace (no harm record, capped grudge).
                boolean grace = SapienceConfig.get().tutorialMode && strikes <= 3;
                // DANGEROUS is recorded on every player strike, graced or not.
                knowledge.witness(attackerId, KnowledgeSystem.Topic.DANGEROUS, now);
                if (!grace) {
                    knowledge.witness(attackerId, KnowledgeSystem.Topic.HARMED_VILLAGER, now);
                } else {
                    psychologySystem.capGrudge(attackerId, 0.3f);
                }
                // One hint line per offender for the process lifetime.
                if (HIT_HINTED.add(attackerId) && villager.method_37908() instanceof class_3218 sw3) {
                    // Graced strikes get a softer warning; both lines tell the player how to
                    // apologise.
                    String line = grace
                        ? "§e[Sapience] §f" + selfName() + " §7flinches and backs away — keep hurting them and they'll hold a real grudge. Sneak with an empty hand to make peace."
                        : "§c[Sapience] §f" + selfName() + " §7won't forget this — sneak with an empty hand near them to apologise.";
                    for (class_3222 pl : sw3.method_18456()) {
                        if (pl.method_5667().equals(attackerId)) {
                            pl.method_7353(class_2561.method_43470(line), false);
                        }
                    }
                }
                // Optional per-hit breakdown for the attacker.
                if (SapienceConfig.get().showInteractionAnalysis
                    && source.method_5529() instanceof class_3222 asp) {
                    asp.method_7353(class_2561.method_43470(hitBreakdownLine(amount, betrayal)), false);
                }
                // Striking the followed player ends the follow.
                if (followingPlayer != null && attackerId.equals(followingPlayer)) {
                    // This block runs only for a player attacker, so the cast to player holds.
                    stopFollowing((class_1657) source.method_5529(), "you struck them");
                }
            }

            // Retaliate if willing and allowed to fight; otherwise panic and flee.
            if (source.method_5529() instanceof class_1309 living) {
                boolean attackerIsPlayer = source.method_5529() instanceof class_1657;
                // Fighting a player needs both combat flags; fighting a villager or mob needs only
                // enableCombat.
                boolean mayFight = SapienceConfig.get().enableCombat
                        && (!attackerIsPlayer || SapienceConfig.get().enableCombatVsPlayers);
                boolean fought = false;
                if (mayFight && psychologySystem.getCombatMotivation() > 0.3f) {
                    combatSystem.enterCombat(living);
                    militarySystem.equipForDuty();
                    // Whether the villager fought is read back from isInCombat instead of assumed,
                    // so a failed combat entry still ends in fleeing.
                    fought = combatSystem.isInCombat();
                }
                // Fleeing after a real hit is stronger than an onlooker's scare: a threat window
                // of 100 instead of 60 and goal priority 1.4 instead of 1.3.
                if (!fought) {
                    long hitNow = villager.method_37908().method_8510();
                    lastThreatPos = living.method_24515();
                    threatenedUntil = hitNow + 100L;
                    panicUntil = hitNow + 20L;
                    gatheringSystem.stopTask();
                    emotionState.trigger(Emotion.FEAR, 0.6f);
                    currentGoal = new Goal(Goal.Type.FLEE_DANGER).withPriority(1.4f);
                }
            }

            // ── Ally rallying ─────────────────────
            // Villagers within 16 blocks may rush to defend; rate-limited to once per 40 ticks.
            if (source.method_5529() instanceof class_1309 atk
                && villager.method_37908().method_8510() - lastRallyTick >= 40L) {
                lastRallyTick = villager.method_37908().method_8510();
                int alliesInRange = 0;
                int defenders = 0;
                String firstDefender = null;
                Map<String, Integer> reasons = new HashMap<>();
                List<VillagerBrain> witnesses = new ArrayList<>();
                for (class_1297 e : villager.method_37908().method_8335(
                    villager, villager.method_5829().method_1014(16.0))) {
                    if (!(e instanceof class_1646 ally)) continue;
                    VillagerBrain d = SmartVillagerManager.getInstance().getBrain(ally);
                    if (d == null) continue;
                    alliesInRange++;
                    witnesses.add(d);
                    // From the neighbor's side, this villager is the ally under attack.
                    String why = d.calledToDefend(villager, atk);
                    // Reason codes are tallied for diagnostics, for example {"ok": 2, "timid": 1}.
                    reasons.merge(why, 1, Integer::sum);
                    if ("ok".equals(why)) {
                        defenders++;
                        if (firstDefender == null) firstDefender = d.selfName();
                    } else if (atk instanceof class_1588) {
                        d.witnessMobAttack(atk); // onlooker fear
                    }
                }
                Diagnostics.get().rally(villager, alliesInRange, defenders, reasons);
                if (defenders > 0) {
                    String victim = selfName();
                    // One defender is named in the message; two or more are reported as a count.
                    String msg = defenders == 1
                        ? "§c⚔ §f" + firstDefender + " §7rushes to defend §f" + victim + "§7!"
                        : "§c⚔ §f" + victim + "§7's friends (" + defenders + ") rush to their defence!";
                    broadcastDrama(msg, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                        class_2398.field_11231);
                }
                // Struck by a player or a villager: the witnesses' reactions diverge.
                if (atk instanceof class_1657 || atk instanceof class_1646) {
                    ReactionDivergence.resolve(villager, ReactionDivergence.Catalyst.STRUCK, witnesses);
                }
            }
        }
    }

}
