// Stand-in for Minecraft's CommandSource (net.minecraft.command.CommandSource), only what the mod calls.
package net.minecraft;

public interface class_2172 {
    /** hasPermissionLevel */
    boolean method_9259(int level);
}
