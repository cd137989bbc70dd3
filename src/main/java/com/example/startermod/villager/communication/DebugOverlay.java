/*
 * Produces two optional debug readouts of villager brain state, both refreshed from tick on
 * overworld game times that are multiples of 10. While the static overlay flag is on, each live
 * villager with a player within RANGE gets a multi-line label sent through
 * SpeechBubbles.showDebug. While a villager UUID is watched, a one-line summary goes to every
 * online player's action bar until that villager's brain or entity is gone or dead. The toggle
 * methods flip this shared static state, and the private helpers only format brain data into
 * strings.
 */
package com.example.startermod.villager.communication;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.village.VillageManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Overlay and watch modes: a live, world-space debug readout of villager state.
 *
 * <ul>
 *   <li><b>overlay</b> — every villager with a player nearby gets a throttled {@link SpeechBubbles} chip:
 *       need needles, the psych line ({@code m72 s81}), what they're carrying, their plan
 *       and the top of their reasoning. These bubbles use DRAMA priority and bypass the
 *       speech gate.</li>
 *   <li><b>watch</b> — one villager chosen, a fuller readout in the action bar of every player.</li>
 * </ul>
 */
public final class DebugOverlay {

    private DebugOverlay() {}

    /**
     * Shared toggle state read by tick; it is static, so it applies to every world and player at
     * once.
     */
    private static boolean overlay = false;
    private static UUID watched = null;

    /**
     * Radius in blocks for the nearest-player check; villagers with no player this close get no
     * overlay bubble.
     */
    private static final double RANGE = 48.0;

    public static boolean isEnabled() { return overlay; }

    /**
     * Returns the new state so the caller can report whether the overlay is now on or off.
     */
    public static boolean toggleOverlay() {
        overlay = !overlay;
        return overlay;
    }

    /** Toggle the watch target. Returns true if a villager is now watched, false if cleared. */
    public static boolean toggleWatch(UUID id) {
        // Passing the UUID already watched clears it. Passing null also clears it and returns
        // false. Any other UUID replaces the current target.
        if (id != null && id.equals(watched)) {
            watched = null;
            return false;
        }
        watched = id;
        return watched != null;
    }

    public static void tick(MinecraftServer server) {
        class_3218 ow = server.method_30002();
        long time = ow.method_8510();

        // Bubbles last 20 ticks but are repainted every 10, so each label is refreshed before it
        // expires and never flickers out.
        if (overlay && time % 10 == 0) {
            for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
                class_1646 v = brain.getVillager();
                if (v == null || !v.method_5805() || !(v.method_37908() instanceof class_3218 sw)) continue;
                if (sw.method_18460(v, RANGE) == null) continue; // nobody to read it
                SpeechBubbles.showDebug(sw, v, overlayLabel(brain), 20);
            }
        }

        if (watched != null && time % 10 == 0) {
            VillagerBrain b = SmartVillagerManager.getInstance().getBrain(watched);
            // Checked before formatting, because watchHud dereferences getVillager without its own
            // null check.
            if (b == null || b.getVillager() == null || !b.getVillager().method_5805()) {
                watched = null; // dead or gone — auto-unwatch
            } else {
                class_2561 hud = class_2561.method_43470(watchHud(b));
                for (class_3222 p : server.method_3760().method_14571()) {
                    p.method_7353(hud, true); // actionbar: out of the chat scroll
                }
            }
        }
    }

    // ===================================================================================
    // Readouts — pure formatting of brain state, no speech plumbing.
    // ===================================================================================

    private static String overlayLabel(VillagerBrain brain) {
        UUID id = brain.getVillager().method_5667();
        NeedSystem needs = brain.getNeedSystem();
        PsychologySystem psy = brain.getPsychologySystem();
        Emotion dom = brain.getEmotionState().getDominantEmotion();
        // A missing dominant emotion is shown as "calm" rather than failing on null.
        String mood = dom == null ? "calm" : dom.name().toLowerCase();
        SkillType best = brain.getSkillSystem().getBestSkill();
        // Counts as armed whenever the best-weapon stack is not empty.
        boolean armed = !brain.getInventory().getBestWeapon().method_7960();
        String reason = topReason(brain);
        return "\u00a7b" + cap(VillageManager.getInstance().getRole(id).name())
                + " \u00a77\u00b7 \u00a7f" + brain.getCurrentState()
                + "\n\u00a77food \u00a7f" + pct(needs.getSatisfaction(NeedType.HUNGER))
                + "% \u00a77rest \u00a7f" + pct(needs.getSatisfaction(NeedType.REST))
                + "% \u00a77soc \u00a7f" + pct(needs.getSatisfaction(NeedType.SOCIAL)) + "%"
                + "\n\u00a77" + VillageManager.getInstance().getVillageLabel(id)
                + " \u00a77mood \u00a7f" + mood + " \u00a77m" + pct(psy.getMorale())
                + " s" + pct(psy.getStress())
                + "\n\u00a77carry \u00a7ffood" + brain.getInventory().countFood()
                + (armed ? " \u00a7c[armed]" : "\u00a78 [unarmed]")
                + " \u00a77" + cap(best.name()) + " \u00a7f" + pct(brain.getSkillSystem().getLevel(best)) + "%"
                + (reason != null ? "\n\u00a78" + reason : "");
    }

    /**
     * Single-line form for the action bar. It shows the name, or "?" if there is none, then role,
     * state, the three needs, and the villager's coordinates.
     */
    private static String watchHud(VillagerBrain b) {
        UUID id = b.getVillager().method_5667();
        NeedSystem needs = b.getNeedSystem();
        String name = b.getVillagerName() != null ? b.getVillagerName() : "?";
        class_1646 v = b.getVillager();
        return "\u00a7e" + name + " \u00a77" + cap(VillageManager.getInstance().getRole(id).name())
                + " \u00a7f" + b.getCurrentState()
                + " \u00a77| f\u00a7f" + pct(needs.getSatisfaction(NeedType.HUNGER))
                + " \u00a77r\u00a7f" + pct(needs.getSatisfaction(NeedType.REST))
                + " \u00a77s\u00a7f" + pct(needs.getSatisfaction(NeedType.SOCIAL))
                + " \u00a77| @" + v.method_31477() + "," + v.method_31478()
                + "," + v.method_31479()
                + (topReason(b) != null ? " \u00a78" + topReason(b) : "");
    }

    /**
     * Returns null for a null or empty list so callers can drop the reasoning segment entirely.
     */
    private static String topReason(VillagerBrain brain) {
        List<String> r = brain.getReasoning();
        return (r == null || r.isEmpty()) ? null : r.get(0);
    }

    /**
     * Turns a 0..1 fraction into a whole percent, for example 0.333 becomes 33. Values outside
     * 0..1 are not clamped.
     */
    private static int pct(float v) {
        return Math.round(v * 100f);
    }

    /**
     * Enum names like "FARMER" become "Farmer". Null or empty input is returned unchanged.
     */
    private static String cap(String s) {
        if (s == null || s.isEmpty()) return s;
        s = s.toLowerCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
