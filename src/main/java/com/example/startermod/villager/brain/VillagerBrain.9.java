/*
 * Runs one villager's behaviour for whichever goal is current. Each execute method reads and
 * nudges the shared need, emotion, psychology and gathering systems, steers the villager through
 * its method_5942 object, and returns a float: 0 on most ongoing paths, positive on the end or
 * give-up paths. Several paths set intentionalStillness when they halt the villager on purpose.
 * Timing keys off tickCounter plus the villager's UUID hash, so villagers fall out of step with
 * one another. grudgeGoal builds CONFRONT or SEEK_REVENGE goals carrying a "target" UUID, which
 * executeConfront and executeSeekRevenge read back, while wandering and idle rest share
 * driftAnchorFixed to choose a destination.
 */
package com.example.startermod.villager.brain;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.village.VillageManager;

public class VillagerBrain {

    final net.minecraft.class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final PerceptionSystem perception;
    private final KnowledgeSystem knowledge;
    final VillagerInventory inventory;
    private final SkillSystem skillSystem;

    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem militarySystem;
    final PsychologySystem psychologySystem;
    private final VillagerSpeech speech;

    private int tickCounter = 0;

    Goal currentGoal = null;

    /**
     * Set true by the mourn, celebrate, wander-pause, idle-rest and confront paths when they keep
     * the villager still on purpose; these methods only ever set it to true, never back to false.
     */
    boolean intentionalStillness = false;

    /**
     * Counts finished idle strolls; executeIdleRest uses it to vary rest lengths and to space out
     * the occasional long rest.
     */
    private int idleCycle = 0;

    /**
     * Calls left to stand still between wander legs in executeWander; each new leg resets it to a
     * value from 40 to 159.
     */
    private int wanderPauseTicks = 0;

    /**
     * idlePhaseTicks drops by one on every executeIdleRest call and times both phases; idleMoving
     * tells whether the phase is a stroll (started at 120) or a rest; idleAnchor holds the stroll
     * target.
     */
    private int idlePhaseTicks = 0;
    private boolean idleMoving = false;
    private net.minecraft.class_243 idleAnchor = null;

    private double idleStrollAngle = 0;

    /**
     * Goal types that executeGather gave up on, mapped to the method_8510 value at that moment;
     * the EnumMap holds one entry per type, so a later failure overwrites the earlier time.
     */
    private final java.util.Map<Goal.Type, Long> recentStuckGoals = new java.util.EnumMap<>(Goal.Type.class);

