package com.example.startermod.villager.religion;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.personality.Personality;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

/**
 * The village's faith, shared by every villager on the server. Each villager has a devotion
 * (0..1), first drawn from personality and raised by attending rituals at the temple: a daily
 * service around noon once a temple stands, and a funeral after a death. The village belief is
 * the faith its people have honoured most (HumanValueShift, funerals). Everything is off while
 * the config's enableReligion is false. Needs tick(world) every server tick and clear() between
 * worlds.
 */
public class ReligionSystem {
    /** A faith; its followers go by factionName. */
    public enum Faith {
        ANCESTORS("Keepers of the Ancestors"), HARVEST("Children of the Harvest"),
        FORGE("Order of the Forge"), VALOR("Sworn of Valor"), KINSHIP("Circle of Kinship");

        public final String factionName;

        Faith(String factionName) { this.factionName = factionName; }
    }

    static final long FUNERAL_TICKS = 1200;
    /** The daily service runs over these times of day (noon, one minute). */
    static final long SERVICE_START = 6000, SERVICE_END = 7200;
    static final double TEMPLE_RADIUS = 16.0;
    /** Devotion gained per attendance check (every 20 ticks) during a ritual. */
    static final float ATTEND_GAIN = 0.002f;
    static final int MAX_FUNERALS_REMEMBERED = 64;

    private static final ReligionSystem INSTANCE = new ReligionSystem();

    private final Map<UUID, Float> devotion = new HashMap<>();
    private final EnumMap<Faith, Float> reverence = new EnumMap<>(Faith.class);
    private final Deque<UUID> funerals = new ArrayDeque<>();
    private class_2338 temple;
    private long now;
    private long funeralUntil = Long.MIN_VALUE;
    private boolean service;

    public static ReligionSystem getInstance() { return INSTANCE; }

    private static boolean enabled() { return SapienceConfig.get().enableReligion; }

    public boolean isRitualActive() { return enabled() && (service || now < funeralUntil); }

    public class_2338 getTempleLocation() { return temple; }
    public void setTempleLocation(class_2338 pos) { temple = pos; }
    public boolean isTempleBuilt() { return temple != null; }

    /** Devotion 0..1; a villager's first reading is drawn from its personality. */
    public float getDevotion(UUID id) {
        if (!enabled()) return 0f;
        Float d = devotion.get(id);
        if (d != null) return d;
        VillagerBrain b = SmartVillagerManager.getInstance().getBrain(id);
        if (b == null) return 0f;
        float base = baseDevotion(b.getPersonality());
        devotion.put(id, base);
        return base;
    }

    /** Dutiful and tradition-minded (low openness) souls start more devout: 0.1..0.8. */
    static float baseDevotion(Personality p) {
        return 0.1f + 0.35f * p.getConscientiousness() + 0.35f * (1f - p.getOpenness());
    }

    void addDevotion(UUID id, float amount) {
        devotion.put(id, Math.min(1f, getDevotion(id) + amount));
    }

    /** A funeral for the deceased, once however many mourners call for it. */
    public void startFuneral(class_3218 world, UUID deceased) {
        beginFuneral(deceased, world.method_8510());
    }

    boolean beginFuneral(UUID deceased, long time) {
        if (!enabled() || funerals.contains(deceased)) return false;
        funerals.addLast(deceased);
        if (funerals.size() > MAX_FUNERALS_REMEMBERED) funerals.removeFirst();
        now = time;
        funeralUntil = time + FUNERAL_TICKS;
        honour(Faith.ANCESTORS, 0.5f);
        return true;
    }

    /** Adds reverence to a faith; the most revered one is the village belief. */
    public void honour(Faith faith, float amount) {
        if (enabled()) reverence.merge(faith, amount, Float::sum);
    }

    /** The most revered faith (ancestor worship until another is honoured more). */
    public Faith getVillageBelief() {
        Faith best = Faith.ANCESTORS;
        float top = reverence.getOrDefault(best, 0f);
        for (Map.Entry<Faith, Float> e : reverence.entrySet())
            if (e.getValue() > top) { top = e.getValue(); best = e.getKey(); }
        return best;
    }

    public void onVillagerDeath(UUID id) { devotion.remove(id); }

    /** Every server tick: keeps time, runs the noon service, and credits villagers at the temple. */
    public void tick(class_3218 world) {
        now = world.method_8510();
        if (!enabled()) { service = false; return; }
        long tod = Math.floorMod(world.method_8532(), 24000L);
        service = temple != null && tod >= SERVICE_START && tod < SERVICE_END;
        if (temple == null || !isRitualActive() || now % 20 != 0) return;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805() || v.method_37908() != world) continue;
            if (v.method_24515().method_19771(temple, TEMPLE_RADIUS)) addDevotion(v.method_5667(), ATTEND_GAIN);
        }
    }

    /** Forget everything (server stop), so one world's faith does not leak into the next. */
    public void clear() {
        devotion.clear();
        reverence.clear();
        funerals.clear();
        temple = null;
        now = 0;
        funeralUntil = Long.MIN_VALUE;
        service = false;
    }
}
