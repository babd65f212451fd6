// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A loaded chunk; the level keeps the blocks, so a chunk is only its position. */
public class LevelChunk {
    private final ChunkPos pos;

    /** The chunk at {@code pos}. */
    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
    }

    /** The chunk's position. */
    public ChunkPos getPos() {
        return pos;
    }
}
