package com.soldelio.elves.item;

import com.soldelio.elves.structure.BlockPlacement;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator;
import com.soldelio.elves.structure.ElvenTavernGenerator;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;

/**
 * The tavern deed. Used inside a founded town, it stamps an {@link ElvenTavernGenerator} hall
 * and registers the town's {@code tavern} anchor, the evening gathering place, on the bar tile.
 *
 * <p>All placement mechanics live in {@link PublicBuildingDeedItem}; this class
 * only supplies the generator and the anchors.
 */
public class TavernDeedItem extends PublicBuildingDeedItem {

    public TavernDeedItem(Item.Properties properties, ChatFormatting accent, String tooltip) {
        super(properties, accent, tooltip);
    }

    @Override
    protected int size() {
        return 13;
    }

    @Override
    protected int topY() {
        return 10;
    }

    @Override
    protected List<BlockPlacement> manifest() {
        return ElvenTavernGenerator.generate();
    }

    @Override
    protected List<ElvenBlacksmithGenerator.FrameSpec> frames() {
        return ElvenTavernGenerator.itemFrames();
    }

    @Override
    protected Map<String, BlockPos> anchorTiles() {
        // A town that already has a "tavern" anchor refuses a second one.
        return Map.of("tavern", ElvenTavernGenerator.BAR);
    }

    @Override
    protected String placedMessage() {
        return "Elven Tavern raised -- the town's evening anchor is set.";
    }
}
