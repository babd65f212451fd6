package com.soldelio.elves.item;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.structure.BlockPlacement;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator;
import com.soldelio.elves.structure.ElvenWellGenerator;
import com.soldelio.elves.structure.EntranceStairs;
import com.soldelio.elves.structure.PlacementRules;
import com.soldelio.elves.structure.SitePlacement;
import com.soldelio.elves.structure.WaterGuard;
import com.soldelio.elves.town.DeedPlacementPolicy;
import com.soldelio.elves.town.DimensionRules;
import com.soldelio.elves.town.PlacementClearance;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.util.List;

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
 * The Elven Well deed. Using it on elven ground places the well and
 * registers its draw point as the town's {@code "well"} anchor.
 *
 * <p>Placement policy, in order:
 * <ol>
 *   <li>inside an existing town;</li>
 *   <li><b>Singleton</b> ({@link DeedPlacementPolicy#refuseSingleton}):
 *       one well per town, by its {@code well} anchor.</li>
 *   <li><b>Water guard</b> ({@link WaterGuard}): refused where the well's
 *       water would evaporate.</li>
 *   <li>registry clearance and a clear 5×5 footprint ({@link PlacementRules}).</li>
 * </ol>
 */
public class WellDeedItem extends ElvenDeedItem {

    public WellDeedItem(Item.Properties properties, ChatFormatting accent, String tooltip) {
        super(properties, accent, tooltip);
    }

    /**
     * Register the finished well's draw point as the town's {@code "well"}
     * anchor. Returns the town, or null when no town is near the origin.
     */
    public static TownRecord registerWell(TownRegistry registry, BlockPos origin, BlockPos drawWorld) {
        // Returns null without changing anything when no town is near the origin.
        TownRecord town = registry.townNear(origin);
        if (town == null) return null;
        town.putAnchor("well", drawWorld);
        // Marks the registry so the "well" anchor is saved.
        registry.setDirty();
        return town;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        if (DimensionRules.refuse(context.getLevel(), context.getPlayer())) return InteractionResult.FAIL;
        ServerLevel level = (ServerLevel) context.getLevel();
        Player player = context.getPlayer();
        BlockPos clicked = context.getClickedPos();

        // Turn the well's front toward the player.
        Direction front = player != null ? player.getDirection().getOpposite() : Direction.NORTH;
        // The well site is 5 blocks square, turned to face the player, with NORTH when there is no
        // player.
        SitePlacement site = SitePlacement.at(clicked, Direction.NORTH, front, 5);
        BlockPos origin = site.origin();
        // The rotated manifest is built before the gates so the water guard can inspect it.
        // Building it changes nothing in the world.
        List<BlockPlacement> manifest = site.apply(ElvenWellGenerator.generate());

        TownRegistry registry = TownRegistry.get(level);
        // The town is looked up from the site origin, the same point registerWell uses later.
        TownRecord gateTown = registry.townNear(origin);
        if (gateTown == null) {
            if (player != null) player.sendSystemMessage(
                    Component.literal(DeedPlacementPolicy.requiresCenterMessage())
                            .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        // One well per town, judged by whether the town already has a "well" anchor.
        String clash = DeedPlacementPolicy.refuseSingleton(gateTown, List.of("well"));
        if (clash != null) {
            if (player != null) player.sendSystemMessage(Component.literal(clash).withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        // Refuse where the well's water would evaporate.
        if (WaterGuard.shouldRefuse(WaterGuard.placesWater(manifest),
                WaterGuard.waterEvaporatesAt(level, clicked))) {
            // This refusal appears in the overlay, unlike the other refusals, which go to chat.
            if (player != null) player.sendOverlayMessage(
                    Component.literal("The well's waters cannot flow here.").withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }

        // Footprint bounds, including the entrance, for the placed rotation.
        BlockPos span = origin.offset(4, 5, 4);
        // Span height is 5. The bounds include the entrance and also become the recorded
        // footprint.
        BlockPos[] fp = site.entranceBounds(span.getY() - origin.getY());
        if (PlacementClearance.refuse(registry, fp[0], fp[1], player)) return InteractionResult.FAIL;
        if (PlacementRules.refuseObstructed(level, origin, 5, 5, player)) {
            return InteractionResult.FAIL;
        }
        // This is the first world change. Every refusal must come before it.
        PlacementRules.evict(level, origin, 5, 5);

        ElvenBlacksmithGenerator.placeAll(level, origin, manifest);
        // Fill under the floor down to the terrain, then build the entrance stairs.
        fillFoundationSkirt(level, site);
        EntranceStairs.build(level, site);
        // Hang the well's item frames.
        for (ElvenBlacksmithGenerator.FrameSpec spec : ElvenWellGenerator.itemFrames()) {
            ItemFrame frame = new ItemFrame(level, site.world(spec.pos()),
                    site.rotation().rotate(spec.facing()));
            frame.setItem(new ItemStack(spec.item()), false);
            level.addFreshEntity(frame);
        }
        registry.addFootprint("well", fp[0], fp[1]);

        BlockPos drawWorld = site.world(ElvenWellGenerator.DRAW);
        // The well becomes the town's anchor only after the structure, skirt, stairs and frames
        // are in place.
        TownRecord town = registerWell(registry, origin, drawWorld);
        if (player != null) {
            player.sendSystemMessage(Component.literal(
                    "Elven Well raised -- the town's midday anchor is set.").withStyle(ChatFormatting.DARK_AQUA));
            // Creative players keep the deed.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        JrhElves.LOGGER.info("Elven Well placed at {} (draw anchor {}, town {}).", origin, drawWorld, town.townId());
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Foundation fill: each floor column is filled straight down with smooth
     * quartz until solid ground, at most 12 blocks deep.
     */
    private static void fillFoundationSkirt(ServerLevel level, SitePlacement site) {
        BlockState skirt = Blocks.SMOOTH_QUARTZ.defaultBlockState();
        int maxSkirt = 12;
        // The fill covers 25 columns, up to 12 blocks each, so at most 300 quartz blocks.
        for (int lx = 0; lx < 5; lx++) {
            for (int lz = 0; lz < 5; lz++) {
                BlockPos floor = site.world(new BlockPos(lx, 0, lz));
                var cursor = floor.below().mutable();
                for (int i = 0; i < maxSkirt; i++) {
                    BlockState state = level.getBlockState(cursor);
                    // Stops at the first block that is neither air nor replaceable. Water and
                    // grass are filled over.
                    if (!state.isAir() && !state.canBeReplaced()) break;
                    level.setBlock(cursor, skirt, Block.UPDATE_ALL);
                    cursor.move(Direction.DOWN);
                }
            }
        }
    }
}
