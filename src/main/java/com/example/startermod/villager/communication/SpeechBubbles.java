package com.example.startermod.villager.communication;

import com.example.startermod.config.SapienceConfig;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_8113;
import net.minecraft.class_8824;
import net.minecraft.server.MinecraftServer;

/**
 * In-world dialogue bubbles — text that hangs over a villager's head for a few
 * seconds so nearby players can watch the village live instead of reading the chat log.
 *
 * <p>Implementation: each bubble is a dedicated text display entity spawned
 * just above the villager's head, cleaned up after its duration. Bubbles are
 * keyed by villager UUID (a villager only shows one bubble at a time — a new line
 * replaces the text of its previous bubble so they don't stack up).</p>
 *
 * <p>A bubble spawns on the server side and is replicated to clients as a regular tracked
 * entity, so everyone in range sees the same thing with no extra packet plumbing.</p>
 */
public final class SpeechBubbles {

    private SpeechBubbles() {}

    /** Talk priority. Higher outranks lower: a DRAMA bubble repaints anything, SOCIAL
     *  repaints social and ambient chatter, AMBIENT repaints only ambient chatter.
     *  Re-stamping the same priority always refreshes. */
    public enum Priority { AMBIENT, SOCIAL, DRAMA }

    /** A live bubble: the display entity plus when it should vanish. */
    private static final class Bubble {
        class_8113.class_8123 entity;
        UUID villagerId;
        long expireTick;
        /**
         * This starts as AMBIENT and is overwritten with the priority of each show that gets
         * through.
         */
        Priority priority = Priority.AMBIENT;
    }

    /** villager UUID -> its current bubble (at most one per villager). */
    private static final Map<UUID, Bubble> BUBBLES = new ConcurrentHashMap<>();

    /** How far above the villager's head the bubble floats. */
    private static final double HEAD_OFFSET = 0.55;

    /** Command tag marking bubble displays so stranded ones can be swept. */
    private static final String TAG = "sapience_bubble";
    /** AMBIENT bubbles opening a new display are skipped once this many ambient bubbles are live.
     *  Per-villager re-stamps and DRAMA/SOCIAL pass regardless. */
    private static final int AMBIENT_BUBBLE_CAP = 6;

    /**
     * Show {@code rawText} in an AMBIENT-priority speech bubble above {@code villager}
     * for {@code durationTicks} ticks.
     */
    public static void show(class_3218 world, class_1646 villager, String rawText, int durationTicks) {
        show(world, villager, rawText, durationTicks, Priority.AMBIENT);
    }

    /** Priority-aware show. A lower-priority bubble never repaints over a live higher-priority
     *  one; equal-or-higher repaints and re-stamps the duration. */
    public static void show(class_3218 world, class_1646 villager, String rawText, int durationTicks, Priority priority) {
        // The config gate applies only here; showDebug goes straight to showInternal.
        if (!SapienceConfig.get().enableSpeech) {
            return; // speech disabled in config
        }
        showInternal(world, villager, rawText, durationTicks, priority);
    }

    /**
     * Allow a debug overlay to force a bubble through the global speech gate. This is not a
     * conversation line; it is an inspection surface for developers.
     */
    public static void showDebug(class_3218 world, class_1646 villager, String rawText, int durationTicks) {
        showInternal(world, villager, rawText, durationTicks, Priority.DRAMA);
    }

