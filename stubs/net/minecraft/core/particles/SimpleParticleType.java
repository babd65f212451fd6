// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: only what the mod uses.
package net.minecraft.core.particles;

/** A particle with no options. */
public final class SimpleParticleType implements ParticleOptions {
}
