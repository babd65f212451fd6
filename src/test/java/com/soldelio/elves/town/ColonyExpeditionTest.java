package com.soldelio.elves.town;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColonyExpeditionTest {

    @Test
    void aColonyInTransitFoundsItsTownFarFromTheOthers(@TempDir Path world) {
        ServerLevel pre = new ServerLevel(null, Level.OVERWORLD, world);
        TownRecord origin = new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0));
        TownRegistry.get(pre).putTown(origin);
        ExpeditionState.get(pre).add(new ExpeditionRecord(origin.townId(), ExpeditionRecord.State.IN_TRANSIT, 0));
        pre.save();

        ConsoleHost host = new ConsoleHost(world);
        // Searched from the player at the origin, every candidate lies inside its exclusion zone.
        host.run("tick 400");
        assertTrue(host.run("/elventown locate").contains("town: 0, 64, 0"));
        host.run("tp 2000 64 0");
        // The site search runs off the server thread, so ticks go on until the colony stands.
        long deadline = System.currentTimeMillis() + 30_000;
        while (host.run("/elventown locate").contains("town: 0, 64, 0") && System.currentTimeMillis() < deadline) {
            host.run("tick 20");
        }
        // The centre stands first; the other plots follow one a tick.
        host.run("tick " + 2 * ColonyExpedition.COLONY_PLOTS.size());
        host.run("stop");

        ServerLevel after = new ServerLevel(null, Level.OVERWORLD, world);
        assertEquals(2, TownRegistry.get(after).allTowns().size());
        BlockPos colony = TownRegistry.get(after).nearestTown(new BlockPos(2000, 64, 0)).center();
        assertTrue(colony.distSqr(origin.center()) >= 1024 * 1024, "outside the origin's exclusion: " + colony);
        // The chunks within 4 of the player were generated; the colony's footprint needs fresh ones.
        ChunkPos player = new ChunkPos(2000 >> 4, 0);
        assertTrue(SeedNaturalTown.footprintChunks(ColonyExpedition.COLONY_PLOTS, colony.getX(), colony.getZ()).stream()
                .allMatch(c -> c.getChessboardDistance(player) > ServerChunkCache.PLAYER_RADIUS), colony.toString());
        assertTrue(ExpeditionState.get(after).all().isEmpty(), "the founded expedition leaves the ledger");
    }
}
