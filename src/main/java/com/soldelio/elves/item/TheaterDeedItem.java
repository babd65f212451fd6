package com.soldelio.elves.item;

import com.soldelio.elves.structure.BlockPlacement;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator;
import com.soldelio.elves.structure.ElvenTheaterGenerator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;

/**
 * The theater deed. Used inside a founded town, it stamps an {@link ElvenTheaterGenerator} hall
 * and registers the town's {@code theater} anchor on the audience tile, the four stage marks
 * ({@code theater_stage_1..4}) and the {@code theater_wing}, which the troupe plays between.
 *
 * <p>All placement mechanics live in {@link PublicBuildingDeedItem}; this class
 * only supplies the generator and the anchors.
 */
public class TheaterDeedItem extends PublicBuildingDeedItem {

    public TheaterDeedItem(Item.Properties properties, ChatFormatting accent, String tooltip) {
        super(properties, accent, tooltip);
    }

    @Override
    protected int size() {
        return 25;
    }

    @Override
    protected int topY() {
        return 7;
    }

    @Override
    protected List<BlockPlacement> manifest() {
        return ElvenTheaterGenerator.generate();
    }

    @Override
    protected List<ElvenBlacksmithGenerator.FrameSpec> frames() {
        return ElvenTheaterGenerator.itemFrames();
    }

    @Override
    protected Map<String, BlockPos> anchorTiles() {
        // Only "theater" is one per town; the marks and the wing come with it.
        Map<String, BlockPos> anchors = new LinkedHashMap<>();
        anchors.put("theater", ElvenTheaterGenerator.AUDIENCE);
        anchors.putAll(ElvenTheaterGenerator.STAGE_MARKS);
        anchors.put("theater_wing", ElvenTheaterGenerator.WING);
        return anchors;
    }

    @Override
    protected String placedMessage() {
        return "Elven Theater raised -- the stage is set for the town's matinee.";
    }
}
