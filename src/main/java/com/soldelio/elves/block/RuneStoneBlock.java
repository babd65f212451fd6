package com.soldelio.elves.block;

import com.soldelio.elves.town.DimensionRules;
import com.soldelio.elves.town.TownPillars;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The rune stone. Three stacked form a town pillar: placing the stone that completes one founds
 * or re-centres a town, and taking one out of a pillar releases its town. Both only on the
 * server, and only where elves may settle.
 */
public class RuneStoneBlock extends Block {

    public RuneStoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A rune stone replacing a rune stone changes no pillar.
        if (level instanceof ServerLevel server && !oldState.is(this) && DimensionRules.isAllowedDimension(server)) {
            TownPillars.onRuneStonePlaced(server, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos,
            boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        if (DimensionRules.isAllowedDimension(level)) {
            TownPillars.onRuneStoneRemoved(level, pos);
        }
    }
}
