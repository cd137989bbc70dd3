// Stand-in for Minecraft's AbstractServerCommandSource (net.minecraft.server.command.AbstractServerCommandSource), only what the mod calls.
package net.minecraft;

public interface class_8839<S extends class_8839<S>> extends class_2172 {
    /** hasPermissionLevel */
    @Override
    boolean method_9259(int level);
}
