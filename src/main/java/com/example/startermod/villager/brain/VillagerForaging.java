package com.example.startermod.villager.brain;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.skills.SkillType;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * Foraging for a villager with nothing to eat: walk to the nearest ripe crop, harvest it (the crop
 * is replanted), and start eating on the spot as soon as the harvest holds food.
 */
public class VillagerForaging {

    /** Ticks before searching again after a search found nothing. */
    private static final long RESCAN_TICKS = 100;
    /** Ticks allowed to reach a crop before giving it up. */
    private static final long REACH_TIMEOUT = 200;
    /** Squared block distance from which a crop can be harvested. */
    private static final double REACH_SQ = 4.0;

    private final VillagerBrain brain;

    private class_2338 target;
    private long targetSince;
    private long nextScan = Long.MIN_VALUE;

    public VillagerForaging(VillagerBrain brain) {
        this.brain = brain;
    }

    /**
     * One tick of foraging. True while foraging is under way (walking to a crop, or harvesting);
     * false when there is nothing to forage nearby, so the caller may try a remembered food source.
     */
    public boolean forageNearestFood() {
        if (!SapienceConfig.get().enableGathering || !SapienceConfig.get().allowTerrainModification) {
            return false;
        }
        class_1646 v = brain.villager;
        if (!(v.method_37908() instanceof class_3218 world)) return false;
        GatheringSystem crops = brain.getGatheringSystem();
        long now = world.method_8510();
        if (target != null && (!crops.isHarvestableCrop(target) || now - targetSince > REACH_TIMEOUT)) {
            // A ripe crop not reached in time is skipped by the next searches until the mark expires.
            if (crops.isHarvestableCrop(target)) crops.markUnreachable(target.method_10063());
            target = null;
            nextScan = now + RESCAN_TICKS;
        }
        if (target == null) {
            if (now < nextScan) return false;
            target = crops.findHarvestableCrop();
            if (target == null) {
                nextScan = now + RESCAN_TICKS;
                return false;
            }
            targetSince = now;
        }
        if (v.method_24515().method_10262(target) > REACH_SQ) {
            v.method_5942().method_6337(target.method_10263() + 0.5, target.method_10264(),
                    target.method_10260() + 0.5, 0.7);
            return true;
        }
        harvest(world, target);
        target = null;
        if (brain.inventory.hasAnyFood()) {
            v.method_5942().method_6340();
            brain.eatingTicks = VillagerBrain.EAT_TICKS;
        }
        return true;
    }

    private void harvest(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        class_2302 crop = (class_2302) state.method_26204();
        // Drops are taken before breaking, so they are those of the mature crop.
        List<class_1799> drops = class_2248.method_9562(state, world, pos, null);
        world.method_22352(pos, false);
        world.method_8501(pos, crop.method_9564());
        for (class_1799 drop : drops) brain.inventory.addOrDrop(drop);
        brain.villager.method_6104(class_1268.field_5808);
        brain.getSkillSystem().practice(SkillType.FARMING);
    }
}
