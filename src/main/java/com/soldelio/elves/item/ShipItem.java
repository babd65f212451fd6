package com.soldelio.elves.item;

import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.vehicle.ShipEntity;
import com.soldelio.elves.vehicle.VehicleBooks;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The ocean ship as an item. Used on water at least {@value #MIN_DEPTH} blocks deep (the water
 * itself or the bed under it), it launches a {@link ShipEntity} on the surface facing the way the
 * player looks, and hands the player the ship's manual the first time. Shallow water and dry land
 * refuse it.
 */
public class ShipItem extends Item {

    /** The water depth a ship needs to sail, as {@link ShipEntity} keeps to. */
    private static final int MIN_DEPTH = 2;

    public ShipItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Where a ship used on {@code clicked} is launched: the block above the top of that column's
     * water, or {@code null} when the clicked block neither is nor lies under water at least
     * {@value #MIN_DEPTH} blocks deep.
     */
    public static BlockPos launchPos(Level level, BlockPos clicked) {
        BlockPos top = isWater(level, clicked) ? clicked : clicked.above();
        if (!isWater(level, top)) return null;
        while (isWater(level, top.above())) {
            top = top.above();
        }
        // Depth counts down from the surface, so a deep hole under a shallow top does not count.
        for (int down = 1; down < MIN_DEPTH; down++) {
            if (!isWater(level, top.below(down))) return null;
        }
        return top.above();
    }

    private static boolean isWater(Level level, BlockPos pos) {
        return level.getFluidState(pos).is(FluidTags.WATER);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client side reports success; the checks and the launch run on the server only.
        Level level = context.getLevel();
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        Player player = context.getPlayer();
        BlockPos at = launchPos(level, context.getClickedPos());
        if (at == null) {
            if (player != null) player.sendSystemMessage(Component.literal(
                    "The ship needs water at least " + MIN_DEPTH + " blocks deep.").withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        ShipEntity ship = ModEntities.SHIP.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (ship == null) return InteractionResult.FAIL;
        ship.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, player != null ? player.getYRot() : 0.0F, 0.0F);
        level.addFreshEntity(ship);
        if (player != null) {
            // In creative mode (instabuild) the ship is not consumed.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
            VehicleBooks.grantGuide(player, VehicleBooks.oceanShipManual());
        }
        return InteractionResult.SUCCESS_SERVER;
    }
}
