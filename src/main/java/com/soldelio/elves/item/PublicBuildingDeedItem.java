package com.soldelio.elves.item;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.structure.BlockPlacement;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator;
import com.soldelio.elves.structure.EntranceStairs;
import com.soldelio.elves.structure.PlacementRules;
import com.soldelio.elves.structure.SitePlacement;
import com.soldelio.elves.town.DeedPlacementPolicy;
import com.soldelio.elves.town.DimensionRules;
import com.soldelio.elves.town.PlacementClearance;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared placement pipeline for the public set-piece buildings, such as
 * {@link LibraryDeedItem}. Each concrete deed supplies only the generator and
 * its anchors.
 *
 * <p>Placement needs a town near the site and refuses if any of the deed's
 * anchors already exists there. It is further gated by {@link DimensionRules},
 * {@link PlacementClearance} and {@link PlacementRules}; on success the footprint
 * is recorded and the named anchors are put on that town.
 */
public abstract class PublicBuildingDeedItem extends ElvenDeedItem {

    protected PublicBuildingDeedItem(Item.Properties properties, ChatFormatting accent, String tooltip) {
        super(properties, accent, tooltip);
    }

    /** Footprint edge length. */
    protected abstract int size();

    /** Local Y of the building's top plane. */
    protected abstract int topY();

    /** The generator's local-frame placements. */
    protected abstract List<BlockPlacement> manifest();

    /** Item frames to spawn at the site. */
    protected abstract List<ElvenBlacksmithGenerator.FrameSpec> frames();

    /** Named features to register on the host town: anchor id -> local tile. */
    protected abstract Map<String, BlockPos> anchorTiles();

    /** The reply the player sees on a successful placement. */
    protected abstract String placedMessage();

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        if (DimensionRules.refuse(context.getLevel(), context.getPlayer())) {
            return InteractionResult.FAIL;
        }
        ServerLevel server = (ServerLevel) context.getLevel();
        Player player = context.getPlayer();

        BlockPos clicked = context.getClickedPos();
        Direction front = player != null ? player.getDirection().getOpposite() : Direction.NORTH;

        // size() is abstract, but every use here assumes it returns the same value each time.
        SitePlacement site = SitePlacement.at(clicked, Direction.NORTH, front, size());
        BlockPos origin = site.origin();

        TownRegistry registry = TownRegistry.get(server);
        // Public buildings need an existing town and are one per town.
        TownRecord town = registry.townNear(origin);
        if (town == null) {
            if (player != null) {
                player.sendSystemMessage(Component.literal(DeedPlacementPolicy.requiresCenterMessage())
                        .withStyle(ChatFormatting.RED));
            }
            return InteractionResult.FAIL;
        }
        // All anchor names are passed, so the deed is refused if the town already has any one of
        // them.
        String singletonRefusal = DeedPlacementPolicy.refuseSingleton(town, anchorTiles().keySet());
        if (singletonRefusal != null) {
            if (player != null) {
                player.sendSystemMessage(Component.literal(singletonRefusal).withStyle(ChatFormatting.RED));
            }
            return InteractionResult.FAIL;
        }
        // For the library this is origin + (14, 13, 14). The height passed on is topY(), here 13.
        BlockPos boundsMax = origin.offset(size() - 1, topY(), size() - 1);
        BlockPos[] fp = site.entranceBounds(boundsMax.getY() - origin.getY());
        // The fp corners checked here are the same pair recorded by addFootprint below.
        if (PlacementClearance.refuse(registry, fp[0], fp[1], player)) {
            return InteractionResult.FAIL;
        }
        if (PlacementRules.refuseObstructed(server, origin, size(), topY(), player)) {
            return InteractionResult.FAIL;
        }
        // Every refusal happens before this point. Eviction and stamping run only once placement
        // is certain.
        PlacementRules.evict(server, origin, size(), topY());
        ElvenBlacksmithGenerator.placeAll(server, origin, site.apply(manifest()));
        // The skirt is filled after the manifest and before the stairs, so it fills gaps under the
        // finished base.
        fillFoundationSkirt(server, site);
        EntranceStairs.build(server, site);
        for (ElvenBlacksmithGenerator.FrameSpec spec : frames()) {
            // Facing must follow the site rotation, like the block placements.
            ItemFrame frame = new ItemFrame(server, site.world(spec.pos()), site.rotation().rotate(spec.facing()));
            frame.setItem(new ItemStack(spec.item()), false);
            server.addFreshEntity(frame);
        }
        // The footprint is keyed by class simple name, e.g. "LibraryDeedItem", so all placements
        // of one deed class share the key.
        registry.addFootprint(getClass().getSimpleName(), fp[0], fp[1]);

        // Named features on the host town, at their world positions.
        for (Map.Entry<String, BlockPos> anchor : anchorTiles().entrySet()) {
            // The town cannot be null here, because a missing town already returned FAIL above.
            town.putAnchor(anchor.getKey(), site.world(anchor.getValue()));
        }
        // This marks the registry so the new footprint and anchors are saved.
        registry.setDirty();

        if (player != null) {
            player.sendSystemMessage(Component.literal(placedMessage()).withStyle(accent));
            // The deed is consumed only with a player present who is not in creative mode.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        JrhElves.LOGGER.info("{} placed at {} (anchors {}, town {}).",
                getClass().getSimpleName(), origin, anchorTiles().keySet(), town.townId());
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Fills air and replaceable blocks under every footprint cell with smooth
     * quartz, up to 12 blocks deep, so the building doesn't float.
     */
    private void fillFoundationSkirt(ServerLevel level, SitePlacement site) {
        BlockState quartz = Blocks.SMOOTH_QUARTZ.defaultBlockState();
        // Each column stops at the first block that is neither air nor replaceable and goes at
        // most 12 deep. A 15 x 15 library has 225 columns, so up to 2700 blocks are set.
        for (int x = 0; x < size(); x++) {
            for (int z = 0; z < size(); z++) {
                BlockPos pad = site.world(new BlockPos(x, 0, z));
                BlockPos.MutableBlockPos p = pad.below().mutable();
                for (int i = 0; i < 12; i++) {
                    BlockState existing = level.getBlockState(p);
                    if (!existing.isAir() && !existing.canBeReplaced()) break;
                    level.setBlock(p, quartz, Block.UPDATE_ALL);
                    p.move(Direction.DOWN);
                }
            }
        }
    }
}
