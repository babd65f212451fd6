// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Something blocks can be read from. */
public interface BlockGetter extends LevelHeightAccessor {
    /** The block at {@code pos}. */
    BlockState getBlockState(BlockPos pos);

    /** The fluid at {@code pos}. */
    FluidState getFluidState(BlockPos pos);

    /** The block entity at {@code pos}, or null. */
    BlockEntity getBlockEntity(BlockPos pos);
}
