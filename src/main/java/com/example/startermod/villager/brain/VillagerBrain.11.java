/*
 * Handles a villager's reactions to player clicks: plain greetings, repeated-click pestering,
 * apologies for grudges, and a sneak-click invitation to walk along. The two public click handlers
 * share a branching path. onSneakInteract can part ways, start following, route to
 * onPlayerApology, or fall back to onPlayerInteract. onPlayerApology itself falls back to
 * onPlayerInteract when there is no grievance. Per-villager state covers click windows, the
 * apology cooldown, who is being followed and since when, and the last parting gift. Static hint
 * sets are shared by every villager until resetSession clears them. While following,
 * executeFollowPlayer runs its stop checks in order before steering the villager beside the
 * player.
 */
package com.example.startermod.villager.brain;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class VillagerBrain {

    /**
     * Package-private, so other classes in this package can read these collaborators directly.
     */
    final class_1646        villager;
    final Personality       personality;
    final EmotionState      emotionState;
    final MemoryBank        memoryBank;
    final NeedSystem        needSystem;
    final SocialNetwork     socialNetwork;
    final VillagerInventory inventory;
    private final SkillSystem         skillSystem;
    final CombatSystem      combatSystem;
    private final FamilySystem      familySystem;
    final PsychologySystem psychologySystem;
    private final VillagerSpeech    speech;

    /**
     * Set to null by stopFollowing when it holds a FOLLOW_PLAYER goal, so an ended outing does not
     * keep steering.
     */
    Goal currentGoal;
    
    /**
     * Per player: slot 0 is the tick the click window opened, slot 1 is the number of clicks
     * counted in it.
     */
    private final java.util.Map<java.util.UUID, long[]> interactWindow = new java.util.HashMap<>();
    /** One-time "first contact" tip per player per session (show the inspect affordance). */
    private static final java.util.Set<java.util.UUID> FIRST_CONTACT_HINTED =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** One-time gift tip — fires only the first time the player is actually HOLDING food near villagers. */
    private static final java.util.Set<java.util.UUID> GIFT_HINTED =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** One-time hit tip per player per session. */
    private static final java.util.Set<java.util.UUID> HIT_HINTED =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.Map<java.util.UUID, Integer> playerStrikes = new java.util.HashMap<>();
    /**
     * Starts far in the past so the first apology always clears the 1200-tick cooldown.
     */
    private long lastApologyTick = -100000L;
    private long lastRallyTick = -100000L;
    // ── Follow / invite-along ────────────────────────────────────────────────
    /** Who this villager is walking beside, by choice (null = not following). */
    private java.util.UUID followingPlayer = null;
    /**
     * Read by the patience limit in executeFollowPlayer and by followRemark's line choice.
     */
    private long followStartTick = 0L;
    /**
     * Set to the start tick on each new outing, so the first trail remark comes only after 500
     * ticks of walking.
     */
    private long lastFollowRemarkTick = -100000L;
    /**
     * Starts far in the past so the first parting gift is never held back by the 6000-tick
     * cooldown.
     */
    private long lastGiftToPlayerTick = -100000L;
    // ── Gift memory ───────────────────────────────────────────────────────────
    private final java.util.Map<java.util.UUID, java.util.ArrayDeque<long[]>> recentGifts = new java.util.HashMap<>();

    private static final int GIFT_MEMORY = 8;

    private static final long GIFT_FADE_TICKS = 24000L;

    /**
     * A returning player is greeted by name only when the last contact was more than this many
     * ticks ago.
     */
    private static final long RECOGNITION_GAP_TICKS = 24000L;

    /**
     * The hint sets are static, so clearing them re-arms the one-time tips for every player across
     * all villagers at once.
     */
    public static void resetSession() {
        FIRST_CONTACT_HINTED.clear();
        GIFT_HINTED.clear();
        HIT_HINTED.clear();
    }

    public void onPlayerInteract(class_1657 player) {
        long pnow = villager.method_37908().method_8510();
        // Once more than 32 players are tracked, windows older than 200 ticks are pruned so the
        // map cannot keep growing.
        if (interactWindow.size() > 32) interactWindow.values().removeIf(w -> pnow - w[0] > 200);
        long[] pw = interactWindow.computeIfAbsent(player.method_5667(), k -> new long[]{pnow, 0});
        // The window is anchored at its first click and does not slide. Clicks at ticks 1000 and
        // 1150 share one window, but a click at 1250 opens a fresh one with a count of 1.
        if (pnow - pw[0] > 200) { pw[0] = pnow; pw[1] = 0; }
        pw[1]++;
        // A second or later click inside the same window skips the greeting, relationship credit
        // and memory entirely and goes to the pester response.
        if (pw[1] >= 2) { onPlayerPester(player, pw[1]); return; }
        Relationship rel = socialNetwork.getOrCreate(player.method_5667());

        // Computed before noteContact updates the last-contact tick below. Reversing these steps
        // would make the gap always near zero, so recognition could never fire.
        boolean remembered = rel.getInteractionCount() > 0 && rel.getLastInteraction() > 0
                && pnow - rel.getLastInteraction() > RECOGNITION_GAP_TICKS && rel.getFamiliarity() > 0.2f;
        rel.onNeutralInteraction();
        rel.noteContact(pnow);
        needSystem.satisfy(NeedType.SOCIAL, 0.1f);
        skillSystem.practice(SkillType.SOCIAL);

        // Show curiosity
        villager.method_5942().method_6340(); // stop walking
        lookAtSustained(player, 70);

        // Greet: a recognition line for a familiar player returning after a long gap, else a plain greeting.
        boolean atNight = !villager.method_37908().method_8530();
        String greeting = remembered
                ? speech.generateRecognition(rel, personality, player.method_5477().getString(), atNight)
                : speech.generateGreeting(rel, personality, atNight);
        // Bubbles, the action-bar dossier and the tips need the server world. Off it, only the
        // relationship, need, skill and memory updates run.
        if (villager.method_37908() instanceof class_3218 sw) {
            com.example.startermod.villager.communication.SpeechBubbles.show(
                    sw, villager, greeting, 110, com.example.startermod.villager.communication.SpeechBubbles.Priority.SOCIAL);
            // Dossier on the action bar: who they are, how they feel, where you stand.
            com.example.startermod.villager.society.SocietySystem.SocialClass sc =
                    com.example.startermod.villager.society.SocietySystem.getInstance()
                            .getSocialClass(villager.method_5667());
            // Rulers get their title prefixed with the §6 colour code. Every other class shows its
            // title with the surrounding §7 grey.
            String title = sc.title;
            if (sc == com.example.startermod.villager.society.SocietySystem.SocialClass.RULER) {
                title = "§6" + title;
            }
            // Falls back to "calm" when no emotion dominates.
            String emo = emotionState.getDominantEmotion() != null
                    ? emotionState.getDominantEmotion().adjective() : "calm";
            String info = String.format("§7[%s] §8feeling %s §7· toward you: %s",
                    title, emo, dispositionWord(rel, player.method_5667()));
            // First-touch onboarding: a one-time chat tip.
            for (class_3222 p : sw.method_18456()) {
                if (p.method_5667().equals(player.method_5667())) {
                    p.method_7353(class_2561.method_43470(info), true);
                    // Set.add returns false once the UUID is present, so this tip shows once per
                    // player until resetSession.
                    if (FIRST_CONTACT_HINTED.add(player.method_5667())) {
                        p.method_7353(class_2561.method_43470(
                                "§e[Sapience] §7No shop here — these villagers have minds. "
                                        + "Type §f/villager §7to read this one, or §fsneak + gift "
                                        + "§7to befriend it."), false);
                    }
                    // The gift tip only shows once the player actually holds food.
                    if (player.method_6047().method_57826(net.minecraft.class_9334.field_50075)
                            && GIFT_HINTED.add(player.method_5667())) {
                        p.method_7353(class_2561.method_43470(
                                "§e[Sapience] §7Hold the food and §fsneak + right-click "
                                        + "§7to give it as a gift."), false);
                    }
                }
            }
            speech.showEmotionParticles(sw, villager, emotionState);
        }
        memoryBank.store(new Memory(MemoryType.SOCIAL, "player_interaction",
                villager.method_37908().method_8510(), villager.method_24515(),
                player.method_5667(), Emotion.TRUST, 0.3f));
    }

    /** A player is hammering the villager with plain interact clicks. */
    private void onPlayerPester(class_1657 player, long n) {
        // Unlike a normal click, pestering does nothing at all off the server world.
        if (!(villager.method_37908() instanceof class_3218 sw)) return;
        lookAtSustained(player, 25);
        // Clicks two and three get a terse bubble plus an info line. For hash 7, n=2 gives index 9
        // mod 3 = 0 ("Yes?") with the family summary, and n=3 gives index 1 ("Still here.") with
        // the history highlight. floorMod keeps the index non-negative for negative hashes.
        if (n <= 3) {
            String[] terse = {"Yes?", "Still here.", "Hm?"};
            com.example.startermod.villager.communication.SpeechBubbles.show(sw, villager,
                    terse[Math.floorMod(villager.method_5667().hashCode() + n, terse.length)],
                    50, com.example.startermod.villager.communication.SpeechBubbles.Priority.SOCIAL);
            if (n == 2) sendActionBar(player, familySummary());
            else if (n == 3) sendActionBar(player, historyHighlight());
            return;
        }
        // From the fourth click on, agreeable villagers (0.4 or more) only ask. Others refuse,
        // back off and lose a little standing.
        if (personality.getAgreeableness() >= 0.4f) {
            com.example.startermod.villager.communication.SpeechBubbles.show(sw, villager,
                    "Was there something you needed?", 55,
                    com.example.startermod.villager.communication.SpeechBubbles.Priority.SOCIAL);
        } else {
            com.example.startermod.villager.communication.SpeechBubbles.show(sw, villager,
                    "Enough. Leave me be.", 55,
                    com.example.startermod.villager.communication.SpeechBubbles.Priority.SOCIAL);
            sw.method_65096(net.minecraft.class_2398.field_11231,
                    villager.method_23317(), villager.method_23318() + 2.2, villager.method_23321(),
                    3, 0.3, 0.3, 0.3, 0.0);
            // Points from the player to the villager. The size check skips the retreat when both
            // stand at one spot, where no direction can be formed.
            class_243 away = villager.method_19538().method_1020(player.method_19538());
            if (away.method_1027() > 0.01) {
                // The direction is rescaled to 4 blocks, so the villager steps 4 blocks straight
                // away from the player.
                away = away.method_1029().method_1021(4.0);
                villager.method_5942().method_6337(
                        villager.method_23317() + away.field_1352, villager.method_23318(),
                        villager.method_23321() + away.field_1350, 0.6);
            }
            // Each refused click costs 0.01, so repeated pestering adds up.
            socialNetwork.getOrCreate(player.method_5667()).onNegativeInteraction(0.01f);
        }
    }

    /** Family in plain words for the 2nd click. */
    private String familySummary() {
        // Each name is null unless the relative is currently loaded in the server world as a
        // villager with a name. Relatives who are away simply drop out of the summary.
        String pa = familyName(familySystem.getParentA());
        String pb = familyName(familySystem.getParentB());
        String partner = familyName(familySystem.getPartnerId());
        int kids = familySystem.getChildren().size();
        List<String> parts = new ArrayList<>();
        // With parents named Ann and Bo and two children, the result is "<name> · child of Ann and
        // Bo · 2 children.". A known but unloaded partner still yields "married" through the UUID
        // check.
        if (pa != null && pb != null) parts.add("child of " + pa + " and " + pb);
        else if (pa != null || pb != null) parts.add("child of " + (pa != null ? pa : pb));
        if (partner != null) parts.add("married to " + partner);
        else if (familySystem.getPartnerId() != null) parts.add("married");
        if (kids > 0) parts.add(kids == 1 ? "1 child" : kids + " children");
        String tone = bloodlineTone();
        // The bloodline tone is inserted at index 0, so it always leads the list.
        if (tone != null) parts.add(0, tone);
        if (parts.isEmpty()) return "§7" + selfName() + " has no kin you can see here.";
        return "§7" + selfName() + " · " + String.join(" · ", parts) + ".";
    }

    /** Plain-words bloodline tone for the family summary. Null when gene colors are off. */
    private String bloodlineTone() {
        // Warmth above 0.66 reads warm and below 0.34 reads cool. A warmth of 0.5 adds nothing,
        // and only the vigor names "hardy" and "frail" add a phrase.
        if (!SapienceConfig.get().enableGeneColors) return null;
        com.example.startermod.villager.genetics.Genome g = getGenome();
        float w = g.warmth();
        String base = g.hueName() + "-toned";
        if (w > 0.66f) base += ", runs warm and lively";
        else if (w < 0.34f) base += ", runs cool and steady";
        String vn = g.vigorName();
        if (vn.equals("hardy")) base += "; hardy of frame";
        else if (vn.equals("frail")) base += "; frail of frame";
        return base;
    }

    private String familyName(java.util.UUID id) {
        if (id == null || !(villager.method_37908() instanceof class_3218 sw)) return null;
        // Returns null when the UUID does not resolve to a villager with a name in this world.
        net.minecraft.class_1297 e = sw.method_14190(id);
        return (e instanceof class_1646 lv && lv.method_5797() != null)
                ? lv.method_5797().getString() : null;
    }

    /** The biggest Chronicle moment in this villager's own story, as one line. */
    private String historyHighlight() {
        java.util.List<com.example.startermod.villager.village.Chronicle.ChronicleEntry> story =
                com.example.startermod.villager.village.Chronicle.forVillager(villager.method_5667(), 8);
        if (story.isEmpty()) return "§7" + selfName() + " has lived a quiet life so far.";
        // Starts from the last entry, and the >= comparison lets later entries win ties. For
        // valences 0.4, -0.6, 0.6 the -0.6 replaces the starting 0.6, then the final 0.6 wins
        // back, so the last equal-strength entry is chosen.
        com.example.startermod.villager.village.Chronicle.ChronicleEntry best = story.get(story.size() - 1);
        for (var e : story) if (Math.abs(e.valence()) >= Math.abs(best.valence())) best = e;
        return "§7" + best.render();
    }

    /**
     * Grievance-resolution ritual. When the villager holds a grudge against this player (or a recorded
     * betrayal), the attempt is read as an APOLOGY: the villager weighs it against its
     * agreeableness and current grudge. Accepted → cathartic release of the grudge, warm the bond,
     * repair trust. Refused → defiance (anger spike, no repair). Either way a cooldown follows.
     * No grievance → falls through to a normal interaction.
     */
    public void onPlayerApology(class_1657 player) {
        java.util.UUID id = player.method_5667();
        Relationship rel = socialNetwork.getOrCreate(id);
        float grudge = psychologySystem.getGrudge(id);
        // The same 0.12 threshold plus betrayal check is repeated in onSneakInteract. Changing one
        // without the other would route players differently.
        boolean hasGrievance = grudge > 0.12f || rel.wasBetrayed();
        if (!hasGrievance) { onPlayerInteract(player); return; }

        long now = villager.method_37908().method_8510();
        // The cooldown is only stamped after this check passes, so attempts made during the
        // cooldown do not extend it.
        if (now - lastApologyTick < 1200L) { // 60s between attempts
            sendActionBar(player, "§7" + selfName() + " isn't ready to hear it yet.");
            return;
        }
        lastApologyTick = now;
        villager.method_5942().method_6340();
        lookAtSustained(player, 40);

        float agree = personality.getAgreeableness();
        boolean accepts = apologyAccepted(agree, grudge);
        if (accepts) {
            psychologySystem.catharticRelease(id);
            // An agreeableness above 0.6 applies the release twice, clearing more of the grudge in
            // one accepted apology.
            if (agree > 0.6f) psychologySystem.catharticRelease(id); // very agreeable: a second release
            rel.onPositiveInteraction(0.1f);
            emotionState.trigger(Emotion.TRUST, 0.15f);
            if (com.example.startermod.config.SapienceConfig.get().enableSpeech)
                speech.say(villager, "...alright. Let's put it behind us.", emotionState);
            if (villager.method_37908() instanceof class_3218 sw) {
                sw.method_65096(net.minecraft.class_2398.field_11201,
                        villager.method_23317(), villager.method_23318() + 2.2,
                        villager.method_23321(), 5, 0.3, 0.2, 0.3, 0.0);
            }
            sendActionBar(player, "§a" + selfName() + " accepts your apology.");
        } else {
            emotionState.trigger(Emotion.ANGER, 0.1f);
            if (com.example.startermod.config.SapienceConfig.get().enableSpeech)
                speech.say(villager, "Words are cheap. I haven't forgotten.", emotionState);
            sendActionBar(player, "§c" + selfName() + " refuses your apology.");
        }
        // Sent only to a server-side player when interaction analysis is enabled. It carries the
        // same agreeableness and grudge values that decided the outcome.
        if (com.example.startermod.config.SapienceConfig.get().showInteractionAnalysis
                && player instanceof class_3222 sp) {
            sp.method_7353(class_2561.method_43470(apologyBreakdownLine(agree, grudge, accepts)), false);
        }
    }

    private void sendActionBar(class_1657 player, String msg) {
        // Sends with the overlay flag set to true to the matching player only. Off the server
        // world nothing is sent.
        if (villager.method_37908() instanceof class_3218 sw) {
            for (class_3222 p : sw.method_18456()) {
                if (p.method_5667().equals(player.method_5667())) {
                    p.method_7353(class_2561.method_43470(msg), true);
                }
            }
        }
    }
    /** True while this villager has chosen to walk beside a player. */
    public boolean isFollowing() { return followingPlayer != null; }

    /**
     * Sneak + empty-hand right-click. Resolution order:
     *  1. Already following you → part ways.
     *  2. Not following anyone and follow-eligible (enough trust) → they walk with you,
     *     unless conditions give them a reason to decline.
     *  3. Grievance/betrayal on record → routes to the APOLOGY ritual.
     *  4. Otherwise → a curious neutral inspect, plus a nudge when they don't trust you enough.
     */
    public void onSneakInteract(class_1657 player) {
        java.util.UUID id = player.method_5667();
        // Checked first, so a follower's own sneak-click always ends the outing, even if a grudge
        // exists.
        if (isFollowing() && id.equals(followingPlayer)) {
            stopFollowing(player, "you parted ways");
            return;
        }
        Relationship rel = socialNetwork.getOrCreate(id);
        float disp = rel.getOverallDisposition();
        float grudge = psychologySystem.getGrudge(id);
        // This branch is only taken when following is enabled, the villager follows no one, and
        // the relationship passes the follow gate. A villager already with someone else falls to
        // the grievance or plain-interact branches.
        if (!isFollowing() && com.example.startermod.config.SapienceConfig.get().enableFollowing
                && eligibleToFollow(disp, grudge)) {
            String no = reasonToDecline();
            if (no == null) {
                startFollowing(player);
            } else {
                villager.method_5942().method_6340();
                lookAtSustained(player, 30);
                if (com.example.startermod.config.SapienceConfig.get().enableSpeech)
                    speech.say(villager, no, emotionState);
                sendActionBar(player, "§7" + selfName() + " won't come along right now.");
            }
        } else if (grudge > 0.12f || rel.wasBetrayed()) {
            onPlayerApology(player); // repair first
        } else {
            onPlayerInteract(player); // curious neutral inspect
            if (com.example.startermod.config.SapienceConfig.get().enableFollowing
                    && disp <= 0.55f) {
                sendActionBar(player, "§7" + selfName() + " doesn't trust you enough to come along. "
                        + "§8(earn it — gifts, kindness, time)");
            }
        }
    }

    /** Null if they can walk with you right now; otherwise a short in-character reason. */
    private String reasonToDecline() {
        // The day tick is reduced modulo 24000. "Dark" is strictly between 12200 and 23000, the
        // same window executeFollowPlayer uses to send cautious villagers home.
        long tod = villager.method_37908().method_8532() % 24000L;
        boolean dark = tod > 12200L && tod < 23000L;
        // Checks run in order and the first match wins. A timid villager at night cites the hour
        // even if it is also tired.
        if (dark && personality.getBravery() < 0.55f) return "It's too late to go wandering — ask me come morning.";
        if (!combatSystem.detectThreats().isEmpty() && personality.getBravery() < 0.5f)
            return "It's not safe to leave just now.";
        if (needSystem.getSatisfaction(NeedType.REST) < 0.3f) return "I'm worn out — another time.";
        return null;
    }

    private void startFollowing(class_1657 p) {
        followingPlayer = p.method_5667();
        followStartTick = villager.method_37908().method_8510();
        // Starting the remark timer at the outing start delays the first trail remark by 500
        // ticks.
        lastFollowRemarkTick = followStartTick;
        villager.method_5942().method_6340();
        emotionState.trigger(Emotion.JOY, 0.15f);
        // Extraversion above 0.6 takes priority over low bravery when choosing the reply.
        String yes = personality.getExtraversion() > 0.6f ? "Of course — lead the way!"
                : (personality.getBravery() < 0.4f ? "...alright. Not too far, and not for too long."
                : "I'll walk with you a while.");
        if (com.example.startermod.config.SapienceConfig.get().enableSpeech)
            speech.say(villager, yes, emotionState);
        sendActionBar(p, "§a" + selfName() + " agrees to come along for a while. "
                + "§7(sneak + empty hand to part ways)");
    }

    private void stopFollowing(class_1657 p, String reason) {
        // The gift and the parting message only happen when an outing was really active and a
        // player is known.
        boolean was = followingPlayer != null;
        followingPlayer = null;
        villager.method_5942().method_6340();
        if (currentGoal != null && currentGoal.getType() == Goal.Type.FOLLOW_PLAYER) currentGoal = null;
        if (p != null && was) {
            offerPartingGift(p);
            sendActionBar(p, "§7" + selfName() + " parts ways. §8(" + reason + ")");
        }
    }

    private float executeFollowPlayer() {
        class_1657 p = followingPlayer != null
                ? villager.method_37908().method_18470(followingPlayer) : null;
        // Losing the player this way clears the follow target directly, with no parting gift, no
        // message and no goal reset.
        if (p == null || !p.method_5805() || p.method_7325()
                || p.method_37908() != villager.method_37908()) {
            followingPlayer = null; // lost them
            return 0.3f;
        }
        long now = villager.method_37908().method_8510();
        double dist = villager.method_5739(p);

        // More than 40 blocks apart ends the outing through stopFollowing, which can still leave a
        // gift behind.
        if (dist > 40) { stopFollowing(p, "lost you in the distance"); return 0.3f; }

        // Cautious villagers head home at nightfall unless they are loyal to the player.
        long tod = now % 24000L;
        boolean dark = tod > 12200L && tod < 23000L;
        // Only cautious villagers (bravery below 0.55) turn back at dark, and a loyalty of 0.7 or
        // more to this player keeps them out.
        if (dark && personality.getBravery() < 0.55f
                && psychologySystem.getLoyalty(p.method_5667()) < 0.7f) {
            sayFollow("It's getting dark — I should head home.");
            stopFollowing(p, "nightfall");
            return 0.3f;
        }

        // Homebody radius — past it, they turn back no matter how much they like you.
        class_2338 home = memoryBank.recallLocation("home");
        if (home != null) {
            // With bravery 0.5 and sociability 0.5 the radius is 60+40+20 = 120 blocks. The
            // squared distance from home is compared against 14400, which avoids a square root.
            double comfort = 60.0f + personality.getBravery() * 80.0f
                    + personality.getSociability() * 40.0f;
            if (home.method_10262(villager.method_24515()) > comfort * comfort) {
                sayFollow("I've wandered far enough from home — take care.");
                stopFollowing(p, "too far from home");
                return 0.3f;
            }
        }

        // Outings end — how long depends on sociability and loyalty.
        long patience = 1800L + (long) (personality.getSociability() * 4800f)
                + (long) (psychologySystem.getLoyalty(p.method_5667()) * 3600f);
        if (now - followStartTick > patience) {
            sayFollow("I've enjoyed this, but I've my own day to get back to.");
            stopFollowing(p, "had their fill");
            return 0.3f;
        }

        // Closing in: faster when far, easing up alongside, sprinting when they do.
        if (dist > 3.2) {
            // At 8 blocks the base speed is 1.05. If the player sprints and the gap exceeds 5
            // blocks, it becomes 1.25, never above 1.6.
            double speed = dist > 12 ? 1.45 : dist > 6 ? 1.05 : 0.75;
            if (p.method_5624() && dist > 5) speed = Math.min(1.6, speed + 0.2);
            // A new path is set when the current one has finished or on every fifth tick, so the
            // target tracks a moving player without repathing every tick.
            if (villager.method_5942().method_6357() || now % 5 == 0) { // keep the path fresh
                class_243 beside = besidePoint(p);
                villager.method_5942().method_6337(beside.field_1352, beside.field_1351, beside.field_1350, speed);
            }
        } else {
            // Within 3.2 blocks the villager stops and only turns its head toward the player.
            villager.method_5942().method_6340(); // beside you, at ease
            villager.method_5988().method_6226(p, 30.0f, 30.0f);
        }

        // Now and then, a remark from the trail.
        if (now - lastFollowRemarkTick > 500L && com.example.startermod.config.SapienceConfig.get().enableSpeech) {
            lastFollowRemarkTick = now;
            speech.say(villager, followRemark(dark), emotionState);
        }

        // Walking together is nice while it lasts.
        needSystem.satisfy(NeedType.SOCIAL, 0.004f);
        // Returns 0.0 while the outing continues and 0.3 on every exit path above.
        return 0.0f;
    }

    /** A side-placed position near the player that isn't standing in their face. */
    private class_243 besidePoint(class_1657 p) {
        double yaw = Math.toRadians(p.method_36454());
        // The (cos, sin) pair of the player's yaw gives the sideways axis. Moving along it places
        // the villager 2.3 blocks to one side rather than ahead or behind.
        double sx = Math.cos(yaw), sz = Math.sin(yaw); // perpendicular to the player's facing
        // The side comes from the UUID hash parity, so a given villager always takes the same side
        // of the player.
        double side = ((villager.method_5667().hashCode() & 1) == 0) ? 1.0 : -1.0;
        return p.method_19538().method_1031(sx * 2.3 * side, 0.0, sz * 2.3 * side);
    }

    private void sayFollow(String line) {
        if (com.example.startermod.config.SapienceConfig.get().enableSpeech)
            speech.say(villager, line, emotionState);
    }

    private String followRemark(boolean dark) {
        String[] lines = dark
                ? new String[]{"We shouldn't stay out too long.", "Getting dark out here."}
                : new String[]{"Where are we headed?", "Good to stretch my legs.", "Nice enough day for it.", "Lead on, then."};
        // The index depends only on the villager and the outing's start tick. For one outing it is
        // fixed, so every remark in that outing uses the same line.
        return lines[Math.floorMod(villager.method_5667().hashCode() + (int) (followStartTick / 500L), lines.length)];
    }

    /** A small parting gift from surplus food or building blocks, at most once per 6000 ticks. */
    private void offerPartingGift(class_1657 p) {
        long now = villager.method_37908().method_8510();
        // Skips when too soon or off the server world. The cooldown is stamped only once something
        // is actually given.
        if (now - lastGiftToPlayerTick < 6000L) return;
        if (!(villager.method_37908() instanceof class_3218 sw)) return;
        class_1799 give = class_1799.field_8037;
        if (inventory.countFood() > 6) {
            class_1799 food = inventory.getBestFood();
            // At least 6 food is kept back. With 8 food the gift is min(4, 2) = 2 of the best food
            // item, and with 20 food it is 4.
            if (!food.method_7960()) give = inventory.removeItem(food.method_7909(), Math.min(4, inventory.countFood() - 6));
        }
        // Building blocks are offered only when no food was given and more than 48 are held, and
        // then 8 of one kind.
        if (give.method_7960() && inventory.countBuildingBlocks() > 48) {
            class_1799 block = inventory.getAnyBuildingBlock();
            if (!block.method_7960()) give = inventory.removeItem(block.method_7909(), 8);
        }
        if (give.method_7960()) return;
        lastGiftToPlayerTick = now;
        villager.method_6104(class_1268.field_5808);
        class_1542 drop = new class_1542(sw, villager.method_23317(), villager.method_23318() + 0.5,
                villager.method_23321(), give);
        // The drop spawns half a block above the villager's position, with a 10 passed to
        // method_6982 before it is added to the world.
        drop.method_6982(10);
        sw.method_8649(drop);
        if (com.example.startermod.config.SapienceConfig.get().enableSpeech)
            speech.say(villager, "Here — something for the road.", emotionState);
        sendActionBar(p, "§a" + selfName() + " leaves you "
                + give.method_7947() + "× " + give.method_7964().getString() + ".");
    }

}
