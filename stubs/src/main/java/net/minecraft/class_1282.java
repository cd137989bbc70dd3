// Stand-in for Minecraft's DamageSource (net.minecraft.entity.damage.DamageSource), only what the mod calls.
package net.minecraft;

public class class_1282 {
    private final String name;
    private final class_1297 attacker;

    public class_1282(String name, class_1297 attacker) {
        this.name = name;
        this.attacker = attacker;
    }

    /** getName: the damage type's message id, e.g. "player" or "mob". */
    public String method_5525() {
        return name;
    }

    /** getAttacker, or null for environmental damage. */
    public class_1297 method_5529() {
        return attacker;
    }
}