    private static void showInternal(class_3218 world, class_1646 villager, String rawText, int durationTicks, Priority priority) {
        // Null or blank text shows nothing and leaves any current bubble as it is.
        if (rawText == null || rawText.isBlank()) return;

        // now/expiry on the OVERWORLD clock — never the per-dimension one.
        MinecraftServer srv = world.method_8503();
        if (srv == null) { return; }
        class_3218 ow = srv.method_30002();
        if (ow == null) { return; }
        // Both this and the tick sweep read overworld time, so expiry stays comparable whichever
        // dimension the villager is in.
        long now = ow.method_8510();

        Bubble bubble = BUBBLES.get(villager.method_5667());
        // A live bubble outranks anything weaker — a lower priority can't repaint over it.
        // Same priority always refreshes.
        if (bubble != null && bubble.entity != null && !bubble.entity.method_31481()
                && bubble.entity.method_37908() == world && now < bubble.expireTick
                && priority.ordinal() < bubble.priority.ordinal()) {
            return;
        }
        // A villager repainting its OWN live bubble is an update; load-shed only the NEW one.
        boolean hasLiveOwn = bubble != null && bubble.entity != null && !bubble.entity.method_31481()
                && bubble.entity.method_37908() == world && now < bubble.expireTick;
        // With 6 ambient bubbles live, a new ambient bubble for a seventh villager is dropped, but
        // one of the six can still change its text. The count spans every world.
        if (suppressedByAmbientCap(priority, hasLiveOwn, liveAmbientCount(now), AMBIENT_BUBBLE_CAP)) {
            return;
        }

        class_2561 content = buildContent(villager, rawText);

        // REUSE the villager's existing display entity instead of spawning a new one
        // for each line.
        boolean reuse = bubble != null && bubble.entity != null
                && !bubble.entity.method_31481() && bubble.entity.method_37908() == world;
        if (reuse) {
            applyText(bubble.entity, content);
        } else {
            // A display left in another world is discarded before the new one spawns, so a
            // villager never owns two.
            if (bubble != null && bubble.entity != null && !bubble.entity.method_31481()) {
                bubble.entity.method_31472();
            }
            class_8113.class_8123 e = spawnBubble(world, villager, content);
            // If the spawn fails, any old entry left in the map refers to a removed display, and
            // the next tick drops it.
            if (e == null) return;
            bubble = new Bubble();
            bubble.entity = e;
            bubble.villagerId = villager.method_5667();
            BUBBLES.put(villager.method_5667(), bubble);
        }
        // The bubble is repositioned on every show, so a reused display jumps to the villager at
        // once rather than on the next tick.
        position(bubble.entity, villager);
        // The bubble lives at least one tick: a duration of 0 or less still gives expireTick = now
        // + 1.
        bubble.expireTick = now + Math.max(1, durationTicks);
        // Priority can fall here, since once a bubble expires any priority may replace it.
        bubble.priority = priority;
    }

    /**
     * Moves bubbles to follow their villagers and discards any whose duration has elapsed
     * or whose villager is gone. {@code server} supplies the current overworld game time.
     */
    public static void tick(MinecraftServer server) {
        if (BUBBLES.isEmpty()) return;
        long now = server.method_30002().method_8510();
        Iterator<Map.Entry<UUID, Bubble>> it = BUBBLES.entrySet().iterator();
        while (it.hasNext()) {
            Bubble b = it.next().getValue();
            if (b.entity == null || b.entity.method_31481() || now >= b.expireTick) {
                if (b.entity != null && !b.entity.method_31481()) {
                    b.entity.method_31472();
                }
                it.remove();
                continue;
            }
            // Follow the villager so the bubble rides above it as it walks.
            class_1297 owner = ((class_3218) b.entity.method_37908()).method_14190(b.villagerId);
            if (owner instanceof class_1646 v && v.method_5805()) {
                position(b.entity, v);
            } else {
                b.entity.method_31472();
                it.remove();
            }
        }
    }

    /** Discard every live bubble at once. */
    public static void clear() {
        for (Bubble b : BUBBLES.values()) {
            if (b.entity != null && !b.entity.method_31481()) {
                b.entity.method_31472();
            }
        }
        BUBBLES.clear();
    }

    /** Number of currently-tracked bubbles. */
    public static int count() {
        // This counts entries, including ones that have expired but that tick has not yet swept.
        return BUBBLES.size();
    }

    /** Live AMBIENT bubbles at {@code now} — the load-shed's measure of background chatter. */
    private static int liveAmbientCount(long now) {
        int n = 0;
        for (Bubble b : BUBBLES.values()) {
            if (b.priority == Priority.AMBIENT && b.entity != null && !b.entity.method_31481()
                    && now < b.expireTick) {
                n++;
            }
        }
        return n;
    }

    /** The pure shed rule: an AMBIENT bubble opening a NEW display is dropped once the live
     *  ambient count hits the cap. Per-villager re-stamps and DRAMA/SOCIAL are exempt. */
    static boolean suppressedByAmbientCap(Priority priority, boolean hasLiveOwn, int liveAmbient, int cap) {
        // With a cap of 6, an AMBIENT bubble with no live own bubble and 6 live ambient bubbles is
        // suppressed. It passes with 5 live, with a live own bubble, or as SOCIAL or DRAMA.
        return priority == Priority.AMBIENT && !hasLiveOwn && liveAmbient >= cap;
    }

    // ===================================================================================
    // Internals
    // ===================================================================================

