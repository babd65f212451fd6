// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only what the mod uses.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One interned combination of a block and its property values: compare states with {@code ==}. */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    /** Made only by the block's {@link StateDefinition}. */
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    /** The block. */
    public Block getBlock() {
        return owner;
    }

    /** Whether this is a state of {@code block}. */
    public boolean is(Block block) {
        return owner == block;
    }

    /** Whether the block is in {@code tag}. */
    public boolean is(TagKey<Block> tag) {
        return tag.contains(BuiltInRegistries.BLOCK.getKey(owner));
    }

    /** Whether the block is in {@code tag} and the state passes {@code predicate}. */
    public boolean is(TagKey<Block> tag, Predicate<BlockState> predicate) {
        return is(tag) && predicate.test(this);
    }

    /** Whether this is air. */
    public boolean isAir() {
        return owner.properties.isAir;
    }

    /** Whether placing a block here replaces this one (air, water...). */
    public boolean canBeReplaced() {
        return owner.properties.replaceable;
    }

    /** Whether the block is solid ground: it has a collision shape. */
    public boolean isSolid() {
        return !owner.getCollisionShape(this, null, BlockPos.ZERO).isEmpty();
    }

    /** The fluid in the block. */
    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    /** The light the block gives off (0-15). */
    public int getLightEmission() {
        return owner.properties.lightEmission.applyAsInt(this);
    }

    /** The shape entities collide with. */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.getCollisionShape(this, level, pos);
    }

    /** Whether the collision shape covers the whole {@code face} of the block. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        VoxelShape shape = getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        AABB b = shape.bounds();
        boolean coversX = b.minX <= 0 && b.maxX >= 1, coversY = b.minY <= 0 && b.maxY >= 1, coversZ = b.minZ <= 0 && b.maxZ >= 1;
        return switch (face) {
            case UP -> b.maxY >= 1 && coversX && coversZ;
            case DOWN -> b.minY <= 0 && coversX && coversZ;
            case NORTH -> b.minZ <= 0 && coversX && coversY;
            case SOUTH -> b.maxZ >= 1 && coversX && coversY;
            case WEST -> b.minX <= 0 && coversY && coversZ;
            case EAST -> b.maxX >= 1 && coversY && coversZ;
        };
    }

    /** The value of {@code property}; fails when the block lacks it. */
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    /** The interned state with {@code property} set to {@code value}. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner
                    + ", it is not an allowed value");
        }
        if (values.get(property).equals(value)) return this;
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return owner.getStateDefinition().getState(changed);
    }

    /** The property values, in the block's order. */
    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    /** The state turned by {@code rotation}. */
    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    /** A player's right-click on the block with an empty hand. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    /** Runs the block's placement hook. */
    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    /** Runs the block's removal hook. */
    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    /** As in the game: {@code Block{minecraft:lectern}[facing=north,has_book=false]}. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        if (values.isEmpty()) return owner.toString();
        return owner + values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + ((Property) e.getKey()).getName((Comparable) e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }
}
