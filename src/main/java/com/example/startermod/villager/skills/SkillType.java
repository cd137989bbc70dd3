package com.example.startermod.villager.skills;

/** Trades a villager gets better at by practice. */
public enum SkillType {
    BUILDING("Builder", "builder"),
    COMBAT("Warrior", "fighter"),
    COOKING("Cook", "cook"),
    CRAFTING("Artisan", "craftsman"),
    FARMING("Farmer", "farmer"),
    FISHING("Angler", "fisher"),
    MINING("Miner", "miner"),
    SOCIAL("Diplomat", "talker"),
    TRADING("Merchant", "trader"),
    WOODCUTTING("Woodcutter", "lumberjack");

    private final String agentNoun;
    private final String displayName;

    SkillType(String agentNoun, String displayName) {
        this.agentNoun = agentNoun;
        this.displayName = displayName;
    }

    /** Capitalised title noun, as in "the Master Farmer". */
    public String getAgentNoun() {
        return agentNoun;
    }

    /** Lower-case practitioner word, as in "a skilled farmer". */
    public String getDisplayName() {
        return displayName;
    }
}
