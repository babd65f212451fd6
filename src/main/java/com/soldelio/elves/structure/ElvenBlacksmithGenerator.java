package com.soldelio.elves.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.state.properties.AttachFace;

/**
 * The General Smithy (15 x 15, top at y 19): three forges, one per smith, three beds and the
 * shop's bill chest. Also holds the writer every deed stamps its manifest with, and the
 * decoration records the deeds and bills share.
 */
public final class ElvenBlacksmithGenerator {

    /** The weaponsmith's grindstone. */
    public static final BlockPos SMITH_A = new BlockPos(3, 1, 6);
    /** The toolsmith's smithing table. */
    public static final BlockPos SMITH_B = new BlockPos(11, 1, 6);
    /** The armorer's blast furnace. */
    public static final BlockPos SMITH_C = new BlockPos(7, 1, 6);
    /** Bed heads, one per smith, against the back wall. */
    public static final BlockPos BED_A = new BlockPos(3, 1, 13);
    public static final BlockPos BED_B = new BlockPos(11, 1, 13);
    public static final BlockPos BED_C = new BlockPos(7, 1, 13);
    /** The shop's bill chest. */
    public static final BlockPos BILL_CONTAINER = new BlockPos(13, 1, 1);

    private static final int SIZE = 15;

    /** An item frame: local position, facing in the local frame, and the item it shows. */
    public record FrameSpec(BlockPos pos, Direction facing, Item item) {}

    /** A painting: local position and facing in the local frame. */
    public record PaintingSpec(BlockPos pos, Direction facing) {}

    private ElvenBlacksmithGenerator() {}

    /** The smithy's manifest in its local frame. */
    public static List<BlockPlacement> generate() {
        List<BlockPlacement> list = Shell.building(SIZE);
        list.add(new BlockPlacement(SMITH_A,
                Blocks.GRINDSTONE.defaultBlockState().setValue(GrindstoneBlock.FACE, AttachFace.FLOOR)));
        Shell.put(list, SMITH_B, Blocks.SMITHING_TABLE);
        Shell.put(list, SMITH_C, Blocks.BLAST_FURNACE);
        Shell.bed(list, BED_A, Direction.SOUTH);
        Shell.bed(list, BED_B, Direction.SOUTH);
        Shell.bed(list, BED_C, Direction.SOUTH);
        Shell.put(list, BILL_CONTAINER, Blocks.CHEST);
        return list;
    }

    /** The smithy hangs no item frames. */
    public static List<FrameSpec> itemFrames() {
        return List.of();
    }

    /** The smithy hangs no paintings. */
    public static List<PaintingSpec> paintings() {
        return List.of();
    }

    /**
     * Writes a manifest already turned by {@link SitePlacement#apply} at {@code origin}. The
     * writer only adds: a cell that already holds a blocking block is left as it is.
     */
    public static void placeAll(ServerLevel level, BlockPos origin, List<BlockPlacement> placements) {
        for (BlockPlacement p : placements) {
            BlockPos at = origin.offset(p.pos());
            if (PlacementRules.cellBlocksBuild(level.getBlockState(at))) continue;
            level.setBlock(at, p.state(), Block.UPDATE_ALL);
        }
    }
}
