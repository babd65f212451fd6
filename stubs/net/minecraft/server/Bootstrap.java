// Stand-in for Minecraft's net.minecraft.server.Bootstrap: only what the mod uses.
package net.minecraft.server;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.material.Fluids;

/** Loads the vanilla content, so every vanilla entry is in its registry before the mod registers. */
public final class Bootstrap {
    private Bootstrap() {
    }

    /** Registers the vanilla blocks, fluids, block entities, components, items, entities, attributes and villager data. */
    public static void bootStrap() {
        for (Class<?> holder : new Class<?>[] {Fluids.class, Blocks.class, BlockEntityTypes.class, DataComponents.class,
                Items.class, Attributes.class, EntityTypes.class, PoiTypes.class, VillagerProfession.class}) {
            try {
                Class.forName(holder.getName(), true, holder.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
