// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The position of a 16x16 chunk column. */
public record ChunkPos(int x, int z) {
    /** The chunk containing {@code pos}. */
    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The larger of the x and z distances in chunks. */
    public int getChessboardDistance(ChunkPos other) {
        return Math.max(Math.abs(x - other.x), Math.abs(z - other.z));
    }
}
