/*
 * Checks that natural spawning of hostile mobs is refused inside town zones. The first test saves
 * a world holding a town and its footprint, then lets a console host run part of a night on that
 * world and counts the monsters it reports nearby. The second test calls the exclusion rules
 * directly and checks how footprints and town centres are widened into zones.
 */
package com.soldelio.elves.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import host.ConsoleHost;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettlementExclusionTest {

    /** Monsters within 48 blocks after a stretch of night in a world whose one town is at {@code town}. */
    private static long monstersAfterANight(Path world, BlockPos town) {
        // The town and footprint are written through a separate level and saved, so the console
        // host that opens the same directory starts with them at night time 13000.
        ServerLevel pre = new ServerLevel(null, Level.OVERWORLD, world);
        TownRegistry registry = TownRegistry.get(pre);
        registry.putTown(new TownRecord(UUID.randomUUID(), town));
        // A footprint 81 blocks wide on x and z, from 40 below the town to 40 above it.
        registry.addFootprint("hall", town.offset(-40, -1, -40), town.offset(40, 8, 40));
        pre.getLevelData().setDayTime(13000);
        pre.save();
        ConsoleHost host = new ConsoleHost(world);
        host.run("tick 2000");
        // The trailing space after each name keeps, for example, minecraft:zombie from matching
        // minecraft:zombie_villager.
        return host.run("entities 48").lines()
                .filter(l -> List.of("zombie", "skeleton", "spider", "creeper", "enderman").stream()
                        .anyMatch(m -> l.contains("minecraft:" + m + " ")))
                .count();
    }

    @Test
    void hostileMobsDoNotSpawnNaturallyInsideATown(@TempDir Path dir) {
        // The town moved to x 3000 is the control: the same night must spawn monsters, so the zero
        // below comes from the town and not from a quiet night.
        assertTrue(monstersAfterANight(dir.resolve("wild"), new BlockPos(3000, 64, 0)) > 0, "the night spawns monsters");
        assertEquals(0, monstersAfterANight(dir.resolve("town"), new BlockPos(0, 64, 0)));
    }

    @Test
    void onlyNaturalWildSpawnsAreGatedByWidenedZones() {
        BlockPos inTown = new BlockPos(10, 64, 10);
        // Other reasons and tame kinds pass before any zone is read.
        assertFalse(SettlementExclusion.refuse(EntityTypes.ZOMBIE, null, EntitySpawnReason.SPAWN_ITEM_USE, inTown));
        assertFalse(SettlementExclusion.refuse(EntityTypes.VILLAGER, null, EntitySpawnReason.NATURAL, inTown));
        assertTrue(SettlementExclusion.isWild(EntityTypes.ZOMBIE));

        TownRegistry registry = new TownRegistry();
        registry.putTown(new TownRecord(UUID.randomUUID(), BlockPos.ZERO));
        // Corners are accepted in either order: near spans x 90 to 100 and z 0 to 10, and widening
        // by 32 gives x 58 to 132 and z -32 to 42.
        registry.addFootprint("near", new BlockPos(100, 63, 0), new BlockPos(90, 70, 10));
        registry.addFootprint("far", new BlockPos(400, 63, 0), new BlockPos(410, 70, 10));
        List<SettlementExclusion.Zone> zones = SettlementExclusion.build(registry);
        assertEquals(new SettlementExclusion.Zone("building", 58, -32, 132, 42), zones.get(0));
        // The town's envelope takes in the footprint within 128 blocks of its center, not the far one.
        assertEquals(new SettlementExclusion.Zone("town", -32, -32, 132, 42), zones.get(2));
        // The town centre widened by 32 gives -32 to 32, and joined with the near zone that gives
        // x -32 to 132. Bounds are inclusive, and these points sit at y 0, below the footprints,
        // so only x and z decide.
        assertTrue(zones.get(2).contains(new BlockPos(132, 0, -32)));
        assertFalse(zones.get(2).contains(new BlockPos(133, 0, 0)));
    }
}
