// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: only what the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Extra data that sits in one block, such as a chest's items. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;

    /**
     * A block entity of {@code type} for the block at {@code pos}; as in the game, it fails when the
     * type does not list the state's block among its valid blocks.
     */
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        if (!type.isValid(state)) {
            throw new IllegalStateException("Invalid block entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)
                    + " state at " + pos + ", got " + state);
        }
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    /** The type. */
    public BlockEntityType<?> getType() {
        return type;
    }

    /** Where the block entity sits. */
    public BlockPos getBlockPos() {
        return worldPosition;
    }

    /** The state of its block. */
    public BlockState getBlockState() {
        return blockState;
    }

    /** Follows a state change of its block (called by the level). */
    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    /** The level it is in, or null before it is placed. */
    public Level getLevel() {
        return level;
    }

    /** Puts it in a level (called by the level). */
    public void setLevel(Level level) {
        this.level = level;
    }

    /** Marks the data as changed; the stand-in saves every block entity with the level anyway. */
    public void setChanged() {
    }

    /** Writes the block entity's own data. */
    protected void saveAdditional(ValueOutput output) {
    }

    /** Reads the block entity's own data. */
    protected void loadAdditional(ValueInput input) {
    }

    /** Writes the data (without id and position, which the level keeps). */
    public final void saveWithoutMetadata(ValueOutput output) {
        saveAdditional(output);
    }

    /** Reads data written by {@link #saveWithoutMetadata}. */
    public final void loadWithComponents(ValueInput input) {
        loadAdditional(input);
    }
}
