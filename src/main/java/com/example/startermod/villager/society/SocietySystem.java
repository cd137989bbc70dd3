package com.example.startermod.villager.society;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.social.Relationship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_3218;

/**
 * The village's politics, shared by every villager on the server. Once a minute the living
 * villagers are weighed: the government follows the population, the one the others think best
 * of (plus a leader's temperament) rules, the next few sit on the council, masters of a craft
 * are artisans, and villagers sharing an ideology form factions. A sitting ruler keeps the seat
 * unless a rival clearly outshines them. Everything is off while enablePolitics is false. Needs
 * tick(world) every server tick and clear() between worlds.
 */
public class SocietySystem {
    public enum Government { HUNTER_GATHERER, CHIEFDOM, MONARCHY }

    public enum SocialClass {
        RULER("Ruler"), COUNCILLOR("Councillor"), ARTISAN("Artisan"), COMMONER("Commoner");

        public final String title;

        SocialClass(String title) { this.title = title; }
    }

    /** Villagers sharing an ideology. */
    public static class Faction {
        public final String name;
        public final List<UUID> members = new ArrayList<>();

        Faction(String name) { this.name = name; }
    }

    /** One villager as politics sees it: standing with the others, eligibility, craft, ideology. */
    record Member(UUID id, float standing, boolean eligible, boolean master, String faction) { }

    static final int INTERVAL = 1200;
    static final int CHIEFDOM_POP = 3, COUNCIL_POP = 6, MONARCHY_POP = 10, MAX_COUNCIL = 5;
    /** A challenger needs this much more standing than the sitting ruler. */
    static final float CHALLENGE_MARGIN = 0.15f;
    static final float MASTERY = 0.8f;

    private static final String[] NAME_START = {"Oak", "Stone", "Willow", "Ash", "Elder", "Brook",
            "Fern", "Iron", "Mill", "Thorn", "Amber", "Raven"};
    private static final String[] NAME_END = {"wood", "ford", "vale", "haven", "field", "stead",
            "brook", "hollow", "mere", "crest"};

    private static final SocietySystem INSTANCE = new SocietySystem();

    private String villageName;
    private Government government = Government.HUNTER_GATHERER;
    private UUID rulerId;
    private final List<UUID> council = new ArrayList<>();
    private final Map<UUID, SocialClass> classes = new HashMap<>();
    private final List<Faction> factions = new ArrayList<>();

    public static SocietySystem getInstance() { return INSTANCE; }

    public String getVillageName() { return villageName != null ? villageName : "The Village"; }
    public Government getGovernment() { return government; }
    public UUID getRulerId() { return rulerId; }
    public List<UUID> getCouncilMembers() { return Collections.unmodifiableList(council); }
    public List<Faction> getFactions() { return Collections.unmodifiableList(factions); }

    /** Never null: anyone without a higher place is a commoner. */
    public SocialClass getSocialClass(UUID id) { return classes.getOrDefault(id, SocialClass.COMMONER); }

    /** Every server tick; the village is re-weighed once per INTERVAL. */
    public void tick(class_3218 world) {
        if (world.method_8510() % INTERVAL != 0) return;
        List<VillagerBrain> brains = new ArrayList<>();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v != null && v.method_5805() && v.method_37908() == world) brains.add(b);
        }
        List<Member> members = new ArrayList<>();
        for (VillagerBrain b : brains) members.add(memberOf(b, brains));
        reorganize(members);
    }

    private static Member memberOf(VillagerBrain b, List<VillagerBrain> all) {
        UUID id = b.getVillager().method_5667();
        float regard = 0f;
        for (VillagerBrain o : all) {
            if (o == b) continue;
            Relationship r = o.getSocialNetwork().get(id);
            if (r != null) regard += r.getOverallDisposition();
        }
        if (all.size() > 1) regard /= all.size() - 1;
        Personality p = b.getPersonality();
        float standing = regard + 0.1f * (p.getExtraversion() + p.getConscientiousness());
        boolean master = b.getSkillSystem().getLevel(b.getSkillSystem().getBestSkill()) >= MASTERY;
        PsychologySystem.Ideology ideo = b.getPsychologySystem().getIdeology();
        String faction = ideo != null && ideo.motto != null && !ideo.motto.isBlank() ? cap(ideo.name()) : null;
        return new Member(id, standing, !b.getVillager().method_6109(), master, faction);
    }

    void reorganize(List<Member> members) {
        council.clear();
        classes.clear();
        factions.clear();
        if (villageName == null && !members.isEmpty()) {
            UUID founder = members.stream().map(Member::id).min(Comparator.naturalOrder()).get();
            Random r = new Random(founder.getMostSignificantBits());
            villageName = NAME_START[r.nextInt(NAME_START.length)] + NAME_END[r.nextInt(NAME_END.length)];
        }
        int pop = members.size();
        if (!SapienceConfig.get().enablePolitics || pop < CHIEFDOM_POP) {
            government = Government.HUNTER_GATHERER;
            rulerId = null;
            return;
        }
        government = pop >= MONARCHY_POP ? Government.MONARCHY : Government.CHIEFDOM;
        List<Member> ranked = new ArrayList<>();
        Member incumbent = null;
        for (Member m : members) {
            if (!m.eligible()) continue;
            ranked.add(m);
            if (m.id().equals(rulerId)) incumbent = m;
        }
        ranked.sort(Comparator.comparingDouble((Member m) -> -m.standing()).thenComparing(Member::id));
        if (ranked.isEmpty()) rulerId = null;
        else if (incumbent == null || ranked.get(0).standing() > incumbent.standing() + CHALLENGE_MARGIN)
            rulerId = ranked.get(0).id();
        if (pop >= COUNCIL_POP) {
            int seats = Math.min(MAX_COUNCIL, pop / 4);
            for (Member m : ranked) {
                if (council.size() >= seats) break;
                if (!m.id().equals(rulerId)) council.add(m.id());
            }
        }
        Map<String, Faction> byName = new LinkedHashMap<>();
        for (Member m : members) {
            if (m.master()) classes.put(m.id(), SocialClass.ARTISAN);
            if (m.faction() != null) byName.computeIfAbsent(m.faction(), Faction::new).members.add(m.id());
        }
        for (UUID c : council) classes.put(c, SocialClass.COUNCILLOR);
        if (rulerId != null) classes.put(rulerId, SocialClass.RULER);
        for (Faction f : byName.values()) if (f.members.size() >= 2) factions.add(f);
    }

    /** A villager died: it leaves every seat, class and faction, and the faith. */
    public void onVillagerDeath(UUID id) {
        if (id.equals(rulerId)) rulerId = null;
        council.remove(id);
        classes.remove(id);
        for (Faction f : factions) f.members.remove(id);
        ReligionSystem.getInstance().onVillagerDeath(id);
    }

    /** Forget everything (server stop), so one world's politics do not leak into the next. */
    public void clear() {
        villageName = null;
        government = Government.HUNTER_GATHERER;
        rulerId = null;
        council.clear();
        classes.clear();
        factions.clear();
    }

    private static String cap(String s) {
        String t = s.replace('_', ' ').toLowerCase(Locale.ROOT);
        return Character.toUpperCase(t.charAt(0)) + t.substring(1);
    }
}
