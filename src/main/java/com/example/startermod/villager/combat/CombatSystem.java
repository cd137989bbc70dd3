package com.example.startermod.villager.combat;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.spatial.SpatialQuery;
import com.example.startermod.villager.village.Chronicle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1829;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Handles a villager's combat behavior -- target selection, approach,
 * attack rhythm, retreat, vendetta memory, and damage scaling.
 *
 * <h3>Water</h3>
 * A villager that is submerged mid-fight, or whose target keeps standing in
 * water it cannot follow, <strong>breaks off and flees</strong> via
 * {@link com.example.startermod.villager.brain.VillagerBrain#breakAndFlee},
 * and holds off re-engaging that target for a while.
 *
 * <h3>Vendettas and the first stand</h3>
 * A {@linkplain #setVendettaTarget vendetta target} is pinned as the target,
 * fought with a lower retreat threshold and +50% damage. Unless the vendetta
 * is lethal, the fight ends once the target drops below 20% health.
 *
 * <p>The first hostile a villager fells is recorded in the {@link Chronicle}
 * as their first stand for the village.
 *
 * <h3>Performance scaling</h3>
 * {@link #setPerformanceModifier} scales strike damage down (floor 30%).
 *
 * <h3>Villager targets</h3>
 * Unless {@link SapienceConfig#enableLethalVillagerFeuds} is on, a strike on
 * another villager is capped so it leaves the target at least 1 health, and
 * a villager already at 1 health or less is left alone.
 */
public class CombatSystem {

    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skills;
    private final Personality personality;

    private CombatRole role;
    private class_1309 currentTarget;

    public enum CombatRole {
        WARRIOR(2.0f, 3.0f, 0.8f),
        DEFENDER(1.5f, 2.0f, 1.2f),
        SCOUT(1.0f, 1.5f, 0.5f),
        CIVILIAN(0.5f, 1.0f, 0.3f);

        public final float attackMultiplier;
        public final float detectionRange;
        public final float courage;

        CombatRole(float attackMultiplier, float detectionRange, float courage) {
            this.attackMultiplier = attackMultiplier;
            this.detectionRange = detectionRange;
            this.courage = courage;
        }
    }

    /** A grudge this villager has sworn to settle, if any. */
    private UUID vendettaTarget = null;
    /** Whether {@link #vendettaTarget} was sworn with lethal intent. */
    private boolean vendettaLethal = false;
    /** Whether this villager has already recorded their first stand in the Chronicle. */
    private boolean firstStandRecorded = false;
    private int attackCooldown;
    private int combatTicks;
    private boolean inCombat;
    private boolean retreating;
    private float lastHealth;

    /** Performance modifier: 1.0 full damage, floor 0.3. */
    private float performanceModifier = 1.0f;

    public void setPerformanceModifier(float modifier) {
        // The value is clamped to [0.3, 1.0]: 0.1 becomes 0.3 and 1.5 becomes 1.0, so this setting
        // can only lower damage.
        this.performanceModifier = Math.max(0.3f, Math.min(1.0f, modifier));
    }

    /** Consecutive re-path checks that found no path to the target. */
    private int pathFails;
    /** A target proven unreachable, held off until this world tick. */
    private UUID unreachableTargetId;
    private long unreachableUntil;
    private static final int UNREACHABLE_PATH_FAILS = 6;

    /** Consecutive ticks the target has stood in water we cannot follow. */
    private int waterStallTicks;
    private static final int WATER_STALL_TICKS = 10;

    /** Until what game tick the shield stays down after being disabled. */
    private long shieldDisabledUntil = Long.MIN_VALUE;
    private static final long SHIELD_DISABLE_TICKS = 100L; // 5 seconds at 20 TPS

    // Combat balance constants
    private static final int BASE_ATTACK_COOLDOWN = 20; // 1 second
    private static final float RETREAT_HEALTH_THRESHOLD = 0.3f;
    private static final float FLEE_DISTANCE = 20.0f;
    private static final int MAX_COMBAT_TICKS = 600; // 30 seconds max

    public CombatSystem(class_1646 villager, VillagerInventory inventory,
                        SkillSystem skills, Personality personality) {
        this.villager = villager;
        this.inventory = inventory;
        this.skills = skills;
        this.personality = personality;
        this.role = determineRole();
        this.lastHealth = villager.method_6032();
    }

    private CombatRole determineRole() {
        float bravery = personality.getBravery();
        float combat = skills.getLevel(SkillType.COMBAT);

        // Order matters here. A brave villager with combat level 0.3 or less falls through to
        // defender, and curiosity is consulted only when bravery is 0.5 or less.
        if (bravery > 0.7f && combat > 0.3f) return CombatRole.WARRIOR;
        if (bravery > 0.5f) return CombatRole.DEFENDER;
        if (personality.getCuriosity() > 0.6f) return CombatRole.SCOUT;
        return CombatRole.CIVILIAN;
    }

    /**
     * Main combat tick -- called every tick during combat.
     */
    public boolean tick() {
        if (!inCombat) return false;

        // Water is simply off-limits: a villager who is submerged breaks off
        // and flees rather than fighting in it.
        if (villager.method_5869()) {
            breakOffForWater();
            return false;
        }

        // switchTarget resets combatTicks, so the 600-tick cap and the once-per-second
        // re-evaluation restart with every new target rather than running once per fight.
        // Retreating ticks count toward the cap too, since the increment comes before the retreat
        // branch.
        combatTicks++;
        if (combatTicks > MAX_COMBAT_TICKS) {
            exitCombat();
            return false;
        }

        // Check retreat conditions
        float currentHealth = villager.method_6032();
        float healthRatio = currentHealth / villager.method_6063();

        // Vendetta hunters fight longer before retreating.
        float retreatFloor = RETREAT_HEALTH_THRESHOLD * role.courage;
        if (currentTarget != null && vendettaTarget != null
                && vendettaTarget.equals(currentTarget.method_5667())) {
            retreatFloor *= 0.5f;
        }
        // The retreat rule has hysteresis: a villager retreats below the floor and re-engages only
        // above twice the floor. For example, a warrior retreats under 0.24 of max health and
        // returns only above 0.48, so health near the line does not flip the state every tick.
        if (healthRatio < retreatFloor) {
            retreating = true;
        } else if (retreating && healthRatio > retreatFloor * 2f) {
            retreating = false; // Recovered enough to re-engage
        }

        if (retreating) {
            return executeRetreat();
        }

        // Find target if we don't have one
        if (currentTarget == null || !currentTarget.method_5805() || currentTarget.method_31481()) {
            // A live vendetta outranks any threat scoring.
            class_1309 v = reacquireVendetta();
            class_1309 next = v != null ? v : findNewTarget();
            if (next == null) {
                exitCombat();
                return false;
            }
            switchTarget(next);
        }

        double distance = villager.method_5739(currentTarget);
        updateShield(distance);

        // The target is beyond 24 blocks: take the vendetta target or the
        // nearest threat instead, or leave combat.
        if (distance > 24.0) {
            class_1309 v = reacquireVendetta();
            class_1309 next = v != null ? v : findNewTarget();
            if (next == null) {
                exitCombat();
                return false;
            }
            switchTarget(next);
            distance = villager.method_5739(currentTarget);
        }

        // Re-evaluate at a cadence: switch only when another threat
        // clearly outscores the current one by the hysteresis margin. Vendetta
        // targets are pinned — the grudge settles first.
        if (vendettaTarget == null && combatTicks % THREAT_REEVAL_INTERVAL == 0) {
            class_1309 worse = highestThreat();
            if (worse != null && worse != currentTarget
                    && threatScore(worse) > threatScore(currentTarget) * THREAT_HYSTERESIS) {
                switchTarget(worse);
                distance = villager.method_5739(currentTarget);
            }
        }

        // Melee reach is 2.5 blocks. The flag set below is true only beyond 3 blocks.
        if (distance > 2.5) {
            // Approach target
            villager.method_5988().method_6226(currentTarget, 90, 90);

            // The target is in water we cannot follow: stop, and break off
            // once they stay there.
            if (currentTarget.method_5869() && !villager.method_5799()) {
                villager.method_5728(false);
                villager.method_5942().method_6340();
                if (++waterStallTicks >= WATER_STALL_TICKS) {
                    breakOffForWater();
                    return false;
                }
            } else {
                waterStallTicks = 0;
                double approach = 0.6;
                villager.method_5728(distance > 3.0);
                // Re-path every 5 ticks, staggered by entity id; otherwise
                // plain follow.
                boolean repathTick = combatTicks % 5 == Math.floorMod(villager.method_5628(), 5);
                if (repathTick) {
                    class_11 path = villager.method_5942().method_6349(currentTarget, 1);
                    boolean reachable = path != null && path.method_21655();
                    if (!reachable) {
                        // Failures are only counted on re-path ticks, so six in a row means about
                        // 30 ticks without a path before the villager gives up.
                        if (++pathFails >= UNREACHABLE_PATH_FAILS) {
                            // The target cannot be reached: hold off
                            // and break away.
                            unreachableTargetId = currentTarget.method_5667();
                            // enterCombat refuses this UUID for the next 100 ticks. Only one
                            // target can be held off at a time, and a newer one replaces it.
                            unreachableUntil = villager.method_37908().method_8510() + 100L;
                            exitCombat();
                            return false;
                        }
                        villager.method_5942().method_6340();
                    } else {
                        pathFails = 0;
                        class_2338 slot = surroundApproach();
                        if (slot != null) {
                            villager.method_5942().method_6337(
                                    slot.method_10263() + 0.5, slot.method_10264(), slot.method_10260() + 0.5, approach);
                        } else {
                            villager.method_5942().method_6334(path, approach);
                        }
                    }
                } else if (pathFails == 0 && villager.method_5942().method_6357()) {
                    // Only (re)start movement when stopped — never yank an
                    // in-progress move back to the direct line each tick.
                    villager.method_5942().method_6335(currentTarget, approach);
                }
            }
        } else {
            // In range -- attack, then sidestep for a beat so two villagers
            // circling one mob don't fuse into a single model.
            villager.method_5728(false);
            executeAttack();
            if (inCombat && currentTarget != null && currentTarget.method_5805()) {
                villager.method_5988().method_6226(currentTarget, 30, 30); // keep facing the strike
            }
            // Sidestep during the first half of every second while navigation is idle.
            if (inCombat && currentTarget != null && currentTarget.method_5805()
                    && combatTicks % 20 < 10 && villager.method_5942().method_6357()) {
                class_243 toT = currentTarget.method_19538().method_1020(villager.method_19538());
                // A squared length under 1.0E-4 means the two are within 0.01 blocks of each
                // other. That vector cannot be normalized into a usable direction.
                if (toT.method_37268() >= 1.0E-4) {
                    // id × 7 has the same parity as the id, so villagers with odd and even ids
                    // sidestep to opposite sides. Each villager switches sides every 20 ticks as
                    // combatTicks / 20 advances.
                    boolean left = ((villager.method_5628() * 7 + combatTicks / 20) & 1) == 0;
                    // These two vectors are the horizontal direction rotated a quarter turn either
                    // way, with the vertical part dropped.
                    class_243 perp = left
                            ? new class_243(-toT.field_1350, 0, toT.field_1352).method_1029()
                            : new class_243(toT.field_1350, 0, -toT.field_1352).method_1029();
                    // The sidestep is two blocks, rounded to whole blocks. A perpendicular of
                    // (0.707, 0.707) becomes an offset of (1, 1).
                    class_2338 step = villager.method_24515().method_10069(
                            (int) Math.round(perp.field_1352 * 2), 0, (int) Math.round(perp.field_1350 * 2));
                    villager.method_5942().method_6337(step.method_10263() + 0.5, step.method_10264(), step.method_10260() + 0.5, 0.6);
                }
            }
        }

        // Track health changes
        lastHealth = currentHealth;

        return true;
    }

    /** Retarget, resetting per-target state (path and water counters). */
    private void switchTarget(class_1309 t) {
        if (t != currentTarget) {
            combatTicks = 0;
            retreating = false;
            pathFails = 0;
            waterStallTicks = 0;
        }
        currentTarget = t;
    }

    // ── Shield management ──

    /**
     * Raise the off-hand shield while the foe is within 5 blocks and the
     * shield isn't disabled; lower it otherwise.
     */
    private void updateShield(double distance) {
        boolean hasShield = villager.method_6118(class_1304.field_6171)
                .method_31574(class_1802.field_8255);
        long now = villager.method_37908().method_8510();
        boolean wantBlock = hasShield && now >= shieldDisabledUntil
                && distance <= 5.0 && !villager.method_5869();
        if (wantBlock) {
            if (!villager.method_6115()) {
                villager.method_6019(class_1268.field_5810);
            }
        } else if (villager.method_6115()
                && villager.method_6058() == class_1268.field_5810) {
            villager.method_6021();
        }
        // Log a shield block at most once every 2 seconds.
        if (villager.method_6039() && now >= shieldBlockNotedTick + 40L) {
            shieldBlockNotedTick = now;
            Diagnostics.get()
                    .event("SHIELD_BLOCK", villager, "raised+blocking in combat");
        }
    }

    private long shieldBlockNotedTick = Long.MIN_VALUE;

    /** Re-evaluate (and possibly switch targets) once per second. */
    private static final int THREAT_REEVAL_INTERVAL = 20;
    /** A challenger must outscore the current target by 30% to draw a switch. */
    private static final double THREAT_HYSTERESIS = 1.3;

    /** Lower the shield and keep it down for {@link #SHIELD_DISABLE_TICKS}. */
    public void disableShield() {
        // shieldDisabledUntil starts at Long.MIN_VALUE, so the shield is allowed until the first
        // disable.
        shieldDisabledUntil = villager.method_37908().method_8510() + SHIELD_DISABLE_TICKS;
        if (villager.method_6115()) villager.method_6021();
    }

    // ── Attack ──

    private void executeAttack() {
        // The cooldown only counts down on ticks spent in melee range, because executeAttack runs
        // only in that branch. Time spent approaching does not shorten the wait for the next
        // swing.
        if (attackCooldown > 0) {
            attackCooldown--;
            return;
        }

        if (currentTarget == null || !currentTarget.method_5805()) return;

        // A non-lethal vendetta is settled once its target is below 20% health.
        if (vendettaTarget != null && !vendettaLethal
                && vendettaTarget.equals(currentTarget.method_5667())
                && currentTarget.method_6032() < currentTarget.method_6063() * 0.20f) {
            exitCombat();
            return;
        }

        // Calculate attack damage
        float combatSkill = skills.getEfficiency(SkillType.COMBAT);
        // Worked example with efficiency 1.0: a warrior does 2 × 2.0 = 4. A sword adds a flat 3
        // for 7, which the role does not scale. A vendetta raises that to 10.5. A bare-handed
        // civilian does 2 × 0.5 × 0.5 = 0.5.
        float baseDamage = 2.0f * role.attackMultiplier * combatSkill;

        class_1799 weapon = villager.method_6118(class_1304.field_6173);
        if (weapon.method_7909() instanceof class_1829) {
            baseDamage += 3.0f;
        } else {
            // Anything but a sword, bare hands included, hits at half strength.
            baseDamage *= 0.5f;
        }

        baseDamage *= performanceModifier;

        // Vendetta: a grudge-borne strike lands 50% harder.
        if (vendettaTarget != null && currentTarget != null
                && vendettaTarget.equals(currentTarget.method_5667())) {
            baseDamage *= 1.5f;
        }

        // Unless lethal feuds are enabled, a strike never brings another
        // villager below 1 health.
        if (currentTarget instanceof class_1646
                && !SapienceConfig.get().enableLethalVillagerFeuds) {
            // The cap comes after the performance and vendetta multipliers, so neither can push a
            // villager below 1 health. At 5 health a hit deals at most 4. At 1 health or less the
            // fight ends without a swing.
            float survivable = currentTarget.method_6032() - 1.0f;
            if (survivable <= 0.0f) {
                exitCombat(); // the hand cannot kill this one
                return;
            }
            baseDamage = Math.min(baseDamage, survivable);
        }

        villager.method_6104(class_1268.field_5808);
        villager.method_5988().method_6226(currentTarget, 60, 60); // commit face to the blow
        skills.practice(SkillType.COMBAT);

        if (villager.method_37908() instanceof class_3218 sw) {
            // The hit goes through the game's damage pipeline, then knocks
            // the target back away from the villager.
            currentTarget.method_64397(sw, villager.method_48923().method_48812(villager), baseDamage);
            currentTarget.method_6005(
                    0.4f,
                    villager.method_23317() - currentTarget.method_23317(),
                    villager.method_23321() - currentTarget.method_23321());

            // Per-hit feedback.
            sw.method_65096(class_2398.field_11209,
                    currentTarget.method_23317(), currentTarget.method_23323(0.5), currentTarget.method_23321(),
                    2, 0.1, 0.0, 0.1, 0.2);
            sw.method_8396(null, villager.method_24515(),
                    class_3417.field_14706,
                    class_3419.field_15251, 0.5f, 1.0f);

            // This blow felled the target.
            if (!currentTarget.method_5805()) {
                onLandedKillingBlow(currentTarget);
            }
        }

        // Cooldown based on combat speed
        float speedMod = skills.getSpeed(SkillType.COMBAT);
        // The cooldown is 20 divided by the speed factor, truncated, with a floor of 12. A factor
        // of 1.0 gives 20 ticks, 1.5 gives 13, and 2.0 gives 10, which is raised to 12.
        attackCooldown = Math.max(12, (int) (BASE_ATTACK_COOLDOWN / speedMod));
    }

    /**
     * Reaction to a blow that felled its target: log the kill; grieve and
     * take stress over a person; for a hostile, relieve stress, gain pride
     * and, the first time, record the first stand for the village in the
     * Chronicle.
     */
    private void onLandedKillingBlow(class_1309 victim) {
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
        // Without a brain nothing is recorded, and firstStandRecorded stays false, so a later kill
        // can still record the first stand.
        if (brain == null) return;

        boolean wasPerson = victim instanceof class_1646
                || victim instanceof class_1657;
        Diagnostics.get().event("KILL", villager,
                wasPerson ? "person felled" : "hostile felled");
        if (wasPerson) {
            // A living being's death, whatever the circumstance.
            brain.getEmotionState().trigger(
                    Emotion.SADNESS, 0.3f);
            brain.getPsychologySystem().addStress(0.25f);
        } else {
            // Self-defense: relief, and the quiet pride that came with the stand.
            brain.getPsychologySystem().relieveStress(0.15f);
            brain.getPsychologySystem().addPride(0.15f * role.courage);

            // The flag is saved by toNbt, so the first stand is recorded only once across reloads.
            if (!firstStandRecorded) {
                firstStandRecorded = true;
                String foe = victim.method_5864().method_5897().getString();
                Chronicle.record(
                        Chronicle.Category.DEED,
                        villager.method_5667(), null, 1,
                        "\u00a7e" + villager.method_5477().getString()
                                + " made their first stand for the village, driving back a " + foe + ".");
            }
        }
    }

    // ── Retreat ──

    private boolean executeRetreat() {
        if (currentTarget == null) {
            exitCombat();
            return false;
        }

        // Move away from target — to dry footing, re-chosen each tick.
        if (villager.method_5858(currentTarget) < 1.0E-4) {
            // Standing exactly on the target: no direction to flee in.
            villager.method_5942().method_6340();
            return true;
        }
        class_243 awayDir = villager.method_19538()
                .method_1020(currentTarget.method_19538()).method_1029();
        class_2338 retreatTarget = safeRetreatSpot(awayDir);
        if (retreatTarget != null) {
            villager.method_5728(true);
            villager.method_5942().method_6337(retreatTarget.method_10263() + 0.5,
                    retreatTarget.method_10264(), retreatTarget.method_10260() + 0.5, 0.6);
        } else {
            // Nowhere dry to flee to: hold still rather than wade in.
            villager.method_5942().method_6340();
        }

        // Check if we've escaped.
        if (villager.method_5739(currentTarget) > FLEE_DISTANCE) {
            exitCombat();
            return false;
        }

        return true;
    }

    /**
     * The retreat destination along the flee direction: a spot with a solid,
     * dry floor and two dry air blocks above it. Distances are tried from
     * 20 blocks down to 2, heights from 2 above to 3 below, and the first
     * match wins.
     */
    private class_2338 safeRetreatSpot(class_243 awayDir) {
        class_1937 world = villager.method_37908();
        class_2338 origin = villager.method_24515();
        // This tries 19 distances × 6 heights = 114 spots, farthest first, so a nearer spot is
        // used only when every farther one fails.
        for (int dist = 20; dist >= 2; dist--) {
            int x = origin.method_10263() + (int) Math.round(awayDir.field_1352 * dist);
            int z = origin.method_10260() + (int) Math.round(awayDir.field_1350 * dist);
            for (int dy = 2; dy >= -3; dy--) {
                class_2338 g = new class_2338(x, origin.method_10264() + dy, z);
                class_2680 below = world.method_8320(g.method_10074());
                if (!below.method_26212(world, g.method_10074())
                        || !below.method_26227().method_15769()) continue;
                if (!world.method_8320(g).method_26215()
                        || !world.method_8320(g).method_26227().method_15769()) continue;
                if (!world.method_8320(g.method_10084()).method_26215()) continue;
                return g;
            }
        }
        return null;
    }

    /**
     * A slot on a ring around the target, indexed by this villager's UUID
     * order among the villagers fighting the same target, so they spread
     * out instead of bunching up. Null = no one else fighting this target
     * nearby (plain pathing).
     */
    private class_2338 surroundApproach() {
        if (currentTarget == null) return null;
        UUID myId = villager.method_5667();
        UUID targetId = currentTarget.method_5667();
        // total includes this villager. index is the number of co-fighters whose UUID sorts before
        // ours, so with three fighters on one mob each takes a distinct slot 0, 1 or 2. This holds
        // as long as all three see the same set of fighters.
        int total = 1, index = 0;
        class_238 box = currentTarget.method_5829().method_1014(10.0);
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (e instanceof class_1646 v && v != villager && v.method_5805()) {
                VillagerBrain brain =
                        SmartVillagerManager.getInstance().getBrain(v);
                if (brain == null) continue;
                CombatSystem cs = brain.getCombatSystem();
                class_1309 coTarget = cs.isInCombat() ? cs.getCurrentTarget() : null;
                if (coTarget != null && targetId.equals(coTarget.method_5667())) {
                    total++;
                    if (v.method_5667().compareTo(myId) < 0) index++;
                }
            }
        }
        if (total <= 1) return null; // lone fight: pathing owns it
        // The ring's rotation comes from the target's UUID, not ours, so every co-fighter uses the
        // same starting angle. The low 16 bits map into [0, 1): 0x8000 gives 0.5 of a turn.
        double baseTurns = (targetId.hashCode() & 0xffff) / 65536.0;
        return SpatialQuery.ringSlot(
                villager.method_37908(), currentTarget.method_19538(),
                2.0, index, total, baseTurns);
    }

    // ── Public API ──

    /**
     * Enter combat with a target. Refuses while submerged or while the
     * target is still held off as unreachable.
     */
    public void enterCombat(class_1309 target) {
        if (target == null) return;
        if (villager.method_5869()) return;
        if (target.method_5667().equals(unreachableTargetId)
                && villager.method_37908().method_8510() < unreachableUntil) {
            return;
        }
        // Engaging anyone other than the vendetta target drops the grudge, including its lethal
        // flag.
        if (vendettaTarget != null && !vendettaTarget.equals(target.method_5667())) {
            vendettaTarget = null;
            vendettaLethal = false;
        }
        currentTarget = target;
        inCombat = true;
        retreating = false;
        combatTicks = 0;
        attackCooldown = 0;
        pathFails = 0;
        waterStallTicks = 0;

        inventory.equipBestWeapon();
        inventory.equipBestArmor();

        // The role is recomputed on each engagement so personality or skill changes made since
        // construction take effect.
        role = determineRole();

        // Alert nearby villagers
        alertNearbyVillagers();
    }

    /**
     * Exit combat mode.
     */
    public void exitCombat() {
        inCombat = false;
        currentTarget = null;
        // Every exit clears the vendetta, including timeouts, escapes, unreachable targets and
        // water break-offs, so a grudge lasts only as long as one unbroken fight unless it is
        // declared again.
        vendettaTarget = null;
        vendettaLethal = false;
        retreating = false;
        combatTicks = 0;
        villager.method_5728(false);
        if (villager.method_6115()) villager.method_6021(); // drop the shield
        inventory.unequipWeapon();
    }

    /**
     * Abandon combat because the fight has crossed into water.
     * Routes through the owning brain's break-and-flee so the villager both
     * leaves the battle and moves away from the threat.
     */
    public void breakOffForWater() {
        class_2338 threatPos =
                currentTarget != null ? currentTarget.method_24515() : null;
        // Hold off re-engaging this foe for a while.
        if (currentTarget != null) {
            unreachableTargetId = currentTarget.method_5667();
            unreachableUntil = villager.method_37908().method_8510() + 100L;
        }
        exitCombat();
        if (threatPos != null) {
            VillagerBrain b =
                    SmartVillagerManager.getInstance().getBrain(villager);
            if (b != null) b.breakAndFlee(threatPos);
        }
    }

    /**
     * Declare (or end, with null) a vendetta. While active the villager
     * takes this target first, retreats later and strikes 50% harder; a
     * non-lethal vendetta ends once the target is below 20% health.
     */
    public void setVendettaTarget(UUID target, boolean lethal) {
        this.vendettaTarget = target;
        this.vendettaLethal = lethal;
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        if (vendettaTarget != null) {
            // The lethal flag is written only alongside a vendetta target. Without the key,
            // loading leaves the current vendetta untouched.
            nbt.method_25927("vendettaTarget", vendettaTarget);
            nbt.method_10556("vendettaLethal", vendettaLethal);
        }
        if (firstStandRecorded) nbt.method_10556("firstStand", true);
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        if (nbt.method_10545("vendettaTarget")) {
            vendettaTarget = nbt.method_25926("vendettaTarget");
            vendettaLethal = nbt.method_10577("vendettaLethal");
        }
        firstStandRecorded = nbt.method_10577("firstStand");
    }

    // ── Target finding ──

    /** The declared vendetta target, if alive, visible and within 24 blocks. */
    private class_1309 reacquireVendetta() {
        if (vendettaTarget == null) return null;
        class_238 box = villager.method_5829().method_1014(24.0);
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (e instanceof class_1309 le
                    && le.method_5805() && vendettaTarget.equals(e.method_5667())
                    && villager.method_6057(le)) {
                return le;
            }
        }
        return null;
    }

    private class_1309 findNewTarget() {
        // Search radius by role: warrior 48, defender 32, scout 24, civilian 16. detectThreats
        // uses 20 per unit instead, giving 60, 40, 30 and 20.
        double range = 16.0f * role.detectionRange;
        class_238 searchBox = villager.method_5829().method_1014(range);
        List<class_1297> nearby = villager.method_37908().method_8335(villager, searchBox);

        class_1309 closestThreat = null;
        double closestDist = Double.MAX_VALUE;

        for (class_1297 e : nearby) {
            if (e instanceof class_1588 hostile && canEngage(hostile)) {
                double dist = villager.method_5739(hostile);
                // Ties break by UUID so the choice never depends on iteration order.
                if (dist < closestDist
                        || (dist == closestDist && closestThreat != null
                            && hostile.method_5667().compareTo(closestThreat.method_5667()) < 0)) {
                    closestDist = dist;
                    closestThreat = hostile;
                }
            }
        }

        return closestThreat;
    }

    /** Alive and either in sight or the one that last attacked us. */
    private boolean canEngage(class_1588 hostile) {
        return hostile.method_5805()
                && (villager.method_6057(hostile)
                    || villager.method_6065() == hostile);
    }

    /**
     * Threat value of a foe: the closer the worse (24 minus the distance),
     * plus 10 when it last attacked us. 0 for a dead or removed foe.
     */
    private double threatScore(class_1309 e) {
        if (e == null || !e.method_5805() || e.method_31481()) return 0.0;
        // Worked scores: a foe 4 blocks away scores 20, or 30 if it last hit us. At 24 blocks or
        // more it scores 0, unless it is the attacker.
        double score = Math.max(0.0, 24.0 - villager.method_5739(e));
        if (villager.method_6065() == e) score += 10.0; // already engaged with us
        return score;
    }

    /** The highest-threat hostile inside detection range, or null. */
    private class_1309 highestThreat() {
        double range = 16.0f * role.detectionRange;
        class_238 searchBox = villager.method_5829().method_1014(range);
        class_1309 best = null;
        // Starting at 0 means a hostile scoring exactly 0 is never picked.
        double bestScore = 0.0;
        for (class_1297 e : villager.method_37908().method_8335(villager, searchBox)) {
            if (e instanceof class_1588 hostile && canEngage(hostile)) {
                double s = threatScore(hostile);
                if (s > bestScore || (s == bestScore && best != null
                        && hostile.method_5667().compareTo(best.method_5667()) < 0)) {
                    bestScore = s;
                    best = hostile;
                }
            }
        }
        return best;
    }

    /**
     * Engageable hostiles within the detection range, nearest first.
     * Empty list = clear.
     */
    public List<class_1309> detectThreats() {
        double range = 20.0f * role.detectionRange;
        class_238 searchBox = villager.method_5829().method_1014(range);
        List<class_1309> threats = new ArrayList<>();
        for (class_1297 e : villager.method_37908().method_8335(villager, searchBox)) {
            if (e instanceof class_1588 hostile && canEngage(hostile)) threats.add(hostile);
        }
        threats.sort((a, b) -> {
            int d = Double.compare(villager.method_5858(a), villager.method_5858(b));
            return d != 0 ? d : a.method_5667().compareTo(b.method_5667()); // stable order on ties
        });
        return threats;
    }

    /**
     * Check if the villager should fight a spotted foe.
     */
    public boolean shouldFight() {
        // Will not fight if too weak
        float healthRatio = villager.method_6032() / villager.method_6063();
        // No role fights at or below 30% health. Defenders also need more than 36% because of the
        // role-scaled check below.
        if (healthRatio <= RETREAT_HEALTH_THRESHOLD) return false;

        int allies = countNearbyAllies(16.0);
        int enemies = countNearbyHostiles(16.0);

        // Civilians only fight when very brave and well backed.
        if (role == CombatRole.CIVILIAN) {
            // Civilian courage is 0.3, so even full bravery contributes at most 0.3. Two allies
            // only reach 1.0, which is not above 1.0, so a civilian needs at least three allies
            // and no excess enemies.
            return personality.getBravery() > 0.82f
                    && (personality.getBravery() * role.courage
                            + allies * 0.35f - Math.max(0, enemies - allies - 1) * 0.4f) > 1.0f;
        }

        // Calculate fight probability
        float fightChance = personality.getBravery() * role.courage;
        fightChance += allies * 0.35f; // More allies = more likely to fight
        // Only enemies beyond allies + 1 count against the fight. Two allies facing five enemies
        // cost 2 × 0.4 = 0.8.
        fightChance -= Math.max(0, enemies - allies - 1) * 0.4f; // Respect real odds only

        return fightChance > 0.5f && healthRatio > RETREAT_HEALTH_THRESHOLD * role.courage;
    }

    private int countNearbyAllies(double range) {
        int count = 0;
        class_238 box = villager.method_5829().method_1014(range);
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            // Any living villager in range counts as an ally, whether or not it is fighting.
            if (e instanceof class_1646 v && v != villager && v.method_5805()) count++;
        }
        return count;
    }

    private int countNearbyHostiles(double range) {
        int count = 0;
        class_238 box = villager.method_5829().method_1014(range);
        for (class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (e instanceof class_1588 h && h.method_5805()) count++;
        }
        return count;
    }

    public void alertNearbyVillagers() {
        if (currentTarget == null) return;
        class_2338 threatPos = currentTarget.method_24515();

        // Alerts go to every villager with a brain within 32 blocks, whatever its role and even if
        // it is already fighting.
        class_238 alertBox = villager.method_5829().method_1014(32.0);
        for (class_1297 e : villager.method_37908().method_8335(villager, alertBox)) {
            if (e instanceof class_1646 otherVillager) {
                VillagerBrain brain =
                        SmartVillagerManager.getInstance().getBrain(otherVillager);
                if (brain != null) {
                    brain.receiveAlert(threatPos);
                }
            }
        }
    }

    // ── Getters ──

    public boolean isInCombat() { return inCombat; }
    public boolean isRetreating() { return retreating; }
    public CombatRole getRole() { return role; }
    public class_1309 getCurrentTarget() { return currentTarget; }
    public int getCombatTicks() { return combatTicks; }
}
