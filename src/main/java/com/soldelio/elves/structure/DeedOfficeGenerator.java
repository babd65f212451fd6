package com.soldelio.elves.structure;

import com.soldelio.elves.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

/**
 * The Deed Office (17 x 17, top at y 9): the Architect's stand, the catalog lectern beside it,
 * and the vault, the whole inside, where a chest waits for the raw materials.
 */
public final class DeedOfficeGenerator {

    /** The Architect's stand tile. */
    public static final BlockPos STAND = new BlockPos(8, 1, 8);
    /** The catalog lectern, holding the deed catalog. */
    public static final BlockPos CATALOG_LECTERN = new BlockPos(8, 1, 10);
    /** The vault's corners: the inside of the walls, floor to ceiling. */
    public static final BlockPos VAULT_MIN = new BlockPos(1, 1, 1);
    public static final BlockPos VAULT_MAX = new BlockPos(15, 4, 15);

    private static final int SIZE = 17;
    private static final BlockPos VAULT_CHEST = new BlockPos(1, 1, 15);

    private DeedOfficeGenerator() {}

    /** The office's manifest in its local frame. */
    public static List<BlockPlacement> generate() {
        List<BlockPlacement> list = Shell.building(SIZE);
        Shell.put(list, CATALOG_LECTERN, ModBlocks.CATALOG_LECTERN);
        Shell.put(list, VAULT_CHEST, Blocks.CHEST);
        return list;
    }

    /** The office hangs no item frames. */
    public static List<ElvenBlacksmithGenerator.FrameSpec> itemFrames() {
        return List.of();
    }
}
