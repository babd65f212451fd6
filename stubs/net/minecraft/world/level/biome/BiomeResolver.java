// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeResolver: only what the mod uses.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Answers the biome of a quart cell (block coordinates shifted right by 2). */
@FunctionalInterface
public interface BiomeResolver {
    /** The biome at the given quart coordinates. */
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
}