    /**
     * Hostiles always win: findHostileNear is tried first, and players are considered only when
     * enableCombatVsPlayers is on.
     */
    private net.minecraft.class_1309 findThreatNear(net.minecraft.class_2338 pos, double radius) {
        net.minecraft.class_1309 hostile = findHostileNear(pos, radius);
        if (hostile != null) return hostile;
        if (!com.example.startermod.config.SapienceConfig.get().enableCombatVsPlayers) return null;

        net.minecraft.class_238 box = new net.minecraft.class_238(pos).method_1014(radius);
        net.minecraft.class_1657 best = null;
        double bestD = Double.MAX_VALUE;
        // Scans every entity in the box around pos, skips players failing the method_5805,
        // method_7325 or field_7477 checks and players isPlayerThreat rejects, and keeps the one
        // with the smallest method_5858 value to the villager.
        for (net.minecraft.class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (!(e instanceof net.minecraft.class_1657 p) || !p.method_5805()
                    || p.method_7325() || p.method_31549().field_7477) continue;
            if (!isPlayerThreat(p.method_5667())) continue;
            double d = p.method_5858(villager);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /**
     * Any one of three signals is enough: a grudge above 0.4, knowledge that the player harmed a
     * villager, or village reputation of -0.3 or lower (exactly -0.3 still counts).
     */
    private boolean isPlayerThreat(java.util.UUID playerId) {
        if (psychologySystem.getGrudge(playerId) > 0.4f) return true;
        if (knowledge.knows(playerId, KnowledgeSystem.Topic.HARMED_VILLAGER)) return true;
        return VillageManager.getInstance().getReputation(playerId) <= -0.3f;
    }

    private float executeMourn() {
        net.minecraft.class_2338 grave = VillageManager.getInstance()
                .getNearestBurialSite(villager.method_24515());
        // Until method_19771 with 3.0 passes against the grave, each call only re-issues
        // method_6337 toward the grave with x and z offset by 0.5, and returns 0.
        if (grave != null && !villager.method_24515().method_19771(grave, 3.0)) {
            villager.method_5942().method_6337(grave.method_10263() + 0.5,
                    grave.method_10264(), grave.method_10260() + 0.5, 0.45);
            return 0.0f;
        } else {
            // With no burial site at all, the villager still stands still and takes the social and
            // stress costs below; it just has nothing to face or speak to.
            villager.method_5942().method_6340();
            intentionalStillness = true;
            if (grave != null) {
                villager.method_5988().method_20248(grave.method_10263() + 0.5,
                        grave.method_10264() + 1, grave.method_10260() + 0.5);
                // Every multiple of 120 is also a multiple of 60, so the speech call always comes
                // on a tick that also adds sadness.
                if (tickCounter % 60 == 0) emotionState.trigger(Emotion.SADNESS, 0.1f);
                if (tickCounter % 120 == 0) {
                    // Speech is skipped when strongestNamedDead returns null; the three lines are
                    // chosen by pick.
                    String lost = strongestNamedDead();
                    if (lost != null) {
                        speech.say(villager, pick(
                                lost + "... I haven't forgotten you.",
                                "Rest easy, " + lost + ".",
                                "I still come to see you, " + lost + "."),
                                emotionState, true);
                    }
                }
            }
            // A negative amount to satisfy, so mourning slowly drains the social need while stress
            // builds.
            needSystem.satisfy(NeedType.SOCIAL, -0.001f);
            psychologySystem.addStress(0.002f);
            return 0.0f;
        }
    }

    /**
     * The social and stress relief apply on every call, festival or not; only the movement toward
     * the centre, the joy boost and the hop depend on isFestivalActive.
     */
    private float executeCelebrate() {
        intentionalStillness = true;
        needSystem.satisfy(NeedType.SOCIAL, 0.005f);
        psychologySystem.relieveStress(0.01f);
        if (VillageManager.getInstance().isFestivalActive(villager.method_5667())) {
            net.minecraft.class_2338 center = VillageManager.getInstance()
                    .getVillageCenter(villager.method_5667());
            // The villager heads back to the centre only when method_19771 with 6.0 fails, so it
            // can mill around inside that radius without being pulled each call.
            if (center != null && !villager.method_24515().method_19771(center, 6.0)) {
                villager.method_5942().method_6337(center.method_10263() + 0.5,
                        center.method_10264(), center.method_10260() + 0.5, 0.5);
            }
            emotionState.trigger(Emotion.JOY, 0.02f);
        }
        if (VillageManager.getInstance().isFestivalActive(villager.method_5667())) {
            // The product is above 0.5 only when both factors are high; for example, extraversion
            // 0.8 and joy 0.7 give 0.56, while 0.8 and 0.6 give 0.48.
            float exuberance = personality.getExtraversion() * emotionState.getIntensity(Emotion.JOY);
            // The UUID-based phase of 0 to 39 staggers the 80-tick hop cycle, so a crowd of
            // celebrating villagers does not hop in unison; phase 15 fires at tickCounter 65, 145,
            // 225 and so on.
            int phase = Math.floorMod(villager.method_5667().hashCode(), 40);
            if (exuberance > 0.5f && (tickCounter + phase) % 80 == 0 && villager.method_24828()) {
                // Keeps the first and third components of method_18798 and replaces only the
                // middle one with 0.42, and only while method_24828 holds.
                villager.method_18800(villager.method_18798().field_1352, 0.42,
                        villager.method_18798().field_1350);
            }
        }
        return 0.0f;
    }

    private float executeWander() {
        needSystem.satisfy(NeedType.CURIOSITY, 0.001f);
        psychologySystem.relieveStress(0.002f);
        // A new leg is planned only once method_6357 reports true; until then the current leg just
        // runs on.
        if (villager.method_5942().method_6357()) {

            if (wanderPauseTicks > 0) {
                wanderPauseTicks--;
                intentionalStillness = true;
                return 0.0f;
            }

            // The UUID term gives each villager its own base angle and the tick term slowly
            // rotates it; with (hash & 0xFFFF) = 100 at tickCounter 500, the angle is 70 + 10 = 80
            // radians.
            double angle = (villager.method_5667().hashCode() & 0xFFFF) * 0.7 + tickCounter * 0.02;
            net.minecraft.class_243 anchor = driftAnchorFixed(angle);
            villager.method_5942().method_6337(anchor.field_1352, anchor.field_1351, anchor.field_1350, 0.4);
            // The pause depends on both UUID and tick; with hash + tickCounter = 250, floorMod
            // gives 10, so the villager waits 50 calls before the next leg.
            wanderPauseTicks = 40 + Math.floorMod(villager.method_5667().hashCode() + tickCounter, 120);
        }
        return 0.0f;
    }

    private float executeIdleRest() {
        psychologySystem.relieveStress(0.002f);
        needSystem.satisfy(NeedType.CURIOSITY, 0.0005f);

        // Decremented before either branch, so the same counter times the stroll and the rest that
        // follows it.
        idlePhaseTicks--;

        if (idleMoving) {
            // Arrival means the method_1025 value against idleAnchor is under 2.25 (1.5 squared).
            boolean arrived = idleAnchor != null
                    && villager.method_19538().method_1025(idleAnchor) < 2.25;
            // Since a stroll starts at 120, this becomes true once more than 20 calls have passed
            // (idlePhaseTicks at 99 or below), which stops a path that has not started yet from
            // counting as done.
            boolean pathDone = (120 - idlePhaseTicks) > 20
                    && villager.method_5942().method_6357();
            if (arrived || pathDone || idlePhaseTicks <= 0) {
                villager.method_5942().method_6340();
                idleMoving = false;
                idleCycle++;
                // A normal rest lasts 100 to 399 calls.
                idlePhaseTicks = 100 + Math.floorMod(villager.method_5667().hashCode() * 31 + idleCycle, 300);
                // Every few cycles a much longer rest
                if (idleCycle % (3 + (villager.method_5667().hashCode() & 3)) == 0) {
                    idlePhaseTicks = 600 + Math.floorMod(villager.method_5667().hashCode() + idleCycle * 7, 600);
                }
            }
            return 0.0f;
        }

        intentionalStillness = true;
        // During rest any path left over from an earlier goal is cancelled with method_6340 so the
        // villager really stops.
        if (!villager.method_5942().method_6357()) {
            villager.method_5942().method_6340();
        }
        if (idlePhaseTicks <= 0) {
            idleStrollAngle = (villager.method_5667().hashCode() & 0xFFFF) * 0.7 + tickCounter * 0.02;
            idleAnchor = driftAnchorFixed(idleStrollAngle);
            villager.method_5942().method_6337(idleAnchor.field_1352, idleAnchor.field_1351, idleAnchor.field_1350, 0.4);
            idleMoving = true;
            // Gives the stroll a 120-call budget; the stroll branch ends it early on arrival or on
            // a finished path.
            idlePhaseTicks = 120;
        }
        return 0.0f;
    }

    /**
     * Picks the first rule that yields a point: a sociable villager (above 0.55) goes to the first
     * cached neighbour or else the village centre, an anxious one (above 0.55) goes home, and a
     * loner (below 0.4) with at least three neighbours moves away from their centroid. Anything
     * else gets a point on a circle around itself at the given angle.
     */
    private net.minecraft.class_243 driftAnchorFixed(double angle) {
        net.minecraft.class_2338 self = villager.method_24515();
        if (personality.getSociability() > 0.55f) {
            java.util.List<net.minecraft.class_1646> near = perception.getCachedNearbyVillagers();
            if (!near.isEmpty()) return near.get(0).method_19538();
            net.minecraft.class_2338 center = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            if (center != null) return net.minecraft.class_243.method_24953(center);
        }
        if (personality.getAnxietyProneness() > 0.55f) {
            net.minecraft.class_2338 home = memoryBank.recallLocation("home");
            if (home != null) return net.minecraft.class_243.method_24953(home);
        }
        if (personality.getSociability() < 0.4f) {
            // Loners drift away from the crowd's centre
            java.util.List<net.minecraft.class_1646> near = perception.getCachedNearbyVillagers();
            // With fewer than three neighbours the centroid is ignored and the loner falls through
            // to the circle rule.
            if (near.size() >= 3) {
                double cx = 0, cz = 0;
                for (net.minecraft.class_1646 v : near) {
                    cx += v.method_23317();
                    cz += v.method_23321();
                }
                cx /= near.size();
                cz /= near.size();
                // Each loner keeps a fixed distance of 5 to 8 from its UUID; standing at x 10, z 0
                // with the centroid at the origin and out 6, the point becomes x 16, z 0.
                double out = 5 + Math.floorMod(villager.method_5667().hashCode(), 4);
                net.minecraft.class_243 here = net.minecraft.class_243.method_24953(self);
                net.minecraft.class_243 quiet = awayFromCentroid(here, cx, cz, out);
                // Reference comparison on purpose: awayFromCentroid returns the very same object
                // when the villager sits on the centroid, and that case falls through to the
                // circle rule.
                if (quiet != here) return quiet;
            }
        }
        // Circle radius is 4 to 8, fixed per villager by its UUID hash.
        double range = 4 + Math.floorMod(villager.method_5667().hashCode(), 5);
        return net.minecraft.class_243.method_24953(self).method_1031(
                Math.cos(angle) * range, 0.0, Math.sin(angle) * range);
    }

    /**
     * Pushes self horizontally along the unit vector from the centroid, keeping its y; when self
     * is within 0.001 of the centroid there is no direction, so self itself is returned unchanged.
     */
    public static net.minecraft.class_243 awayFromCentroid(
            net.minecraft.class_243 self, double centroidX, double centroidZ, double range) {
        double dx = self.field_1352 - centroidX;
        double dz = self.field_1350 - centroidZ;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001) return self;
        return new net.minecraft.class_243(
                self.field_1352 + (dx / len) * range,
                self.field_1351,
                self.field_1350 + (dz / len) * range);
    }

    private net.minecraft.class_243 driftAnchor() {
        net.minecraft.class_2338 self = villager.method_24515();
        if (personality.getSociability() > 0.55f) {
            java.util.List<net.minecraft.class_1646> near = perception.getCachedNearbyVillagers();
            if (!near.isEmpty()) {
                return near.get(0).method_19538();
            }
            net.minecraft.class_2338 center = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            if (center != null) {
                return net.minecraft.class_243.method_24953(center);
            }
        }
        if (personality.getAnxietyProneness() > 0.55f) {
            net.minecraft.class_2338 home = memoryBank.recallLocation("home");
            if (home != null) {
                return net.minecraft.class_243.method_24953(home);
            }
        }
        net.minecraft.class_243 dir = heading();
        return net.minecraft.class_243.method_24953(self).method_1031(dir.field_1352 * 8, 0, dir.field_1350 * 8);
    }

    private float executeGather() {
        // When gathering or terrain modification is switched off in config, the gather goal simply
        // acts as socializing.
        if (!com.example.startermod.config.SapienceConfig.get().enableGathering
                || !com.example.startermod.config.SapienceConfig.get().allowTerrainModification) {
            return executeSocialize();
        }

        // Fishing is tried only for villagers whose best skill is FISHING and who have a spot
        // within 14; startFishing is followed by an immediate tick so isWorking reflects whether
        // it really began.
        if (!gatheringSystem.isWorking() && skillSystem.getBestSkill() == SkillType.FISHING
                && gatheringSystem.hasFishingSpot(14)) {
            gatheringSystem.startFishing();
            gatheringSystem.tick();
            if (gatheringSystem.isWorking()) {
                needSystem.satisfy(NeedType.PURPOSE, 0.003f);
                return 0.0f;
            }
        }

        // Herding starts when an herd is within 12 and the villager is either hungry (urgency
        // above 0.4) or has feed; hunger is passed on to startHerding.
        boolean hungryForMeat = needSystem.getUrgency(NeedType.HUNGER) > 0.4f;
        if (!gatheringSystem.isWorking() && gatheringSystem.hasHerd(12.0)
                && (hungryForMeat || gatheringSystem.hasFeed())) {
            gatheringSystem.startHerding(hungryForMeat);
            gatheringSystem.tick();
            if (gatheringSystem.isWorking()) {
                needSystem.satisfy(NeedType.PURPOSE, 0.003f);
                return 0.0f;
            }
        }

        boolean choseWood = false;
        if (!gatheringSystem.isWorking()) {
            // Picks woodcutting when the count of field_8583 is not above the count of
            // field_20412, so a tie (including 0 and 0) goes to wood; otherwise mining.
            if (inventory.countItem(net.minecraft.class_1802.field_8583)
                    <= inventory.countItem(net.minecraft.class_1802.field_20412)) {
                gatheringSystem.startWoodcutting();
                choseWood = true;
            } else {
                gatheringSystem.startMining();
            }
        }

        gatheringSystem.tick();

        // Purpose is credited on every call that reaches here, whether or not the task actually
        // started.
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);

        // A villager whose best skill is MINING gets a second chance when woodcutting failed to
        // start: the scan cooldown is reset first so startMining can search right away.
        if (choseWood && !gatheringSystem.isWorking()
                && skillSystem.getBestSkill() == SkillType.MINING) {
            gatheringSystem.resetScanCooldown();
            gatheringSystem.startMining();
            gatheringSystem.tick();
        }

        if (gatheringSystem.isWorking()) return 0.0f;

        // When nothing started, the current goal's type may be stamped as stuck with the current
        // time before the villager falls back to socializing (if it has a village) or wandering.
        if (currentGoal != null && isStuckSuppressible(currentGoal.getType())) {
            recentStuckGoals.put(currentGoal.getType(), villager.method_37908().method_8510());
        }
        return VillageManager.getInstance().hasVillage(villager.method_5667())
                ? executeSocialize() : executeWander();
    }

