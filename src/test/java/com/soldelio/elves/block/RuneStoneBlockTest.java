package com.soldelio.elves.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.registry.ModBlocks;
import com.soldelio.elves.town.TownRegistry;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuneStoneBlockTest {
    @TempDir
    Path world;

    @Test
    void theThirdStoneFoundsATownAndBreakingOneReleasesIt() {
        Bootstrap.bootStrap();
        if (ModBlocks.RUNE_STONE == null) ModBlocks.register();
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD, world);
        TownRegistry registry = TownRegistry.get(level);
        BlockPos foot = new BlockPos(40, 64, 40);

        level.setBlock(foot, ModBlocks.RUNE_STONE.defaultBlockState(), 3);
        level.setBlock(foot.above(), ModBlocks.RUNE_STONE.defaultBlockState(), 3);
        level.setBlock(foot.above(2), ModBlocks.RUNE_STONE.defaultBlockState(), 3);
        assertEquals(1, registry.allTowns().size());

        // A town with no member shop to fall back on goes when its pillar is broken.
        level.setBlock(foot.above(), Blocks.AIR.defaultBlockState(), 3);
        assertTrue(registry.allTowns().isEmpty());
    }
}
