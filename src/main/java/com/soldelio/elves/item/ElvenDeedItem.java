package com.soldelio.elves.item;

import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.structure.BlockPlacement;
import com.soldelio.elves.structure.ElvenBlacksmithGenerator;
import com.soldelio.elves.structure.EntranceStairs;
import com.soldelio.elves.structure.PlacementRules;
import com.soldelio.elves.structure.SitePlacement;
import com.soldelio.elves.town.DimensionRules;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.PlacementClearance;
import com.soldelio.elves.town.TownRegistry;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The base of every deed: an item that raises a building where it is used. It carries the
 * deed's accent colour and the tooltip line saying what the deed founds, and the steps the newer
 * deeds share from the refusals to the footprint ({@link #raise}).
 */
public abstract class ElvenDeedItem extends Item {

    /** The colour of the tooltip line and of the deed's success message. */
    protected final ChatFormatting accent;
    private final String tooltip;

    protected ElvenDeedItem(Item.Properties properties, ChatFormatting accent, String tooltip) {
        super(properties);
        this.accent = accent;
        this.tooltip = tooltip;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> lines, TooltipFlag flag) {
        lines.accept(Component.literal(tooltip).withStyle(accent));
    }

    /**
     * Raises a building where {@code context} clicked, facing the player: the dimension gate,
     * clearance and a clear site, then eviction, the manifest, the foundation skirt, the entrance,
     * the frames and the footprint under {@code label}. Returns the site, or null when refused.
     */
    protected static SitePlacement raise(UseOnContext context, int size, int topY, List<BlockPlacement> manifest,
            List<ElvenBlacksmithGenerator.FrameSpec> frames, String label) {
        Player player = context.getPlayer();
        if (DimensionRules.refuse(context.getLevel(), player)) return null;
        ServerLevel server = (ServerLevel) context.getLevel();
        Direction front = player != null ? player.getDirection().getOpposite() : Direction.NORTH;
        SitePlacement site = SitePlacement.at(context.getClickedPos(), Direction.NORTH, front, size);
        BlockPos origin = site.origin();
        TownRegistry registry = TownRegistry.get(server);
        BlockPos[] fp = site.entranceBounds(topY);
        if (PlacementClearance.refuse(registry, fp[0], fp[1], player)
                || PlacementRules.refuseObstructed(server, origin, size, topY, player)) {
            return null;
        }
        // All refusals come first. Eviction and stamping only happen once placement is certain.
        PlacementRules.evict(server, origin, size, topY);
        ElvenBlacksmithGenerator.placeAll(server, origin, site.apply(manifest));
        fillFoundation(server, site);
        EntranceStairs.build(server, site);
        hangFrames(server, site, frames);
        registry.addFootprint(label, fp[0], fp[1]);
        return site;
    }

    /**
     * Settles one resident: a new elf of {@code type} joins the ledger under {@code record} and
     * stands at its last known position, bound to it. Nothing changes if the elf can't be made.
     */
    protected static void settle(ServerLevel level, TownRegistry registry,
            EntityType<? extends HighElfBlacksmith> type, ElfRecord record) {
        HighElfBlacksmith elf = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (elf == null) return;
        registry.put(record);
        BlockPos stand = record.lastKnownPos();
        elf.snapTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 0.0F, 0.0F);
        elf.bindToRecord(record, registry);
        level.addFreshEntity(elf);
    }

    /**
     * Fills air and replaceable blocks under every pad cell with smooth quartz, up to 12 blocks
     * deep, so the building doesn't float.
     */
    private static void fillFoundation(ServerLevel level, SitePlacement site) {
        BlockState quartz = Blocks.SMOOTH_QUARTZ.defaultBlockState();
        for (int x = 0; x < site.size(); x++) {
            for (int z = 0; z < site.size(); z++) {
                BlockPos.MutableBlockPos p = site.world(new BlockPos(x, 0, z)).below().mutable();
                for (int i = 0; i < 12; i++) {
                    BlockState existing = level.getBlockState(p);
                    // The column stops at the first block that is neither air nor replaceable.
                    if (!existing.isAir() && !existing.canBeReplaced()) break;
                    level.setBlock(p, quartz, Block.UPDATE_ALL);
                    p.move(Direction.DOWN);
                }
            }
        }
    }

    /** Hangs a generator's item frames; position and facing turn with the site. */
    private static void hangFrames(ServerLevel level, SitePlacement site,
            List<ElvenBlacksmithGenerator.FrameSpec> frames) {
        for (ElvenBlacksmithGenerator.FrameSpec spec : frames) {
            ItemFrame frame = new ItemFrame(level, site.world(spec.pos()), site.rotation().rotate(spec.facing()));
            frame.setItem(new ItemStack(spec.item()), false);
            level.addFreshEntity(frame);
        }
    }
}