    /**
     * Returns null while in combat, when there is no grudge, when the target is not reachable, or
     * when canPursueVendetta refuses at the current time.
     */
    private Goal grudgeGoal() {
        if (combatSystem.isInCombat()) return null;
        java.util.UUID t = psychologySystem.getWorstGrudge();
        if (t == null || !grudgeTargetReachable(t)) return null;
        long now = villager.method_37908().method_8510();
        if (!psychologySystem.canPursueVendetta(t, now)) return null;

        float grudge = psychologySystem.getGrudge(t);
        PsychologySystem.GrudgeTier tier = psychologySystem.tierOf(grudge);
        boolean pacifist = psychologySystem.getIdeology() == PsychologySystem.Ideology.PACIFIST;

        // VENDETTA and ENEMY lead to revenge only if combat is enabled, the ideology is not
        // PACIFIST, bravery is above 0.45 and combat motivation is above 0.3; otherwise they
        // become a 0.6-priority confrontation.
        if (tier == PsychologySystem.GrudgeTier.VENDETTA || tier == PsychologySystem.GrudgeTier.ENEMY) {

            boolean canFight = com.example.startermod.config.SapienceConfig.get().enableCombat
                    && !pacifist
                    && this.personality.getBravery() > 0.45f
                    && psychologySystem.getCombatMotivation() > 0.3f;
            if (canFight) {
                // Priority grows with the grudge; a grudge of 0.9 gives 0.8 + 0.18 = 0.98.
                return new Goal(Goal.Type.SEEK_REVENGE)
                        .withPriority(0.8f + grudge * 0.2f).withContext("target", t);
            }
            return new Goal(Goal.Type.CONFRONT).withPriority(0.6f).withContext("target", t);
        }

        if (tier == PsychologySystem.GrudgeTier.RESENT) {
            // With a grudge of 0.5 this gives 0.5 + 0.15 = 0.65.
            return new Goal(Goal.Type.CONFRONT).withPriority(0.5f + grudge * 0.3f).withContext("target", t);
        }
        return null;
    }

