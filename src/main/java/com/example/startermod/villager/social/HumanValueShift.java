package com.example.startermod.villager.social;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.communication.DramaDirector;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.village.Chronicle;

import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_3218;

/**
 * Human moments that move what the village holds dear: a bond formed or broken, a craft mastered.
 * Each is written into the chronicle, and each honours the faith that fits it, so over time the
 * village belief (ReligionSystem) follows what its people actually do.
 */
public final class HumanValueShift {
    private static final double DRAMA_RADIUS = 34.0;

    private HumanValueShift() { }

    /**
     * A villager's bond with someone crossed a tier (-1 hostile, 0, 1 friend, 2 devoted). A new
     * friendship honours kinship; devotion and hostility between villagers are chronicled. With a
     * player only the fall into hostility is, since rises toward players are announced by the
     * brain's bond milestones.
     */
    public static void relationshipTier(class_3218 world, class_1646 villager, UUID otherId, int from, int to) {
        UUID self = villager.method_5667();
        String who = nameOf(villager);
        class_1657 player = world.method_18470(otherId);
        if (player != null) {
            if (to == -1) Chronicle.record(Chronicle.Category.BOND, self, otherId, -1,
                    who + " has turned against " + player.method_5477().getString() + ".");
            return;
        }
        VillagerBrain other = SmartVillagerManager.getInstance().getBrain(otherId);
        if (other == null) return;
        String them = other.getVillagerName() != null ? other.getVillagerName() : "another villager";
        if (to > from && to >= 1) {
            ReligionSystem.getInstance().honour(ReligionSystem.Faith.KINSHIP, to == 2 ? 1f : 0.5f);
            if (to < 2) return;
            Chronicle.record(Chronicle.Category.BOND, self, otherId, 1, who + " has grown devoted to " + them + ".");
            DramaDirector.submit(world, "§d" + who + " and " + them + " have grown close.",
                    villager.method_23317(), villager.method_23318(), villager.method_23321(), DRAMA_RADIUS);
        } else if (to == -1) {
            Chronicle.record(Chronicle.Category.BOND, self, otherId, -1,
                    who + " has turned against " + them + ".");
        }
    }

    /** A villager mastered a skill: a deed for the chronicle, and reverence for its craft's faith. */
    public static void skillMastery(class_3218 world, class_1646 villager, SkillType mastered) {
        String who = nameOf(villager);
        ReligionSystem.getInstance().honour(faithOf(mastered), 1f);
        Chronicle.record(Chronicle.Category.DEED, villager.method_5667(), null, 1,
                who + " mastered " + mastered.getDisplayName() + ".");
        DramaDirector.submit(world, "§e" + who + " has become a master of " + mastered.getDisplayName() + "!",
                villager.method_23317(), villager.method_23318(), villager.method_23321(), DRAMA_RADIUS);
    }

    static ReligionSystem.Faith faithOf(SkillType skill) {
        return switch (skill) {
            case FARMING, FISHING, COOKING -> ReligionSystem.Faith.HARVEST;
            case BUILDING, CRAFTING, MINING, WOODCUTTING -> ReligionSystem.Faith.FORGE;
            case COMBAT -> ReligionSystem.Faith.VALOR;
            default -> ReligionSystem.Faith.KINSHIP;
        };
    }

    private static String nameOf(class_1646 v) {
        VillagerBrain b = SmartVillagerManager.getInstance().getBrain(v);
        if (b != null && b.getVillagerName() != null) return b.getVillagerName();
        return v.method_5797() != null ? v.method_5797().getString() : "A villager";
    }
}
