// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: only what the mod uses.
package net.minecraft.core.particles;

/** The particle types the mod shows. */
public final class ParticleTypes {
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType();

    private ParticleTypes() {
    }
}
