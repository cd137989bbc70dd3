package com.example.startermod.villager.building;

import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.society.SocietySystem;
import com.example.startermod.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2397;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3419;

/**
 * Manages villager construction activities.
 * Sequence: clear vegetation -> foundation (except dugouts) -> build.
 */
public class BuildingSystem {

    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skills;

    /**
     * A job is active while building is true. currentBlueprint, orderedPlacements and
     * currentPlacementIndex describe it, and the index only moves forward, from 0 up to the
     * placement count.
     */
    private Blueprint currentBlueprint;
    private List<Blueprint.BlockPlacement> orderedPlacements;
    private int currentPlacementIndex;
    // set when the villager reached the block to place but had no materials
    private boolean awaitingMaterials;
    /**
     * Ticks left before the next placement. It is set from BASE_BUILD_DELAY and the building speed
     * after each placed block.
     */
    private int buildCooldown;
    private boolean building;
    /**
     * Origins of this villager's completed builds. They drive the spacing checks and the next
     * project choice. saveToNbt does not write this list.
     */
    private final List<class_2338> builtStructures = new ArrayList<>();
    private boolean repairing;
    /**
     * Counts calls to tryStartRepair down to the next scan.
     */
    private int repairScanCooldown;

    private static final int PLACE_REACH = 6;
    /** Base ticks between block placements. */
    private static final int BASE_BUILD_DELAY = 15;
    /** Max fill-down depth when laying a foundation. */
    private static final int FOUNDATION_MAX_FILL = 5;

    public BuildingSystem(class_1646 villager, VillagerInventory inventory, SkillSystem skills) {
        this.villager = villager;
        this.inventory = inventory;
        this.skills = skills;
    }

    /**
     * Start building at a location. Rejects unsuitable sites;
     * dugouts only clear vegetation, all others lay a foundation first.
     */
    public boolean startBuilding(Blueprint.Type type, class_2338 location) {
        // Only one job runs at a time. A running build or repair makes this return false without
        // changing anything.
        if (building) return false;
        if (!isSuitableBuildSite(location, type)) return false;

        clearVegetation(location, type);
        if (type != Blueprint.Type.DUGOUT) {
            layFoundation(location, type);
        }

        currentBlueprint = new Blueprint(type, location);
        // The placement order is fixed here once and reused on every tick of this job.
        orderedPlacements = coherentOrder(currentBlueprint);
        currentPlacementIndex = 0;
        building = true;
        buildCooldown = 0;
        // Reset the per-job walking and gaze counters so a previous job's values don't carry over.
        gazeAt = null;
        gazeHold = 0;
        buildNavTick = 0;

        // register the site right away
        VillageManager.getInstance().registerStructure(location);
        return true;
    }

    // counts ticks while walking to the site; the path is refreshed every 5th tick
    private int buildNavTick;

