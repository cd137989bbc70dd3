package com.example.startermod.villager.village;

import com.example.startermod.config.SapienceConfig;

import java.util.Locale;

import net.minecraft.class_1282;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_3218;

/**
 * Places a grave marker when a villager dies: a sign near the death spot with
 * the villager's name, epitaph, the village day and a clue about how they died
 * (derived from the damage source's name).
 * Guarded by {@code allowTerrainModification}.
 */
public final class Graves {
    private Graves() {}

    public static void place(class_3218 world, class_1646 dead, class_1282 cause) {
        if (!SapienceConfig.get().allowTerrainModification) return;
        class_2338 spot = findSpot(world, dead.method_24515());
        if (spot == null) return;

        world.method_8501(spot, class_2246.field_10121.method_9564());
        // If the placed block yields no sign block entity, the block stays but no text is written.
        if (!(world.method_8321(spot) instanceof class_2625 sign)) return;

        String name = dead.method_5797() != null ? dead.method_5797().getString() : "A villager";
        int day = VillageManager.getInstance().getDayAge();
        String[] lines = graveLines(name, day, cause != null ? cause.method_5525() : null);
        sign.method_49840(sign.method_49853()
                .method_49857(0, class_2561.method_43470(lines[0]))
                .method_49857(1, class_2561.method_43470(lines[1]))
                .method_49857(2, class_2561.method_43470(lines[2]))
                .method_49857(3, class_2561.method_43470(lines[3])), true);
        sign.method_5431();
    }

    /**
     * Nearest free spot within 2 blocks (same height) with solid ground below
     * that is not in or under a village structure. Returns null when none is found.
     */
    private static class_2338 findSpot(class_3218 world, class_2338 at) {
        for (int r = 0; r <= 2; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only cells on the ring's edge pass, so each cell is tested once and rings go
                    // outward: r=0 is the death spot alone, r=1 adds 8 cells, r=2 adds 16, 25 in
                    // all, nearest first.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    class_2338 p = new class_2338(at.method_10263() + dx, at.method_10264(), at.method_10260() + dz);
                    if (isLegal(world, p)) return p;
                }
            }
        }
        return null;
    }

    private static boolean isLegal(class_3218 world, class_2338 p) {
        if (!world.method_8320(p).method_26215() && !world.method_8320(p).method_45474()) return false;
        if (!world.method_8316(p).method_15769()) return false;
        if (!world.method_8320(p.method_10074()).method_26212(world, p.method_10074())) return false;
        return !VillageManager.getInstance().isInOrUnderStructure(p, 1);
    }

    /**
     * Sign lines: name, epitaph, day, cause-of-death clue (signs hold four
     * lines). The epitaph is the name's "the ..." epithet when it has one.
     */
    public static String[] graveLines(String rawName, int day, String causeName) {
        String name = rawName == null || rawName.isBlank() ? "A villager" : rawName.trim();
        String base = name;
        String epithet = "";
        // Only the first " the " splits: "Joe the Stout" gives idx 3, base "Joe", epithet "the
        // Stout". The name is trimmed, so a match never sits at index 0.
        int idx = name.indexOf(" the ");
        if (idx > 0) {
            base = name.substring(0, idx).trim();
            epithet = name.substring(idx + 1).trim(); // "the Stout"
        }
        String line1 = epithet.isBlank() ? "rests here" : epithet;
        // Always four entries, which place() reads as lines[0] to lines[3]; day is clamped to at
        // least 0 and an unknown cause leaves the fourth line empty.
        return new String[]{base, line1, "Day " + Math.max(0, day), causePhrase(causeName)};
    }

    /** Short cause-of-death clue ("burned", "drowned", ...) from a damage type name; "" when unknown. */
    public static String causePhrase(String causeName) {
        if (causeName == null) return "";
        // Locale.ROOT keeps lowercasing the same under any default locale, so the matches below
        // hold.
        String n = causeName.toLowerCase(Locale.ROOT);
        if (n.contains("fire") || n.contains("lava") || n.contains("burn")) return "burned";
        if (n.contains("drown")) return "drowned";
        if (n.contains("fall") || n.contains("outofworld") || n.contains("out_of_world")) return "fell";
        if (n.contains("explos") || n.contains("blast")) return "blasted";
        if (n.contains("starv")) return "starved";
        if (n.contains("freez") || n.contains("frost") || n.contains("cold")) return "froze";
        // Tests run in order and the first match wins, so a name holding both "fire" and "fall"
        // reads "burned"; "mob" must match exactly.
        if (n.equals("mob") || n.contains("attack") || n.contains("player") || n.contains("arrow")
                || n.contains("sting") || n.contains("thorn") || n.contains("sweetberry") || n.contains("cactus")) {
            return "slain";
        }
        return "";
    }

    /**
     * Full death sentence ("Joe was slain by Zombie." / "Joe drowned." /
     * "Joe has died.") — keeps the killer's name, unlike the sign clue.
     */
    public static String deathSentence(String rawName, String causeName, String killerName) {
        String name = rawName == null || rawName.isBlank() ? "A villager" : rawName.trim();
        String cause = causePhrase(causeName);
        // Cases mirror causePhrase's outputs; a new phrase there with no case here falls to "has
        // died."
        return switch (cause) {
            case "slain" -> killerName != null && !killerName.isBlank()
                    ? name + " was slain by " + killerName.trim() + "." : name + " was slain.";
            case "burned" -> name + " burned to death.";
            case "drowned" -> name + " drowned.";
            case "fell" -> name + " fell to their death.";
            case "blasted" -> name + " was caught in a blast.";
            case "starved" -> name + " starved.";
            case "froze" -> name + " froze to death.";
            default -> name + " has died.";
        };
    }
}
