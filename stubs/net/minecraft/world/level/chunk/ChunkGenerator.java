// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The flat plains world: grass at y=63, dirt at 60..62, stone below; air above. A stretch of
 * deep water for ships lies over x 64..127, z -32..31: water at y=58..63 over dirt at 55..57.
 */
public class ChunkGenerator {
    /** The top layer of the ground. */
    public static final int SURFACE_Y = 63;
    private static final int WATER_MIN_X = 64;
    private static final int WATER_MAX_X = 127;
    private static final int WATER_MIN_Z = -32;
    private static final int WATER_MAX_Z = 31;
    private static final int WATER_BOTTOM_Y = 58;

    private final BiomeSource biomeSource =
            new BiomeSource(new Holder.Reference<>(Biomes.PLAINS, new Biome()));

    /** The biomes: plains everywhere. */
    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The generated height of a column: one above the highest block that counts for {@code type}. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState randomState) {
        for (int y = SURFACE_Y; y >= heights.getMinY(); y--) {
            if (type.isOpaque().test(stateAt(x, y, z))) return y + 1;
        }
        return heights.getMinY();
    }

    /** Stand-in helper: the generated block at a position, before any change. */
    public BlockState stateAt(int x, int y, int z) {
        if (y > SURFACE_Y) return Blocks.AIR.defaultBlockState();
        boolean water = x >= WATER_MIN_X && x <= WATER_MAX_X && z >= WATER_MIN_Z && z <= WATER_MAX_Z;
        if (water) {
            if (y >= WATER_BOTTOM_Y) return Blocks.WATER.defaultBlockState();
            return y >= WATER_BOTTOM_Y - 3 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
        }
        if (y == SURFACE_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return y >= SURFACE_Y - 3 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }
}