    /**
     * Process one building tick. Paced by skill: better builders place faster.
     * @return true if currently building
     */
    public boolean tick() {
        if (!building || currentBlueprint == null) return false;
        // Rebuilds the order if a job exists without one.
        if (orderedPlacements == null) orderedPlacements = coherentOrder(currentBlueprint);

        if (buildCooldown > 0) {
            buildCooldown--;
            // still working between blocks: keep looking at the site and swing the hand now and then
            List<Blueprint.BlockPlacement> ps = orderedPlacements;
            if (currentPlacementIndex < ps.size()) {
                class_2338 next = ps.get(currentPlacementIndex).pos();
                workGaze(next);
                // The counter is decremented before this check. A cooldown of 15 swings when it
                // reaches 12, 6 and 0.
                if (buildCooldown % 6 == 0) villager.method_6104(class_1268.field_5808);
            }
            return true;
        }

        List<Blueprint.BlockPlacement> placements = orderedPlacements;
        // Reaching the end of the list finishes the job. A loaded index equal to the list size
        // also ends here.
        if (currentPlacementIndex >= placements.size()) {
            completeBuilding();
            return false;
        }

        // when repairing, skip everything except structural blocks that are now missing
        if (repairing) {
            class_1937 world = villager.method_37908();
            // Repair only refills structural blocks that are air now. A position filled by any
            // other block counts as present.
            while (currentPlacementIndex < placements.size()) {
                Blueprint.BlockPlacement candidate = placements.get(currentPlacementIndex);
                if (isStructuralPlacement(candidate.state()) && world.method_8320(candidate.pos()).method_26215()) break;
                currentPlacementIndex++;
            }
            if (currentPlacementIndex >= placements.size()) {
                completeBuilding();
                return false;
            }
        }

        Blueprint.BlockPlacement placement = placements.get(currentPlacementIndex);
        class_2338 targetPos = placement.pos();

        // navigate to build site
        if (villager.method_24515().method_10262(targetPos) > 36) {
            // re-path when idle or periodically
            if (villager.method_5942().method_6357() || (buildNavTick++ % 5 == 0)) {
                // Walks at speed 0.6 toward the block centre. The check above compares a squared
                // distance, so 36 allows six blocks before placing.
                villager.method_5942().method_6337(targetPos.method_10263() + 0.5, targetPos.method_10264(), targetPos.method_10260() + 0.5, 0.6);
            }
            workGaze(targetPos);
            return true;
        }

        // don't place a structural block inside the villager's own body: step aside and retry,
        // giving up on this block after 20 tries
        if (isStructuralPlacement(placement.state()) && occupies(targetPos)) {
            // Up to 20 step-aside attempts, one per tick. On the 21st tick this block is dropped
            // and left unbuilt.
            if (++stepAsideTries <= 20) { stepAsideFrom(targetPos); return true; }
            stepAsideTries = 0;
            currentPlacementIndex++;
            return true;
        }
        // Reset so the next blocked position gets its own 20 tries.
        stepAsideTries = 0;

        // stop navigation now that it is at the site, then place
        villager.method_5942().method_6340();
        workGaze(targetPos);
        PlaceResult result = placeBlock(targetPos, placement.state());
        // NO_MATERIAL keeps the index, so the same block is retried on every later tick until
        // placement succeeds.
        if (result == PlaceResult.NO_MATERIAL) {
            // out of suitable blocks: pause here until materials arrive
            awaitingMaterials = true;
            return true;
        }
        awaitingMaterials = false;
        if (result == PlaceResult.PLACED) {
            villager.method_6104(class_1268.field_5808);
            float skillSpeed = skills.getSpeed(SkillType.BUILDING);
            // A faster builder waits fewer ticks. Speed 1.0 gives 15 ticks, 1.5 gives 10, and 2.0
            // gives 7, since 7.5 is truncated.
            buildCooldown = (int) (BASE_BUILD_DELAY / skillSpeed);
            skills.practice(SkillType.BUILDING);

            // particle effect for placing
            if (villager.method_37908() instanceof class_3218 serverWorld) {
                serverWorld.method_65096(class_2398.field_11204,
                    targetPos.method_10263() + 0.5, targetPos.method_10264() + 0.5, targetPos.method_10260() + 0.5,
                    2, 0.3, 0.3, 0.3, 0.0);
            }
        }
        // PLACED advances; SKIP (occupied/protected) is permanent - never stall on it

        currentPlacementIndex++;
        return true;
    }

    private class_2338 gazeAt;
    private int gazeHold;
    /** Looks at the blueprint origin while working (or at the target if there is no blueprint). */
    private void workGaze(class_2338 target) {
        class_2338 focus = currentBlueprint != null ? currentBlueprint.getOrigin() : target;
        // The focus is one block above the centre of the blueprint origin. gazeHold counts down
        // from 30, but the focus is refreshed on every call.
        if (gazeAt == null || gazeHold <= 0) { gazeAt = focus; gazeHold = 30; }
        else gazeAt = focus;
        gazeHold--;
        villager.method_5988().method_6230(gazeAt.method_10263() + 0.5, gazeAt.method_10264() + 1.0, gazeAt.method_10260() + 0.5, 10.0f, 20.0f);
    }

    /** True if the villager's bounding box overlaps that block. */
    private boolean occupies(class_2338 pos) {
        return villager.method_5829().method_994(new class_238(pos));
    }
    private int stepAsideTries;
    /** Walks a step away from pos to free the block being built. */
    private void stepAsideFrom(class_2338 pos) {
        // The target is 1.3 blocks from the block centre, in the horizontal direction from the
        // block to the villager, at the villager's current height.
        class_243 from = class_243.method_24953(pos);
        class_243 away = villager.method_19538().method_1020(from);
        // A villager standing on the block centre gets +x instead of a zero vector, which cannot
        // be normalised.
        away = away.method_37268() < 1.0E-4 ? new class_243(1, 0, 0) : away.method_1029();
        villager.method_5942().method_6337(from.field_1352 + away.field_1352 * 1.3, villager.method_23318(),
            from.field_1350 + away.field_1350 * 1.3, 0.6);
    }

