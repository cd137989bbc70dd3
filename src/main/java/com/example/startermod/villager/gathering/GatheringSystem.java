package com.example.startermod.villager.gathering;

import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.village.VillageManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1429;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2389;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2397;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2465;
import net.minecraft.class_2680;
import net.minecraft.class_2775;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public class GatheringSystem {
    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skills;
    private final MemoryBank memory;

    public enum Task {
        NONE,
        FARMING,
        MINING,
        WOODCUTTING,
        FISHING,
        HERDING,
        PICKING_UP_ITEMS
    }

    private Task currentTask = Task.NONE;
    private class_2338 targetBlock;
    private class_2338 animBlock;
    private int workCooldown = 0;
    // Break-and-drop: delayed completion of block breaking.
    private class_2338 breakingPos;
    private int breakingTicks;
    private int breakingDuration;
    private SkillType breakingSkill;
    private int scanCooldown = 0;
    // Pause between scans after a scan found nothing to do.
    private static final int SCAN_RETRY_DELAY = 40;

    // Horizontal reach (squared, ~2.5 blocks) for block extraction.
    private static final double EXTRACT_DIST_SQ = 6.25;

    // Watchdog for the approach: ticks spent standing on the same block while moving.
    private class_2338 approachLastPos;
    private int approachStillTicks = 0;
    // Blocks the villager failed to reach: excluded from scans until their expiry tick.
    private static final long UNREACHABLE_TTL = 200;
    private final Map<Long, Long> unreachable = new HashMap<>();
    public void markUnreachable(long key) {
        // Keys are packed block positions. An entry stays in force until the current world tick
        // reaches the stored expiry, unless the periodic purge removes it first.
        this.unreachable.put(key, this.villager.method_37908().method_8510() + UNREACHABLE_TTL);
    }
    private boolean isUnreachable(long key) {
        Long exp = this.unreachable.get(key);
        return exp != null && this.villager.method_37908().method_8510() < exp;
    }
    // The unreachable set is cleared periodically from tick().
    private long lastUnreachablePurge = 0L;
    private long lastFelledTick = Long.MIN_VALUE;
    private class_2338 lastFelled;

    // Per-target stall counter while walking toward a target.
    private int gatherStallTicks;
    private final static int GATHER_STALL_GIVEUP = 100;
    private int taskTicks;

    private enum Approach { IN_REACH, MOVING, GIVE_UP }
    // World tick of the last real piece of work (block broken, crop harvested).
    private long lastProgressTick = Long.MIN_VALUE;
    private int harvestCount = 0;
    private float performanceModifier = 1.0f; // clamped to [0.3..1]

    public void setPerformanceModifier(float modifier) {
        // For example, a modifier of 1.4 is stored as 1.0 and 0.1 as 0.3, so work can be slowed to
        // at most about 3.3 times the full-performance delay.
        this.performanceModifier = Math.max(0.3f, Math.min(1.0f, modifier));
    }

    // Effective work speed: skill speed scaled by performance and tool factor.
    // Delay = base / speed, so higher skill means a shorter delay.
    private static final int BASE_WORK_DELAY = 20;
    /**
     * The 0.1 floor keeps the delay finite. For example, BASE_WORK_DELAY / 0.1 = 200 ticks at
     * most. With skill speed 1.0, performance 0.5 and tool factor 1.0, the speed is 0.5 and the
     * delay is 20 / 0.5 = 40 ticks.
     */
    private float workSpeed(SkillType skill, float toolFactor) {
        return Math.max(0.1f, this.skills.getSpeed(skill) * this.performanceModifier * toolFactor);
    }

    // Tool factor from the tool's mining speed against a reference block, normalised by 6 and
    // floored at 0.5. Without a tool the per-gatherer `none` value applies.
    private float toolTierFactor(class_1799 tool, class_2680 ref, float none) {
        if (tool.method_7960()) return none;
        // A tool speed of 6 on the reference block gives factor 1.0, and 12 gives 2.0. A speed of
        // 2 gives 0.33, which is raised to 0.5. An empty hand uses the caller's `none` value,
        // which may be below 0.5.
        return Math.max(0.5f, tool.method_7924(ref) / 6.0f);
    }

    public GatheringSystem(class_1646 villager, VillagerInventory inventory, SkillSystem skills, MemoryBank memory) {
        this.villager = villager;
        this.inventory = inventory;
        this.skills = skills;
        this.memory = memory;
    }

    public boolean tick() {
        if (this.currentTask == Task.NONE) return false;
        ++this.taskTicks;
        ++this.lifetimeGatherTicks;
        // Any task ends after 1200 ticks or when the inventory is full. Claims are released
        // through stopTask.
        if (this.taskTicks > 1200 || this.inventory.isFull()) {
            this.stopTask();
            return false;
        }
        long nowPurge = this.villager.method_37908().method_8510();
        // The whole unreachable map is wiped every 400 world ticks, whatever the individual
        // expiries. An entry can therefore last anywhere from 1 to 200 ticks.
        if (nowPurge - this.lastUnreachablePurge >= 400) { this.unreachable.clear(); this.lastUnreachablePurge = nowPurge; }
        // This records that the gather tick ran, so clearStaleBreak can tell when a break is left
        // pending.
        this.lastGatherTickTime = nowPurge;
        // Finish an in-progress break first.
        if (this.breakingPos != null) return this.tickBreaking();
        if (this.workCooldown > 0) {
            --this.workCooldown;
            if (this.animBlock != null && this.currentTask != Task.PICKING_UP_ITEMS) {
                this.faceBlock(this.animBlock);
                // Swing the mainhand every 6 ticks of the cooldown.
                if (this.workCooldown % 6 == 0) {
                    this.villager.method_6104(class_1268.field_5808);
                }
            }
            return true;
        }

        return switch (this.currentTask) {
            case FISHING -> this.tickFishing();
            case FARMING -> this.tickFarming();
            case MINING -> this.tickMining();
            case WOODCUTTING -> this.tickWoodcutting();
            case HERDING -> this.tickHerding();
            case PICKING_UP_ITEMS -> this.tickPickingUpItems();
            default -> false;
        };
    }

    public void startFishing() {
        // While the scan cooldown runs, each start call only counts it down and does nothing else.
        // SCAN_RETRY_DELAY therefore counts start attempts, not ticks.
        if (this.scanCooldown > 0) { --this.scanCooldown; return; }
        this.currentTask = Task.FISHING;
        this.taskTicks = 0;
        this.gatherStallTicks = 0;
    }

    /** True when a fishable shore (solid land adjacent to open water) is within range — read-only scan. */
    public boolean hasFishingSpot(int range) {
        return this.findFishingSpot(range) != null;
    }

    /** True when any farm work exists — a harvestable crop, a plantable spot, or a tillable patch. */
    public boolean hasFarmWork() {
        return this.findHarvestableCrop() != null
                || this.findPlantableSpot() != null
                || this.findTillableSpot() != null;
    }

    /** True when exposed ore/stone is nearby (read-only scan), or a dig-down could start here. */
    public boolean hasMineableNearby() {
        if (this.findMineable(8, false) != null) {
            return true;
        }
        return this.canDigDownHere();
    }

    /** True when a dig-down shaft could be started from where the villager stands. */
    private boolean canDigDownHere() {
        if (this.villager.method_37908() instanceof class_3218 w) {
            return w.method_8510() >= this.digBlockedUntil
                    && !this.digSiteForbidden(w, this.villager.method_24515())
                    && this.canSinkProspectShaft(w, this.villager.method_24515());
        }
        return false;
    }

    /**
     * Probe up to three steps of the stair shaft in the villager's dig direction. Every step needs
     * a solid, fluid-free floor under its landing cell and no fluid or bedrock in its cells; stone
     * or ore in a step's cells makes the shaft worth digging.
     */
    private boolean canSinkProspectShaft(class_3218 w, class_2338 start) {
        class_2350[] dirs = {class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039};
        // The direction formula must stay the same as the one in tickDigDown. Otherwise this probe
        // would approve a shaft that the dig never follows. floorMod keeps the index in 0..3 for
        // negative hash codes.
        class_2350 dir = dirs[Math.floorMod(this.villager.method_5667().hashCode(), 4)];
        class_2338 feet = start;
        for (int s = 0; s < 3; ++s) {
            class_2338 ahead = feet.method_10093(dir);
            class_2338 lower = ahead.method_10074();
            // This uses the same DIG_FLOOR as tickDigDown. A step whose lower cell would sit at or
            // below it makes the shaft unusable.
            if (lower.method_10264() <= DIG_FLOOR) return false;
            class_2338 head = ahead.method_10084();
            class_2338 floor = ahead.method_10087(2); // one below the landing cell
            if (!this.isSolidNonFluid(w, floor)) return false;
            if (this.fluidTouching(w, head) || this.fluidTouching(w, ahead) || this.fluidTouching(w, lower)
                    || w.method_8320(ahead).method_27852(class_2246.field_9987)
                    || w.method_8320(lower).method_27852(class_2246.field_9987)) return false;
            for (class_2338 cell : new class_2338[] {head, ahead, lower}) {
                class_2248 b = w.method_8320(cell).method_26204();
                if (MINEABLE_STONE.contains(b) || ORES.contains(b)) return true;
            }
            feet = lower;
        }
        // Three clear steps of soft ground also count as diggable, even with no stone found yet.
        return true;
    }

    /** True when a natural tree log (not part of a structure) is within range. */
    public boolean hasTreeNearby() {
        return this.findTree(14, false) != null;
    }

    // ─── Animal herding ───────────────────────────────────────────────────────
    public enum HerdAction { NONE, BREED, BUTCHER }

    // Items the villager may feed to animals for breeding; each is checked against the animal.
    private static final class_1792[] BREED_ITEMS = {
            class_1802.field_8861, class_1802.field_8317, class_1802.field_8179,
            class_1802.field_8567, class_1802.field_8186, class_1802.field_8309
    };

    // Herd-phase working set, decided once and shared by the breed/butcher beats.
    private int herdAction;
    private class_1429 herdA;
    private class_1429 herdB;
    private class_1792 herdItem;
    private boolean herdHungry;

    public void startHerding(boolean hungry) {
        if (this.scanCooldown > 0) { --this.scanCooldown; return; }
        this.currentTask = Task.HERDING;
        this.taskTicks = 0;
        this.gatherStallTicks = 0;
        this.herdAction = 0;
        this.herdA = null;
        this.herdB = null;
        this.herdItem = null;
        this.herdHungry = hungry;
    }

    /** Cull/breed decision: a herd over the cap is culled first, a hungry villager additionally
     *  culls when at least three unclaimed adults remain, then a pair is bred when there is room
     *  to grow; anything else is {@link HerdAction#NONE}. Adults already claimed by OTHER
     *  villagers don't count toward the hungry surplus. */
    public static HerdAction herdDecision(int adults, int babies, boolean canBreedNow,
            boolean hungry, int cap, int adultsClaimedByOthers) {
        // The rules are checked in order, so being over the cap beats everything else. For
        // example, cap 6 with 7 adults gives BUTCHER even when breeding is possible. Hungry with 4
        // adults and 2 claimed by others leaves a surplus of 2 < 3, so it falls through to the
        // breed check.
        if (adults > cap) return HerdAction.BUTCHER;
        if (hungry && adults - adultsClaimedByOthers >= 3) return HerdAction.BUTCHER;
        // Breeding needs at least two adults, room below the cap counting babies, and a usable
        // pair with feed. For example, 3 adults and 2 babies under cap 6 gives 5 < 6, so BREED is
        // allowed.
        if (adults >= 2 && adults + babies < cap && canBreedNow) return HerdAction.BREED;
        return HerdAction.NONE;
    }

    /**
     * Tend nearby farm animals: breed a pair, or butcher one adult when the herd is over the cap
     * or the villager is hungry. The decision is made once and then carried out over several beats.
     */
    private boolean tickHerding() {
        if (!(this.villager.method_37908() instanceof class_3218 world)) { this.stopTask(); return false; }
        // herdAction stores an ordinal, and 0 doubles as "nothing decided yet" because NONE is the
        // first constant. Reordering HerdAction would break that. A dead or removed herdA also
        // forces a fresh decision.
        if (this.herdAction == 0 || this.herdA == null || !this.herdA.method_5805() || this.herdA.method_31481()) {
            if (!this.decideHerd(world)) {
                this.stopTask();
                this.scanCooldown = SCAN_RETRY_DELAY;
                return false;
            }
        }
        // The BREED beat feeds one partner per call, with a cooldown in between. When neither
        // partner is alive and still waiting, the pair is done and the task ends.
        if (this.herdAction == HerdAction.BREED.ordinal()) {
            // Feed the first partner that is alive and not yet in love, then the other.
            class_1429 next = this.herdA != null && this.herdA.method_5805() && !this.herdA.method_6479()
                    ? this.herdA
                    : (this.herdB != null && this.herdB.method_5805() && !this.herdB.method_6479() ? this.herdB : null);
            if (next == null) { this.stopTask(); return true; }
            // While the animal is out of range, the task keeps running until the stall counter
            // reaches GATHER_STALL_GIVEUP. approachAnimal has already stopped the task at that
            // point.
            if (!this.approachAnimal(next)) return this.isWorking();
            this.villager.method_6104(class_1268.field_5808);
            if (this.herdItem != null) this.inventory.removeItem(this.herdItem, 1);
            next.method_6476(600);
            this.skills.practice(SkillType.FARMING);
            world.method_65096(class_2398.field_11201, next.method_23317(), next.method_23323(0.7), next.method_23321(), 3, 0.3, 0.3, 0.3, 0);
            this.workCooldown = BASE_WORK_DELAY;
            return true;
        }
        // The BUTCHER beat hits herdA for 4.0 each time, with a 30-tick cooldown between hits.
        // Once the animal dies, herdAction goes back to 0 so the next tick decides afresh.
        if (!this.approachAnimal(this.herdA)) return this.isWorking();
        this.villager.method_6104(class_1268.field_5808);
        this.herdA.method_64397(world, this.villager.method_48923().method_48812(this.villager), 4.0f);
        this.skills.practice(SkillType.FARMING);
        if (!this.herdA.method_5805()) { this.herdA = null; this.herdAction = 0; }
        this.workCooldown = 30;
        return true;
    }

    /**
     * Counts one more tick spent walking to the target block. At GATHER_STALL_GIVEUP the block is
     * marked unreachable, the task stops and true is returned.
     */
    private boolean giveUpStalledTarget() {
        if (++this.gatherStallTicks < GATHER_STALL_GIVEUP) return false;
        if (this.targetBlock != null) this.markUnreachable(this.targetBlock.method_10063());
        this.villager.method_5942().method_6340();
        this.stopTask();
        this.scanCooldown = SCAN_RETRY_DELAY;
        return true;
    }

    /** Close to breeding/kill range and face the animal; false while still walking. */
    private boolean approachAnimal(class_1429 a) {
        if (a == null || !a.method_5805()) return false;
        this.villager.method_5988().method_6226(a, 30.0f, 30.0f);
        if (this.villager.method_5858(a) > 4.0) {
            this.villager.method_5942().method_6335(a, 0.6);
            if (++this.gatherStallTicks >= GATHER_STALL_GIVEUP) {
                this.villager.method_5942().method_6340();
                this.stopTask();
                this.scanCooldown = SCAN_RETRY_DELAY;
            }
            return false;
        }
        this.gatherStallTicks = 0;
        this.villager.method_5942().method_6340();
        return true;
    }

    private boolean decideHerd(class_3218 world) {
        class_238 box = this.villager.method_5829().method_1014(12.0);
        List<class_1429> herd = new ArrayList<>();
        class_1429 nearest = null;
        double bestD = Double.MAX_VALUE;
        for (class_1297 e : world.method_8335(this.villager, box)) {
            if (!(e instanceof class_1429 a) || !a.method_5805() || !GatheringSystem.isFarmAnimal(a)) continue;
            herd.add(a);
            double d = this.villager.method_5858(a);
            if (d < bestD) { bestD = d; nearest = a; }
        }
        if (nearest == null) return false;
        // Only animals of the same type as the nearest farm animal are counted, bred or culled.
        // Other kinds in the box are ignored for this decision.
        class_1299<?> kind = nearest.method_5864();
        long now = world.method_8510();
        UUID self = this.villager.method_5667();
        int adults = 0, babies = 0, claimedAdults = 0;
        class_1429 breed1 = null, breed2 = null;
        double d1 = Double.MAX_VALUE, d2 = Double.MAX_VALUE;
        for (class_1429 a : herd) {
            if (a.method_5864() != kind) continue;
            if (a.method_6109()) { ++babies; continue; }
            ++adults;
            if (TaskClaimRegistry.get().isClaimedByOther(a.method_24515(), self, now)) ++claimedAdults;
            double d = this.villager.method_5858(a);
            // The two closest eligible adults are kept in ascending distance. A new closest one
            // pushes the old best into second place.
            if (a.method_5618() == 0 && !a.method_6479()) {
                if (d < d1) { d2 = d1; breed2 = breed1; d1 = d; breed1 = a; }
                else if (d < d2) { d2 = d; breed2 = a; }
            }
        }
        class_1792 feed = this.breedingItemFor(nearest);
        // Breeding is possible only if a held food is accepted by the nearest animal and two
        // eligible adults of its kind exist.
        boolean canBreedNow = feed != null && breed1 != null && breed2 != null;
        HerdAction action = herdDecision(adults, babies, canBreedNow, this.herdHungry, 6, claimedAdults);
        if (action == HerdAction.NONE) return false;
        this.herdAction = action.ordinal();
        if (action == HerdAction.BREED) {
            this.herdA = breed1; this.herdB = breed2; this.herdItem = feed;
        } else {
            class_1429 cull = null;
            double dc = Double.MAX_VALUE;
            // The cull victim is the nearest unclaimed adult of the chosen kind. Babies and adults
            // claimed by other villagers are never picked.
            for (class_1429 a : herd) {
                if (a.method_5864() != kind || a.method_6109() || !a.method_5805()) continue;
                if (TaskClaimRegistry.get().isClaimedByOther(a.method_24515(), self, now)) continue;
                double d = this.villager.method_5858(a);
                if (d < dc) { dc = d; cull = a; }
            }
            // Claim the victim so a second butcher picks a different animal.
            if (cull != null && !TaskClaimRegistry.get().tryClaim(cull.method_24515(), self, now, 200)) cull = null;
            this.herdA = cull; this.herdB = null; this.herdItem = null;
        }
        // Returns false when BUTCHER found no unclaimed victim or lost the claim race. The caller
        // then stops the task and waits SCAN_RETRY_DELAY.
        return this.herdA != null;
    }

    /** The held breeding food that this animal actually accepts, or null. */
    private class_1792 breedingItemFor(class_1429 a) {
        for (class_1792 it : BREED_ITEMS)
            if (this.inventory.hasItem(it) && a.method_6481(new class_1799(it))) return it;
        return null;
    }

    private static boolean isFarmAnimal(class_1429 a) {
        class_1299<?> t = a.method_5864();
        return t == class_1299.field_6085 || t == class_1299.field_6115 || t == class_1299.field_6093 || t == class_1299.field_6132;
    }

    /** True when the villager holds any breeding food. */
    public boolean hasFeed() {
        for (class_1792 it : BREED_ITEMS) if (this.inventory.hasItem(it)) return true;
        return false;
    }

    /** True when an adult farm animal is within range. */
    public boolean hasHerd(double range) {
        class_238 box = this.villager.method_5829().method_1014(range);
        for (class_1297 e : this.villager.method_37908().method_8335(this.villager, box)) {
            if (e instanceof class_1429 a && a.method_5805() && !a.method_6109() && GatheringSystem.isFarmAnimal(a)) return true;
        }
        return false;
    }

    private boolean tickFishing() {
        if (!(this.villager.method_37908() instanceof class_3218 world)) { this.stopTask(); return false; }

        // `targetBlock` is the SHORE block to stand on; it must still border open water.
        if (this.targetBlock == null || !this.isFishableShore(world, this.targetBlock)) {
            this.targetBlock = this.findFishingSpot(12);
            if (this.targetBlock == null) {
                class_2338 far = this.seekResource("water_spot", () -> this.findFishingSpot(24));
                if (far != null) { this.travelTo(far); return true; }
                this.stopTask();
                this.scanCooldown = SCAN_RETRY_DELAY;
                return false;
            }
            this.memory.rememberLocation("water_spot", this.targetBlock);
            this.gatherStallTicks = 0;
        }

        // 4.0 is 2 squared, so the villager works only within 2 blocks of the shore block.
        if (this.villager.method_24515().method_10262(this.targetBlock) > 4.0) {
            this.villager.method_5942().method_6337((double)this.targetBlock.method_10263() + 0.5, (double)this.targetBlock.method_10264(), (double)this.targetBlock.method_10260() + 0.5, 0.55);
            this.faceBlock(this.targetBlock);
            // A shore the villager could not reach is skipped by findFishingSpot until the mark
            // expires or is purged.
            return !this.giveUpStalledTarget();
        }
        this.gatherStallTicks = 0;
        this.villager.method_5942().method_6340();
        class_2338 water = this.waterBeside(world, this.targetBlock);
        this.faceBlock(water != null ? water : this.targetBlock);
        this.villager.method_6104(class_1268.field_5808);
        // The kind of fish caught is fixed per villager (UUID hash).
        this.inventory.addOrDrop(new class_1799((this.villager.method_5667().hashCode() & 1) == 0 ? class_1802.field_8429 : class_1802.field_8209));
        this.skills.practice(SkillType.FISHING);
        ++this.harvestCount;
        if (water != null) {
            world.method_65096(class_2398.field_11202, (double)water.method_10263() + 0.5, (double)water.method_10264() + 1.0, (double)water.method_10260() + 0.5, 6, 0.2, 0.05, 0.2, 0.0);
            world.method_65096(class_2398.field_11244, (double)water.method_10263() + 0.5, (double)water.method_10264() + 1.0, (double)water.method_10260() + 0.5, 1, 0.1, 0.1, 0.1, 0.0);
        }
        world.method_8396(null, this.villager.method_24515(), class_3417.field_14660, class_3419.field_15254, 0.3f, 1.0f);
        this.animBlock = this.targetBlock;
        // Fishing waits five times the base delay, so 100 ticks at speed 1.0. It catches exactly
        // one item per cast.
        this.workCooldown = (int)((float)(BASE_WORK_DELAY * 5) / this.workSpeed(SkillType.FISHING, 1.0f));
        return true;
    }

    /** True when {@code shore} is a solid, non-fluid block with an open water surface cell
     *  horizontally next to it. */
    private boolean isFishableShore(class_3218 w, class_2338 shore) {
        return this.isSolidNonFluid(w, shore) && this.waterBeside(w, shore) != null;
    }

    /** An open water surface cell horizontally adjacent to {@code shore} (water with air above). */
    private class_2338 waterBeside(class_3218 w, class_2338 shore) {
        for (class_2350 d : class_2350.class_2353.field_11062) {
            class_2338 p = shore.method_10093(d);
            if (w.method_8320(p).method_27852(class_2246.field_10382)
                    && w.method_8320(p.method_10084()).method_26215()) {
                return p.method_10062();
            }
        }
        return null;
    }

    /** Nearest solid land cell beside a water surface, with two blocks of air above it. */
    private class_2338 findFishingSpot(int range) {
        if (!(this.villager.method_37908() instanceof class_3218 world)) return null;
        class_2338 c = this.villager.method_24515();
        class_2338 best = null;
        double bestD = Double.MAX_VALUE;
        class_2338.class_2339 cur = new class_2338.class_2339();
        // The cost grows with the square of the range. Range 12 gives 25 * 25 * 5 = 3125 cells,
        // and range 24 gives 12005.
        for (int x = -range; x <= range; ++x)
            for (int y = -3; y <= 1; ++y)
                for (int z = -range; z <= range; ++z) {
                    cur.method_10103(c.method_10263() + x, c.method_10264() + y, c.method_10260() + z);
                    // A water surface cell with air above it.
                    if (!world.method_8320(cur).method_27852(class_2246.field_10382)
                            || !world.method_8320(cur.method_10084()).method_26215()) continue;
                    for (class_2350 d : class_2350.class_2353.field_11062) {
                        class_2338 shore = cur.method_10093(d);
                        if (this.isUnreachable(shore.method_10063())) continue;
                        // The shore also needs two free cells above it, so the villager can stand
                        // there.
                        if (!this.isSolidNonFluid(world, shore)
                                || !world.method_8320(shore.method_10084()).method_26215()
                                || !world.method_8320(shore.method_10086(2)).method_26215()) continue;
                        double dist = c.method_10262(shore);
                        if (dist < bestD) { bestD = dist; best = shore.method_10062(); }
                    }
                }
        return best;
    }

    // ─── Farming ──────────────────────────────────────────────────────────────

    public void startFarming() {
        if (this.scanCooldown > 0) { --this.scanCooldown; return; }
        this.currentTask = Task.FARMING;
        this.taskTicks = 0;
        // Only farming resets harvestCount. Catches from fishing add to whatever count is already
        // there.
        this.harvestCount = 0;
    }

    private boolean tickFarming() {
        if (this.targetBlock == null || !this.isHarvestableCrop(this.targetBlock)) {
            this.targetBlock = this.findHarvestableCrop();
            if (this.targetBlock == null) {
                // Nothing to harvest: plant an empty farmland bed, or till a soil/grass
                // block next to the farm.
                this.targetBlock = this.findPlantableSpot();
                if (this.targetBlock != null) return this.tickPlanting();
                class_2338 till = this.findTillableSpot();
                if (till != null) { this.targetBlock = till; return this.tickTilling(); }
                this.stopTask();
                this.scanCooldown = SCAN_RETRY_DELAY;
                return false;
            }
            this.gatherStallTicks = 0;
        }

        if (this.villager.method_24515().method_10262(this.targetBlock) > 4.0) {
            this.villager.method_5942().method_6337((double)this.targetBlock.method_10263() + 0.5, (double)this.targetBlock.method_10264(), (double)this.targetBlock.method_10260() + 0.5, 0.6);
            this.faceBlock(this.targetBlock);
            // A crop the villager could not reach is skipped by findHarvestableCrop until the mark
            // expires or is purged.
            return !this.giveUpStalledTarget();
        }
        this.gatherStallTicks = 0;
        this.villager.method_5942().method_6340();
        this.faceBlock(this.targetBlock);
        return this.harvestCrop(this.targetBlock);
    }

    private boolean harvestCrop(class_2338 pos) {
        if (!(this.villager.method_37908() instanceof class_3218 world)) return false;
        class_2680 state = world.method_8320(pos);
        if (!(state.method_26204() instanceof class_2302)) { this.targetBlock = null; return true; }
        class_2302 crop = (class_2302)state.method_26204();
        if (!crop.method_9825(state)) { this.targetBlock = null; return true; }
        this.animBlock = pos;
        // Drops are gathered before the crop is broken, so they reflect the mature state.
        List<class_1799> drops = class_2248.method_9562(state, world, pos, null);
        world.method_22352(pos, false);
        this.noteProgress();
        for (class_1799 drop : drops) this.inventory.addOrDrop(drop);
        // Replant the crop at age zero.
        world.method_8501(pos, crop.method_9564());
        this.skills.practice(SkillType.FARMING);
        this.villager.method_6104(class_1268.field_5808);
        ++this.harvestCount;
        this.showWorkParticles(pos);
        float toolFactor = this.inventory.findHoe().method_7960() ? 0.7f : 1.0f;
        this.workCooldown = (int)((float)BASE_WORK_DELAY / this.workSpeed(SkillType.FARMING, toolFactor));
        this.targetBlock = null;
        return true;
    }

    /** Plant an empty farmland cell from inventory: seeds first, then potato, then carrot. */
    private boolean tickPlanting() {
        if (this.targetBlock == null) return false;
        if (this.villager.method_24515().method_10262(this.targetBlock) > 4.0) {
            this.villager.method_5942().method_6337((double)this.targetBlock.method_10263() + 0.5, (double)this.targetBlock.method_10264(), (double)this.targetBlock.method_10260() + 0.5, 0.6);
            return true;
        }
        if (!(this.villager.method_37908() instanceof class_3218 world)) return false;
        this.faceBlock(this.targetBlock);
        boolean planted = true;
        if (this.inventory.hasItem(class_1802.field_8317)) {
            world.method_8501(this.targetBlock, class_2246.field_10293.method_9564());
            this.inventory.removeItem(class_1802.field_8317, 1);
            this.skills.practice(SkillType.FARMING);
            this.showWorkParticles(this.targetBlock);
        } else if (this.inventory.hasItem(class_1802.field_8567)) {
            world.method_8501(this.targetBlock, class_2246.field_10247.method_9564());
            this.inventory.removeItem(class_1802.field_8567, 1);
            this.skills.practice(SkillType.FARMING);
            this.showWorkParticles(this.targetBlock);
        } else if (this.inventory.hasItem(class_1802.field_8179)) {
            world.method_8501(this.targetBlock, class_2246.field_10609.method_9564());
            this.inventory.removeItem(class_1802.field_8179, 1);
            this.skills.practice(SkillType.FARMING);
            this.showWorkParticles(this.targetBlock);
        } else {
            planted = false;
        }
        if (planted) this.villager.method_6104(class_1268.field_5808);
        this.targetBlock = null;
        // The 20-tick pause applies even when nothing could be planted. This throttles repeated
        // planting attempts that fail for lack of items.
        this.workCooldown = BASE_WORK_DELAY;
        return true;
    }

    public class_2338 findHarvestableCrop() {
        class_2338 center = this.villager.method_24515();
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = -12; x <= 12; ++x) {
            for (int z = -12; z <= 12; ++z) {
                // The distance is horizontal, and whole columns are skipped once they cannot beat
                // the best so far. Within a column the lowest crop wins, and on equal distance the
                // first column scanned wins.
                double d = x * x + z * z;
                if (d >= bestDist) continue;
                for (int y = -2; y <= 2; ++y) {
                    class_2338 check = center.method_10069(x, y, z);
                    if (!this.isHarvestableCrop(check) || this.isUnreachable(check.method_10063())) continue;
                    bestDist = d;
                    best = check;
                    break;
                }
            }
        }
        return best;
    }

    public boolean isHarvestableCrop(class_2338 pos) {
        class_2680 state = this.villager.method_37908().method_8320(pos);
        if (state.method_26204() instanceof class_2302) {
            class_2302 crop = (class_2302)state.method_26204();
            return crop.method_9825(state);
        }
        return false;
    }

    private boolean hasPlantableSeed() {
        return this.inventory.hasItem(class_1802.field_8317)
                || this.inventory.hasItem(class_1802.field_8567)
                || this.inventory.hasItem(class_1802.field_8179);
    }

    /** Nearest air cell above farmland at the villager's level, or null. Only searched when
     *  the villager carries something to plant. */
    private class_2338 findPlantableSpot() {
        if (!this.hasPlantableSeed()) return null;
        class_2338 center = this.villager.method_24515();
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = -10; x <= 10; ++x) {
            for (int z = -10; z <= 10; ++z) {
                double d = x * x + z * z;
                if (d >= bestDist) continue;
                // Only the villager's own level is searched (y offset 0), so farmland one step up
                // or down is never planted.
                class_2338 check = center.method_10069(x, 0, z);
                class_2680 below = this.villager.method_37908().method_8320(check.method_10074());
                class_2680 at = this.villager.method_37908().method_8320(check);
                if (!below.method_27852(class_2246.field_10362) || !at.method_26215()) continue;
                bestDist = d;
                best = check;
            }
        }
        return best;
    }

    /** Nearest grass/dirt block to till into farmland, or null. Requires a hoe and something
     *  to plant; the block needs air above, farmland beside it and water within 4 blocks. */
    private class_2338 findTillableSpot() {
        if (this.inventory.findHoe().method_7960()) return null;
        if (!this.hasPlantableSeed()) return null;
        class_2338 center = this.villager.method_24515();
        class_1937 world = this.villager.method_37908();
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = -8; x <= 8; ++x) {
            for (int z = -8; z <= 8; ++z) {
                double d = x * x + z * z;
                if (d >= bestDist) continue;
                for (int y = -2; y <= 2; ++y) {
                    class_2338 g = center.method_10069(x, y, z);
                    class_2680 bs = world.method_8320(g);
                    if ((bs.method_27852(class_2246.field_10219) || bs.method_27852(class_2246.field_10566))
                            && world.method_8320(g.method_10084()).method_26215()
                            && this.adjacentToFarmland(g) && this.waterWithin(g, 4)) {
                        bestDist = d;
                        best = g;
                        break;
                    }
                }
            }
        }
        return best;
    }

    // Only extend an existing plot: the block must touch farmland on one side.
    private boolean adjacentToFarmland(class_2338 g) {
        class_1937 world = this.villager.method_37908();
        return world.method_8320(g.method_10095()).method_27852(class_2246.field_10362)
                || world.method_8320(g.method_10072()).method_27852(class_2246.field_10362)
                || world.method_8320(g.method_10078()).method_27852(class_2246.field_10362)
                || world.method_8320(g.method_10067()).method_27852(class_2246.field_10362);
    }

    private boolean waterWithin(class_2338 p, int r) {
        class_1937 world = this.villager.method_37908();
        // The water search covers a 9 x 9 square at the same level as the block when r is 4.
        for (int x = -r; x <= r; ++x)
            for (int z = -r; z <= r; ++z)
                if (world.method_8320(p.method_10069(x, 0, z)).method_27852(class_2246.field_10382)) return true;
        return false;
    }

    /** Till one soil/grass block near water to extend the farm plot. */
    private boolean tickTilling() {
        if (this.targetBlock == null) return false;
        if (!(this.villager.method_37908() instanceof class_3218 world)) return false;
        if (this.villager.method_24515().method_10262(this.targetBlock) > 4.0) {
            this.villager.method_5942().method_6337((double)this.targetBlock.method_10263() + 0.5, (double)this.targetBlock.method_10264(), (double)this.targetBlock.method_10260() + 0.5, 0.6);
            this.faceBlock(this.targetBlock);
            return true;
        }
        this.villager.method_5942().method_6340();
        this.faceBlock(this.targetBlock);
        class_2680 st = world.method_8320(this.targetBlock);
        if ((st.method_27852(class_2246.field_10219) || st.method_27852(class_2246.field_10566))
                && world.method_8320(this.targetBlock.method_10084()).method_26215()) {
            world.method_8501(this.targetBlock, class_2246.field_10362.method_9564());
            this.skills.practice(SkillType.FARMING);
            this.villager.method_6104(class_1268.field_5808);
            this.showWorkParticles(this.targetBlock);
            world.method_8396(null, this.targetBlock, class_3417.field_14846, class_3419.field_15245, 0.6f, 1.0f);
            this.workCooldown = BASE_WORK_DELAY;
        }
        this.targetBlock = null;
        return true;
    }

    // ─── Mining ───────────────────────────────────────────────────────────────

    public void startMining() {
        if (this.scanCooldown > 0) { --this.scanCooldown; return; }
        this.currentTask = Task.MINING;
        this.taskTicks = 0;
    }

    private boolean tickMining() {
        if (this.targetBlock == null) {
            this.targetBlock = this.findMineable(8);
            if (this.targetBlock == null) {
                class_2338 seam = this.seekResource("stone_spot", () -> this.findMineable(20));
                if (seam != null) { this.travelTo(seam); return true; }
                // No exposed stone around: try digging down instead.
                if (!(this.villager.method_37908().method_8510() < this.digBlockedUntil) && this.tickDigDown()) return true;
                this.stopTask();
                this.scanCooldown = SCAN_RETRY_DELAY;
                return false;
            }
            this.memory.rememberLocation("stone_spot", this.targetBlock);
            this.gatherStallTicks = 0;
        }
        // Mining allows at most 3 blocks of height difference at the 2.5-block horizontal reach.
        // Woodcutting allows 30, so tall trunks stay in reach from the ground.
        switch (this.approach(this.targetBlock, EXTRACT_DIST_SQ, 3)) {
            case IN_REACH -> { this.gatherStallTicks = 0; return this.mineBlock(this.targetBlock); }
            case MOVING -> {
                // There are two stall limits. approach gives up after 60 ticks spent on one block,
                // while this counter gives up after 100 calls in which the target was still out of
                // reach.
                return !this.giveUpStalledTarget();
            }
            default -> { this.targetBlock = null; this.gatherStallTicks = 0; return true; }
        }
    }

    private boolean mineBlock(class_2338 pos) {
        if (this.villager.method_37908() instanceof class_3218 world) {
            class_2680 state = world.method_8320(pos);
            if (state.method_26215()) { this.targetBlock = null; return true; }
            // No clear line of sight from the eyes to the block: skip it for a while.
            if (!this.hasBreakSightline(world, pos)) {
                this.markUnreachable(pos.method_10063());
                this.targetBlock = null;
                return true;
            }
            this.diggingDown = false;
            // Tool factor from the pickaxe's speed on stone; bare hands mine at 0.35.
            float toolFactor = this.toolTierFactor(this.inventory.findPickaxe(), class_2246.field_10340.method_9564(), 0.35f);
            // Mining uses a base of 30, not BASE_WORK_DELAY. With speed 1.0 and the bare-hand
            // factor 0.35, the duration is 30 / 0.35, which truncates to 85 ticks. startBreaking
            // then raises anything below 8 to 8.
            this.startBreaking(pos, (int)(30.0f / this.workSpeed(SkillType.MINING, toolFactor)), SkillType.MINING);
            this.targetBlock = null;
            return true;
        }
        return false;
    }

    private static final Set<class_2248> ORES = Set.of(
            class_2246.field_10418, class_2246.field_10212, class_2246.field_27120,
            class_2246.field_29219, class_2246.field_29027, class_2246.field_29221,
            class_2246.field_10571, class_2246.field_29026,
            class_2246.field_10080, class_2246.field_10090);

    /** Plain stone kinds the villager may quarry. */
    private static final Set<class_2248> MINEABLE_STONE = Set.of(
            class_2246.field_10340,
            class_2246.field_10115,
            class_2246.field_10508,
            class_2246.field_10474,
            class_2246.field_28888,
            class_2246.field_27165);

    /** Dig direction, fixed per villager. */
    private class_2350 digDir;

    /** True when at least one non-solid neighbour face of the block points toward the villager,
     *  i.e. the block is actually uncovered on the villager's side. */
    private boolean isExposed(class_1937 world, class_2338 pos) {
        double toMx = this.villager.method_23317() - ((double)pos.method_10263() + 0.5);
        double toMy = this.villager.method_23320() - ((double)pos.method_10264() + 0.5);
        double toMz = this.villager.method_23321() - ((double)pos.method_10260() + 0.5);
        for (class_2350 dir : class_2350.values()) {
            class_2338 n = pos.method_10093(dir);
            if (world.method_8320(n).method_26212(world, n)) continue;  // this face is buried
            // A face counts only if its outward direction points toward the villager's position,
            // which is checked with a positive dot product. For example, with the villager to the
            // +x side, an open +x face gives 1 * toMx > 0.
            if (dir.method_10148() * toMx + dir.method_10164() * toMy + dir.method_10165() * toMz > 0.0)
                return true;
        }
        return false;
    }

    /** True when the raycast from the eyes to the block center hits this very block first. */
    private boolean hasBreakSightline(class_3218 world, class_2338 pos) {
        class_243 eye = this.villager.method_33571();
        class_243 center = class_243.method_24953(pos);
        class_3965 hit = world.method_17742(new class_3959(eye, center,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this.villager));
        // The ray must hit this exact block. A hit on any other block means something blocks the
        // sightline.
        return hit.method_17783() == class_239.class_240.field_1332 && hit.method_17777().equals(pos);
    }

    /** True when any neighbour of the block holds a fluid. */
    private static boolean stoneTouchesFluid(class_1937 world, class_2338 pos) {
        for (class_2350 dir : class_2350.values())
            if (!world.method_8320(pos.method_10093(dir)).method_26227().method_15769()) return true;
        return false;
    }

    private class_2338 findMineable(int range) {
        return this.findMineable(range, true);
    }

    private class_2338 findMineable(int range, boolean claim) {
        class_2338 center = this.villager.method_24515();
        int bx = center.method_10263(), by = center.method_10264(), bz = center.method_10260();
        class_2338 nearestOre = null, nearestStone = null;
        double bestOreDist = Double.MAX_VALUE, bestStoneDist = Double.MAX_VALUE;
        class_2338.class_2339 cursor = new class_2338.class_2339();
        class_1937 world = this.villager.method_37908();
        UUID self = this.villager.method_5667();
        long now = world.method_8510();
        for (int x = -range; x <= range; ++x) {
            for (int y = -3; y <= 2; ++y) {
                for (int z = -range; z <= range; ++z) {
                    cursor.method_10103(bx + x, by + y, bz + z);
                    // Never the column straight below the villager.
                    if (x == 0 && z == 0 && y <= 0) continue;
                    if (cursor.method_10264() < DIG_FLOOR) continue;
                    class_2248 block = world.method_8320(cursor).method_26204();
                    boolean isOre = ORES.contains(block);
                    boolean isStone = !isOre && MINEABLE_STONE.contains(block);
                    if (!isOre && !isStone) continue;
                    if (this.isUnreachable(cursor.method_10063())) continue;
                    // Claimed by another villager → skip.
                    if (TaskClaimRegistry.get().isClaimedByOther(cursor, self, now)) continue;
                    // This is a squared 3D distance, used only for ranking. Equal distances keep
                    // the first block found in x, y, z loop order.
                    double d = x * x + y * y + z * z;
                    // The costlier checks only run for blocks that would beat the current best.
                    if (isOre) {
                        if (d < bestOreDist && this.isExposed(world, cursor) && !this.inStructure(world, cursor)
                            && !GatheringSystem.stoneTouchesFluid(world, cursor)
                            && !VillageManager.getInstance().isInOrUnderStructure(cursor, 1)) {
                            bestOreDist = d;
                            nearestOre = cursor.method_10062();
                        }
                    } else if (d < bestStoneDist && this.isExposed(world, cursor) && !this.inStructure(world, cursor)
                            && !GatheringSystem.stoneTouchesFluid(world, cursor)
                            && !VillageManager.getInstance().isInOrUnderStructure(cursor, 1)) {
                        bestStoneDist = d;
                        nearestStone = cursor.method_10062();
                    }
                }
            }
        }
        // Ore wins over stone regardless of distance.
        class_2338 chosen = nearestOre != null ? nearestOre : nearestStone;
        // Claim the target so two villagers don't pick the same block.
        if (claim && chosen != null
                && !TaskClaimRegistry.get().tryClaim(chosen, self, now, 200)) {
            chosen = null;
        }
        return chosen;
    }

    // Dig-down is paused until this world tick after a refusal.
    private long digBlockedUntil = Long.MIN_VALUE;
    private static final int DIG_NEAR_VILLAGE = 48;
    // When set, the dig-down ignores the distance to the villager's village.
    private boolean forcedDig = false;

    public void setForcedDig(boolean f) { this.forcedDig = f; }

    private int digStartY = Integer.MIN_VALUE;
    private int digLastY = Integer.MIN_VALUE;
    private int digStallVisits;
    private boolean diggingDown;
    private static final int DIG_FLOOR = 40;
    private static final int DIG_MAX_DEPTH = 12;
    private static final int DIG_RETRY_DELAY = 200;
    private static final int DIG_HANDOFF_DELAY = 40;
    // Soft overburden only — anything else stops the dig.
    private static final Set<class_2248> SOFT_OVERBURDEN = Set.of(
            class_2246.field_10566, class_2246.field_10219,
            class_2246.field_10253, class_2246.field_10520,
            class_2246.field_28685);
    private static final int DIG_HOME_RADIUS = 5;

    /**
     * Dig a stair shaft down one step at a time in the villager's dig direction, clearing only
     * soft overburden. Stone or ore in the way hands over to normal mining; anything else, fluid,
     * bedrock, a missing floor, the depth limits or repeated stalls pause the dig.
     */
    private boolean tickDigDown() {
        if (!(this.villager.method_37908() instanceof class_3218 world)) { this.diggingDown = false; return false; }
        long now = world.method_8510();
        if (this.digDir == null) {
            class_2350[] dirs = {class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039};
            this.digDir = dirs[Math.floorMod(this.villager.method_5667().hashCode(), 4)];
        }
        class_2338 feet = this.villager.method_24515();
        // The site check runs only before the shaft starts. Once diggingDown is set, the villager
        // is below the surface, and the "already below the surface" rule would otherwise stop
        // every later step.
        if (!this.diggingDown && this.digSiteForbidden(world, feet)) {
            this.digBlockedUntil = now + DIG_RETRY_DELAY;
            return false;
        }
        // The first step's height is recorded here, and stopTask resets it to Integer.MIN_VALUE.
        // Without that reset, a new shaft would inherit an old start height. The depth limit
        // counts from this value: starting at y=70, digging stops once the feet reach y=58.
        if (this.digStartY == Integer.MIN_VALUE) this.digStartY = feet.method_10264();
        // Two depth limits apply. One is the absolute floor DIG_FLOOR. The other is DIG_MAX_DEPTH
        // below the start height.
        if (feet.method_10264() <= DIG_FLOOR || feet.method_10264() <= this.digStartY - DIG_MAX_DEPTH) {
            this.diggingDown = false; this.digBlockedUntil = now + DIG_RETRY_DELAY;
            return false;
        }
        class_2338 ahead = feet.method_10093(this.digDir);
        class_2338 lower = ahead.method_10074();
        class_2338 head = ahead.method_10084();
        // The next landing cell needs a solid, fluid-free floor below it.
        class_2338 floor = ahead.method_10087(2);
        if (!this.isSolidNonFluid(world, floor)) {
            this.diggingDown = false; this.digBlockedUntil = now + DIG_RETRY_DELAY;
            return false;
        }
        if (this.fluidTouching(world, head) || this.fluidTouching(world, ahead) || this.fluidTouching(world, lower)
                || world.method_8320(ahead).method_27852(class_2246.field_9987)
                || world.method_8320(lower).method_27852(class_2246.field_9987)) {
            this.diggingDown = false; this.digBlockedUntil = now + DIG_RETRY_DELAY;
            return false;
        }
        // Cells are cleared top-down (head, ahead, lower), and only one block is broken per call.
        // The shaft is walked into only once all three cells are air.
        for (class_2338 step : new class_2338[] {head, ahead, lower}) {
            class_2680 st = world.method_8320(step);
            if (st.method_26215()) continue;
            if (!SOFT_OVERBURDEN.contains(st.method_26204())) {
                this.diggingDown = false;
                if (!GatheringSystem.MINEABLE_STONE.contains(st.method_26204())
                        && !ORES.contains(st.method_26204())) {
                    this.digBlockedUntil = now + DIG_RETRY_DELAY;
                } else {
                    // Stone or ore reached: let normal mining take over shortly.
                    this.unreachable.clear();
                    this.digBlockedUntil = now + DIG_HANDOFF_DELAY;
                }
                return false;
            }
            this.animBlock = step;
            for (class_1799 drop : class_2248.method_9562(st, world, step, null))
                this.inventory.addOrDrop(drop);
            world.method_22352(step, false);
            this.noteProgress();
            this.skills.practice(SkillType.MINING);
            this.villager.method_6104(class_1268.field_5808);
            this.showWorkParticles(step);
            Diagnostics.get().noteDigDown();
            this.diggingDown = true;
            float toolFactor = this.toolTierFactor(this.inventory.findPickaxe(), class_2246.field_10340.method_9564(), 0.5f);
            this.workCooldown = (int)((float)BASE_WORK_DELAY / this.workSpeed(SkillType.MINING, toolFactor));
            // Each cleared block costs one work cooldown. Digging with an empty hand uses a factor
            // of 0.5, not the 0.35 used for normal mining.
            return true;
        }
        // The step is clear: walk down into it. Give up after three visits at the same height.
        if (feet.method_10264() == this.digLastY) {
            if (++this.digStallVisits >= 3) {
                this.diggingDown = false;
                this.digStallVisits = 0;
                this.digBlockedUntil = now + DIG_RETRY_DELAY;
                return false;
            }
        } else {
            this.digLastY = feet.method_10264();
            this.digStallVisits = 0;
        }
        // The move target is the lower step cell, one below the ahead cell, so the villager walks
        // down the stair rather than across.
        this.villager.method_5942().method_6337((double)ahead.method_10263() + 0.5, (double)(ahead.method_10264() - 1), (double)ahead.method_10260() + 0.5, 0.5);
        this.faceBlock(lower);
        // Walking into the step also waits one base delay, which gives the move time before the
        // next check.
        this.workCooldown = BASE_WORK_DELAY;
        return true;
    }

    /** True when a dig-down must not start here: within 48 blocks of the villager's village
     *  center (unless forced), already below the surface, or near blocks with the checked tag. */
    private boolean digSiteForbidden(class_3218 world, class_2338 feet) {
        // The village distance is compared squared: 48 * 48 = 2304. A village center exactly 48
        // blocks away still forbids the dig.
        if (!this.forcedDig && VillageManager.getInstance().hasVillage(this.villager.method_5667())) {
            class_2338 vc = VillageManager.getInstance().getVillageCenter(this.villager.method_5667());
            if (vc != null && feet.method_10262(vc) <= (double)(DIG_NEAR_VILLAGE * DIG_NEAR_VILLAGE)) return true;
        }
        int surfaceY = world.method_8624(class_2902.class_2903.field_13203, feet.method_10263(), feet.method_10260());
        // This is a one-block tolerance below the heightmap value. Feet at surfaceY - 1 may still
        // start a dig, but anything lower may not.
        if (feet.method_10264() < surfaceY - 1) return true; // already below the surface
        class_2338.class_2339 c = new class_2338.class_2339();
        // The scan covers an 11 x 3 x 11 box (363 cells) around the feet.
        for (int dx = -5; dx <= 5; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -5; dz <= 5; dz++) {
                    c.method_10103(feet.method_10263() + dx, feet.method_10264() + dy, feet.method_10260() + dz);
                    if (world.method_8320(c).method_26164(class_3481.field_16443)) return true;
                }
            }
        }
        return false;
    }

    private boolean isSolidNonFluid(class_3218 w, class_2338 p) {
        class_2680 s = w.method_8320(p);
        return s.method_26212(w, p) && s.method_26227().method_15769();
    }

    private boolean fluidTouching(class_3218 w, class_2338 p) {
        if (!w.method_8320(p).method_26227().method_15769()) return true;
        for (class_2350 dir : class_2350.values())
            if (!w.method_8320(p.method_10093(dir)).method_26227().method_15769()) return true;
        return false;
    }

    public boolean isDiggingDown() { return this.diggingDown; }

    private void noteProgress() {
        this.lastProgressTick = this.villager.method_37908().method_8510();
    }

    public boolean isMakingProgress() {
        // The first 80 task ticks always count as progress. After that, some block broken or crop
        // harvested within the last 80 world ticks is required.
        if (this.taskTicks < 80) return true;
        if (this.lastProgressTick == Long.MIN_VALUE) return false;
        return this.villager.method_37908().method_8510() - this.lastProgressTick < 80L;
    }

    // ─── Woodcutting ──────────────────────────────────────────────────────────

    public void startWoodcutting() {
        if (this.scanCooldown > 0) { --this.scanCooldown; return; }
        this.currentTask = Task.WOODCUTTING;
        this.taskTicks = 0;
    }

    private boolean tickWoodcutting() {
        if (this.targetBlock == null) {
            // The unfinished tree is continued only while the last fell is under 200 ticks old and
            // the villager is still near it.
            if (this.lastFelled != null && this.villager.method_37908().method_8510() - this.lastFelledTick < 200L && this.villager.method_24515().method_19771(this.lastFelled, 16.0)) {
                this.targetBlock = this.finishLogNear(this.lastFelled);
            }
            if (this.targetBlock == null) {
                this.targetBlock = this.findTree(14);
            }
            if (this.targetBlock == null) {
                class_2338 grove = this.seekResource("wood_spot", () -> this.findTree(28));
                if (grove != null) { this.travelTo(grove); return true; }
                this.stopTask();
                this.scanCooldown = SCAN_RETRY_DELAY;
                return false;
            }
            this.memory.rememberLocation("wood_spot", this.targetBlock);
            this.gatherStallTicks = 0;
        }
        switch (this.approach(this.targetBlock, EXTRACT_DIST_SQ, 30)) {
            case IN_REACH -> { this.gatherStallTicks = 0; return this.clearOrChop(this.targetBlock); }
            case MOVING -> {
                if (++this.gatherStallTicks >= GATHER_STALL_GIVEUP) {
                    if (this.targetBlock != null) this.markUnreachable(this.targetBlock.method_10063());
                    this.villager.method_5942().method_6340();
                    // A log that cannot be reached is skipped in favour of another log of the last
                    // felled tree, rather than ending the task.
                    this.targetBlock = this.nextLogToFell();
                    this.gatherStallTicks = 0;
                }
                return true;
            }
            default -> {
                // Give up on this log and continue with the tree felled last, if any.
                this.targetBlock = this.nextLogToFell();
                this.gatherStallTicks = 0;
                return true;
            }
        }
    }

    // ── Remembered-resource seeking (woodcutting / mining / fishing) ────
    // Travel to a remembered spot first; a wide scan runs at most every 60 ticks.
    private long lastWideSweepTick = Long.MIN_VALUE;
    // Travel stall tracking: the remembered spot is dropped when the distance stops shrinking.
    private class_2338 travelTarget;
    private double travelLastDistSq;
    private int travelStallTicks;
    private final static int TRAVEL_STALL_GIVEUP = 160;

    /** Walk toward {@code p}: re-path when idle or every 5 ticks, and look at it. */
    private void travelTo(class_2338 p) {
        if (this.villager.method_5942().method_6357() || this.villager.method_37908().method_8510() % 5 == 0)
            this.villager.method_5942().method_6337((double)p.method_10263() + 0.5, (double)p.method_10264(), (double)p.method_10260() + 0.5, 0.6);
        this.villager.method_5988().method_6230((double)p.method_10263() + 0.5, (double)p.method_10264() + 0.5, (double)p.method_10260() + 0.5, 30.0f, 30.0f);
    }

    /** Remember-first: returns the remembered spot if it's more than 6 blocks away (the caller
     *  travels there), forgetting it when the villager stops getting closer; otherwise runs the
     *  throttled {@code wideSweep} and remembers what it finds, or returns null. */
    private class_2338 seekResource(String key, Supplier<class_2338> wideSweep) {
        class_2338 remembered = this.memory.recallLocation(key);
        if (remembered != null) {
            double dsq = this.villager.method_24515().method_10262(remembered);
            // 36 is 6 squared. A remembered spot within 6 blocks is considered reached, and since
            // the caller's local scan has just come up empty, it is forgotten.
            if (dsq > 36.0) {  // beyond 6 blocks: walk there
                if (remembered.equals(this.travelTarget)) {
                    // The distance must shrink by more than 1 (squared) to count as progress. At
                    // 160 calls without progress, the spot is marked unreachable and forgotten.
                    if (dsq >= this.travelLastDistSq - 1.0) {
                        if (++this.travelStallTicks >= TRAVEL_STALL_GIVEUP) {
                            this.markUnreachable(remembered.method_10063());
                            this.memory.forgetLocation(key);
                            this.travelTarget = null;
                            this.travelStallTicks = 0;
                            return null;
                        }
                    } else {
                        this.travelLastDistSq = dsq;
                        this.travelStallTicks = 0;
                    }
                } else {
                    this.travelTarget = remembered;
                    this.travelLastDistSq = dsq;
                    this.travelStallTicks = 0;
                }
                return remembered;
            }
            // Arrived and nothing found nearby: forget the spot.
            this.memory.forgetLocation(key);
        }
        long now = this.villager.method_37908().method_8510();
        // The wide sweep runs at most once per 60 world ticks. Calls in between return null, so
        // the caller stops the task.
        if (now < this.lastWideSweepTick + 60) return null;
        this.lastWideSweepTick = now;
        class_2338 found = wideSweep.get();
        // A sweep hit is remembered, so the following calls walk to it through the remembered-spot
        // branch above.
        if (found != null) this.memory.rememberLocation(key, found);
        return found;
    }

    // ── Common approach ──────────────────────────────────────────────────────
    /** Walk into horizontal reach of the target (within {@code maxYDiff} vertically) and face it.
     *  While stuck on one block, foliage toward the target is cleared; after 60 still ticks the
     *  target is marked unreachable and GIVE_UP is returned. */
    private Approach approach(class_2338 target, double reachSq, int maxYDiff) {
        double dx = this.villager.method_23317() - ((double)target.method_10263() + 0.5);
        double dz = this.villager.method_23321() - ((double)target.method_10260() + 0.5);
        // Reach is tested horizontally against the block center using the squared reachSq. For
        // example, EXTRACT_DIST_SQ 6.25 is a 2.5-block radius. Height is tested separately against
        // maxYDiff.
        if (dx * dx + dz * dz <= reachSq && Math.abs(this.villager.method_31478() - target.method_10264()) <= maxYDiff) {
            this.villager.method_5942().method_6340();
            this.faceBlock(target);
            this.approachStillTicks = 0;
            return Approach.IN_REACH;
        }
        // The path is refreshed when navigation is idle or on every fifth world tick, rather than
        // on every call.
        if (this.villager.method_5942().method_6357() || this.villager.method_37908().method_8510() % 5 == 0) {
            this.villager.method_5942().method_6337((double)target.method_10263() + 0.5, (double)target.method_10264(), (double)target.method_10260() + 0.5, 0.6);
        }
        this.faceBlock(target);
        class_2338 here = this.villager.method_24515();
        if (here.equals(this.approachLastPos)) { ++this.approachStillTicks; } else { this.approachStillTicks = 0; }
        this.approachLastPos = here;
        // After 8 ticks on the same block, the villager starts breaking foliage in its way, one
        // block per tick. After 60 ticks it gives up and marks the target unreachable.
        if (this.approachStillTicks >= 8) {
            this.clearFoliageToward(target);
        }
        if (this.approachStillTicks >= 60) {
            this.markUnreachable(target.method_10063());
            this.approachStillTicks = 0;
            return Approach.GIVE_UP;
        }
        return Approach.MOVING;
    }

    /** Break the first clearable natural block on the step toward the target or around the
     *  target itself. At most one block per call. */
    private void clearFoliageToward(class_2338 target) {
        if (!(this.villager.method_37908() instanceof class_3218 w)) return;
        class_2338 feet = this.villager.method_24515();
        int sx = Integer.signum(target.method_10263() - feet.method_10263());
        int sz = Integer.signum(target.method_10260() - feet.method_10260());
        class_2338[] cands = {
                feet.method_10069(sx, 0, sz),                          // feet level, toward target
                feet.method_10084().method_10069(sx, 0, sz),           // head level, toward target
                feet.method_10069(sx, 1, sz),                          // head level, toward target
                target.method_10084(),                                   // directly above the target
                target.method_10095(), target.method_10072(),           // beside the target
                target.method_10078(), target.method_10067(),
        };
        for (class_2338 c : cands) {
            if (this.canClearFoliage(w, c)) { w.method_22352(c, false); this.villager.method_6104(class_1268.field_5808); return; }
        }
    }

    /** A block that may be cleared to open a path. */
    private boolean isClearable(class_2248 b) {
        return GatheringSystem.isNaturalGrowth(b);
    }

    /** True when the block is natural growth AND not next to or inside a structure. */
    private boolean canClearFoliage(class_1937 w, class_2338 pos) {
        // Foliage touching a constructed block, or inside or under a village structure, is left
        // standing, even when it blocks the way.
        return this.isClearable(w.method_8320(pos).method_26204()) && !this.inStructure(w, pos)
                && !VillageManager.getInstance().isInOrUnderStructure(pos, 1);
    }

    public static boolean isNaturalGrowth(class_2248 b) {
        return b instanceof class_2397 || b == class_2246.field_10597 || b == class_2246.field_10477
                || b == class_2246.field_10479 || b == class_2246.field_10214 || b == class_2246.field_10112
                || b == class_2246.field_10313 || b == class_2246.field_10428 || b == class_2246.field_16999
                || b == class_2246.field_10424;
    }

    /** True for blocks that indicate something built here (by tag or by block). */
    private static boolean isConstructed(class_2680 s) {
        class_2248 b = s.method_26204();
        return s.method_26164(class_3481.field_15471) || s.method_26164(class_3481.field_15495)
                || s.method_26164(class_3481.field_15459) || s.method_26164(class_3481.field_15469)
                || s.method_26164(class_3481.field_16584) || s.method_26164(class_3481.field_16443)
                || s.method_26164(class_3481.field_15481)
                || b instanceof class_2389
                || b == class_2246.field_10336 || b == class_2246.field_10099 || b == class_2246.field_16541
                || b == class_2246.field_16332 || b == class_2246.field_9980 || b == class_2246.field_10181
                || b == class_2246.field_16333 || b == class_2246.field_16334 || b == class_2246.field_10034
                || b == class_2246.field_16328 || b == class_2246.field_10504 || b == class_2246.field_10445
                || b == class_2246.field_9989 || b == class_2246.field_10056 || b == class_2246.field_10033;
    }

    /** True when the position touches a constructed block on any face. */
    private boolean inStructure(class_1937 w, class_2338 pos) {
        return GatheringSystem.touchesConstructed(w, pos);
    }

    /** True if any face of {@code pos} touches a constructed block. */
    public static boolean touchesConstructed(class_1937 w, class_2338 pos) {
        for (class_2350 d : class_2350.values()) if (GatheringSystem.isConstructed(w.method_8320(pos.method_10093(d)))) return true;
        return false;
    }

    /** True when this log belongs to a natural tree: not touching a structure, and leaves touch
     *  it or the top log of its column (scanned up to 30 blocks). */
    private boolean isNaturalTreeLog(class_1937 w, class_2338 pos) {
        if (this.inStructure(w, pos)) return false;
        // A log touching leaves on any face counts at once. Otherwise the column is walked upward,
        // and the tree is accepted only if leaves sit above the column or touch its top log.
        for (class_2350 d : class_2350.values()) {
            if (w.method_8320(pos.method_10093(d)).method_26204() instanceof class_2397) return true;
        }
        class_2338.class_2339 c = new class_2338.class_2339();
        for (int up = 1; up <= 30; up++) {
            c.method_10103(pos.method_10263(), pos.method_10264() + up, pos.method_10260());
            class_2248 b = w.method_8320(c).method_26204();
            if (b instanceof class_2397) return true;      // leaves directly above the column
            if (!this.isLogBlock(b)) {
                // End of the log column: leaves must touch its top log.
                class_2338 topLog = c.method_10074();
                for (class_2350 d : class_2350.values()) {
                    if (w.method_8320(topLog.method_10093(d)).method_26204()
                            instanceof class_2397) return true;
                }
                return false;
            }
        }
        return false;  // column too tall for a wild tree
    }

    /** True when the block may be dug out: solid, no fluid, not bedrock, not constructed, not a
     *  log, not touching or inside a structure, and no constructed block within 4 above it. */
    public boolean isDigOutSafe(class_1937 w, class_2338 pos) {
        class_2680 s = w.method_8320(pos);
        if (s.method_26215() || !s.method_26227().method_15769()) return false;
        if (s.method_27852(class_2246.field_9987)) return false;
        if (GatheringSystem.isConstructed(s)) return false;
        if (this.isLogBlock(s.method_26204())) return false;
        if (this.inStructure(w, pos)) return false;
        if (VillageManager.getInstance().isInOrUnderStructure(pos, 4)) return false;
        // The 4-block check above matches the depth passed to isInOrUnderStructure.
        for (int up = 1; up <= 4; up++) if (GatheringSystem.isConstructed(w.method_8320(pos.method_10086(up)))) return false;
        return true;
    }

    private boolean clearOrChop(class_2338 log) {
        // Break clearable foliage standing between the villager and the log first.
        if (this.villager.method_37908() instanceof class_3218 w) {
            class_2338 feet = this.villager.method_24515();
            int sx = Integer.signum(log.method_10263() - feet.method_10263());
            int sz = Integer.signum(log.method_10260() - feet.method_10260());
            class_2338[] occluders = {
                feet.method_10084().method_10069(sx, 0, sz),   // head level, toward the log
                feet.method_10069(sx, 1, sz),                   // head level, toward the log
                log.method_10069(-sx, 0, -sz),                  // the log's face toward the villager
            };
            for (class_2338 c : occluders) {
                // The log itself is never cleared as foliage. At most one occluder is broken per
                // call, and chopping waits until the path is clear.
                if (!c.equals(log) && this.canClearFoliage(w, c)) {
                    this.faceBlock(c);
                    w.method_22352(c, false);
                    this.villager.method_6104(class_1268.field_5808);
                    return true;
                }
            }
        }
        return this.chopBlock(log);
    }

    private boolean chopBlock(class_2338 pos) {
        if (this.villager.method_37908() instanceof class_3218 world) {
            class_2680 state = world.method_8320(pos);
            if (!(state.method_26204() instanceof class_2465) || state.method_26215()) {
                this.targetBlock = null;
                return true;
            }
            float toolFactor = this.toolTierFactor(this.inventory.findAxe(), class_2246.field_10431.method_9564(), 0.3f);
            // With skill speed 1.0, performance 1.0 and a bare-hand factor of 0.3, a log takes 20
            // / 0.3, which truncates to 66 ticks.
            this.startBreaking(pos, (int)((float)(BASE_WORK_DELAY) / this.workSpeed(SkillType.WOODCUTTING, toolFactor)), SkillType.WOODCUTTING);
            return true;
        }
        return false;
    }

    // ─── Break-and-drop (delayed, visible work) ──────────────────────────────
    // Blocks are broken over a skill-scaled number of ticks with a crack animation,
    // then removed and their drops added to the inventory.
    /** Begin breaking {@code pos}; completion lands after {@code duration} ticks (at least 8). */
    private void startBreaking(class_2338 pos, int duration, SkillType skill) {
        this.breakingPos = pos;
        // The 8-tick minimum keeps the crack animation visible even with very high skill and tool
        // speed.
        this.breakingDuration = Math.max(8, duration);
        this.breakingTicks = 0;
        this.breakingSkill = skill;
        this.animBlock = pos;
    }

    /** Advance an in-progress break: show the 10-stage crack progress, swing, and on
     *  completion collect the drops and remove the block. */
    private boolean tickBreaking() {
        if (!(this.villager.method_37908() instanceof class_3218 world)) { this.clearBreaking(); return true; }
        class_2680 state = world.method_8320(this.breakingPos);
        // Already gone (or no longer a log while woodcutting) — stop the animation.
        if (state.method_26215() || (this.breakingSkill == SkillType.WOODCUTTING && !(state.method_26204() instanceof class_2465))) {
            this.clearBreaking();
            this.targetBlock = null;
            return true;
        }
        this.faceBlock(this.breakingPos);
        ++this.breakingTicks;
        // The crack stage is the elapsed fraction scaled to 0..9. For example, a 40-tick break at
        // tick 20 gives 10 * 20 / 40 = stage 5. The min keeps the last tick from reaching 10.
        int stage = Math.min(9, (int)(10.0f * this.breakingTicks / this.breakingDuration));
        world.method_8517(this.villager.method_5628(), this.breakingPos, stage);
        if (this.breakingTicks % 6 == 0) this.villager.method_6104(class_1268.field_5808);
        if (this.breakingTicks < this.breakingDuration) return true;  // still breaking

        // ── Complete: collect drops and remove the block. ─────────
        class_2338 done = this.breakingPos;
        SkillType skill = this.breakingSkill;
        Task task = this.currentTask;
        List<class_1799> drops = class_2248.method_9562(state, world, done, null);
        world.method_8517(this.villager.method_5628(), done, -1);  // clear the crack animation
        world.method_22352(done, false);
        this.noteProgress();
        for (class_1799 drop : drops) this.inventory.addOrDrop(drop);
        this.skills.practice(skill);
        this.villager.method_6104(class_1268.field_5808);
        this.showWorkParticles(done);
        this.clearBreaking();
        if (task == Task.WOODCUTTING) {
            this.lastFelled = done;
            this.lastFelledTick = world.method_8510();
            // After a log falls, the next connected log becomes the target at once, so the tree is
            // felled without a fresh scan.
            this.targetBlock = this.nearbyConnectedLog(done);
            // Replant a sapling where the log stood, if it can grow there.
            class_2248 sap = GatheringSystem.saplingFor(state.method_26204());
            // A sapling is placed only where the log left air and the sapling can stay there. Log
            // kinds with no entry in saplingFor are never replanted.
            if (sap != null && world.method_8320(done).method_26215() && sap.method_9564().method_26184(world, done)) {
                world.method_8501(done, sap.method_9564());
            }
        } else this.targetBlock = null;
        return true;
    }

    /** Remove any in-progress break, clearing the crack animation. */
    private void clearBreaking() {
        if (this.breakingPos != null && this.villager.method_37908() instanceof class_3218 sw) {
            sw.method_8517(this.villager.method_5628(), this.breakingPos, -1);
        }
        this.breakingPos = null;
        this.breakingTicks = 0;
        this.animBlock = null;
    }

    // World tick of the last gather tick, used to detect a stale break.
    private long lastGatherTickTime = Long.MIN_VALUE;
    // Gaze target held for a number of ticks before re-locking onto a new block.
    private class_2338 gazeAt;
    private int gazeHold;

    /** Stop the task when a break is pending but the gather tick hasn't run for over 40 ticks. */
    public void clearStaleBreak(long now) {
        // It does nothing while lastGatherTickTime is still at its initial value.
        if (this.breakingPos != null && this.lastGatherTickTime != Long.MIN_VALUE
                && now - this.lastGatherTickTime > 40L) {
            this.stopTask();
        }
    }

    // ── Tree detection ────────────────────────────────────────────────────────
    private class_2338 findTree(int range) {
        return this.findTree(range, true);
    }

    private class_2338 findTree(int range, boolean claim) {
        class_2338 center = this.villager.method_24515();
        int bx = center.method_10263(), by = center.method_10264(), bz = center.method_10260();
        class_2338 nearest = null;
        double bestDist = Double.MAX_VALUE;
        class_2338.class_2339 cursor = new class_2338.class_2339();
        class_1937 world = this.villager.method_37908();
        UUID self = this.villager.method_5667();
        long now = world.method_8510();
        for (int x = -range; x <= range; ++x) {
            for (int z = -range; z <= range; ++z) {
                for (int y = -1; y <= 4; ++y) {
                    cursor.method_10103(bx + x, by + y, bz + z);
                    if (!this.isLogBlock(world.method_8320(cursor).method_26204())) continue;
                    // Skip logs marked unreachable or claimed by another villager.
                    if (!this.isUnreachable(cursor.method_10063())
                            && !TaskClaimRegistry.get().isClaimedByOther(cursor, self, now)
                            && this.isNaturalTreeLog(world, cursor)) {
                        // Tree distance is horizontal only, so a log a few blocks up ranks the
                        // same as one at foot level.
                        double d = x * x + z * z;
                        if (d < bestDist) {
                            bestDist = d;
                            nearest = cursor.method_10062();
                        }
                    }
                    // The break runs whether or not the log qualified. Only the lowest log in the
                    // y range -1..4 of each column is ever tested.
                    break;
                }
            }
        }
        if (claim) {
            // Claim the log so a second villager doesn't pick the same tree.
            if (nearest != null
                    && !TaskClaimRegistry.get().tryClaim(nearest, self, now, 200)) {
                nearest = null;
            }
        }
        return nearest;
    }

    /** The log blocks the villager fells. */
    private boolean isLogBlock(class_2248 block) {
        return block == class_2246.field_10431 || block == class_2246.field_10511 || block == class_2246.field_10037
                || block == class_2246.field_10306 || block == class_2246.field_10533
                || block == class_2246.field_10010 || block == class_2246.field_37545 || block == class_2246.field_42729;
    }

    /**
     * Flood-fill through natural tree logs (26-neighbourhood, within 6 blocks of {@code from},
     * at most 64 nodes) and return the unclaimed, reachable log closest to the villager, claiming
     * it; null when none is left.
     */
    private class_2338 nearbyConnectedLog(class_2338 from) {
        if (!(this.villager.method_37908() instanceof class_3218 world)) return null;
        UUID self = this.villager.method_5667();
        long now = world.method_8510();
        final int MAX_NODES = 64, MAX_RADIUS = 6;
        ArrayDeque<class_2338> frontier = new ArrayDeque<>();
        HashSet<Long> seen = new HashSet<>();
        frontier.add(from); seen.add(from.method_10063());
        class_2338 best = null; double bestD = Double.MAX_VALUE; int visited = 0;
        class_2338.class_2339 c = new class_2338.class_2339();
        class_2338 feet = this.villager.method_24515();
        while (!frontier.isEmpty() && visited < MAX_NODES) {
            class_2338 cur = frontier.poll(); ++visited;
            // This visits all 26 neighbours, so diagonal branches count as connected. Seen keys
            // are recorded before the range and block checks, so no cell is tested twice.
            for (int dx = -1; dx <= 1; ++dx) for (int dy = -1; dy <= 1; ++dy) for (int dz = -1; dz <= 1; ++dz) {
                if (dx == 0 && dy == 0 && dz == 0) continue;
                c.method_10103(cur.method_10263() + dx, cur.method_10264() + dy, cur.method_10260() + dz);
                long key = c.method_10063();
                if (!seen.add(key)) continue;
                // The search is confined to a 13 x 13 x 13 cube centered on `from`. Together with
                // the 64-node cap, this bounds the work per call.
                if (Math.abs(c.method_10263() - from.method_10263()) > MAX_RADIUS
                        || Math.abs(c.method_10264() - from.method_10264()) > MAX_RADIUS
                        || Math.abs(c.method_10260() - from.method_10260()) > MAX_RADIUS) continue;
                if (!this.isLogBlock(world.method_8320(c).method_26204())) continue;
                class_2338 lp = c.method_10062();
                if (!this.isNaturalTreeLog(world, lp)) continue;
                frontier.add(lp);
                if (!this.isUnreachable(key) && !TaskClaimRegistry.get().isClaimedByOther(lp, self, now)) {
                    double d = feet.method_10262(lp);
                    // Ties in distance go to the smaller packed key, so the same log is chosen
                    // whatever order the cells are queued in.
                    if (best == null || d < bestD || (d == bestD && key < best.method_10063())) { bestD = d; best = lp; }
                }
            }
        }
        if (best != null) {
            TaskClaimRegistry.get().tryClaim(best, self, now, 200);
        }
        return best;
    }

    /** Next log of the last felled tree: a connected log, else any log in the columns around it. */
    private class_2338 nextLogToFell() {
        if (this.lastFelled == null) return null;
        class_2338 t = this.nearbyConnectedLog(this.lastFelled);
        return t != null ? t : this.finishLogNear(this.lastFelled);
    }

    /**
     * Scan the columns around {@code seed} (x/z ±2, y -10..+30) for the natural tree log nearest
     * to the villager that is reachable and not claimed by another villager, and claim it.
     */
    private class_2338 finishLogNear(class_2338 seed) {
        if (seed == null || !(this.villager.method_37908() instanceof class_3218 w)) return null;
        long now = w.method_8510();
        UUID self = this.villager.method_5667();
        class_2338 feet = this.villager.method_24515();
        class_2338.class_2339 c = new class_2338.class_2339();
        class_2338 best = null; double bestD = Double.MAX_VALUE;
        for (int dx = -2; dx <= 2; ++dx) for (int dz = -2; dz <= 2; ++dz) {
            for (int dy = -10; dy <= 30; ++dy) {
                c.method_10103(seed.method_10263() + dx, seed.method_10264() + dy, seed.method_10260() + dz);
                if (!this.isLogBlock(w.method_8320(c).method_26204())) continue;
                long key = c.method_10063();
                // This is the fallback when the flood-fill finds nothing. It scans 5 x 5 columns
                // over 41 heights, 1025 cells in all.
                if (this.isUnreachable(key) || TaskClaimRegistry.get().isClaimedByOther(c, self, now)
                        || !this.isNaturalTreeLog(w, c)) continue;
                double d = feet.method_10262(c);
                if (best == null || d < bestD || (d == bestD && key < best.method_10063())) { bestD = d; best = c.method_10062(); }
            }
        }
        if (best != null && !TaskClaimRegistry.get().tryClaim(best, self, now, 200)) best = null;
        return best;
    }

    /** The sapling to replant for a felled log, or null. */
    private static class_2248 saplingFor(class_2248 log) {
        if (log == class_2246.field_10431) return class_2246.field_10394;
        if (log == class_2246.field_10511) return class_2246.field_10575;
        if (log == class_2246.field_10037) return class_2246.field_10217;
        if (log == class_2246.field_10306) return class_2246.field_10276;
        if (log == class_2246.field_10533) return class_2246.field_10385;
        if (log == class_2246.field_10010) return class_2246.field_10160;
        if (log == class_2246.field_42729) return class_2246.field_42727;
        return null;
    }

    // ── Item pickup ───────────────────────────────────────────────────────────

    public void startPickingUpItems() {
        // Picking up items skips the scan cooldown, so it always starts at once.
        this.currentTask = Task.PICKING_UP_ITEMS;
        this.taskTicks = 0;
    }

    private boolean tickPickingUpItems() {
        class_238 searchBox = this.villager.method_5829().method_1014(8.0);
        UUID self = this.villager.method_5667();
        long now = this.villager.method_37908().method_8510();
        class_1542 closest = null;
        double best = Double.MAX_VALUE;
        for (class_1297 e : this.villager.method_37908().method_8335(this.villager, searchBox)) {
            if (!(e instanceof class_1542)) continue;
            class_1542 ie = (class_1542)e;
            if (!ie.method_5805() || TaskClaimRegistry.get().isClaimedByOther(ie.method_24515(), self, now)) continue;
            // Items under water are only picked up when the villager is in water itself.
            if (ie.method_5869() && !this.villager.method_5799()) continue;
            double d = this.villager.method_5858(ie);
            if (!(d < best)) continue;
            best = d;
            closest = ie;
        }
        if (closest == null) {
            this.stopTask();
            return false;
        }
        // Short claim on the item's position so two villagers don't chase the same item.
        if (!TaskClaimRegistry.get().tryClaim(closest.method_24515(), self, now, 60)) {
            this.stopTask();
            return false;
        }
        this.villager.method_5988().method_6226(closest, 30.0f, 30.0f);
        if (this.villager.method_5739(closest) < 1.3) {
            class_1799 picked = closest.method_6983();
            int count = picked.method_7947();
            // The item entity is removed only after the copy is accepted. If the inventory refuses
            // it, the item stays in the world and the task ends.
            if (!this.inventory.addItem(picked.method_7972())) { this.stopTask(); return false; }
            // Pickup animation and sound; the pitch varies slightly per villager.
            if (this.villager.method_37908() instanceof class_3218 sw) {
                sw.method_14178().method_18754(this.villager,
                        new class_2775(closest.method_5628(), this.villager.method_5628(), count));
                // The hash's low three bits give 0..7, which maps to a pitch from 0.95 to 1.05.
                // For example, 7 gives 0.95 + 0.1 = 1.05.
                float pitch = 0.95f + 0.1f * ((this.villager.method_5667().hashCode() & 7) / 7.0f);
                sw.method_43128(null, this.villager.method_23317(),
                        this.villager.method_23318(), this.villager.method_23321(),
                        class_3417.field_15197, class_3419.field_15254, 0.18f, pitch);
            }
            closest.method_31472();  // remove the picked-up item entity
            return true;
        }
        this.villager.method_5942().method_6335(closest, 0.6);
        return true;
    }

    // ─── Utility ──────────────────────────────────────────────────────────────

    public void stopTask() {
        this.currentTask = Task.NONE;
        if (this.targetBlock != null) {
            TaskClaimRegistry.get().release(this.targetBlock, this.villager.method_5667());
        }
        // All claims held by this villager are dropped, including herd victims and log claims made
        // for later targets.
        TaskClaimRegistry.get().releaseAll(this.villager.method_5667());
        this.clearBreaking();
        this.targetBlock = null;
        this.animBlock = null;
        this.approachStillTicks = 0;
        this.gatherStallTicks = 0;
        this.taskTicks = 0;
        this.herdAction = 0;
        this.herdA = null;
        this.herdB = null;
        this.herdItem = null;
        // The dig state is reset, so the next dig-down starts a new shaft with a fresh start
        // height and stall count.
        this.digStartY = Integer.MIN_VALUE;
        this.digLastY = Integer.MIN_VALUE;
        this.digStallVisits = 0;
        this.diggingDown = false;
    }

    private void faceBlock(class_2338 pos) {
        // A new block is looked at only after the hold runs out. For 30 calls, requests to face
        // other positions keep the old gaze.
        if (this.gazeAt == null || this.gazeHold <= 0) {
            this.gazeAt = pos;
            this.gazeHold = 30;
        }
        --this.gazeHold;
        this.villager.method_5988().method_6230((double)this.gazeAt.method_10263() + 0.5, (double)this.gazeAt.method_10264() + 0.5, (double)this.gazeAt.method_10260() + 0.5, 10.0f, 20.0f);
    }

    private void showWorkParticles(class_2338 pos) {
        if (!(this.villager.method_37908() instanceof class_3218 sw)) return;
        class_2394 p = this.currentTask != Task.MINING && this.currentTask != Task.WOODCUTTING
                ? class_2398.field_11211 : class_2398.field_11205;
        sw.method_65096(p, (double)pos.method_10263() + 0.5, (double)pos.method_10264() + 0.5, (double)pos.method_10260() + 0.5, 3, 0.3, 0.3, 0.3, 0.0);
    }

    public Task getCurrentTask() { return this.currentTask; }
    /** Clear the scan throttle so the next start scans immediately. */
    public void resetScanCooldown() { this.scanCooldown = 0; }
    public boolean isWorking() { return this.currentTask != Task.NONE; }
    public int getTaskTicks() { return this.taskTicks; }
    // Total ticks spent in any gathering task (taskTicks is per task).
    private long lifetimeGatherTicks = 0;
    public long getLifetimeGatherTicks() { return this.lifetimeGatherTicks; }
    public int getHarvestCount() { return this.harvestCount; }
}
