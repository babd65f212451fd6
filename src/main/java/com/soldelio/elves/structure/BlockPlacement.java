package com.soldelio.elves.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One block of a building manifest: a position in the building's local frame (or, after
 * {@link SitePlacement#apply}, relative to the site origin) and the state to set there.
 */
public record BlockPlacement(BlockPos pos, BlockState state) {}
