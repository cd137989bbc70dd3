package com.example.startermod.villager.perception;

import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1429;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1829;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2363;
import net.minecraft.class_2680;
import net.minecraft.class_3922;
import net.minecraft.class_9334;

/**
 * The villager's senses. A scan looks at everything within {@link #RANGE} blocks (players,
 * villagers, visible hostiles, animals, items, burning things), at the sky (day or night,
 * rain, thunder), at the light where it stands, at lit campfires, furnaces and smokers nearby
 * (cooking, and a campfire's smoke) and listens for its village's alarm; it turns all this into
 * stimuli. Nearer things are felt more strongly; a hostile first seen already close startles. How
 * the villager feels about a player or villager decides whether its presence threatens or pleases.
 * Deaths are not scanned: the dying villager reports them to its witnesses itself.
 */
public class PerceptionSystem {

    /** Scan radius in blocks. */
    private static final double RANGE = 16.0;
    /** Disposition below which another's mere presence is a threat. */
    private static final float HATED = -0.5f;
    /** Disposition below which an armed player is a threat. */
    private static final float DISLIKED = -0.2f;
    /** Disposition above which another's presence is welcome. */
    private static final float LIKED = 0.3f;
    /** Light level below which the villager stands in darkness. */
    private static final int DARK = 8;
    /** Smells carry this many blocks sideways, and three up or down. */
    private static final int SMELL_RANGE = 8;
    /** A hostile first seen within this many blocks startles. */
    private static final double STARTLE_RANGE = 4.0;

    private final class_1646 villager;
    private List<class_1646> cachedVillagers = new ArrayList<>();
    private boolean cacheValid;
    /** The hostiles seen on the last scan. */
    private Set<UUID> seenHostiles = new HashSet<>();

    public PerceptionSystem(class_1646 villager) {
        this.villager = villager;
    }

    /** Scans the surroundings; never null. Also refreshes the cached neighbour list. */
    public List<Stimulus> perceive(SocialNetwork social) {
        class_1937 world = villager.method_37908();
        long now = world.method_8510();
        class_2338 here = villager.method_24515();
        List<Stimulus> out = new ArrayList<>();
        List<class_1646> villagers = new ArrayList<>();
        Set<UUID> hostileIds = new HashSet<>();
        int hostiles = 0;
        class_1588 nearestHostile = null;

        if (villager.method_5809()) out.add(new Stimulus(StimulusType.FIRE_NEARBY, here, null, 1f, now));

        for (class_1297 e : world.method_8335(villager, villager.method_5829().method_1014(RANGE))) {
            if (!e.method_5805()) continue;
            double d = villager.method_5739(e);
            if (d > RANGE) continue;
            float near = closeness(d);
            class_2338 pos = e.method_24515();
            UUID id = e.method_5667();

            if (e instanceof class_1646 v) {
                villagers.add(v);
                float disp = disposition(social, id);
                out.add(new Stimulus(StimulusType.VILLAGER_NEARBY, pos, id, near, now, disp < HATED, disp > LIKED));
                if (v.method_6065() != null && v.method_6065().method_5805()) {
                    out.add(new Stimulus(StimulusType.ALLY_IN_DISTRESS, pos, id, near, now));
                } else if (v.method_6032() < v.method_6063() * 0.5f) {
                    out.add(new Stimulus(StimulusType.INJURED_ALLY, pos, id,
                            near * (1f - v.method_6032() / v.method_6063()), now));
                }
            } else if (e instanceof class_1588 h) {
                if (!villager.method_6057(h)) continue;
                hostiles++;
                if (nearestHostile == null || villager.method_5858(h) < villager.method_5858(nearestHostile)) {
                    nearestHostile = h;
                }
                out.add(new Stimulus(StimulusType.HOSTILE_ENTITY_NEARBY, pos, id, near, now));
                if (d <= STARTLE_RANGE && !seenHostiles.contains(id)) {
                    out.add(new Stimulus(StimulusType.STARTLED, pos, id, near, now));
                }
                hostileIds.add(id);
            } else if (e instanceof class_1657 p) {
                if (p.method_7325()) continue;
                float disp = disposition(social, id);
                out.add(new Stimulus(StimulusType.PLAYER_NEARBY, pos, id, near, now, disp < HATED, disp > LIKED));
                class_1792 held = p.method_6047().method_7909();
                if (held instanceof class_1829 || held instanceof class_1743) {
                    out.add(new Stimulus(StimulusType.ARMED_PLAYER, pos, id, near, now, disp < DISLIKED, false));
                }
            } else if (e instanceof class_1542 item) {
                boolean food = item.method_6983().method_57826(class_9334.field_50075);
                out.add(new Stimulus(food ? StimulusType.FOOD_NEARBY : StimulusType.ITEM_ON_GROUND, pos, id, near, now));
            } else if (e instanceof class_1429) {
                out.add(new Stimulus(StimulusType.ANIMAL_NEARBY, pos, id, near, now));
            }
            if (e.method_5809()) out.add(new Stimulus(StimulusType.FIRE_NEARBY, pos, id, near, now));
        }

        // More visible hostiles than the villager and its neighbours together, two at least.
        if (hostiles >= 2 && hostiles > villagers.size() + 1) {
            float odds = hostiles / (float) (villagers.size() + 1);
            out.add(new Stimulus(StimulusType.OUTNUMBERED, nearestHostile.method_24515(), null,
                    Math.min(1f, odds / 3f), now));
        }

        out.add(new Stimulus(world.method_8530() ? StimulusType.DAY_TIME : StimulusType.NIGHT_TIME,
                null, null, 0.5f, now));
        if (world.method_8546()) {
            out.add(new Stimulus(StimulusType.WEATHER_THUNDER, null, null, 0.7f, now));
        } else if (world.method_8419() && world.method_8311(here)) {
            out.add(new Stimulus(StimulusType.WEATHER_RAIN, null, null, 0.5f, now));
        }
        int light = world.method_22339(here);
        if (light < DARK) out.add(new Stimulus(StimulusType.DARKNESS, null, null, 1f - light / (float) DARK, now));
        smell(world, here, now, out);
        class_2338 alarm = VillageManager.getInstance().getAlertWithin(world, here, RANGE);
        if (alarm != null) {
            out.add(new Stimulus(StimulusType.SOUND_ALARM, alarm, null, closeness(Math.sqrt(here.method_10262(alarm))), now));
        }

        seenHostiles = hostileIds;
        villagers.sort(byDistance());
        cachedVillagers = villagers;
        cacheValid = true;
        return out;
    }

