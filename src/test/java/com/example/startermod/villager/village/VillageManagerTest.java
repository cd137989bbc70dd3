/*
 * Tests VillageManager on villagers spawned into a world built with a null argument and registered
 * as brains in the shared SmartVillagerManager. recluster(...) groups nearby brains into villages,
 * roles are scored and pruned, registered structures guard spacing and footprints, cottages meet
 * housing demand, and reputation values map to tiers.
 */
package com.example.startermod.villager.village;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.building.Blueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VillageManagerTest {

    private final class_3218 world = new class_3218(null);
    private final VillageManager vm = new VillageManager();

    private VillagerBrain villager(double x, double z) {
        class_1646 v = class_1299.field_6077.create(world);
        v.method_5808(x, 64, z, 0f, 0f);
        world.method_8649(v);
        // Passes x, 64 and z to method_5808, adds the entity to world, then returns the brain that
        // the shared manager registers for it.
        return SmartVillagerManager.getInstance().getOrCreateBrain(v);
    }

    private static UUID id(VillagerBrain b) { return b.getVillager().method_5667(); }

    @BeforeEach
    @AfterEach
    void forgetBrains() { SmartVillagerManager.getInstance().clear(); }

    @Test
    void villagersWithinTheRadiusFormOneVillageAndALonerNone() {
        VillagerBrain a = villager(0, 0), b = villager(10, 0), c = villager(0, 20), loner = villager(500, 0);
        vm.recluster(List.of());

        assertEquals(1, vm.getVillageCount());
        // The centre is the mean of (0,0), (10,0) and (0,20), which is (3.33, 6.67), rounded down
        // to (3, 64, 6).
        assertEquals(new class_2338(3, 64, 6), vm.getVillageCenter(id(a)));
        assertEquals(vm.getVillageLabel(id(a)), vm.getVillageLabel(id(c)));
        assertEquals(3, vm.getLocalPopulation(id(b)));
        // The villager 500 blocks away forms no village, so it has no centre.
        assertFalse(vm.hasVillage(id(loner)));
        assertNull(vm.getVillageCenter(id(loner)));

        String label = vm.getVillageLabel(id(a));
        vm.recluster(List.of());
        assertEquals(label, vm.getVillageLabel(id(b)), "a village keeps its identity across passes");
    }

    @Test
    void aRoleTheNeighboursAlreadyHoldLosesItsPull() {
        List<VillagerBrain> all = new ArrayList<>();
        for (int i = 0; i < 6; i++) all.add(villager(i * 3, 0));
        vm.recluster(List.of());
        VillagerBrain me = all.get(0);
        for (var item : List.of(class_1802.field_8387, class_1802.field_8062, class_1802.field_8431)) {
            me.getInventory().addItem(new class_1799(item));
        }
        VillageManager.VillageRole first = vm.determineOptimalRole(me);
        // Once the five neighbours all hold the role first chosen for me, that role is no longer
        // my best choice.
        for (VillagerBrain other : all.subList(1, all.size())) vm.assignRole(id(other), first);

        assertNotEquals(first, vm.determineOptimalRole(me));
    }

    @Test
    void rolesOfVillagersWithoutABrainAreForgotten() {
        VillagerBrain a = villager(0, 0);
        UUID gone = UUID.randomUUID();
        vm.assignRole(gone, VillageManager.VillageRole.MINER);
        vm.assignRole(id(a), VillageManager.VillageRole.FARMER);
        vm.recluster(List.of());
        // recluster drops the role of the UUID that has no brain, while the real villager keeps
        // FARMER.
        assertEquals(VillageManager.VillageRole.UNASSIGNED, vm.getRole(gone));
        assertEquals(VillageManager.VillageRole.FARMER, vm.getRole(id(a)));
    }

    @Test
    void aReservedSiteKeepsSpacingButOnlyARegisteredStructureIsProtected() {
        class_2338 site = new class_2338(100, 64, 100);
        vm.registerStructure(site);
        assertFalse(vm.isAreaClearOfStructures(site.method_10069(5, 0, 0), 11));
        // The single-argument registration keeps spacing within radius 11 of a point 5 blocks
        // away, but leaves the site itself unprotected.
        assertFalse(vm.isInOrUnderStructure(site, 1), "the site must stay diggable while it is built");

        vm.registerStructure(Blueprint.Type.COTTAGE, site, true);
        assertTrue(vm.isInOrUnderStructure(site.method_10069(4, 2, 4), 0));
        assertTrue(vm.isInOrUnderStructure(site.method_10069(5, -20, 5), 1), "under it, within the margin");
        // The finished cottage protects offset (4, 2, 4) with no margin and (5, -20, 5) below it
        // with margin 1, but not a point 6 blocks out or 4 blocks up.
        assertFalse(vm.isInOrUnderStructure(site.method_10069(6, 0, 0), 1));
        assertFalse(vm.isInOrUnderStructure(site.method_10069(0, 4, 0), 1), "above the roof and margin");
        assertTrue(vm.isAreaClearOfStructures(site.method_10069(20, 0, 0), 11));
    }

    @Test
    void cottagesAreNeededUntilEveryVillagerHasABed() {
        VillagerBrain a = villager(0, 0);
        villager(4, 0);
        villager(0, 4);
        vm.recluster(List.of());
        // Three villagers and no cottages give 2 homes needed and full demand of 1.
        assertEquals(2, vm.homesNeeded(id(a)));
        assertEquals(1f, vm.homeDemand01(id(a)));

        vm.registerStructure(Blueprint.Type.COTTAGE, new class_2338(10, 64, 10), true);
        vm.registerStructure(Blueprint.Type.COTTAGE, new class_2338(30, 64, 10), false);
        assertEquals(1, vm.homesNeeded(id(a)), "an unfinished cottage houses no one");
        // The finished cottage cuts the need to 1 and the demand to 1/3; the unfinished one counts
        // for nothing.
        assertEquals(1f / 3, vm.homeDemand01(id(a)), 1e-6);
    }

    @Test
    void reputationTiersFollowTheThreatThreshold() {
        // -0.3 is the boundary: it reads as Distrusted, while -0.29 is still Neutral.
        assertTrue(VillageManager.reputationTier(-0.3f).contains("Distrusted"));
        assertTrue(VillageManager.reputationTier(-0.29f).contains("Neutral"));
        assertTrue(VillageManager.reputationTier(-0.6f).contains("Hated"));
        assertTrue(VillageManager.reputationTier(0.5f).contains("Trusted"));
        assertTrue(VillageManager.reputationTier(1f).contains("Revered"));
    }
}
