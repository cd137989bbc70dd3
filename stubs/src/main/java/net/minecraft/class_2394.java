// Stand-in for Minecraft's ParticleEffect (net.minecraft.particle.ParticleEffect): a particle the world can show.
package net.minecraft;

public interface class_2394 {
}
