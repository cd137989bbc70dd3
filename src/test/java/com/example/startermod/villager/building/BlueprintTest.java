/*
 * Checks the placement lists Blueprint builds from a type and an origin. For every type,
 * placements stay inside the footprint, no spot gets two non-air blocks, and the list can be
 * rebuilt identically. The count of blocks that cost materials must also match a fixed table. A
 * second test checks that the dugout clears each spot below the origin level before it fills it.
 */
package com.example.startermod.villager.building;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2741;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.*;

class BlueprintTest {

    /**
     * Offsets are taken as position minus origin on each axis; with the negative Z this is z + 50,
     * so z = -48 gives dz = 2.
     */
    private static final class_2338 ORIGIN = new class_2338(100, 70, -50);

    /** Blocks paid for when built: everything but air, beds and BuildingSystem's free blocks. */
    private static final Map<Blueprint.Type, Integer> CONSUMABLE = Map.ofEntries(
            Map.entry(Blueprint.Type.DUGOUT, 15), Map.entry(Blueprint.Type.COTTAGE, 55),
            Map.entry(Blueprint.Type.FARM_PLOT, 24), Map.entry(Blueprint.Type.STORAGE_HUT, 55),
            Map.entry(Blueprint.Type.TOWN_HALL, 119), Map.entry(Blueprint.Type.TEMPLE, 119),
            Map.entry(Blueprint.Type.BARRACKS, 73), Map.entry(Blueprint.Type.WAREHOUSE, 93),
            Map.entry(Blueprint.Type.TAVERN, 73), Map.entry(Blueprint.Type.MARKET_STALL, 17),
            Map.entry(Blueprint.Type.BLACKSMITH_SHOP, 55), Map.entry(Blueprint.Type.LIBRARY, 60),
            Map.entry(Blueprint.Type.MANOR, 145), Map.entry(Blueprint.Type.MONUMENT, 13),
            Map.entry(Blueprint.Type.WELL, 25), Map.entry(Blueprint.Type.WATCHTOWER, 33),
            Map.entry(Blueprint.Type.CAMPFIRE_AREA, 4), Map.entry(Blueprint.Type.WALL_SEGMENT, 10));

    /**
     * Runs once for each Blueprint.Type constant.
     */
    @ParameterizedTest
    @EnumSource(Blueprint.Type.class)
    void placementsStandInTheFootprintAndCountAsBuilt(Blueprint.Type type) {
        Blueprint bp = new Blueprint(type, ORIGIN);
        List<Blueprint.BlockPlacement> ps = bp.getPlacements();
        // The total block count includes air placements, since it equals the full list size.
        assertEquals(ps.size(), bp.getTotalBlocks());
        // A second blueprint from the same type and origin must give an equal list in the same
        // order, so the list depends only on those two inputs.
        assertEquals(ps, new Blueprint(type, ORIGIN).getPlacements(), "rebuilt from type and origin");
        assertEquals(CONSUMABLE.get(type), Blueprint.getConsumableBlockCount(type));

        // Most types start at the origin's level; DUGOUT reaches two below it and WELL one below,
        // so the lower bound on dy depends on the type.
        int lowest = type == Blueprint.Type.DUGOUT ? -2 : type == Blueprint.Type.WELL ? -1 : 0;
        Set<class_2338> solid = new HashSet<>();
        for (Blueprint.BlockPlacement p : ps) {
            int dx = p.pos().method_10263() - 100, dy = p.pos().method_10264() - 70, dz = p.pos().method_10260() + 50;
            // dx and dz must run from 0 to size minus one, e.g. sizeX 5 allows dx 0 to 4; dy has
            // no upper bound here.
            assertTrue(dx >= 0 && dx < type.sizeX && dz >= 0 && dz < type.sizeZ && dy >= lowest, type + " " + p);
            // Air placements may repeat a spot, but a second non-air placement on one spot fails
            // the set add.
            if (!p.state().method_26215()) assertTrue(solid.add(p.pos()), "a second block on one spot is never placed: " + p);
            if (p.state().method_26204() instanceof class_2244) {
                // The spot one step against the block's class_2741.field_12481 direction must have
                // dz ≥ 0; only Z is checked.
                class_2338 foot = p.pos().method_10093(p.state().method_11654(class_2741.field_12481).method_10153());
                assertTrue(foot.method_10260() + 50 >= 0, "the bed's foot stays inside");
            }
        }
    }

    @Test
    void aDugoutIsDugOutBeforeAnythingIsPutInsideAndKeepsItsFloor() {
        List<Blueprint.BlockPlacement> ps = new Blueprint(Blueprint.Type.DUGOUT, ORIGIN).getPlacements();
        Set<class_2338> dug = new HashSet<>();
        for (Blueprint.BlockPlacement p : ps) {
            // Only placements below the origin's level, the dug part, are considered.
            if (p.pos().method_10264() >= 70) continue;
            // Air marks a spot as dug, and any non-air placement below ground must come after its
            // spot was dug, so list order is checked.
            if (p.state().method_26215()) dug.add(p.pos());
            else assertTrue(dug.contains(p.pos()), "cleared first: " + p);
        }
        // Two layers of sizeX × sizeZ spots are cleared, matching the two levels below the origin
        // allowed above.
        assertEquals(2 * Blueprint.Type.DUGOUT.sizeX * Blueprint.Type.DUGOUT.sizeZ, dug.size());
    }
}
