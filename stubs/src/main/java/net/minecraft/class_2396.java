// Stand-in for Minecraft's ParticleType (net.minecraft.particle.ParticleType): a kind of particle, known by its id.
package net.minecraft;

public class class_2396<T extends class_2394> {
    private final String id;

    class_2396(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
