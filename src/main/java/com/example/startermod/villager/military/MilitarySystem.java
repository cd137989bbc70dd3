package com.example.startermod.villager.military;

import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2902;

/**
 * A villager's military service: its duty (off duty, patrolling a route, holding a guard post,
 * sparring), the duty kit, and a rank earned with combat experience. Patrollers hold the post at
 * the route's centre through the night and walk the route by day.
 */
public class MilitarySystem {

    public enum Assignment { OFF_DUTY, PATROL, GUARD_POST, TRAINING }

    /** Earned by combat experience. */
    public enum Rank {
        RECRUIT(0), GUARD(200), VETERAN(1000), GUARD_CAPTAIN(3000);

        final int minExperience;

        Rank(int minExperience) { this.minExperience = minExperience; }
    }

    /** Ticks a patroller waits at each waypoint. */
    static final int WAYPOINT_PAUSE = 40;
    /** A leg not finished in this many ticks is given up for the next waypoint. */
    static final int LEG_TIMEOUT = 400;
    static final int SPARRING_TICKS = 400;
    static final double ARRIVE_SQ = 4.0;

    private final class_1646 villager;
    private final SkillSystem skills;
    private final VillagerInventory inventory;

    private Assignment assignment = Assignment.OFF_DUTY;
    private int experience;
    private final List<class_2338> route = new ArrayList<>();
    private class_2338 post;
    private int waypoint;
    private int waitTicks;
    private int legTicks;

    private class_1646 sparPartner;
    private long sparUntil;
    private int sparTicks;
    /** The duty to go back to when a sparring session ends. */
    private Assignment afterTraining = Assignment.OFF_DUTY;

    public MilitarySystem(class_1646 villager, SkillSystem skills, VillagerInventory inventory) {
        this.villager = villager;
        this.skills = skills;
        this.inventory = inventory;
    }

    /** Every few ticks: switches patrol and guard post with day and night, ends stale sparring. */
    public void tick() {
        class_1937 world = villager.method_37908();
        if (assignment == Assignment.PATROL && !world.method_8530()) setDuty(Assignment.GUARD_POST);
        else if (assignment == Assignment.GUARD_POST && world.method_8530()) setDuty(Assignment.PATROL);
        else if (assignment == Assignment.TRAINING && sparringOver()) endSparring();
    }

    /** Issues the duty kit: best weapon and armour from the inventory, and a shield in the off hand. */
    public void equipForDuty() {
        inventory.equipBestWeapon();
        inventory.equipBestArmor();
        if (!villager.method_6118(class_1304.field_6171).method_31574(class_1802.field_8255)) {
            villager.method_5673(class_1304.field_6171, new class_1799(class_1802.field_8255));
        }
    }

    /** Hands the kit back: the held weapon and the shield. */
    public void unequipFromDuty() {
        inventory.unequipWeapon();
        if (villager.method_6118(class_1304.field_6171).method_31574(class_1802.field_8255)) {
            villager.method_5673(class_1304.field_6171, class_1799.field_8037);
        }
    }

    public void addCombatExperience(int points) {
        experience = Math.max(0, experience + points);
    }

    public Rank getRank() {
        Rank rank = Rank.RECRUIT;
        for (Rank r : Rank.values()) if (experience >= r.minExperience) rank = r;
        return rank;
    }

    public Assignment getAssignment() { return assignment; }

    public void setAssignment(Assignment a) {
        if (assignment == Assignment.TRAINING && a != Assignment.TRAINING) sparPartner = null;
        assignment = a;
    }

    // ── Patrol ──

    /**
     * {@code points} waypoints evenly spaced on a circle of {@code radius} around {@code center},
     * each on the ground. The centre becomes the guard post, and a villager off duty starts
     * patrolling.
     */
    public void generatePatrolRoute(class_2338 center, int radius, int points) {
        route.clear();
        class_1937 world = villager.method_37908();
        for (int i = 0; i < points; i++) {
            double a = 2 * Math.PI * i / points;
            int x = center.method_10263() + (int) Math.round(radius * Math.cos(a));
            int z = center.method_10260() + (int) Math.round(radius * Math.sin(a));
            route.add(new class_2338(x, world.method_8624(class_2902.class_2903.field_13203, x, z), z));
        }
        post = center;
        waypoint = 0;
        waitTicks = 0;
        legTicks = 0;
        if (assignment == Assignment.OFF_DUTY) assignment = Assignment.PATROL;
    }

    public List<class_2338> getPatrolRoute() { return Collections.unmodifiableList(route); }

