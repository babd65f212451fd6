/*
 * Clears a whole elven building from the world and from the town registry when a block inside it
 * is right-clicked on the server. The first registry footprint whose inclusive box holds the
 * clicked block is chosen. Every non-air block in that box becomes air, stray stairs are swept and
 * the footprint is dropped. Then shops, anchors and elf records inside the box are removed, and
 * finally their entities. Each step uses the shared within test. The registry is marked dirty and
 * a count summary goes to chat and the log.
 */
package com.soldelio.elves.debug;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.structure.EntranceStairs;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.ShopRecord;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * DEV TOOL — right-click a block; blasts the ENTIRE footprint of whatever elven
 * building contains it (full bounding box, not just the frame) and retires
 * everything bound to it: the footprint and its blocks, any legacy entrance-stair
 * strays, shops inside the box (plus town membership refs), the building's anchors
 * (never the town center), every ElfRecord homed/jobsited/bedded there, and their
 * entities.
 */
public class BuildingBlasterItem extends Item {

    public BuildingBlasterItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client side returns success without changing anything; only the server branch does
        // work, which is what makes the cast on the next line valid.
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;

        ServerLevel server = (ServerLevel) context.getLevel();
        Player player = context.getPlayer();
        BlockPos clicked = context.getClickedPos();
        TownRegistry registry = TownRegistry.get(server);

        // Find the containing footprint (bounding-box test, so any block inside a
        // building gets it blasted).
        TownRegistry.BuildingFootprint hit = null;
        // The first match wins, so where footprints overlap only the earliest one in registry
        // order is blasted.
        for (TownRegistry.BuildingFootprint fp : registry.footprints()) {
            if (within(fp, clicked)) {
                hit = fp;
                break;
            }
        }
        if (hit == null) {
            if (player != null) {
                player.sendSystemMessage(Component.literal(
                        "No elven building here.").withStyle(ChatFormatting.YELLOW));
            }
            // FAIL means no footprint contained the click, and nothing in the world or registry
            // has changed.
            return InteractionResult.FAIL;
        }

        int cleared = 0;
        // Both bounds are inclusive, matching within: min x 10 and max x 14 visit five columns.
        // Only non-air blocks are counted, so cleared is the number actually replaced, not the box
        // volume.
        for (int x = hit.min().getX(); x <= hit.max().getX(); x++) {
            for (int y = hit.min().getY(); y <= hit.max().getY(); y++) {
                for (int z = hit.min().getZ(); z <= hit.max().getZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!server.getBlockState(pos).isAir()) {
                        server.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        cleared++;
                    }
                }
            }
        }

        // Sweeps over the same min and max corners; the returned count only feeds the summary.
        int straysSwept = EntranceStairs.sweepLegacyStrays(server, registry, hit.min(), hit.max());

        registry.removeFootprint(hit);

        // Shops inside the box — registry records plus every referencing town member.
        int shopsRemoved = 0;
        List<UUID> doomedShops = new ArrayList<>();
        // Shop ids are gathered from a copy first and removed in a second loop, so the registry's
        // collection is not changed while it is being iterated.
        for (ShopRecord shop : List.copyOf(registry.allShops())) {
            if (within(hit, shop.origin())) doomedShops.add(shop.shopId());
        }
        for (UUID shopId : doomedShops) {
            registry.removeShop(shopId);
            // Each doomed id is stripped from every town's member list, since the owning town is
            // not looked up.
            for (TownRecord town : List.copyOf(registry.allTowns())) {
                town.memberShopIds().remove(shopId);
            }
            shopsRemoved++;
        }

        // Anchors inside the box (never the town center).
        int anchorsRemoved = 0;
        // Anchor names are collected per town and removed afterwards, so the namedAnchors map is
        // not modified while its entry set is iterated.
        for (TownRecord town : List.copyOf(registry.allTowns())) {
            List<String> doomedAnchors = new ArrayList<>();
            for (Map.Entry<String, BlockPos> anchor : town.namedAnchors().entrySet()) {
                if ("town_center".equals(anchor.getKey())) continue;
                if (within(hit, anchor.getValue())) doomedAnchors.add(anchor.getKey());
            }
            for (String name : doomedAnchors) {
                // Only anchors that removeAnchor reports as actually removed are counted.
                if (town.removeAnchor(name)) anchorsRemoved++;
            }
        }

        // Elves bound to the building — any concrete anchor inside retires them.
        List<UUID> doomedElves = new ArrayList<>();
        List<HighElfBlacksmith> doomedPuppets = new ArrayList<>();
        // within returns false for a null position, so a record missing some of these anchors is
        // judged on the ones it has; any single anchor inside the box retires it.
        for (ElfRecord record : List.copyOf(registry.all())) {
            if (within(hit, record.homeAnchor())
                    || within(hit, record.jobSite())
                    || within(hit, record.bedAnchor())) {
                doomedElves.add(record.elfId());
                HighElfBlacksmith bound = record.boundEntity();
                // Dead or unbound entities are skipped; their records are still retired.
                if (bound != null && bound.isAlive()) doomedPuppets.add(bound);
            }
        }
        for (UUID elfId : doomedElves) registry.remove(elfId);
        for (HighElfBlacksmith puppet : doomedPuppets) puppet.discard();

        // Remaining loaded entities near the box whose elf id belongs to a retired record.
        for (HighElfBlacksmith elf : server.getEntitiesOfClass(HighElfBlacksmith.class,
                AABB.encapsulatingFullBlocks(hit.min(), hit.max()).inflate(2.0))) {
            if (elf.diagElfId() != null && doomedElves.contains(elf.diagElfId()) && elf.isAlive()) {
                elf.discard();
            }
        }

        // The removals above act on registry objects directly, so the registry is flagged here so
        // the changes get saved.
        registry.setDirty();

        // The elf figure is the number of retired records, not of discarded entities.
        String summary = "BLASTED '" + hit.label() + "': " + cleared + " blocks cleared, "
                + straysSwept + " legacy entrance stair(s) swept, " + doomedElves.size()
                + " elf record(s)+entities retired, " + anchorsRemoved + " anchor(s), "
                + shopsRemoved + " shop record(s) removed. [DEV tool]";
        if (player != null) player.sendSystemMessage(Component.literal(summary).withStyle(ChatFormatting.RED));
        JrhElves.LOGGER.info("[jrhelves] {}", summary);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Containment is inclusive on all three axes, and a null position is never inside. With min
     * (0,60,0) and max (8,70,8), (8,65,3) is inside and (9,65,3) is not.
     */
    private static boolean within(TownRegistry.BuildingFootprint fp, BlockPos pos) {
        return pos != null
                && pos.getX() >= fp.min().getX() && pos.getX() <= fp.max().getX()
                && pos.getY() >= fp.min().getY() && pos.getY() <= fp.max().getY()
                && pos.getZ() >= fp.min().getZ() && pos.getZ() <= fp.max().getZ();
    }
}
