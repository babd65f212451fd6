package com.soldelio.elves.item;

import com.soldelio.elves.structure.BlockPlacement;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator;
import com.soldelio.elves.structure.PublicLibraryGenerator;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;

/**
 * The library deed. Used inside a founded town, it consumes the deed, stamps a
 * {@link PublicLibraryGenerator} structure at the site and registers the town's
 * {@code library} anchor on the reading tile.
 *
 * <p>All placement mechanics live in {@link PublicBuildingDeedItem}; this class
 * only supplies the generator and the anchors.
 */
public class LibraryDeedItem extends PublicBuildingDeedItem {

    public LibraryDeedItem(Item.Properties properties, ChatFormatting accent, String tooltip) {
        super(properties, accent, tooltip);
    }

    @Override
    protected int size() {
        // The footprint is 15 x 15, so the placement bounds run from the origin to origin + 14 on
        // X and Z.
        return 15;
    }

    @Override
    protected int topY() {
        // The bounds reach origin.y + 13. Obstruction checks and eviction cover every block up to
        // that height.
        return 13;
    }

    @Override
    protected List<BlockPlacement> manifest() {
        return PublicLibraryGenerator.generate();
    }

    @Override
    protected List<ElvenBlacksmithGenerator.FrameSpec> frames() {
        return PublicLibraryGenerator.itemFrames();
    }

    @Override
    protected Map<String, BlockPos> anchorTiles() {
        // This is the deed's only anchor. A town that already has a "library" anchor refuses a
        // second one.
        return Map.of("library", PublicLibraryGenerator.READING);
    }

    @Override
    protected String placedMessage() {
        return "Elven Library raised -- the town's reading anchor is set.";
    }
}
