// Stand-in for Minecraft's DataComponentTypes (net.minecraft.component.DataComponentTypes), only what the mod calls.
package net.minecraft;

public final class class_9334 {
    private class_9334() {}

    /** FOOD: what eating the item restores. */
    public static final class_9331<class_4174> field_50075 = new class_9331<>("food");
}
