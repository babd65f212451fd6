package com.soldelio.elves.item;

import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.vehicle.VehicleBooks;
import com.soldelio.elves.vehicle.WagonEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The covered wagon as an item. Used on solid land with two dry, open blocks above, it sets a
 * {@link WagonEntity} there facing the way the player looks, and hands the player the wagon's
 * manual the first time. Water and anything without solid footing refuse it.
 */
public class WagonItem extends Item {

    public WagonItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Where a wagon used on {@code clicked} stands: on top of it when it is solid ground with room
     * for the wagon's height above, or {@code null}. A click on a plant or snow layer counts as a
     * click on the ground under it.
     */
    public static BlockPos standPos(Level level, BlockPos clicked) {
        BlockPos ground = level.getBlockState(clicked).canBeReplaced() ? clicked.below() : clicked;
        BlockPos at = ground.above();
        boolean solid = !level.getBlockState(ground).getCollisionShape(level, ground).isEmpty();
        return solid && isOpen(level, at) && isOpen(level, at.above()) ? at : null;
    }

    /** Dry and without a collision shape: room for the wagon (and no riverbed). */
    private static boolean isOpen(Level level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() && level.getFluidState(pos).isEmpty();
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client side reports success; the checks and the placing run on the server only.
        Level level = context.getLevel();
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        Player player = context.getPlayer();
        BlockPos at = standPos(level, context.getClickedPos());
        if (at == null) {
            if (player != null) player.sendSystemMessage(Component.literal(
                    "The wagon needs solid land with open ground above it.").withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        WagonEntity wagon = ModEntities.WAGON.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (wagon == null) return InteractionResult.FAIL;
        wagon.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, player != null ? player.getYRot() : 0.0F, 0.0F);
        level.addFreshEntity(wagon);
        if (player != null) {
            // In creative mode (instabuild) the wagon is not consumed.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
            VehicleBooks.grantGuide(player, VehicleBooks.coveredWagonManual());
        }
        return InteractionResult.SUCCESS_SERVER;
    }
}
