// Stand-in for Minecraft's net.minecraft.world.entity.decoration.HangingEntity: only what the mod uses.
package net.minecraft.world.entity.decoration;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An entity hung on the face of a block: it fills the cell {@code pos} and faces {@code direction}. */
public abstract class HangingEntity extends Entity {
    /** How far the entity's centre sits from its cell's centre, toward the wall. */
    private static final double WALL_OFFSET = 0.46875;
    private static final Codec<Direction> FACING_CODEC = Codec.STRING.xmap(
            name -> Direction.valueOf(name.toUpperCase(Locale.ROOT)), Direction::getSerializedName);

    protected BlockPos pos = BlockPos.ZERO;
    protected Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos, Direction direction) {
        this(type, level);
        this.pos = pos;
        setDirection(direction);
    }

    /** Faces {@code direction} and moves flat against the wall behind the cell. */
    protected void setDirection(Direction direction) {
        this.direction = direction;
        snapTo(pos.getX() + 0.5 - direction.getStepX() * WALL_OFFSET, pos.getY(),
                pos.getZ() + 0.5 - direction.getStepZ() * WALL_OFFSET, direction.toYRot(), 0.0F);
    }

    @Override
    public Direction getDirection() {
        return direction;
    }

    /** Whether the block behind it is there to hang on. */
    public boolean survives() {
        return !level().getBlockState(pos.relative(direction.getOpposite())).isAir();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("block_pos", BlockPos.CODEC, pos);
        output.store("Facing", FACING_CODEC, direction);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        pos = input.read("block_pos", BlockPos.CODEC).orElse(pos);
        setDirection(input.read("Facing", FACING_CODEC).orElse(direction));
    }
}