    /**
     * PLACED advances and starts the cooldown. SKIP advances without a cooldown. NO_MATERIAL holds
     * the index.
     */
    private enum PlaceResult { PLACED, SKIP, NO_MATERIAL }

    /** True if this block may be overwritten to make room for a bed half: air, replaceable
     *  plants, or another bed part. Anything else is left untouched and only that half is lost. */
    private static boolean canPlaceBedHalf(class_3218 world, class_2338 p) {
        class_2680 state = world.method_8320(p);
        return state.method_26215() || state.method_45474()
            || state.method_26204() instanceof class_2244;
    }

    private PlaceResult placeBlock(class_2338 pos, class_2680 state) {
        if (villager.method_37908() instanceof class_3218 world) {
            // The biome-adapted state is what gets placed. The blueprint's own state is kept only
            // as a payment fallback.
            class_2680 desired = BiomeAdapter.adapt(world, pos, state);
            // air in the blueprint clears the spot
            if (desired.method_27852(class_2246.field_10124)) {
                // never clear block entities or blocks belonging to a registered structure
                if (!world.method_8320(pos).method_26215()
                        && (world.method_8321(pos) != null
                            || VillageManager.getInstance().isInOrUnderStructure(pos, 1))) {
                    return PlaceResult.SKIP;
                }
                // Clearing costs nothing. Any block, solid terrain included, is removed unless it
                // holds a block entity or is in or under a registered structure.
                world.method_8501(pos, desired);
                return PlaceResult.PLACED;
            }
            class_2680 here = world.method_8320(pos);
            if (!here.method_26215() && !here.method_45474()) return PlaceResult.SKIP; // solid terrain -> skip
            // beds are written as a pair in one go so the first half isn't broken by a missing partner
            if (desired.method_26204() instanceof class_2244) {
                class_2350 face = desired.method_11654(class_2741.field_12481);
                class_2742 part = desired.method_11654(class_2244.field_9967);
                // A head entry puts the foot one step against the facing, and a foot entry puts
                // the head one step along it. Both entries yield the same pair, so a blueprint
                // listing both halves writes the bed twice.
                class_2338 footPos = part == class_2742.field_12560 ? pos.method_10093(face.method_10153()) : pos;
                class_2338 headPos = part == class_2742.field_12560 ? pos : pos.method_10093(face);
                class_2680 base = desired.method_26204().method_9564()
                    .method_11657(class_2741.field_12481, face);
                int flags = 2; // NOTIFY_LISTENERS - no neighbor updates between the two halves
                // each half independently: a cramped spot keeps at least one half
                if (canPlaceBedHalf(world, footPos)) {
                    world.method_8652(footPos, base.method_11657(class_2244.field_9967, class_2742.field_12557), flags);
                }
                if (canPlaceBedHalf(world, headPos)) {
                    world.method_8652(headPos, base.method_11657(class_2244.field_9967, class_2742.field_12560), flags);
                }
                // Beds consume no materials. The sound plays even when neither half fit.
                world.method_8396(null, pos, desired.method_26231().method_10598(),
                    class_3419.field_15245, 0.5f, 1.0f);
                return PlaceResult.PLACED;
            }
            // these blocks are placed without consuming materials
            if (desired.method_27852(class_2246.field_10382) || desired.method_27852(class_2246.field_17350)
                    || desired.method_27852(class_2246.field_10336) || desired.method_27852(class_2246.field_10034)
                    || desired.method_27852(class_2246.field_9983) || desired.method_27852(class_2246.field_10362)
                    || desired.method_27852(class_2246.field_9980) || desired.method_27852(class_2246.field_10181)) {
                world.method_8501(pos, desired);
                world.method_8396(null, pos, desired.method_26231().method_10598(),
                    class_3419.field_15245, 0.5f, 1.0f);
                return PlaceResult.PLACED;
            }
            class_1799 payment = inventory.getBlockStack(desired.method_26204());
            // The fallback order is the adapted block, then the blueprint block, then any building
            // block. The world always gets the adapted state, whatever block paid for it.
            if (payment.method_7960()) payment = inventory.getBlockStack(state.method_26204());
            if (payment.method_7960()) payment = inventory.getAnyBuildingBlock();
            if (!payment.method_7960()) {
                world.method_8501(pos, desired);
                // Shrinks the returned stack by one, after the block has been set.
                payment.method_7934(1);
                world.method_8396(null, pos, desired.method_26231().method_10598(),
                    class_3419.field_15245, 0.5f, 1.0f);
                return PlaceResult.PLACED;
            }
            return PlaceResult.NO_MATERIAL;
        }
        // Off the server nothing is placed. SKIP still lets the index advance.
        return PlaceResult.SKIP;
    }

