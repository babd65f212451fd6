// Stand-in for Minecraft's net.minecraft.world.level.block.EntityBlock: only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block that carries a block entity; the level makes it when the block is placed. */
public interface EntityBlock {
    /** A new block entity for the block at {@code pos}. */
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
