package com.soldelio.elves.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.structure.ElvenTavernGenerator;
import com.soldelio.elves.structure.SitePlacement;
import com.soldelio.elves.town.TownPillars;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublicBuildingDeedItemTest {
    @TempDir
    Path world;

    private static InteractionResult use(ServerPlayer player, BlockPos clicked) {
        BlockHitResult hit = new BlockHitResult(
                new Vec3(clicked.getX() + 0.5, clicked.getY() + 1.0, clicked.getZ() + 0.5), Direction.UP, clicked, false);
        UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND, hit);
        return player.getMainHandItem().getItem().useOn(context);
    }

    @Test
    void aTownTakesOneTavernAndTheSecondDeedChangesNothing() {
        Bootstrap.bootStrap();
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD, world);
        TownRecord town = TownPillars.adoptPillar(TownRegistry.get(level), new BlockPos(0, 64, 0));
        ServerPlayer player = new ServerPlayer(level, "Builder");
        // Facing south, so each tavern's door faces back north at the player.
        player.snapTo(0.5, 64, 10.5, 0.0F, 0.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(new TavernDeedItem(new Item.Properties(), ChatFormatting.AQUA, "tavern"), 2));

        BlockPos first = new BlockPos(0, 63, 20);
        assertEquals(InteractionResult.SUCCESS_SERVER, use(player, first));
        BlockPos bar = SitePlacement.at(first, Direction.NORTH, Direction.NORTH, 13).world(ElvenTavernGenerator.BAR);
        assertEquals(bar, town.anchor("tavern"));
        assertTrue(level.getBlockState(bar.below()).is(Blocks.SMOOTH_QUARTZ) && level.getBlockState(bar).isAir());
        assertEquals(1, player.getMainHandItem().getCount());

        BlockPos second = new BlockPos(0, 63, 60);
        assertEquals(InteractionResult.FAIL, use(player, second));
        String refusal = player.messages().get(player.messages().size() - 1).getString();
        assertEquals("This town already has a tavern.", refusal);
        assertTrue(level.getBlockState(second.above()).isAir());
        assertEquals(bar, town.anchor("tavern"));
        assertEquals(1, player.getMainHandItem().getCount());
    }
}
