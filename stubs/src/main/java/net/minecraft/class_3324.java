// Stand-in for Minecraft's PlayerManager (net.minecraft.server.PlayerManager), only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    /** getPlayerList */
    public List<class_3222> method_14571() {
        return players;
    }
}
