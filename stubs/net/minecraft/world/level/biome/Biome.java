// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: only what the mod uses.
package net.minecraft.world.level.biome;

/** A biome; known by its key (see {@link Biomes}). */
public final class Biome {
}
