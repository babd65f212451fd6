// Stand-in for Minecraft's net.minecraft.world.entity.decoration.Painting: only what the mod uses.
// Stand-in shape: a painting has no motif.
package net.minecraft.world.entity.decoration;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;

/** A painting on a wall. */
public class Painting extends HangingEntity {

    public Painting(EntityType<? extends Painting> type, Level level) {
        super(type, level);
    }

    private Painting(Level level, BlockPos pos, Direction direction) {
        super(EntityTypes.PAINTING, level, pos, direction);
    }

    /** A painting in cell {@code pos} facing {@code direction}, if there is a wall behind it; not yet added. */
    public static Optional<Painting> create(Level level, BlockPos pos, Direction direction) {
        Painting painting = new Painting(level, pos, direction);
        return painting.survives() ? Optional.of(painting) : Optional.empty();
    }
}
