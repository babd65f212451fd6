package com.soldelio.elves.registry;

import com.soldelio.elves.block.CatalogLecternBlock;
import com.soldelio.elves.block.RuneStoneBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;

/**
 * Custom blocks: the rune stone and the catalog lectern.
 */
public final class ModBlocks {

    /**
     * Null until register() runs. Read it only after mod init.
     */
    public static Block RUNE_STONE;

    private ModBlocks() {}

    /**
     * Rune stone properties: a full copy of obsidian's, glowing at light level 11.
     */
    public static BlockBehaviour.Properties runeStoneProperties(ResourceKey<Block> key) {
        // The light level ignores the block state, so every rune stone state emits 11.
        return BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN)
            .lightLevel(state -> 11)
            .setId(key);
    }

    public static void register() {
        // setId must use the same key passed to Registry.register, or the block's id and its
        // registry entry disagree.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("jrhelves", "rune_stone"));
        RUNE_STONE = Registry.register(BuiltInRegistries.BLOCK, key, new RuneStoneBlock(runeStoneProperties(key)));

        // This must run before onBlockEntityValidBlocks below, because CATALOG_LECTERN stays null
        // until registerCatalogLectern assigns it.
        registerCatalogLectern();
    }

    /** Let the vanilla lectern block entity type accept the catalog lectern. */
    public static void onBlockEntityValidBlocks(BlockEntityTypeAddBlocksEvent event) {
        event.modify(BlockEntityTypes.LECTERN, CATALOG_LECTERN);
    }

    /** The jrhelves:catalog_lectern, built on the vanilla lectern's properties. */
    public static Block CATALOG_LECTERN;

    public static void registerCatalogLectern() {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("jrhelves", "catalog_lectern"));
        CATALOG_LECTERN = Registry.register(BuiltInRegistries.BLOCK, key,
            new CatalogLecternBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.LECTERN).setId(key)));
    }
}
