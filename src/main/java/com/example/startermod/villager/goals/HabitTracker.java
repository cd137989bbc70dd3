package com.example.startermod.villager.goals;

import com.example.startermod.villager.math.ResponseCurve;
import com.example.startermod.villager.schedule.DailySchedule;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_2487;

/**
 * Learned routine: how strongly a villager tends to do a goal type in a schedule phase.
 * Each completion strengthens that habit toward 1 and slightly weakens the other habits of the
 * same phase, so a routine that stops being repeated fades.
 */
public class HabitTracker {

    /** Share of the remaining distance to 1 gained per completion. */
    private static final float REINFORCE = 0.15f;
    /** Factor applied to the phase's other habits on each completion. */
    private static final float COMPETE = 0.97f;
    /** Habits weaker than this are forgotten. */
    private static final float FORGET_BELOW = 0.01f;

    private final Map<DailySchedule.Phase, EnumMap<Goal.Type, Float>> habits =
            new EnumMap<>(DailySchedule.Phase.class);

    public HabitTracker() {}

    /** A goal of this type was completed during this phase. */
    public void recordCompletion(DailySchedule.Phase phase, Goal.Type type) {
        if (phase == null || type == null) return;
        EnumMap<Goal.Type, Float> m = habits.computeIfAbsent(phase, p -> new EnumMap<>(Goal.Type.class));
        m.replaceAll((t, s) -> t == type ? s : s * COMPETE);
        m.values().removeIf(s -> s < FORGET_BELOW);
        float s = m.getOrDefault(type, 0f);
        m.put(type, s + (1f - s) * REINFORCE);
    }

    /** 0 when there is no habit, up to 1 for a deeply ingrained one. */
    public float habitStrength(DailySchedule.Phase phase, Goal.Type type) {
        EnumMap<Goal.Type, Float> m = habits.get(phase);
        if (m == null) return 0f;
        return m.getOrDefault(type, 0f);
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        for (Map.Entry<DailySchedule.Phase, EnumMap<Goal.Type, Float>> e : habits.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            class_2487 phaseNbt = new class_2487();
            for (Map.Entry<Goal.Type, Float> h : e.getValue().entrySet()) {
                phaseNbt.method_10548(h.getKey().name(), h.getValue());
            }
            nbt.method_10566(e.getKey().name(), phaseNbt);
        }
        return nbt;
    }

    /** Replaces all habits with the saved ones; keys of unknown phases or types are ignored. */
    public void loadFromNbt(class_2487 nbt) {
        habits.clear();
        for (DailySchedule.Phase phase : DailySchedule.Phase.values()) {
            if (!nbt.method_10545(phase.name())) continue;
            class_2487 phaseNbt = nbt.method_10562(phase.name());
            EnumMap<Goal.Type, Float> m = new EnumMap<>(Goal.Type.class);
            for (Goal.Type t : Goal.Type.values()) {
                if (phaseNbt.method_10545(t.name())) {
                    m.put(t, ResponseCurve.clamp01(phaseNbt.method_10583(t.name())));
                }
            }
            if (!m.isEmpty()) habits.put(phase, m);
        }
    }
}
