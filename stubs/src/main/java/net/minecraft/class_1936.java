// Stand-in for Minecraft's WorldAccess (net.minecraft.world.WorldAccess), only what the mod calls.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public interface class_1936 extends class_1924, class_4538, class_1945 {
    /** playSound at a block */
    void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch);

    /** getServer */
    MinecraftServer method_8503();
}