    /**
     * What a bubble shows: two lines (custom name + line) unless names are always shown,
     * or just the line.
     */
    private static class_2561 buildContent(class_1646 villager, String text) {
        // An utterance that is an action arrives wrapped in *asterisks*; strip the wrapping pair.
        // Only applies when the leading and trailing asterisks are the only ones — a line like
        // `*cough* *wheeze*` has interior asterisks and stays literal.
        String t = text;
        // *waves* becomes waves. ** is too short and * * has a blank inner, so both stay as
        // written.
        if (t.length() > 2 && t.startsWith("*") && t.endsWith("*")
                && t.indexOf('*', 1) == t.length() - 1) {
            String inner = t.substring(1, t.length() - 1);
            if (!inner.isBlank()) t = inner;
        }
        // The name line is added only when alwaysShowNames is off and the villager has a non-blank
        // custom name.
        if (!SapienceConfig.get().alwaysShowNames
                && villager.method_5797() != null) {
            String name = villager.method_5797().getString();
            if (name != null && !name.isBlank()) {
                return class_2561.method_43470(name + "\n" + t);
            }
        }
        return class_2561.method_43470(t);
    }

    /** Spawn a new bubble display with {@code content} above the villager. */
    private static class_8113.class_8123 spawnBubble(class_3218 world, class_1646 villager, class_2561 content) {
        class_8113.class_8123 display = new class_8113.class_8123(class_1299.field_42457, world);
        // The bubble is placed at feet height plus villager height plus HEAD_OFFSET, the same
        // formula position uses.
        display.method_5808(villager.method_23317(), villager.method_23318() + villager.method_17682() + HEAD_OFFSET,
                villager.method_23321(), 0.0F, 0.0F);

        class_2487 nbt = new class_2487();
        // Writing the fresh entity's own data first keeps every field not set below. Reading it
        // back then applies text, billboard and view_range together.
        display.method_5647(nbt); // defaults for text/billboard/view_range
        writeText(nbt, content);
        // Face the camera from any angle + scale the view range by the configured bubble radius.
        nbt.method_10582("billboard", "center");
        nbt.method_10548("view_range", viewRange());
        display.method_5651(nbt);
        // Tag it so a later startup can sweep displays stranded by a crash/restart.
        display.method_5780(TAG);

        // This returns null when the world refuses the spawn, and showInternal then records no
        // bubble.
        return world.method_8649(display) ? display : null;
    }

    /**
     * Discard every tagged speech bubble display in every loaded world (startup reset).
     * The tick loop discards expired bubbles itself, but a crash/restart between spawn and
     * expiry leaves displays that are no longer tracked.
     */
    public static void sweepOrphans(MinecraftServer server) {
        for (class_3218 world : server.method_3738()) {
            // Entities are collected first and discarded afterwards, so the world's entity
            // collection is not changed while it is being iterated.
            List<class_1297> doomed = new ArrayList<>();
            for (class_1297 e : world.method_27909()) {
                if (e instanceof class_8113.class_8123 && e.method_5752().contains(TAG)) {
                    doomed.add(e);
                }
            }
            for (class_1297 e : doomed) {
                e.method_31472();
            }
        }
    }

    /** Clamp the configured bubble radius (relative to 48 blocks) to the range 0.25..1. */
    private static float viewRange() {
        double radius = SapienceConfig.get().speechRadius;
        // A radius of 24 gives 0.5, 96 clamps to 1, and 6 would be 0.125 but clamps to 0.25.
        return (float) Math.max(0.25d, Math.min(1.0d, radius / 48.0d));
    }

    /** Replace an existing display's text component in place (reuse — no churn). */
    private static void applyText(class_8113.class_8123 display, class_2561 content) {
        class_2487 nbt = new class_2487();
        // This is a read-modify-write: billboard, view_range and the other fields keep their
        // current values, and only text changes.
        display.method_5647(nbt);
        writeText(nbt, content);
        display.method_5651(nbt);
    }

    /** Encode {@code content} into the display NBT's {@code text} field. */
    private static void writeText(class_2487 nbt, class_2561 content) {
        // The text is stored as a JSON-encoded component string.
        String json = class_8824.field_46597
                .encodeStart(JsonOps.INSTANCE, content)
                .result()
                .map(Object::toString)
                .orElse(null);
        if (json == null) {
            // Fallback: a simple quoted-string component if codec encode unexpectedly fails.
            json = "\"" + content.getString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        nbt.method_10582("text", json);
    }

    /** Position {@code display} just above {@code villager}'s head. */
    private static void position(class_8113.class_8123 display, class_1646 villager) {
        display.method_5814(villager.method_23317(), villager.method_23318() + villager.method_17682() + HEAD_OFFSET,
                villager.method_23321());
    }
}