    /** Each lit campfire, furnace or smoker within smelling range smells of cooking; a campfire also of smoke. */
    private void smell(class_1937 world, class_2338 here, long now, List<Stimulus> out) {
        class_2338.class_2339 cursor = new class_2338.class_2339();
        for (int x = -SMELL_RANGE; x <= SMELL_RANGE; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -SMELL_RANGE; z <= SMELL_RANGE; z++) {
                    class_2680 s = world.method_8320(cursor.method_10103(here.method_10263() + x,
                            here.method_10264() + y, here.method_10260() + z));
                    class_2248 b = s.method_26204();
                    boolean campfire = b instanceof class_3922 && s.method_11654(class_3922.field_17352);
                    if (!campfire && !(b instanceof class_2363 && s.method_11654(class_2363.field_11105))) continue;
                    class_2338 pos = cursor.method_10062();
                    float near = closeness(Math.sqrt(x * x + y * y + z * z));
                    out.add(new Stimulus(StimulusType.SMELL_COOKING, pos, null, near, now));
                    if (campfire) out.add(new Stimulus(StimulusType.SMELL_SMOKE, pos, null, near, now));
                }
            }
        }
    }

    /** Living players within range, nearest first; spectators are not seen. */
    public List<class_1657> getNearbyPlayers(double range) {
        List<class_1657> players = new ArrayList<>(villager.method_37908().method_8390(class_1657.class,
                villager.method_5829().method_1014(range),
                p -> p.method_5805() && !p.method_7325() && villager.method_5858(p) <= range * range));
        players.sort(byDistance());
        return players;
    }

    /** A fresh query: living villagers within range other than this one, nearest first. */
    public List<class_1646> getNearbyVillagers(double range) {
        List<class_1646> found = new ArrayList<>(villager.method_37908().method_8390(class_1646.class,
                villager.method_5829().method_1014(range),
                v -> v != villager && v.method_5805() && villager.method_5858(v) <= range * range));
        found.sort(byDistance());
        return found;
    }

    /** The neighbours of the last scan, nearest first; rescans if the cache was discarded. */
    public List<class_1646> getCachedNearbyVillagers() {
        if (!cacheValid) {
            cachedVillagers = getNearbyVillagers(RANGE);
            cacheValid = true;
        }
        return cachedVillagers;
    }

    /** The next {@link #getCachedNearbyVillagers()} scans the world again. */
    public void invalidateNearbyCache() {
        cacheValid = false;
    }

    private <T extends class_1297> Comparator<T> byDistance() {
        return Comparator.comparingDouble(e -> villager.method_5858(e));
    }

    /** 1 right beside the villager, falling to 0.1 at the edge of the range. */
    private static float closeness(double d) {
        return (float) Math.max(0.1, 1.0 - d / RANGE);
    }

    private static float disposition(SocialNetwork social, UUID id) {
        if (social == null) return 0f;
        Relationship rel = social.get(id);
        return rel != null ? rel.getOverallDisposition() : 0f;
    }
}
