package com.example.startermod.villager.skills;

import com.example.startermod.villager.math.ResponseCurve;
import com.example.startermod.villager.personality.Personality;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.class_2487;

/**
 * Skill levels in 0..1. Practice closes a share of the gap to 1, scaled by the villager's
 * personality aptitude (0.5..1.5) for that skill, so early practice pays most. A skill is
 * mastered at 0.85.
 */
public class SkillSystem {
    private static final float MASTERY = 0.85f;
    /** Share of the remaining gap one practice closes at aptitude 1 (about 450 practices to master). */
    private static final float LEARN_RATE = 0.004f;
    /** Starting level at aptitude 1. */
    private static final float TALENT = 0.1f;

    private final Personality personality;
    private final EnumMap<SkillType, Float> levels = new EnumMap<>(SkillType.class);
    private final Set<SkillType> justMastered = EnumSet.noneOf(SkillType.class);

    public SkillSystem(Personality personality) {
        this.personality = personality;
        for (SkillType s : SkillType.values()) levels.put(s, TALENT * aptitude(s));
    }

    /** How naturally this personality takes to the skill, 0.5..1.5. */
    private float aptitude(SkillType s) {
        Personality p = personality;
        return 0.5f + switch (s) {
            case BUILDING -> (p.getWorkEthic() + p.getCreativity()) / 2f;
            case COMBAT -> p.getBravery();
            case COOKING, CRAFTING -> p.getCreativity();
            case FARMING, MINING, WOODCUTTING -> p.getWorkEthic();
            case FISHING -> 1f - p.getAnxietyProneness();
            case SOCIAL -> p.getSociability();
            case TRADING -> (p.getExtraversion() + p.getAgreeableness()) / 2f;
        };
    }

    public void practice(SkillType s) {
        float before = levels.get(s);
        float after = Math.min(1f, before + (1f - before) * LEARN_RATE * aptitude(s));
        levels.put(s, after);
        if (before < MASTERY && after >= MASTERY) justMastered.add(s);
    }

    public float getLevel(SkillType s) {
        return levels.get(s);
    }

    /** Work speed multiplier: 1.0 untrained, 2.0 at level 1. */
    public float getSpeed(SkillType s) {
        return 1f + levels.get(s);
    }

    /** Output multiplier (e.g. damage): 1.0 untrained, 1.5 at level 1. */
    public float getEfficiency(SkillType s) {
        return 1f + 0.5f * levels.get(s);
    }

    /** The highest skill; the earlier constant on ties. Never null. */
    public SkillType getBestSkill() {
        SkillType best = SkillType.values()[0];
        for (SkillType s : SkillType.values()) if (levels.get(s) > levels.get(best)) best = s;
        return best;
    }

    /** Skills that reached mastery since the last call; the set is then cleared. */
    public Set<SkillType> consumeJustMastered() {
        Set<SkillType> out = EnumSet.noneOf(SkillType.class);
        out.addAll(justMastered);
        justMastered.clear();
        return out;
    }

    public class_2487 toNbt() {
        class_2487 tag = new class_2487();
        for (SkillType s : SkillType.values()) tag.method_10548(s.name(), levels.get(s));
        return tag;
    }

    /** Missing skills keep their current level. */
    public void loadFromNbt(class_2487 tag) {
        for (SkillType s : SkillType.values()) {
            if (tag.method_10545(s.name())) levels.put(s, ResponseCurve.clamp01(tag.method_10583(s.name())));
        }
    }
}