    private void completeBuilding() {
        building = false;
        // A repair re-registers the structure as complete, however many blocks are still missing.
        if (repairing) {
            Diagnostics.get().event("STRUCTURE_REPAIRED", villager,
                currentBlueprint.getType().name() + " at " + currentBlueprint.getOrigin().method_23854());
            VillageManager.getInstance().registerStructure(
                currentBlueprint.getType(), currentBlueprint.getOrigin(), true);
            for (int i = 0; i < 2; i++) skills.practice(SkillType.BUILDING);
        } else {
            // count structural blocks still missing; fewer than 4 counts as complete
            int missing = countBreach(currentBlueprint.getType(), currentBlueprint.getOrigin(), villager.method_37908());
            VillageManager.getInstance().registerStructure(
                currentBlueprint.getType(), currentBlueprint.getOrigin(), missing < 4);
            if (missing < 4) {
                // Only complete builds join builtStructures.
                builtStructures.add(currentBlueprint.getOrigin());
                VillageManager.getInstance().markLandmark(villager.method_5667(), currentBlueprint.getType());
                if (currentBlueprint.getType() == Blueprint.Type.TEMPLE) {
                    ReligionSystem.getInstance()
                        .setTempleLocation(currentBlueprint.getOrigin());
                }
                Diagnostics.get().event("BUILD_COMPLETE", villager,
                    currentBlueprint.getType().name() + " at " + currentBlueprint.getOrigin().method_23854());
                for (int i = 0; i < 5; i++) skills.practice(SkillType.BUILDING); // bonus for completion
            } else {
                Diagnostics.get().event("BUILD_INCOMPLETE", villager,
                    currentBlueprint.getType().name() + " missing " + missing + " @ " + currentBlueprint.getOrigin().method_23854());
                for (int i = 0; i < 2; i++) skills.practice(SkillType.BUILDING);
            }
        }

        // orderedPlacements is kept. tick returns early because building is now false.
        repairing = false;
        awaitingMaterials = false;
        currentBlueprint = null;
        currentPlacementIndex = 0;
        stepAsideTries = 0;
        gazeAt = null; gazeHold = 0; buildNavTick = 0;
    }

    /** Abort the current build. Resets to idle. */
    public void cancelBuilding() {
        // An abandoned build is registered as incomplete only once the index has passed 0.
        // Cancelled repairs and untouched sites register nothing.
        if (!repairing && currentBlueprint != null && currentPlacementIndex > 0) {
            VillageManager.getInstance().registerStructure(currentBlueprint.getType(), currentBlueprint.getOrigin(), false);
        }
        building = false;
        repairing = false;
        awaitingMaterials = false;
        currentBlueprint = null;
        currentPlacementIndex = 0;
        stepAsideTries = 0;
        gazeAt = null; gazeHold = 0; buildNavTick = 0;
    }

