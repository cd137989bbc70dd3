// Stand-in for Minecraft's SimpleParticleType (net.minecraft.particle.SimpleParticleType): a particle type that is its own effect.
package net.minecraft;

public final class class_2400 extends class_2396<class_2400> implements class_2394 {
    class_2400(String id) { super(id); }
}
