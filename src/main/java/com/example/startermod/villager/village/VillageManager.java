package com.example.startermod.villager.village;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.building.Blueprint;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.math.ResponseCurve;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.society.SocietySystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1263;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Villages: villagers within {@code villageClusterRadius} of one another cluster into a village
 * with a centre, re-formed every few seconds by {@link #tick}. Alongside them it keeps what
 * outlives a clustering pass: villager roles, the registry of structures, burial sites, the
 * village's standing with players, threats survived and the day count (from the overworld clock).
 * Structures, storage and census questions are answered for a villager's village, or around its
 * last known position when it has none.
 */
public class VillageManager {

    private static final VillageManager INSTANCE = new VillageManager();

    public static VillageManager getInstance() { return INSTANCE; }

    public enum VillageRole { FARMER, MINER, WOODCUTTER, BUILDER, WARRIOR, TRADER, LEADER, UNASSIGNED }

    /**
     * A registered structure; {@code complete} is false for an abandoned build or one finished with
     * a breach. A site registered at build start has no type yet: it counts for spacing only.
     */
    public record StructureRecord(Blueprint.Type type, class_2338 origin, boolean complete) {}

    static final int CLUSTER_INTERVAL = 100;
    static final int MIN_POPULATION = 2;
    /** An alert lasts this long after the last hostile sighting; when it lapses the threat is survived. */
    static final int ALERT_TICKS = 400;
    static final int VICTORY_FESTIVAL_TICKS = 1200;
    /** Every such day is a festival day, from noon to dusk. */
    static final int FESTIVAL_EVERY_DAYS = 7;
    static final int STRUCTURES_PER_VILLAGER = 2;
    static final double MOURN_RANGE = 64;
    static final int MAX_BURIAL_SITES = 100;
    static final int CHEST_STACK = 64;

    private static final class Village {
        int id;
        final class_1937 world;
        class_2338 center;
        final List<UUID> members = new ArrayList<>();
        long alertUntil = Long.MIN_VALUE;
        boolean alertOpen;
        class_2338 alertPos;
        long festivalUntil = Long.MIN_VALUE;
        int materialDemand;

        Village(int id, class_1937 world, class_2338 center) {
            this.id = id;
            this.world = world;
            this.center = center;
        }

        String label() { return "village#" + id; }
    }

    /** Beds, top height and chest offsets of each blueprint type. */
    private record TypeInfo(int beds, int top, List<class_2338> chests) {}

    private static final Map<Blueprint.Type, TypeInfo> TYPE_INFO = new EnumMap<>(Blueprint.Type.class);

    private final List<Village> villages = new ArrayList<>();
    private final Map<UUID, Village> byVillager = new HashMap<>();
    private final Map<UUID, class_2338> lastPos = new HashMap<>();
    private final Map<UUID, VillageRole> roles = new HashMap<>();
    /** By packed origin, in registration order. */
    private final Map<Long, StructureRecord> structures = new LinkedHashMap<>();
    private final List<class_2338> burialSites = new ArrayList<>();
    private final Map<UUID, Float> reputation = new HashMap<>();
    private int threatsSurvived;
    private int nextVillageId = 1;
    private long ticks;
    private long now;
    private long timeOfDay;

    VillageManager() {}

    // ── Driving ──

    /** Once per server tick: the clock, alerts, and every {@value #CLUSTER_INTERVAL} ticks a clustering pass. */
    public void tick(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        now = overworld.method_8510();
        timeOfDay = overworld.method_8532();
        if (ticks++ % CLUSTER_INTERVAL == 0) recluster(server.method_3760().method_14571());
        for (Village v : villages) {
            if (v.alertOpen && now >= v.alertUntil) {
                v.alertOpen = false;
                threatsSurvived++;
                v.festivalUntil = now + VICTORY_FESTIVAL_TICKS;
            }
        }
    }

    /** Forgets everything (between worlds). */
    public void clear() {
        villages.clear();
        byVillager.clear();
        lastPos.clear();
        roles.clear();
        structures.clear();
        burialSites.clear();
        reputation.clear();
        threatsSurvived = 0;
        nextVillageId = 1;
        ticks = now = timeOfDay = 0;
    }

    /**
     * Assigns each living villager to the nearest existing village centre within the radius;
     * the rest seed new villages in UUID order. Villages below {@link #MIN_POPULATION} dissolve.
     * Centres move to their members' mean position.
     */
    void recluster(List<class_3222> players) {
        double r = SapienceConfig.get().villageClusterRadius, r2 = r * r;
        List<VillagerBrain> live = new ArrayList<>();
        Set<UUID> known = new HashSet<>();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null) continue;
            known.add(v.method_5667());
            if (!v.method_5805() || v.method_31481()) continue;
            live.add(b);
            lastPos.put(v.method_5667(), v.method_24515());
        }
        roles.keySet().retainAll(known);
        lastPos.keySet().retainAll(known);
        live.sort(Comparator.comparing(b -> b.getVillager().method_5667()));

        Map<Village, List<VillagerBrain>> groups = new LinkedHashMap<>();
        for (Village v : villages) groups.put(v, new ArrayList<>());
        List<VillagerBrain> rest = new ArrayList<>();
        for (VillagerBrain b : live) {
            Village near = nearest(b.getVillager().method_37908(), b.getVillager().method_24515(), r2);
            if (near != null) groups.get(near).add(b);
            else rest.add(b);
        }
        while (!rest.isEmpty()) {
            class_1646 seed = rest.get(0).getVillager();
            Village nv = new Village(0, seed.method_37908(), seed.method_24515());
            List<VillagerBrain> group = new ArrayList<>();
            for (Iterator<VillagerBrain> it = rest.iterator(); it.hasNext(); ) {
                VillagerBrain b = it.next();
                class_1646 v = b.getVillager();
                if (v.method_37908() == nv.world && v.method_24515().method_10262(nv.center) <= r2) {
                    group.add(b);
                    it.remove();
                }
            }
            groups.put(nv, group);
        }

        villages.clear();
        byVillager.clear();
        groups.forEach((v, group) -> {
            if (group.size() < MIN_POPULATION) return;
            if (v.id == 0) v.id = nextVillageId++;
            v.members.clear();
            long sx = 0, sy = 0, sz = 0;
            int demand = 0;
            for (VillagerBrain b : group) {
                class_2338 p = b.getVillager().method_24515();
                sx += p.method_10263();
                sy += p.method_10264();
                sz += p.method_10260();
                v.members.add(b.getVillager().method_5667());
                byVillager.put(b.getVillager().method_5667(), v);
                if (b.getBuildingSystem().isAwaitingMaterials()) demand++;
            }
            int n = group.size();
            v.center = new class_2338((int) Math.floorDiv(sx, n), (int) Math.floorDiv(sy, n), (int) Math.floorDiv(sz, n));
            v.materialDemand = demand;
            villages.add(v);
        });

        reputation.clear();
        if (!live.isEmpty()) {
            for (class_3222 p : players) {
                float sum = 0;
                for (VillagerBrain b : live) sum += b.getKnowledge().sentimentToward(p.method_5667());
                reputation.put(p.method_5667(), sum / live.size());
            }
        }
    }

    /** The village whose centre is nearest pos within the squared radius, in that world (any world for null). */
    private Village nearest(class_1937 world, class_2338 pos, double r2) {
        Village best = null;
        double bestD = r2;
        for (Village v : villages) {
            if (world != null && v.world != world) continue;
            double d = pos.method_10262(v.center);
            if (d <= bestD) { bestD = d; best = v; }
        }
        return best;
    }

    // ── Membership and census ──

    public class_2338 getVillageCenter(UUID villagerId) {
        Village v = byVillager.get(villagerId);
        return v != null ? v.center : null;
    }

    public boolean hasVillage(UUID villagerId) { return byVillager.containsKey(villagerId); }

    public String getVillageLabel(UUID villagerId) {
        Village v = byVillager.get(villagerId);
        return v != null ? v.label() : "no village";
    }

    public int getVillageCount() { return villages.size(); }

    /** One chat line per village. */
    public List<String> describeVillages() {
        List<String> out = new ArrayList<>();
        for (Village v : villages) {
            out.add(String.format(Locale.ROOT, "\u00a7e%s \u00a77centre \u00a7f%s \u00a77pop \u00a7f%d \u00a77structures \u00a7f%d%s%s",
                    v.label(), v.center.method_23854(), v.members.size(), completeNear(v.center).size(),
                    v.alertUntil > now ? " \u00a7c\u2694 under attack" : "",
                    festival(v) ? " \u00a7dfestival" : ""));
        }
        return out;
    }

    /** Members of the villager's village; a villager without one counts itself alone. */
    public int getLocalPopulation(UUID villagerId) {
        Village v = byVillager.get(villagerId);
        return v != null ? v.members.size() : 1;
    }

    /** Whole days on the overworld clock. */
    public int getDayAge() { return (int) (timeOfDay / 24000L); }

    // ── Roles ──

    public VillageRole getRole(UUID villagerId) { return roles.getOrDefault(villagerId, VillageRole.UNASSIGNED); }

    public void assignRole(UUID villagerId, VillageRole role) { roles.put(villagerId, role); }

    /**
     * The ruler leads. Everyone else takes the work role they are most apt for (skill, a
     * personality lean, the tool for it), divided by one plus the number of neighbours already in
     * that role, so roles spread across a village. Warriors only with {@code enableMilitary}.
     */
    public VillageRole determineOptimalRole(VillagerBrain brain) {
        UUID id = brain.getVillager().method_5667();
        if (id.equals(SocietySystem.getInstance().getRulerId())) return VillageRole.LEADER;
        class_2338 scope = scopeCenter(id);
        if (scope == null) scope = brain.getVillager().method_24515();
        double r = SapienceConfig.get().villageClusterRadius;
        Map<VillageRole, Integer> taken = new EnumMap<>(VillageRole.class);
        for (Map.Entry<UUID, class_2338> e : lastPos.entrySet()) {
            if (!e.getKey().equals(id) && e.getValue().method_19771(scope, r)) taken.merge(getRole(e.getKey()), 1, Integer::sum);
        }
        SkillSystem s = brain.getSkillSystem();
        Personality p = brain.getPersonality();
        VillagerInventory inv = brain.getInventory();
        VillageRole best = VillageRole.FARMER;
        float bestScore = -1;
        for (VillageRole role : VillageRole.values()) {
            float apt = switch (role) {
                case FARMER -> s.getLevel(SkillType.FARMING) + 0.3f * p.getWorkEthic() + (inv.findHoe().method_7960() ? 0 : 0.2f);
                case MINER -> s.getLevel(SkillType.MINING) + 0.3f * p.getBravery() + (inv.findPickaxe().method_7960() ? 0 : 0.2f);
                case WOODCUTTER -> s.getLevel(SkillType.WOODCUTTING) + 0.3f * p.getWorkEthic() + (inv.findAxe().method_7960() ? 0 : 0.2f);
                case BUILDER -> s.getLevel(SkillType.BUILDING) + 0.3f * p.getCreativity() + (inv.countBuildingBlocks() > 0 ? 0.2f : 0);
                case WARRIOR -> SapienceConfig.get().enableMilitary
                        ? s.getLevel(SkillType.COMBAT) + 0.5f * p.getBravery() + (inv.getBestWeapon().method_7960() ? 0 : 0.2f) : -1;
                case TRADER -> s.getLevel(SkillType.TRADING) + 0.3f * p.getSociability();
                default -> -1;
            };
            if (apt < 0) continue;
            float score = apt / (1 + taken.getOrDefault(role, 0));
            if (score > bestScore) { bestScore = score; best = role; }
        }
        return best;
    }

    // ── Defence, festivals, reputation ──

    public boolean isUnderAttack(UUID villagerId) {
        Village v = byVillager.get(villagerId);
        return v != null && v.alertUntil > now;
    }

    /** Any village under attack. */
    public boolean isUnderAttack() {
        for (Village v : villages) if (v.alertUntil > now) return true;
        return false;
    }

    /** Puts the village around a sighted hostile on alert; outside every village it is ignored. */
    public void raiseDefenseAlert(class_2338 hostilePos) {
        double r = SapienceConfig.get().villageClusterRadius;
        Village best = nearest(null, hostilePos, r * r);
        if (best == null) return;
        best.alertUntil = now + ALERT_TICKS;
        best.alertOpen = true;
        best.alertPos = hostilePos;
    }

    /** Where an alert under way in that world was last raised, if within range of pos; else null. */
    public class_2338 getAlertWithin(class_1937 world, class_2338 pos, double range) {
        for (Village v : villages)
            if (v.world == world && v.alertUntil > now && pos.method_10262(v.alertPos) <= range * range) return v.alertPos;
        return null;
    }

    public int getThreatsSurvived() { return threatsSurvived; }

    /** A festival follows every threat survived, and every seventh day is a festival day from noon to dusk. */
    public boolean isFestivalActive(UUID villagerId) {
        Village v = byVillager.get(villagerId);
        return v != null && festival(v);
    }

    public boolean isFestivalActive() {
        for (Village v : villages) if (festival(v)) return true;
        return false;
    }

    private boolean festival(Village v) {
        if (v.festivalUntil > now) return true;
        long day = timeOfDay / 24000L, t = timeOfDay % 24000L;
        return day > 0 && day % FESTIVAL_EVERY_DAYS == 0 && t >= 6000 && t < 12000;
    }

    /** The villagers' mean sentiment toward the player (about -1..1), refreshed each clustering pass; 0 when unknown. */
    public float getReputation(UUID playerId) { return reputation.getOrDefault(playerId, 0f); }

    public static String reputationTier(float reputation) {
        if (reputation <= -0.6f) return "\u00a74Hated";
        if (reputation <= -0.3f) return "\u00a7cDistrusted";
        if (reputation < 0.15f) return "\u00a77Neutral";
        if (reputation < 0.4f) return "\u00a7aLiked";
        if (reputation < 0.7f) return "\u00a72Trusted";
        return "\u00a76Revered";
    }

    // ── Burial sites ──

    /** Records a grave; one within 2 blocks of a known site is the same site. */
    public void addBurialSite(class_2338 pos) {
        for (class_2338 g : burialSites) if (g.method_19771(pos, 2)) return;
        burialSites.add(pos.method_10062());
        if (burialSites.size() > MAX_BURIAL_SITES) burialSites.remove(0);
    }

    /** The nearest grave within {@value #MOURN_RANGE} blocks, or null. */
    public class_2338 getNearestBurialSite(class_2338 from) {
        class_2338 best = null;
        double bestD = MOURN_RANGE * MOURN_RANGE;
        for (class_2338 g : burialSites) {
            double d = from.method_10262(g);
            if (d <= bestD) { bestD = d; best = g; }
        }
        return best;
    }

    // ── Structures ──

    /** Registers a site at build start, without a type: it keeps other builds away but is not protected yet. */
    public void registerStructure(class_2338 location) {
        registerStructure(null, location, false);
    }

    /** Registers (or updates) the structure at this origin; a typeless registration never replaces a typed one. */
    public void registerStructure(Blueprint.Type type, class_2338 origin, boolean complete) {
        long key = origin.method_10063();
        if (type == null && structures.containsKey(key)) return;
        structures.put(key, new StructureRecord(type, origin.method_10062(), complete));
    }

    /** A completed build: the first of its type around the builder goes into the chronicle. */
    public void markLandmark(UUID builderId, Blueprint.Type type) {
        class_2338 scope = scopeCenter(builderId);
        if (scope == null) return;
        int count = 0;
        for (StructureRecord s : completeNear(scope)) if (s.type() == type) count++;
        if (count != 1) return;
        VillagerBrain b = SmartVillagerManager.getInstance().getBrain(builderId);
        String who = b != null && b.getVillagerName() != null ? b.getVillagerName() : "A villager";
        Village v = byVillager.get(builderId);
        Chronicle.record(Chronicle.Category.LANDMARK, builderId, null, 0.6f, "\u00a76" + who + " raised the first "
                + type.name().toLowerCase(Locale.ROOT).replace('_', ' ') + (v != null ? " of " + v.label() : "") + ".");
    }

    public boolean hasStructureOfType(UUID villagerId, Blueprint.Type type) {
        class_2338 scope = scopeCenter(villagerId);
        if (scope == null) return false;
        for (StructureRecord s : completeNear(scope)) if (s.type() == type) return true;
        return false;
    }

    /** Cottages still needed to give every villager a bed. */
    public int homesNeeded(UUID villagerId) {
        int unhoused = getLocalPopulation(villagerId) - bedsNear(villagerId);
        if (unhoused <= 0) return 0;
        int perCottage = info(Blueprint.Type.COTTAGE).beds();
        return (unhoused + perCottage - 1) / perCottage;
    }

    /** The share of the village without a bed, 0..1. */
    public float homeDemand01(UUID villagerId) {
        int pop = getLocalPopulation(villagerId);
        return ResponseCurve.clamp01((pop - bedsNear(villagerId)) / (float) pop);
    }

    /** Everyone has a bed and there are {@value #STRUCTURES_PER_VILLAGER} finished structures per villager. */
    public boolean isBuiltOut(UUID villagerId) {
        class_2338 scope = scopeCenter(villagerId);
        if (scope == null || homesNeeded(villagerId) > 0) return false;
        return completeNear(scope).size() >= STRUCTURES_PER_VILLAGER * getLocalPopulation(villagerId);
    }

    /** Inside a registered structure's footprint grown by {@code margin}, up to margin above its top, or anywhere below it. */
    public boolean isInOrUnderStructure(class_2338 pos, int margin) {
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        for (StructureRecord s : structures.values()) {
            class_2338 o = s.origin();
            Blueprint.Type t = s.type();
            if (t != null && x >= o.method_10263() - margin && x <= o.method_10263() + t.sizeX - 1 + margin
                    && z >= o.method_10260() - margin && z <= o.method_10260() + t.sizeZ - 1 + margin
                    && y <= o.method_10264() + info(t).top() + margin) return true;
        }
        return false;
    }

    /** No registered structure or site closer than {@code spacing}. */
    public boolean isAreaClearOfStructures(class_2338 pos, int spacing) {
        for (StructureRecord s : structures.values()) if (pos.method_19771(s.origin(), spacing)) return false;
        return true;
    }

    /** Typed structures within the squared radius, nearest first. */
    public List<StructureRecord> getRepairableNear(class_2338 pos, double radiusSq) {
        List<StructureRecord> out = new ArrayList<>();
        for (StructureRecord s : structures.values()) {
            if (s.type() != null && pos.method_10262(s.origin()) <= radiusSq) out.add(s);
        }
        out.sort(Comparator.comparingDouble(s -> pos.method_10262(s.origin())));
        return out;
    }

    // ── Storage ──

    /** The first storage chest of the villager's village, or null. */
    public class_2338 getStorageChest(UUID villagerId) {
        List<class_2338> chests = getStorageChests(villagerId);
        return chests.isEmpty() ? null : chests.get(0);
    }

    /** The chests of finished storage huts and warehouses around the villager, in build order. */
    public List<class_2338> getStorageChests(UUID villagerId) {
        List<class_2338> out = new ArrayList<>();
        class_2338 scope = scopeCenter(villagerId);
        if (scope == null) return out;
        for (StructureRecord s : completeNear(scope)) {
            if (s.type() != Blueprint.Type.STORAGE_HUT && s.type() != Blueprint.Type.WAREHOUSE) continue;
            for (class_2338 c : info(s.type()).chests()) {
                out.add(s.origin().method_10069(c.method_10263(), c.method_10264(), c.method_10260()));
            }
        }
        return out;
    }

    /** Moves up to {@code max} building blocks from the chest into the inventory; returns how many moved. */
    public int withdrawBuildingBlocks(class_3218 world, class_2338 chest, VillagerInventory inv, int max) {
        if (!(world.method_8321(chest) instanceof class_1263 c)) return 0;
        int moved = 0;
        for (int slot = 0; slot < c.method_5439() && moved < max; slot++) {
            class_1799 s = c.method_5438(slot);
            if (!VillagerInventory.isBuildingBlock(s)) continue;
            int n = Math.min(max - moved, s.method_7947());
            if (!inv.addItem(s.method_46651(n))) break;
            c.method_5447(slot, n == s.method_7947() ? class_1799.field_8037 : s.method_46651(s.method_7947() - n));
            moved += n;
        }
        if (moved > 0) c.method_5431();
        return moved;
    }

    /** Moves up to {@code max} building blocks from the inventory into the chest; returns how many moved. */
    public int depositBuildingBlocks(class_3218 world, class_2338 chest, VillagerInventory inv, int max) {
        if (!(world.method_8321(chest) instanceof class_1263 c)) return 0;
        int moved = 0;
        while (moved < max) {
            class_1799 s = inv.getAnyBuildingBlock();
            if (s.method_7960()) break;
            int want = Math.min(max - moved, s.method_7947());
            int put = insert(c, s, want);
            s.method_7934(put);
            moved += put;
            if (put < want) break;
        }
        if (moved > 0) c.method_5431();
        return moved;
    }

    /** Puts up to {@code n} of the stack's item into the chest: onto its stacks first, then into empty slots. */
    private static int insert(class_1263 c, class_1799 from, int n) {
        int left = n;
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int slot = 0; slot < c.method_5439() && left > 0; slot++) {
                class_1799 s = c.method_5438(slot);
                boolean fits = pass == 0 ? s.method_31574(from.method_7909()) && s.method_7947() < CHEST_STACK : s.method_7960();
                if (!fits) continue;
                int have = s.method_7960() ? 0 : s.method_7947();
                int k = Math.min(left, CHEST_STACK - have);
                c.method_5447(slot, from.method_46651(have + k));
                left -= k;
            }
        }
        return n - left;
    }

    /** Villagers count toward the village's demand while their build is stalled for materials. */
    public int getMaterialDemand(UUID villagerId) {
        Village v = byVillager.get(villagerId);
        return v != null ? v.materialDemand : 0;
    }

    // ── Helpers ──

    /** The villager's village centre, else its last known position, else null. */
    private class_2338 scopeCenter(UUID villagerId) {
        Village v = byVillager.get(villagerId);
        return v != null ? v.center : lastPos.get(villagerId);
    }

    private List<StructureRecord> completeNear(class_2338 scope) {
        double r = SapienceConfig.get().villageClusterRadius;
        List<StructureRecord> out = new ArrayList<>();
        for (StructureRecord s : structures.values()) if (s.complete() && s.origin().method_19771(scope, r)) out.add(s);
        return out;
    }

    private int bedsNear(UUID villagerId) {
        class_2338 scope = scopeCenter(villagerId);
        if (scope == null) return 0;
        int beds = 0;
        for (StructureRecord s : completeNear(scope)) beds += info(s.type()).beds();
        return beds;
    }

    private static TypeInfo info(Blueprint.Type type) {
        return TYPE_INFO.computeIfAbsent(type, t -> {
            int beds = 0, top = 0;
            List<class_2338> chests = new ArrayList<>();
            for (Blueprint.BlockPlacement p : new Blueprint(t, new class_2338(0, 0, 0)).getPlacements()) {
                if (p.state().method_26204() instanceof class_2244
                        && p.state().method_11654(class_2244.field_9967) == class_2742.field_12560) beds++;
                if (p.state().method_27852(class_2246.field_10034)) chests.add(p.pos());
                top = Math.max(top, p.pos().method_10264());
            }
            return new TypeInfo(beds, top, List.copyOf(chests));
        });
    }
}
