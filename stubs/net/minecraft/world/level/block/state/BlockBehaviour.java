// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: only what the mod uses.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What a block does, as its states see it; blocks override the hooks. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** The shape entities collide with: a full cube, or nothing for blocks without collision. */
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.hasCollision ? Shapes.block() : Shapes.empty();
    }

    /** The fluid in the block: none by default. */
    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    /** The state turned by {@code rotation}: every direction-valued property turns with it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected BlockState rotate(BlockState state, Rotation rotation) {
        BlockState out = state;
        for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
            if (e.getValue() instanceof Direction d && e.getKey().getPossibleValues().contains(rotation.rotate(d))) {
                out = out.setValue((Property) e.getKey(), rotation.rotate(d));
            }
        }
        return out;
    }

    /** A right-click on the block with nothing used from the hand: nothing happens by default. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Called after the block was placed in the level in place of {@code oldState}. */
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** Called on the server after the block was removed or replaced. */
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    /** The settings a block is made with. */
    public static class Properties {
        boolean hasCollision = true;
        boolean replaceable;
        boolean isAir;
        ToIntFunction<BlockState> lightEmission = s -> 0;

        /** Default settings: a solid full cube. */
        public static Properties of() {
            return new Properties();
        }

        /** A copy of another block's settings, id excepted. */
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties from = block.properties;
            Properties p = new Properties();
            p.hasCollision = from.hasCollision;
            p.replaceable = from.replaceable;
            p.isAir = from.isAir;
            p.lightEmission = from.lightEmission;
            return p;
        }

        /** Entities pass through the block. */
        public Properties noCollision() {
            hasCollision = false;
            return this;
        }

        /** Placing a block here replaces this one. */
        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        /** The block is air. */
        public Properties air() {
            isAir = true;
            return this;
        }

        /** The light each state gives off (0-15). */
        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        /** The block's registry key (the stand-in names blocks by their registry entry). */
        public Properties setId(ResourceKey<Block> id) {
            return this;
        }
    }
}