    /**
     * Looks for players only within 16, while findGrudgeEntity searches 32, so a goal is created
     * only for a nearby target but can keep chasing one that moves further off.
     */
    private boolean grudgeTargetReachable(java.util.UUID t) {
        if (findVillager(t) != null) return true;
        for (net.minecraft.class_1657 p : perception.getNearbyPlayers(16.0)) {
            if (p.method_5667().equals(t)) return true;
        }
        return false;
    }

    private net.minecraft.class_1309 findGrudgeEntity(java.util.UUID id) {
        net.minecraft.class_1646 v = findVillager(id);
        if (v != null) return v;
        for (net.minecraft.class_1657 p : perception.getNearbyPlayers(32.0)) {
            if (p.method_5667().equals(id)) return p;
        }
        return null;
    }

    private float executeConfront() {
        java.util.UUID t = (java.util.UUID) currentGoal.getContextValue("target");
        net.minecraft.class_1309 e = t != null ? findGrudgeEntity(t) : null;
        // A missing or dead target ends the confrontation with 0.3.
        if (e == null || !e.method_5805()) return 0.3f;
        double d = villager.method_5739(e);
        if (d > 2.5) {
            // The path to the target is refreshed when the old one is done, or every fifth tick
            // anyway, since the target can move.
            if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
                villager.method_5942().method_6335(e, 0.9);
            }
            villager.method_5988().method_6226(e, 30.0f, 30.0f);
            return 0.0f;
        }
        villager.method_5942().method_6340();
        intentionalStillness = true;
        lookAtSustained(e, 20);
        // Equality means the outburst fires once, on the 40th active tick; the goal then lingers
        // until it has been active more than 80 ticks and returns 0.3.
        if (currentGoal.getTicksActive() == 40) {
            if (com.example.startermod.config.SapienceConfig.get().enableSpeech) {
                speech.say(villager, confrontLine(t), emotionState);
            }
            emotionState.trigger(Emotion.ANGER, 0.2f);
            villager.method_6104(net.minecraft.class_1268.field_5808);
            // Uses method_6005 with strength 0.15 and the offset from the target to the villager.
            e.method_6005(0.15f, villager.method_23317() - e.method_23317(),
                    villager.method_23321() - e.method_23321());
            if (e instanceof net.minecraft.class_1646 ve) {
                socialParticle(ve, net.minecraft.class_2398.field_11231);
            }
            // Logged as a vendetta attempt so canPursueVendetta can hold off the next grudge goal
            // against this target.
            psychologySystem.recordVendettaAttempt(t, villager.method_37908().method_8510());
            com.example.startermod.villager.diagnostics.Diagnostics.get().event(
                    "CONFRONT", villager, "confronted a grudge");
            broadcastDrama("§e⚠ §f" + selfName()
                            + " §7confronts §f" + dramaLabel(e) + " §7over an old grievance.",
                    villager.method_23317(), villager.method_23318(), villager.method_23321(),
                    net.minecraft.class_2398.field_11231);
        }
        return currentGoal.getTicksActive() > 80 ? 0.3f : 0.0f;
    }

    private float executeSeekRevenge() {
        java.util.UUID t = (java.util.UUID) currentGoal.getContextValue("target");
        if (t == null) return 0.1f;
        long now = villager.method_37908().method_8510();
        // Only an ENEMY-tier grudge counts as lethal; anything lower stops once the target is
        // weak.
        boolean lethal = psychologySystem.tierFor(t) == PsychologySystem.GrudgeTier.ENEMY;
        net.minecraft.class_1309 e = findGrudgeEntity(t);

        // A vanished or dead target still counts as a finished attempt: the grudge gets its
        // cathartic release and the attempt time is recorded.
        if (e == null || !e.method_5805()) {
            psychologySystem.catharticRelease(t);
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.4f;
        }

        // A non-lethal vendetta stops when e.method_6032() falls below 20% of e.method_6063() (for
        // example 3 of 20), leaving combat with added shame.
        if (!lethal && e.method_6032() < e.method_6063() * 0.2f) {
            combatSystem.exitCombat();
            psychologySystem.addShame(0.3f);
            psychologySystem.catharticRelease(t);
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.3f;
        }
        double d = villager.method_5739(e);
        // Beyond 30 the chase is abandoned, but the attempt is still recorded so the vendetta
        // cools down.
        if (d > 30.0) {
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.3f;
        }
        if (d <= 2.5) {
            // When combat against players is disabled, reaching a player turns revenge into a
            // confrontation for that call instead.
            if (e instanceof net.minecraft.class_1657
                    && !com.example.startermod.config.SapienceConfig.get().enableCombatVsPlayers) {
                return executeConfront();
            }
            // Combat is entered, gear equipped and the drama broadcast only once; later calls in
            // range skip straight to release and recording.
            if (!combatSystem.isInCombat()) {
                combatSystem.setVendettaTarget(t, lethal);
                combatSystem.enterCombat(e);
                militarySystem.equipForDuty();
                com.example.startermod.villager.diagnostics.Diagnostics.get().event(
                        "REVENGE", villager, "took revenge");
                broadcastDrama("§4⚔ §f" + selfName()
                                + " §7comes for §f" + dramaLabel(e) + "§7 — the one who wronged them.",
                        e.method_23317(), e.method_23318(), e.method_23321(),
                        net.minecraft.class_2398.field_11231);
            }
            psychologySystem.catharticRelease(t);
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.2f;
        }
        // Same path-refresh rule as executeConfront, at 1.15 instead of 0.9.
        if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
            villager.method_5942().method_6335(e, 1.15);
        }
        villager.method_5988().method_6226(e, 30.0f, 30.0f);
        if (currentGoal.getTicksActive() == 20
                && com.example.startermod.config.SapienceConfig.get().enableSpeech) {
            speech.say(villager, vengeanceLine(t), emotionState);
        }
        return 0.0f;
    }

    private String confrontLine(java.util.UUID t) {
        String[] lines = {"I haven't forgotten what was done to me.",
                "Some things aren't so easily forgiven.",
                "This wound still hasn't closed."};
        // floorMod keeps the index non-negative for negative hashes, and each target always gets
        // the same line.
        return lines[Math.floorMod(t.hashCode(), lines.length)];
    }

    private String vengeanceLine(java.util.UUID t) {
        String[] lines = {"This grudge has festered long enough.",
                "I won't carry this any longer.",
                "Some debts come due."};
        // The +1 shift means that, for the same target, the vengeance line always sits at a
        // different index than confrontLine would choose from its three lines.
        return lines[Math.floorMod(t.hashCode() + 1, lines.length)];
    }

}
