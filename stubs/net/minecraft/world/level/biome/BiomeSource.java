// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: only what the mod uses.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

/** Where the generator's biomes lie: one biome everywhere, as in a flat world. */
public final class BiomeSource {
    private final Holder<Biome> biome;

    /** A source with {@code biome} everywhere. */
    public BiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    /** A resolver of this source's biomes. */
    public BiomeResolver createUncachedResolver(RandomState randomState) {
        return (x, y, z) -> biome;
    }
}
