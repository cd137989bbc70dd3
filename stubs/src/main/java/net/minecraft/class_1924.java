// Stand-in for Minecraft's EntityView (net.minecraft.world.EntityView), only what the mod calls.
package net.minecraft;

import java.util.List;

public interface class_1924 {
    /** getPlayers */
    List<? extends class_1657> method_18456();
}
