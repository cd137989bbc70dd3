package com.example.startermod.villager.communication;

import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * The shared drama feed: high-emotion events (bonds, feuds, rallies, masteries, weddings) told
 * to the players near where they happen. Messages arrive already formatted with § colour codes.
 */
public final class DramaDirector {

    private DramaDirector() {}

    /** Sends the message to every player in {@code world} within {@code radius} of (x, y, z). */
    public static void submit(class_3218 world, String message, double x, double y, double z, double radius) {
        if (message == null || message.isEmpty()) return;
        class_2561 text = class_2561.method_43470(message);
        double r2 = radius * radius;
        for (class_3222 p : world.method_18456()) {
            if (p.method_5649(x, y, z) <= r2) p.method_7353(text, false);
        }
    }
}
