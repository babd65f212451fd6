// Stand-in for Minecraft's net.minecraft.world.level.block.EndRodBlock: only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A thin glowing rod pointing any way. */
public class EndRodBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    /** A rod pointing up. */
    public EndRodBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return switch (state.getValue(FACING)) {
            case UP, DOWN -> Shapes.box(0.375, 0, 0.375, 0.625, 1, 0.625);
            case NORTH, SOUTH -> Shapes.box(0.375, 0.375, 0, 0.625, 0.625, 1);
            case WEST, EAST -> Shapes.box(0, 0.375, 0.375, 1, 0.625, 0.625);
        };
    }
}