    /**
     * Walks the route (or to the guard post). True while walking between points; false while
     * waiting at one, which is when the caller scans for hostiles.
     */
    public boolean tickPatrol() {
        class_2338 target = assignment == Assignment.GUARD_POST ? post : route.isEmpty() ? null : route.get(waypoint);
        if (target == null) return false;
        if (villager.method_24515().method_10262(target) <= ARRIVE_SQ) {
            villager.method_5942().method_6340();
            legTicks = 0;
            if (assignment != Assignment.GUARD_POST && ++waitTicks >= WAYPOINT_PAUSE) nextWaypoint();
            return false;
        }
        if (++legTicks > LEG_TIMEOUT && assignment != Assignment.GUARD_POST) {
            nextWaypoint();
            return true;
        }
        if (villager.method_5942().method_6357() || legTicks % 20 == 1) {
            villager.method_5942().method_6337(target.method_10263() + 0.5, target.method_10264(),
                    target.method_10260() + 0.5, 0.5);
        }
        return true;
    }

    /** Living hostiles in sight within {@code radius}, nearest first (ties by UUID). */
    public List<class_1309> scanForHostiles(double radius) {
        double r2 = radius * radius;
        List<class_1309> out = new ArrayList<>(villager.method_37908().method_8390(class_1588.class,
                villager.method_5829().method_1014(radius),
                h -> h.method_5805() && villager.method_5858(h) <= r2 && villager.method_6057(h)));
        out.sort((a, b) -> {
            int d = Double.compare(villager.method_5858(a), villager.method_5858(b));
            return d != 0 ? d : a.method_5667().compareTo(b.method_5667());
        });
        return out;
    }

    // ── Sparring ──

    /** Starts a sparring session with the partner; the current duty resumes afterwards. */
    public void startSparring(class_1646 partner) {
        if (partner == null || partner == villager) return;
        if (assignment != Assignment.TRAINING) afterTraining = assignment;
        assignment = Assignment.TRAINING;
        sparPartner = partner;
        sparUntil = villager.method_37908().method_8510() + SPARRING_TICKS;
        sparTicks = 0;
    }

    /** One sparring tick: close in on the partner, trade swings, practise; ends the session when due. */
    public void tickSparring() {
        if (assignment != Assignment.TRAINING) return;
        if (sparringOver()) {
            endSparring();
            return;
        }
        sparTicks++;
        villager.method_5988().method_6226(sparPartner, 30f, 30f);
        if (villager.method_5858(sparPartner) > 6.25) {
            if (sparTicks % 10 == 1) villager.method_5942().method_6335(sparPartner, 0.5);
        } else {
            villager.method_5942().method_6340();
            if (sparTicks % 20 == 0) villager.method_6104(class_1268.field_5808);
            if (sparTicks % 40 == 0) {
                skills.practice(SkillType.COMBAT);
                addCombatExperience(1);
            }
        }
    }

    // ── Saving ──

    /** Assignment, experience, route and post. A session in progress is saved as the duty it interrupted. */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("assignment", (assignment == Assignment.TRAINING ? afterTraining : assignment).name());
        nbt.method_10569("xp", experience);
        nbt.method_10569("routeSize", route.size());
        for (int i = 0; i < route.size(); i++) nbt.method_10544("wp" + i, route.get(i).method_10063());
        if (post != null) nbt.method_10544("post", post.method_10063());
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        try {
            assignment = Assignment.valueOf(nbt.method_10558("assignment"));
        } catch (IllegalArgumentException e) {
            assignment = Assignment.OFF_DUTY;
        }
        experience = Math.max(0, nbt.method_10550("xp"));
        route.clear();
        for (int i = 0; i < nbt.method_10550("routeSize"); i++) route.add(class_2338.method_10092(nbt.method_10537("wp" + i)));
        post = nbt.method_10545("post") ? class_2338.method_10092(nbt.method_10537("post")) : null;
        waypoint = 0;
    }

    private void setDuty(Assignment a) {
        assignment = a;
        waitTicks = 0;
        legTicks = 0;
    }

    private void nextWaypoint() {
        waypoint = (waypoint + 1) % route.size();
        waitTicks = 0;
        legTicks = 0;
    }

    private boolean sparringOver() {
        return sparPartner == null || !sparPartner.method_5805() || sparPartner.method_31481()
                || villager.method_37908().method_8510() >= sparUntil
                || villager.method_5858(sparPartner) > 16 * 16;
    }

    private void endSparring() {
        assignment = afterTraining;
        sparPartner = null;
    }
}
