package com.soldelio.elves.item;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.registry.ModBlocks;
import com.soldelio.elves.town.DimensionRules;
import com.soldelio.elves.town.PlacementClearance;
import com.soldelio.elves.town.TownPillars;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Town Center Deed. Using it on ground raises the RUNE PILLAR —
 * a three-block rune-stone column — that stands as the new town's center.
 *
 * <p>All checks run BEFORE any world mutation:
 *
 * <ol>
 *   <li>{@link DimensionRules} dimension gate.</li>
 *   <li>Spacing rule — another town whose center lies within 1024 blocks
 *       refuses the deed, message naming the nearest center distance.</li>
 *   <li>Registry clearance and three clear blocks above the click.</li>
 * </ol>
 *
 * <p>The pillar's FOOT is adopted by {@link TownPillars#adoptPillar} unless
 * a nearby town already has a pillar.
 */
public class TownCenterDeedItem extends ElvenDeedItem {

    /** Rune blocks stacked by the deed: foot + two above. */
    public static final int PILLAR_HEIGHT = 3;

    public TownCenterDeedItem(Item.Properties properties, ChatFormatting accent, String tooltip) {
        super(properties, accent, tooltip);
    }

    /** Distance to the NEAREST existing town center, or {@code -1} for none. */
    public static double nearestCenterDistance(TownRegistry registry, BlockPos pos) {
        // Tracks squared distances so the square root is taken only once, at the end; -1 marks "no
        // town seen yet". For example, a center 30 east and 40 south gives distSqr 2500, which
        // returns 50.
        double best = -1.0;
        for (TownRecord town : registry.allTowns()) {
            double d = town.center().distSqr(pos);
            if (best < 0.0 || d < best) best = d;
        }
        // With an empty registry the loop never runs and -1 comes back, which callers read as "no
        // town".
        return best < 0.0 ? -1.0 : Math.sqrt(best);
    }

    /**
     * The too-close refusal message.
     *
     * @param nearestDistance distance to the nearest existing center
     */
    public static String tooCloseMessage(double nearestDistance) {
        // Rounds to whole blocks for display only; the refusal itself compares the unrounded
        // distance.
        return "Too close to an existing elven town -- nearest center "
                + Math.round(nearestDistance) + " blocks away; need 1024.";
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client side reports success without checking anything; all gates and world changes
        // run on the server only.
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        if (DimensionRules.refuse(context.getLevel(), context.getPlayer())) return InteractionResult.FAIL;
        ServerLevel level = (ServerLevel) context.getLevel();
        Player player = context.getPlayer();

        // Spacing, clearance and the footprint are all measured from the foot, one block above the
        // clicked block.
        BlockPos base = context.getClickedPos().above();          // the pillar's foot
        TownRegistry registry = TownRegistry.get(level);

        // 1) Spacing rule: existing center too close → refuse before touching anything.
        double nearest = nearestCenterDistance(registry, base);
        // A result of -1 (no towns) passes. The bound is strict, so a center exactly 1024 blocks
        // away is allowed.
        if (nearest >= 0.0 && nearest < TownRecord.TOWN_CENTER_EXCLUSION_RADIUS) {
            if (player != null) player.sendSystemMessage(
                    Component.literal(tooCloseMessage(nearest)).withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }

        // 2) Three clear blocks above the click.
        BlockPos max = base.above(PILLAR_HEIGHT - 1);
        // max is base plus 2, so the registry check covers the same three-block column the loop
        // below tests.
        if (PlacementClearance.refuse(registry, base, max, player)) return InteractionResult.FAIL;
        for (int y = 0; y < PILLAR_HEIGHT; y++) {
            BlockState s = level.getBlockState(base.above(y));
            // Air or replaceable blocks such as grass count as clear. Any other block refuses
            // before a single block is set.
            if (!s.isAir() && !s.canBeReplaced()) {
                if (player != null) player.sendSystemMessage(
                        Component.literal("The rune pillar needs three clear blocks above the ground here.")
                                .withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }
        }

        // All gates cleared — raise the pillar. If a nearby town already has
        // a pillar, keep that town; otherwise adopt this foot as a town pillar.
        for (int y = 0; y < PILLAR_HEIGHT; y++) {
            level.setBlock(base.above(y), ModBlocks.RUNE_STONE.defaultBlockState(), Block.UPDATE_ALL);
        }
        // The lookup runs after the pillar is built. A new pillar is adopted only when no town is
        // near or the near town has no pillar yet.
        TownRecord town = registry.townNear(base);
        if (town == null || town.pillarPos() == null) {
            town = TownPillars.adoptPillar(registry, base);
        }

        // Footprint = the pillar column.
        registry.addFootprint("town_center", base, max);
        if (player != null) {
            player.sendSystemMessage(Component.literal(
                    "An elven town is founded -- its rune pillar stands as the center.").withStyle(accent));
            // In creative mode (instabuild) the deed is not consumed.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        JrhElves.LOGGER.info("Town Center placed at {} (town {}).", base, town.townId());
        return InteractionResult.SUCCESS_SERVER;
    }
}
