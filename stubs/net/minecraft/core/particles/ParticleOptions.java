// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: only what the mod uses.
package net.minecraft.core.particles;

/** What a particle looks like; particles are inert here. */
public interface ParticleOptions {
}
