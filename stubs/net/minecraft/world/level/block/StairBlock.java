// Stand-in for Minecraft's net.minecraft.world.level.block.StairBlock: only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A stair; {@link #FACING} is the side of the high step. Collides as a full block here. */
public class StairBlock extends HorizontalDirectionalBlock {
    /** A stair facing north. */
    public StairBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
