// Stand-in for Minecraft's FoodComponent (net.minecraft.component.type.FoodComponent), only what the mod calls.
package net.minecraft;

/** @param comp_2491 nutrition: the hunger points a meal restores */
public record class_4174(int comp_2491) {
}
