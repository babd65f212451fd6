package com.soldelio.elves.item;

import com.soldelio.elves.structure.BlockPlacement;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator;
import com.soldelio.elves.structure.ElvenShrineGenerator;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;

/**
 * The shrine deed. Used inside a founded town, it stamps an {@link ElvenShrineGenerator} shrine
 * and registers the town's {@code shrine} anchor on the worship tile.
 *
 * <p>All placement mechanics live in {@link PublicBuildingDeedItem}; this class
 * only supplies the generator and the anchors.
 */
public class ShrineDeedItem extends PublicBuildingDeedItem {

    public ShrineDeedItem(Item.Properties properties, ChatFormatting accent, String tooltip) {
        super(properties, accent, tooltip);
    }

    @Override
    protected int size() {
        return 7;
    }

    @Override
    protected int topY() {
        return 5;
    }

    @Override
    protected List<BlockPlacement> manifest() {
        return ElvenShrineGenerator.generate();
    }

    @Override
    protected List<ElvenBlacksmithGenerator.FrameSpec> frames() {
        return ElvenShrineGenerator.itemFrames();
    }

    @Override
    protected Map<String, BlockPos> anchorTiles() {
        // A town that already has a "shrine" anchor refuses a second one.
        return Map.of("shrine", ElvenShrineGenerator.WORSHIP);
    }

    @Override
    protected String placedMessage() {
        return "Elven Shrine raised -- the town's worship anchor is set.";
    }
}
