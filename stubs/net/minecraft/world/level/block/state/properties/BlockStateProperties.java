// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties: only what the mod uses.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** The shared block state properties. */
public final class BlockStateProperties {
    /** Any of the six faces. */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    /** One of the four horizontal faces. */
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    /** The face a grindstone hangs from. */
    public static final EnumProperty<AttachFace> ATTACH_FACE = EnumProperty.create("face", AttachFace.class);
    /** The half of a bed. */
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);
    /** Whether a lectern holds a book. */
    public static final BooleanProperty HAS_BOOK = BooleanProperty.create("has_book");

    private BlockStateProperties() {
    }
}
