// Stand-in for Minecraft's DamageSources (net.minecraft.entity.damage.DamageSources), only what the mod calls.
package net.minecraft;

public class class_8109 {
    /** playerAttack */
    public class_1282 method_48802(class_1657 attacker) {
        return new class_1282("player", attacker);
    }

    /** mobAttack */
    public class_1282 method_48812(class_1309 attacker) {
        return new class_1282("mob", attacker);
    }
}
