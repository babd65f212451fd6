package com.soldelio.elves.town;

import com.soldelio.elves.registry.ModBlocks;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Rune-stone pillars: three rune stones stacked vertically anchor a town,
 * and taking the pillar apart releases it.
 */
public final class TownPillars {

    private TownPillars() {}

    /** True when the three blocks from `bottom` upward are rune stone. */
    public static boolean isPillar(ServerLevel level, BlockPos bottom) {
        // Checks exactly three blocks. In a taller column of rune stone, several bottoms qualify.
        return level.getBlockState(bottom).is(ModBlocks.RUNE_STONE)
                && level.getBlockState(bottom.above()).is(ModBlocks.RUNE_STONE)
                && level.getBlockState(bottom.above(2)).is(ModBlocks.RUNE_STONE);
    }

    /**
     * Check whether a just-placed rune stone completed a pillar, and if so
     * adopt it.
     */
    public static void onRuneStonePlaced(ServerLevel level, BlockPos pos) {
        TownRegistry registry = TownRegistry.get(level);
        // The new stone can be the bottom, middle, or top of its column.
        for (int dy = 0; dy >= -2; dy--) {
            BlockPos bottom = pos.above(dy);
            if (!isPillar(level, bottom)) continue;
            adoptPillar(registry, bottom);
            return;
        }
    }

    /**
     * Revert every town whose pillar column contained `pos` and is no
     * longer a whole pillar.
     */
    public static void onRuneStoneRemoved(ServerLevel level, BlockPos pos) {
        TownRegistry registry = TownRegistry.get(level);
        // Iterates a copy because revertPillar may remove a town from the registry mid-loop.
        for (TownRecord town : List.copyOf(registry.allTowns())) {
            BlockPos pillar = town.pillarPos();
            // Skips towns whose column (same X and Z, pillar Y up to Y+2) does not contain pos.
            if (pillar == null || pillar.getX() != pos.getX() || pillar.getZ() != pos.getZ()
                    || pos.getY() < pillar.getY() || pos.getY() > pillar.getY() + 2) {
                continue;
            }
            if (isPillar(level, pillar)) continue; // column still whole
            revertPillar(registry, town);
        }
    }

    /**
     * Anchor a town at `bottom`: join the first town whose centre lies
     * within 128 blocks, or found a new one there. Either way the pillar
     * is recorded and the centre moves to it. Returns the town.
     */
    public static TownRecord adoptPillar(TownRegistry registry, BlockPos bottom) {
        // 16384 is 128 squared, matching TownRecord.TOWN_RADIUS. Squared distances avoid a square
        // root. The first town in iteration order within range wins, not the nearest.
        double joinSqr = TownRecord.TOWN_RADIUS * TownRecord.TOWN_RADIUS;
        for (TownRecord t : registry.allTowns()) {
            if (t.center().distSqr(bottom) <= joinSqr) {
                // An adopted town's previous pillar, if any, is replaced. The record is changed in
                // place, so the registry is marked dirty.
                t.setCenter(bottom);
                t.putAnchor("town_center", bottom);
                t.setPillarPos(bottom);
                registry.setDirty();
                return t;
            }
        }
        TownRecord t = new TownRecord(UUID.randomUUID(), bottom);
        t.putAnchor("town_center", bottom);
        t.setPillarPos(bottom);
        registry.putTown(t);
        return t;
    }

    /**
     * Release a town whose pillar was taken apart: the pillar is forgotten
     * and the centre moves to the first known member shop's origin; with
     * no such shop the town is removed.
     */
    public static void revertPillar(TownRegistry registry, TownRecord town) {
        // The pillar is cleared even when the town is then removed.
        town.setPillarPos(null);
        BlockPos newCenter = null;
        // Member ids with no registered shop are skipped. The first found shop in member order
        // becomes the new centre.
        for (UUID id : town.memberShopIds()) {
            ShopRecord shop = registry.shopById(id);
            if (shop != null) { newCenter = shop.origin(); break; }
        }
        if (newCenter != null) {
            town.setCenter(newCenter);
            town.putAnchor("town_center", newCenter);
            registry.setDirty();
        } else {
            // No member shop left to recentre on: drop the town.
            registry.removeTown(town.townId());
        }
    }
}
