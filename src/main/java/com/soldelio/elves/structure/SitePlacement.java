package com.soldelio.elves.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

/**
 * A square building site: the local frame of a generator (x and z in {@code [0, size)}, y = 0 the
 * pad, the door on the local north face) turned by {@code rotation} onto the world box that
 * starts at {@code origin}. Every rotation keeps the box at {@code origin .. origin + size - 1}.
 */
public record SitePlacement(BlockPos origin, Rotation rotation, int size) {

    /**
     * The site whose door cell (local {@code size / 2, 0, 0}) stands on the clicked block, turned
     * so that {@code localFront} faces {@code front}. The pad is the layer above the click.
     */
    public static SitePlacement at(BlockPos clicked, Direction localFront, Direction front, int size) {
        Rotation turn = Rotation.NONE;
        for (Rotation r : Rotation.values()) {
            if (r.rotate(localFront) == front) turn = r;
        }
        BlockPos door = turn(turn, size, new BlockPos(size / 2, 0, 0));
        BlockPos origin = new BlockPos(clicked.getX() - door.getX(), clicked.getY() + 1, clicked.getZ() - door.getZ());
        return new SitePlacement(origin, turn, size);
    }

    /** The world position of a local position. */
    public BlockPos world(BlockPos local) {
        return origin.offset(turn(rotation, size, local));
    }

    /** The manifest turned onto the site: positions relative to the origin, states rotated. */
    public List<BlockPlacement> apply(List<BlockPlacement> manifest) {
        List<BlockPlacement> turned = new ArrayList<>(manifest.size());
        for (BlockPlacement p : manifest) {
            turned.add(new BlockPlacement(turn(rotation, size, p.pos()), p.state().rotate(rotation)));
        }
        return turned;
    }

    /**
     * The site's box from the pad up to {@code height}, grown by one cell on the door face so
     * that it holds the entrance lip: {min, max}.
     */
    public BlockPos[] entranceBounds(int height) {
        BlockPos min = origin;
        BlockPos max = origin.offset(size - 1, height, size - 1);
        Direction out = rotation.rotate(Direction.NORTH);
        // The door face is the low side for NORTH and WEST, the high side for SOUTH and EAST.
        if (out == Direction.NORTH || out == Direction.WEST) {
            min = min.relative(out);
        } else {
            max = max.relative(out);
        }
        return new BlockPos[]{min, max};
    }

    /** A local position turned within the square, as an offset from the origin. */
    private static BlockPos turn(Rotation rotation, int size, BlockPos p) {
        int x = p.getX();
        int z = p.getZ();
        int last = size - 1;
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(last - z, p.getY(), x);
            case CLOCKWISE_180 -> new BlockPos(last - x, p.getY(), last - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, p.getY(), last - x);
            default -> p;
        };
    }
}
