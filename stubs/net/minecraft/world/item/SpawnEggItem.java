// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.context.UseOnContext;

/** An egg that spawns the entity named by its {@code ENTITY_DATA} component, with that data applied. */
public class SpawnEggItem extends Item {

    public SpawnEggItem(Properties properties) {
        super(properties);
    }

    /**
     * Spawns the entity on top of the clicked face, facing away from the player; the egg's entity
     * data is loaded into it before it joins the level. Uses up one egg unless in creative.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        TypedEntityData<EntityType<?>> data = stack.get(DataComponents.ENTITY_DATA);
        if (data == null) return InteractionResult.FAIL;
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        Entity entity = data.type().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (entity == null) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        float yaw = player == null ? 0.0F : player.getYRot() + 180.0F;
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0.0F);
        data.loadInto(entity);
        level.addFreshEntity(entity);
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.SUCCESS_SERVER;
    }
}
