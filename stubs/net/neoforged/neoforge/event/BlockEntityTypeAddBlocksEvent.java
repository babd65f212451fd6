// Stand-in for NeoForge's net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent: only what the mod uses.
package net.neoforged.neoforge.event;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus after registration: lets mods add blocks to a block entity type's valid blocks. */
public class BlockEntityTypeAddBlocksEvent extends Event {
    /** Lets {@code blocks} carry block entities of {@code type}. */
    public void modify(BlockEntityType<?> type, Block... blocks) {
        for (Block block : blocks) type.getValidBlocks().add(block);
    }
}
