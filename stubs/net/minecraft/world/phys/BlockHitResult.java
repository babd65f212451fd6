// Stand-in for Minecraft's net.minecraft.world.phys.BlockHitResult: only what the mod uses.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A click on a block face. */
public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;

    /** A hit at {@code location} on face {@code direction} of the block at {@code blockPos}. */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        super(location);
        this.direction = direction;
        this.blockPos = blockPos;
    }

    /** The block clicked. */
    public BlockPos getBlockPos() {
        return blockPos;
    }

    /** The face clicked. */
    public Direction getDirection() {
        return direction;
    }
}
