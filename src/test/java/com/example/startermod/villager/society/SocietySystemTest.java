/*
 * Tests the shared SocietySystem's reorganize(members) step with enablePolitics on or off. It
 * covers the form of government by village size, the ruler and council chosen by standing among
 * adults, social classes and ideology factions, a sitting ruler's hold on the seat, and the purge
 * at death. reset() restores the switch and clears the singleton.
 */
package com.example.startermod.villager.society;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.society.SocietySystem.Member;
import com.example.startermod.villager.society.SocietySystem.SocialClass;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SocietySystemTest {
    private final SocietySystem soc = SocietySystem.getInstance();
    private final boolean politics = SapienceConfig.get().enablePolitics;

    @AfterEach
    void reset() {
        SapienceConfig.get().enablePolitics = politics;
        soc.clear();
    }

    /** n villagers with falling standing; the third from last is a master, the last two share an ideology. */
    private static List<Member> village(int n) {
        List<Member> m = new ArrayList<>();
        // Standing starts at 1 and falls by 0.1 per index, so index 0 ranks highest; the third
        // argument is true for everyone until a test swaps in a child.
        for (int i = 0; i < n; i++)
            m.add(new Member(UUID.randomUUID(), 1f - i * 0.1f, true, i == n - 3, i >= n - 2 ? "Pacifist" : null));
        return m;
    }

    @Test
    void smallBandsHaveNoRulerAndLargerOnesFollowStanding() {
        SapienceConfig.get().enablePolitics = true;
        soc.reorganize(village(2));
        // Two members form a HUNTER_GATHERER band with no ruler, yet the village still gets a name
        // other than "The Village".
        assertEquals(SocietySystem.Government.HUNTER_GATHERER, soc.getGovernment());
        assertNull(soc.getRulerId());
        assertNotEquals("The Village", soc.getVillageName());

        List<Member> v = village(8);
        v.set(0, new Member(v.get(0).id(), 5f, false, false, null));   // a child cannot rule
        // Index 0 has standing 5 but is a child, so index 1 at 0.9 rules. Indices 2 and 3 sit on
        // the council, index 5 (third from last of 8) is the master and so an artisan, and indices
        // 6 and 7 form the single Pacifist faction.
        soc.reorganize(v);
        assertEquals(SocietySystem.Government.CHIEFDOM, soc.getGovernment());
        assertEquals(v.get(1).id(), soc.getRulerId());
        assertEquals(SocialClass.RULER, soc.getSocialClass(v.get(1).id()));
        assertEquals(List.of(v.get(2).id(), v.get(3).id()), soc.getCouncilMembers());
        assertEquals(SocialClass.COUNCILLOR, soc.getSocialClass(v.get(3).id()));
        assertEquals(SocialClass.ARTISAN, soc.getSocialClass(v.get(5).id()));
        assertEquals(SocialClass.COMMONER, soc.getSocialClass(UUID.randomUUID()));
        assertEquals(1, soc.getFactions().size());
        assertEquals(2, soc.getFactions().get(0).members.size());

        soc.reorganize(village(10));
        assertEquals(SocietySystem.Government.MONARCHY, soc.getGovernment());
    }

    @Test
    void aSittingRulerKeepsTheSeatUnlessClearlyOutshone() {
        SapienceConfig.get().enablePolitics = true;
        List<Member> v = village(4);
        soc.reorganize(v);
        UUID ruler = v.get(0).id();
        v.set(1, new Member(v.get(1).id(), 1.1f, true, false, null));
        // A challenger at 1.1 against the ruler's 1.0 does not take the seat, but at 1.2 it does,
        // so the required margin lies between 0.1 and 0.2.
        soc.reorganize(v);
        assertEquals(ruler, soc.getRulerId());
        v.set(1, new Member(v.get(1).id(), 1.2f, true, false, null));
        soc.reorganize(v);
        assertEquals(v.get(1).id(), soc.getRulerId());
    }

    @Test
    void withoutPoliticsThereIsNoRule() {
        SapienceConfig.get().enablePolitics = false;
        // Twelve members, enough for a monarchy, still yield no ruler, council or factions while
        // politics is off.
        soc.reorganize(village(12));
        assertNull(soc.getRulerId());
        assertTrue(soc.getCouncilMembers().isEmpty());
        assertTrue(soc.getFactions().isEmpty());
    }

    @Test
    void deathEmptiesEverySeatClassAndFaction() {
        SapienceConfig.get().enablePolitics = true;
        List<Member> v = village(8);
        soc.reorganize(v);
        // With every member an adult, index 0 rules, index 1 sits on the council, and index 7 is
        // one of the two Pacifists.
        UUID ruler = soc.getRulerId(), councillor = v.get(1).id(), factionist = v.get(7).id();
        for (UUID id : List.of(ruler, councillor, factionist)) soc.onVillagerDeath(id);
        assertNull(soc.getRulerId());
        assertFalse(soc.getCouncilMembers().contains(councillor));
        assertEquals(SocialClass.COMMONER, soc.getSocialClass(councillor));
        // The faction survives with its one remaining Pacifist.
        assertEquals(1, soc.getFactions().get(0).members.size());
    }
}
