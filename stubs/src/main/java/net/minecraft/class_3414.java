// Stand-in for Minecraft's SoundEvent (net.minecraft.sound.SoundEvent), only what the mod calls.
package net.minecraft;

/** A sound, known by its id (e.g. "entity.villager.yes"). */
public final class class_3414 {
    private final String id;

    public class_3414(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
