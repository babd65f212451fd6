package com.soldelio.elves.structure;

import com.soldelio.elves.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

/**
 * The Trade Office (21 x 21, top at y 12): the Expedition Master's stand, the catalog lectern
 * for the colony manifest, and the vault, the whole inside, with a chest for the payment.
 */
public final class TradeOfficeGenerator {

    /** The Expedition Master's stand tile. */
    public static final BlockPos STAND = new BlockPos(10, 1, 10);
    /** The catalog lectern, holding the colony manifest. */
    public static final BlockPos CATALOG_LECTERN = new BlockPos(10, 1, 12);
    /** The vault's corners: the inside of the walls, floor to ceiling. */
    public static final BlockPos VAULT_MIN = new BlockPos(1, 1, 1);
    public static final BlockPos VAULT_MAX = new BlockPos(19, 4, 19);

    private static final int SIZE = 21;
    private static final BlockPos VAULT_CHEST = new BlockPos(1, 1, 19);

    private TradeOfficeGenerator() {}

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
