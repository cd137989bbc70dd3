// Stand-in for Minecraft's PlayerEntity (net.minecraft.entity.player.PlayerEntity), only what the mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A player: profile, abilities and a 36-slot inventory whose slot 0 is the main hand. */
public abstract class class_1657 extends class_1309 {
    private static final int MAX_STACK = 64;

    private final GameProfile profile;
    private final class_1656 abilities = new class_1656();
    private final class_1799[] inventory = new class_1799[36];

    protected class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.field_6097, world);
        this.profile = profile;
        setUuid(profile.getId());
        java.util.Arrays.fill(inventory, class_1799.field_8037);
    }

    /** getGameProfile */
    public GameProfile method_7334() {
        return profile;
    }

    /** getAbilities */
    public class_1656 method_31549() {
        return abilities;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    /** sendMessage: chat, or the action bar when {@code overlay}. */
    public abstract void method_7353(class_2561 message, boolean overlay);

    /** Creative players take no damage. */
    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        return !abilities.field_7477 && super.method_64397(world, source, amount);
    }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory[0] : super.method_6118(slot);
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) inventory[0] = stack;
        else super.method_5673(slot, stack);
    }

    /**
     * giveItemStack: fills stacks of the same item up to 64, then the first empty slot. The given
     * stack shrinks by what was taken; true when all of it was taken.
     */
    public boolean method_7270(class_1799 stack) {
        for (int i = 0; i < inventory.length && !stack.method_7960(); i++) {
            class_1799 slot = inventory[i];
            if (slot.method_7960() || !slot.method_31574(stack.method_7909()) || slot.method_7947() >= MAX_STACK) continue;
            int n = Math.min(MAX_STACK - slot.method_7947(), stack.method_7947());
            inventory[i] = slot.method_46651(slot.method_7947() + n);
            stack.method_7934(n);
        }
        for (int i = 0; i < inventory.length && !stack.method_7960(); i++) {
            if (!inventory[i].method_7960()) continue;
            inventory[i] = stack.method_7972();
            stack.method_7934(stack.method_7947());
        }
        return stack.method_7960();
    }

    /** The 36 inventory slots; slot 0 is the main hand. */
    public class_1799[] getInventory() {
        return inventory;
    }
}