    /**
     * Only type, origin, index and the two flags are stored. The placement order is recomputed on
     * load from type and origin.
     */
    public class_2487 saveToNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10556("building", building);
        nbt.method_10556("repairing", repairing);
        nbt.method_10569("idx", currentPlacementIndex);
        if (currentBlueprint != null) {
            nbt.method_10582("bpType", currentBlueprint.getType().name());
            // The origin is stored as one packed long.
            nbt.method_10544("bpOrigin", currentBlueprint.getOrigin().method_10063());
        }
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        // A negative index becomes 0. It is later capped at the placement count, and an index at
        // the cap finishes on the next tick.
        currentPlacementIndex = Math.max(0, nbt.method_10550("idx"));
        if (nbt.method_10545("bpType") && nbt.method_10545("bpOrigin")) {
            try {
                Blueprint.Type type = Blueprint.Type.valueOf(nbt.method_10558("bpType"));
                currentBlueprint = new Blueprint(type, class_2338.method_10092(nbt.method_10537("bpOrigin")));
                orderedPlacements = coherentOrder(currentBlueprint);
                int size = orderedPlacements.size();
                if (currentPlacementIndex > size) currentPlacementIndex = size;
                // The flags are restored only when the blueprint loads. Without a blueprint the
                // villager is left idle.
                building = nbt.method_10577("building");
                repairing = nbt.method_10577("repairing");
            } catch (IllegalArgumentException e) {
                // unknown blueprint type: drop the job
                currentBlueprint = null;
                orderedPlacements = null;
                building = false;
                repairing = false;
                currentPlacementIndex = 0;
            }
        } else {
            building = false;
            repairing = false;
        }
    }

    /** True for solid, non-fluid blocks that form the structure itself (not furnishings, beds or doors). */
    public static boolean isStructuralPlacement(class_2680 state) {
        // Air and any block holding a fluid are never structural.
        if (state.method_26215() || !state.method_26227().method_15769()) return false;
        return !state.method_27852(class_2246.field_10336) && !state.method_27852(class_2246.field_10099)
            && !state.method_27852(class_2246.field_10034) && !state.method_27852(class_2246.field_9983)
            && !state.method_27852(class_2246.field_10362) && !state.method_27852(class_2246.field_9980)
            && !state.method_27852(class_2246.field_10181) && !state.method_27852(class_2246.field_17350)
            && !(state.method_26204() instanceof class_2244)
            && !(state.method_26204() instanceof class_2323);
    }

    /** Structural blocks first, then bottom-up, then by x and z. */
    private static List<Blueprint.BlockPlacement> coherentOrder(Blueprint bp) {
        // Sorting a copy leaves the list from getPlacements in its own order.
        List<Blueprint.BlockPlacement> out = new ArrayList<>(bp.getPlacements());
        // Key order: structural (0) before the rest (1), then y, x, z. The frame goes up layer by
        // layer before beds, doors and the other listed blocks are placed.
        out.sort(Comparator.comparingInt((Blueprint.BlockPlacement p) -> isStructuralPlacement(p.state()) ? 0 : 1)
            .thenComparingInt(p -> p.pos().method_10264())
            .thenComparingInt(p -> p.pos().method_10263())
            .thenComparingInt(p -> p.pos().method_10260()));
        return out;
    }

    /** Number of structural blocks of the blueprint that are air in the world. */
    private int countBreach(Blueprint.Type type, class_2338 origin, class_1937 world) {
        int missing = 0;
        // A fresh blueprint is built on every call. Only air counts, so a position taken by dirt
        // or water is not a breach.
        for (Blueprint.BlockPlacement p : new Blueprint(type, origin).getPlacements()) {
            if (isStructuralPlacement(p.state()) && world.method_8320(p.pos()).method_26215()) {
                missing++;
            }
        }
        return missing;
    }

    /** Scans nearby repairable structures (every 60 calls) and starts repairing the first damaged enough one. */
    public boolean tryStartRepair(int minMissing, double scanRadiusSq) {
        if (building) return false;
        // After a scan, the next 60 calls return false and the 61st scans again. Calls made while
        // building return earlier and don't count down.
        if (repairScanCooldown > 0) {
            repairScanCooldown--;
            return false;
        }
        repairScanCooldown = 60;
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        for (VillageManager.StructureRecord record
                : VillageManager.getInstance().getRepairableNear(villager.method_24515(), scanRadiusSq)) {
            // Takes the first record in the order getRepairableNear returns, not the most damaged
            // one.
            if (countBreach(record.type(), record.origin(), world) >= minMissing) {
                currentBlueprint = new Blueprint(record.type(), record.origin());
                orderedPlacements = coherentOrder(currentBlueprint);
                currentPlacementIndex = 0;
                repairing = true;
                building = true;
                buildCooldown = 0;
                gazeAt = null; gazeHold = 0; buildNavTick = 0;
                return true;
            }
        }
        return false;
    }

    public boolean isRepairing() { return repairing; }

    private static final int MARGIN = 2;   // blocks around the footprint

    /** Check if a location is suitable for building: no fluids, no solid blocks or leaves
     *  in the footprint above ground, a fluid-free margin and enough spacing to other structures. */
    private boolean isSuitableBuildSite(class_2338 pos, Blueprint.Type type) {
        class_1937 world = villager.method_37908();

        // footprint volume: no fluid anywhere; above ground only air or replaceable blocks
        for (int x = 0; x < type.sizeX; x++) {
            for (int z = 0; z < type.sizeZ; z++) {
                // Fluid is checked from 5 below to 3 above the origin. Solids and leaves block the
                // site only from the origin level up.
                for (int y = -5; y <= 3; y++) {
                    class_2338 checkPos = pos.method_10069(x, y, z);
                    class_2680 state = world.method_8320(checkPos);

                    if (!state.method_26227().method_15769()) return false;
                    if (y >= 0) {
                        if (state.method_26215() || state.method_45474()) continue;
                        if (state.method_26212(world, checkPos)
                                || state.method_26204() instanceof class_2397) {
                            return false; // solid block or leaves in the way
                        }
                    }
                }
            }
        }

        // a dugout needs solid walls around it and a solid floor beneath it
        if (type == Blueprint.Type.DUGOUT) {
            // A one-block ring outside the footprint must be solid at y-2 and y-1. Every footprint
            // column must be solid at y-3.
            for (int x = -1; x <= type.sizeX; x++) {
                for (int z = -1; z <= type.sizeZ; z++) {
                    if (x >= 0 && x < type.sizeX && z >= 0 && z < type.sizeZ) continue;
                    for (int y = -2; y <= -1; y++) {
                        class_2338 wallPos = pos.method_10069(x, y, z);
                        if (!world.method_8320(wallPos).method_26212(world, wallPos)) return false;
                    }
                }
            }
            for (int x = 0; x < type.sizeX; x++) {
                for (int z = 0; z < type.sizeZ; z++) {
                    class_2338 floorPos = pos.method_10069(x, -3, z);
                    if (!world.method_8320(floorPos).method_26212(world, floorPos)) return false;
                }
            }
        }

        // no fluid in the margin around the footprint
        for (int x = -MARGIN; x < type.sizeX + MARGIN; x++) {
            // The margin ring is 2 blocks wide, checked at origin level and one above. A 5x5
            // footprint scans a 9x9 square minus its 25 inner columns.
            for (int z = -MARGIN; z < type.sizeZ + MARGIN; z++) {
                if (x >= 0 && x < type.sizeX && z >= 0 && z < type.sizeZ) continue;
                for (int y = 0; y <= 1; y++) {
                    if (!world.method_8320(pos.method_10069(x, y, z)).method_26227().method_15769()) return false;
                }
            }
        }

        // spacing to this villager's own structures
        int spacing = type.sizeX + 6;
        // spacing is sizeX + 6, so a 5-wide type uses 11, both for this villager's own builds and
        // for registered structures.
        for (class_2338 built : builtStructures) {
            if (pos.method_19771(built, spacing)) return false;
        }

        // spacing to any registered structure
        if (!VillageManager.getInstance()
                .isAreaClearOfStructures(pos, spacing)) return false;

        return true;
    }

    /** Removes replaceable, fluid-free blocks (plants) from the footprint and one block around it. */
    private void clearVegetation(class_2338 origin, Blueprint.Type type) {
        if (villager.method_37908() instanceof class_3218 world) {
            // Covers the footprint plus a one-block ring, at origin level and one above.
            // Fluid-holding blocks are left in place.
            for (int x = -1; x <= type.sizeX; x++) {
                for (int z = -1; z <= type.sizeZ; z++) {
                    for (int y = 0; y <= 1; y++) {
                        class_2338 pos = origin.method_10069(x, y, z);
                        class_2680 state = world.method_8320(pos);
                        if (state.method_26215() || !state.method_26227().method_15769()) continue;
                        if (state.method_45474()) {
                            world.method_8501(pos, class_2246.field_10124.method_9564());
                        }
                    }
                }
            }
        }
    }

    /**
     * Choose what to build based on village state progression.
     */
    public Blueprint.Type chooseBuildProject() {
        float buildSkill = skills.getLevel(SkillType.BUILDING);
        int blocks = inventory.countBuildingBlocks();
        BiomeAdapter.Palette pal
            = BiomeAdapter.paletteFor(villager.method_37908(), villager.method_24515());
        boolean snowy = pal == BiomeAdapter.Palette.SNOW;
        boolean arid  = pal == BiomeAdapter.Palette.SANDSTONE
                     || pal == BiomeAdapter.Palette.BADLANDS;

        // the first shelter is always a dugout
        if (builtStructures.isEmpty()) {
            // A villager with no completed build starts with a dugout. Fewer than 10 building
            // blocks also falls back to one.
            return Blueprint.Type.DUGOUT;
        }
        if (blocks < 10) return Blueprint.Type.DUGOUT;

        // build cottages while the village still needs homes
        if (VillageManager.getInstance().homesNeeded(villager.method_5667()) > 0) {
            return Blueprint.Type.COTTAGE;
        }

        // Homes take priority, so these size checks also count cottages already built.
        if (builtStructures.size() == 1) {
            return Blueprint.Type.FARM_PLOT;
        }

        // first civic building: a storage hut gives the village a place for stockpiles
        if (builtStructures.size() == 2) {
            return Blueprint.Type.STORAGE_HUT;
        }

        // advanced projects need skill and materials
        if (buildSkill > 0.35f && blocks >= 28) {
            // Checks run in priority order and the first unmet one wins. For example, a ruler with
            // no town hall delays every later project.
            VillageManager vm = VillageManager.getInstance();
            UUID uuid = villager.method_5667();
            boolean hasRuler = SocietySystem.getInstance().getRulerId() != null;
            boolean templeBuilt = ReligionSystem.getInstance().isTempleBuilt();
            int pop = vm.getLocalPopulation(uuid);
            int survived = vm.getThreatsSurvived();

            if (hasRuler && !vm.hasStructureOfType(uuid, Blueprint.Type.TOWN_HALL)) {
                return Blueprint.Type.TOWN_HALL;
            }

            if (!templeBuilt && pop >= 5 && !vm.hasStructureOfType(uuid, Blueprint.Type.TEMPLE)) {
                return Blueprint.Type.TEMPLE;
            }

            // barracks
            if (pop >= 6 && !vm.hasStructureOfType(uuid, Blueprint.Type.BARRACKS)) {
                return Blueprint.Type.BARRACKS;
            }

            // warehouses
            if (pop >= 6 && !vm.hasStructureOfType(uuid, Blueprint.Type.WAREHOUSE)) {
                return Blueprint.Type.WAREHOUSE;
            }

            // tavern
            if (pop >= 6 && !vm.hasStructureOfType(uuid, Blueprint.Type.TAVERN)) {
                return Blueprint.Type.TAVERN;
            }

            // market stall
            if (pop >= 7 && !vm.hasStructureOfType(uuid, Blueprint.Type.MARKET_STALL)) {
                return Blueprint.Type.MARKET_STALL;
            }

            // blacksmith workshop
            if (pop >= 8 && buildSkill > 0.5f && !vm.hasStructureOfType(uuid, Blueprint.Type.BLACKSMITH_SHOP)) {
                return Blueprint.Type.BLACKSMITH_SHOP;
            }

            // library
            if (pop >= 8 && buildSkill > 0.55f && !vm.hasStructureOfType(uuid, Blueprint.Type.LIBRARY)) {
                return Blueprint.Type.LIBRARY;
            }

            // manor
            if (hasRuler && pop >= 10 && !vm.hasStructureOfType(uuid, Blueprint.Type.MANOR)) {
                return Blueprint.Type.MANOR;
            }

            // monument
            if (survived > 0 && !vm.hasStructureOfType(uuid, Blueprint.Type.MONUMENT)) {
                return Blueprint.Type.MONUMENT;
            }
        }

        if (buildSkill > 0.3f && builtStructures.size() < 5) {
            return Blueprint.Type.WELL;
        }

        if (buildSkill > 0.5f) {
            return Blueprint.Type.CAMPFIRE_AREA;
        }

        if (buildSkill > 0.4f) {
            return Blueprint.Type.WATCHTOWER;
        }

        return Blueprint.Type.WALL_SEGMENT;
    }

    /**
     * Find a suitable build site around the village center, or around the villager if there is none.
     */
    public class_2338 findBuildSite(Blueprint.Type type) {
        class_2338 villageCenter = VillageManager
                .getInstance().getVillageCenter(villager.method_5667());
        class_2338 center = villageCenter != null ? villageCenter : villager.method_24515();

        // search in expanding square rings, every second block
        for (int r = 4; r <= 24; r += 2) {
            // Rings at Chebyshev radius 4, 6, … 24, stepping by 2. Only ring cells pass the max
            // check, so r = 4 gives 16 candidates.
            for (int dx = -r; dx <= r; dx += 2) {
                for (int dz = -r; dz <= r; dz += 2) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    // planSiteOrigin can reject a spot before the full site check runs.
                    class_2338 origin = planSiteOrigin(center.method_10263() + dx, center.method_10260() + dz, type);
                    if (origin != null && isSuitableBuildSite(origin, type)) {
                        return origin;
                    }
                }
            }
        }
        return null;
    }

    /** Plans the footprint origin at the highest surface of the footprint columns.
     *  Returns null near the world bottom or if the surface varies by more than 5 blocks. */
    private class_2338 planSiteOrigin(int x0, int z0, Blueprint.Type type) {
        class_1937 world = villager.method_37908();
        int maxTop = Integer.MIN_VALUE;
        int minTop = Integer.MAX_VALUE;
        for (int x = 0; x < type.sizeX; x++) {
            for (int z = 0; z < type.sizeZ; z++) {
                int top = world.method_8624(class_2902.class_2903.field_13203, x0 + x, z0 + z);
                if (top <= world.method_31607() + 1) return null; // near the world bottom
                if (top > maxTop) maxTop = top;
                if (top < minTop) minTop = top;
            }
        }
        // The 5-block limit matches FOUNDATION_MAX_FILL, the deepest the foundation fills below
        // the origin.
        if (maxTop - minTop > FOUNDATION_MAX_FILL) return null; // too steep for the foundation fill
        // The origin sits at the highest column top, so lower columns are filled up to it rather
        // than dug down.
        return new class_2338(x0, maxTop, z0);
    }

    /** Lay a foundation: below each footprint column, air is filled downward with the
     *  villager's building blocks until a non-air block is reached. Stops when out of blocks. */
    private void layFoundation(class_2338 origin, Blueprint.Type type) {
        if (villager.method_37908() instanceof class_3218 world) {
            for (int x = 0; x < type.sizeX; x++) {
                for (int z = 0; z < type.sizeZ; z++) {
                    // Fills downward from one below the origin, at most 5 blocks per column.
                    // Deeper gaps stay open.
                    for (int y = -1; y >= -FOUNDATION_MAX_FILL; y--) {
                        class_2338 p = origin.method_10069(x, y, z);
                        if (!world.method_8320(p).method_26215()) break; // ground reached
                        // Any building block is used here, not the blueprint's own material.
                        class_1799 payment = inventory.getAnyBuildingBlock();
                        // Running out stops the whole foundation and leaves later columns
                        // unfilled. The build still goes ahead.
                        if (payment.method_7960() || !(payment.method_7909() instanceof class_1747 blockItem)) return;
                        class_2680 fill = blockItem.method_7711().method_9564();
                        world.method_8501(p, fill);
                        payment.method_7934(1);
                        world.method_8396(null, p, fill.method_26231().method_10598(),
                            class_3419.field_15245, 0.4f, 1.0f);
                    }
                }
            }
        }
    }

    /** Number of blocks the foundation fill would need. */
    public int estimateFoundationCost(class_2338 origin, Blueprint.Type type) {
        // Uses the same columns and depth limit as layFoundation, so this equals what it would use
        // with enough materials.
        if (type == Blueprint.Type.DUGOUT) return 0; // dug in, not built up
        class_1937 world = villager.method_37908();
        int cost = 0;
        for (int x = 0; x < type.sizeX; x++) {
            for (int z = 0; z < type.sizeZ; z++) {
                for (int y = -1; y >= -FOUNDATION_MAX_FILL
                        && world.method_8320(origin.method_10069(x, y, z)).method_26215(); y--) {
                    cost++;
                }
            }
        }
        return cost;
    }

    public boolean isBuilding() {
        return building;
    }

    /** Building was suspended for lack of materials. */
    public boolean isAwaitingMaterials() {
        // Reads false once the job has ended, even if the flag was never cleared.
        return building && awaitingMaterials;
    }

    public void clearAwaitingMaterials() {
        awaitingMaterials = false;
    }

    public float getProgress() {
        if (currentBlueprint == null) return 0;
        // The fraction of placements passed; for example, 30 of 120 gives 0.25. Skipped blocks
        // count as progress.
        return (float) currentPlacementIndex / currentBlueprint.getTotalBlocks();
    }

    public List<class_2338> getBuiltStructures() {
        // Returns the live list, not a copy.
        return builtStructures;
    }
}
