package com.soldelio.elves.block;

import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The catalog lectern. Functionally a vanilla lectern; the distinct block id lets it be told
 *  apart from a plain lectern. */
public class CatalogLecternBlock extends LecternBlock {
    /**
     * Adds no behaviour; properties pass straight to the vanilla lectern.
     */
    public CatalogLecternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
