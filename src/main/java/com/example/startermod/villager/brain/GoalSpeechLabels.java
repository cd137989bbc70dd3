package com.example.startermod.villager.brain;

import com.example.startermod.villager.goals.Goal;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Words for goal types, in three forms: a bare infinitive for spoken reasons ("I need to chop some
 * wood before I can build."), a short activity name for the weighing label ("weigh:farming vs
 * mining") and the state label shown while a goal is intended but nothing is being done yet
 * ("going to eat"). All lower case, never null; a type without its own word falls back to its
 * lower-cased name.
 */
public final class GoalSpeechLabels {

    private static final Map<Goal.Type, String> VERB = new EnumMap<>(Goal.Type.class);
    private static final Map<Goal.Type, String> ACTIVITY = new EnumMap<>(Goal.Type.class);

    static {
        VERB.put(Goal.Type.AVOID_ENEMY, "keep away from trouble");
        VERB.put(Goal.Type.BUILD, "build");
        VERB.put(Goal.Type.CARE_FOR_CHILD, "look after the little one");
        VERB.put(Goal.Type.CELEBRATE, "celebrate");
        VERB.put(Goal.Type.CHOP_WOOD, "chop some wood");
        VERB.put(Goal.Type.CONFRONT, "have words with someone");
        VERB.put(Goal.Type.CONSOLE, "comfort a friend");
        VERB.put(Goal.Type.COURT, "court someone");
        VERB.put(Goal.Type.CRAFT, "craft");
        VERB.put(Goal.Type.DEFEND_VILLAGE, "defend the village");
        VERB.put(Goal.Type.EAT, "eat");
        VERB.put(Goal.Type.EXPLORE, "explore");
        VERB.put(Goal.Type.FARM, "tend the fields");
        VERB.put(Goal.Type.FIGHT, "fight");
        VERB.put(Goal.Type.FIND_FOOD, "find food");
        VERB.put(Goal.Type.FLEE_DANGER, "get away from danger");
        VERB.put(Goal.Type.FOLLOW_PLAYER, "walk with a friend");
        VERB.put(Goal.Type.GATHER_RESOURCES, "gather supplies");
        VERB.put(Goal.Type.GO_HOME, "go home");
        VERB.put(Goal.Type.HELP_FRIEND, "help a friend");
        VERB.put(Goal.Type.INVESTIGATE, "see what happened");
        VERB.put(Goal.Type.LEARN_SKILL, "practise a skill");
        VERB.put(Goal.Type.MARRY, "marry");
        VERB.put(Goal.Type.MINE, "mine some stone");
        VERB.put(Goal.Type.MOURN, "mourn");
        VERB.put(Goal.Type.PATROL, "patrol");
        VERB.put(Goal.Type.PICK_UP_ITEMS, "pick things up");
        VERB.put(Goal.Type.RELAX, "rest a while");
        VERB.put(Goal.Type.SEEK_HELP, "find help");
        VERB.put(Goal.Type.SEEK_REVENGE, "settle a score");
        VERB.put(Goal.Type.SEEK_SHELTER, "find shelter");
        VERB.put(Goal.Type.SLEEP, "sleep");
        VERB.put(Goal.Type.SOCIALIZE, "visit a neighbour");
        VERB.put(Goal.Type.STORE_ITEMS, "store things away");
        VERB.put(Goal.Type.TRADE, "trade");
        VERB.put(Goal.Type.WANDER, "wander about");
        VERB.put(Goal.Type.WORK, "get to work");

        ACTIVITY.put(Goal.Type.BUILD, "building");
        ACTIVITY.put(Goal.Type.CHOP_WOOD, "woodcutting");
        ACTIVITY.put(Goal.Type.CRAFT, "crafting");
        ACTIVITY.put(Goal.Type.EXPLORE, "exploring");
        ACTIVITY.put(Goal.Type.FARM, "farming");
        ACTIVITY.put(Goal.Type.GATHER_RESOURCES, "gathering");
        ACTIVITY.put(Goal.Type.MINE, "mining");
        ACTIVITY.put(Goal.Type.PATROL, "patrolling");
        ACTIVITY.put(Goal.Type.RELAX, "resting");
        ACTIVITY.put(Goal.Type.SOCIALIZE, "socializing");
        ACTIVITY.put(Goal.Type.TRADE, "trading");
        ACTIVITY.put(Goal.Type.WANDER, "wandering");
        ACTIVITY.put(Goal.Type.WORK, "working");
    }

    private GoalSpeechLabels() {}

    /** Bare infinitive phrase: "chop some wood", "build". */
    public static String goalVerb(Goal.Type t) {
        String v = VERB.get(t);
        return v != null ? v : plain(t);
    }

    /** Short activity name for the "weigh:A vs B" state. */
    public static String weighLabel(Goal.Type t) {
        String a = ACTIVITY.get(t);
        return a != null ? a : plain(t);
    }

    /** State label for a goal that is intended but not yet under way: "going to " + verb. */
    public static String intentLabel(Goal.Type t) {
        return "going to " + goalVerb(t);
    }

    private static String plain(Goal.Type t) {
        return t.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}
