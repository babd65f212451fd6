/*
 * Tests SeedNaturalTown's site gates and the job that places the natural town, using fake terrain
 * for the gates, a stub generator for colony sites, and a console host that drives ticks and
 * commands for whole-world runs. World tests prepare state by building a ServerLevel over the
 * folder and saving it, then start a host on that folder. Results are read back through command
 * replies or a fresh ServerLevel over the same folder.
 */
package com.soldelio.elves.town;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleHost;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeedNaturalTownTest {
    /**
     * Groups 1 to 3 capture the signed x, y and z of the seeded centre from the natural status
     * reply.
     */
    private static final Pattern SEEDED = Pattern.compile("The natural elven town is at (-?\\d+), (-?\\d+), (-?\\d+) ");

    /** Flat ground at y 64 in {@code biome}, except one column x with its own surface and floor. */
    private record Terrain(int oddX, int oddSurface, int oddFloor, ResourceKey<Biome> biome)
            implements SeedNaturalTown.TerrainColumn {
        public int surface(int x, int z) {
            return x == oddX ? oddSurface : 64;
        }

        public int oceanFloor(int x, int z) {
            return x == oddX ? oddFloor : 64;
        }

        public ResourceKey<Biome> biome(int x, int z) {
            return biome;
        }
    }

    /**
     * Checks a site at (bx, 0) against spawn at the origin with the production distance, flatness
     * spread and biome rules, and returns the failing gate's name or null when the site passes.
     * naturalRelax selects the looser checks used on the natural path.
     */
    private static String rejection(Terrain t, boolean naturalRelax, int bx) {
        return SeedNaturalTown.rejectionReason(BlockPos.ZERO, SeedNaturalTown.NATURAL_TOWN_MIN_SPAWN_DISTANCE,
                SeedNaturalTown.FLATNESS_MAX_SPREAD, SeedNaturalTown::isAllowedBiome, naturalRelax, t, bx, 0);
    }

    private static BlockPos seededAt(String reply) {
        Matcher m = SEEDED.matcher(reply);
        assertTrue(m.find(), reply);
        return new BlockPos(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    /**
     * A world that already holds a town stays unseeded after startup, and its status reports the
     * startup attempt as DEFERRED(NONE_TRIED).
     */
    @Test
    void aTownedWorldIsOnlyFlagged(@TempDir Path towned) {
        ServerLevel pre = new ServerLevel(null, Level.OVERWORLD, towned);
        TownRegistry.get(pre).putTown(new TownRecord(UUID.randomUUID(), new BlockPos(500, 64, 0)));
        pre.save();
        ConsoleHost host = new ConsoleHost(towned);
        host.run("tick 400");
        String natural = host.run("/elventown natural");
        assertTrue(natural.contains("has not been seeded") && natural.contains("startup:  DEFERRED(NONE_TRIED)"), natural);
        assertTrue(host.run("/elventown locate").contains("town: 500, 64, 0"), "the only town is the old one");
    }

    @Test
    void aJobStoppedMidWayResumesOnItsSite(@TempDir Path world) {
        BlockPos site = new BlockPos(400, 64, 400);
        ServerLevel pre = new ServerLevel(null, Level.OVERWORLD, world);
        // beginJob records the site before any block is placed, and saving makes that marker what
        // the host finds when it starts.
        NaturalTownState.get(pre).beginJob(site, SeedNaturalTown.TRIGGER_STARTUP);
        pre.save();

        ConsoleHost first = new ConsoleHost(world);
        // One tick does not finish the job, so the stop lands mid-job, which the asserts below
        // confirm.
        first.run("tick 1");
        first.run("stop");
        NaturalTownState saved = NaturalTownState.get(new ServerLevel(null, Level.OVERWORLD, world));
        assertEquals(site, saved.jobCenter().orElseThrow(), "the stop keeps the job's marker");
        assertFalse(saved.isSeeded());

        ConsoleHost second = new ConsoleHost(world);
        second.run("tick 100");
        // The second run seeds at the saved site instead of searching anew.
        assertEquals(site, seededAt(second.run("/elventown natural")));
        second.run("stop");
        ServerLevel after = new ServerLevel(null, Level.OVERWORLD, world);
        assertEquals(1, TownRegistry.get(after).allTowns().size(), "one town: the resumed job placed its center once");
        assertTrue(NaturalTownState.get(after).jobCenter().isEmpty());
    }

    @Test
    void siteGatesRejectInTheirOrder() {
        ResourceKey<Biome> desert = ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", "desert"));
        // Integer.MIN_VALUE puts the odd column where no sample can land, which gives fully flat
        // plains.
        Terrain plain = new Terrain(Integer.MIN_VALUE, 64, 64, Biomes.PLAINS);
        // Footprint samples run from bx - 53 every 16 blocks, so x 263 is sampled for bx 300.
        Terrain pond = new Terrain(263, 64, 60, Biomes.PLAINS);
        Terrain hill = new Terrain(263, 76, 76, Biomes.PLAINS);
        // With spawn at the origin, bx 150 is inside the minimum spawn distance and 300 is beyond
        // it, so the later gates are tested at 300.
        assertEquals("TOO_CLOSE", rejection(plain, false, 150));
        assertEquals("BIOME", rejection(new Terrain(Integer.MIN_VALUE, 64, 64, desert), false, 300));
        // The pond's sampled column has its ocean floor 4 below its surface, which counts as
        // water; the hill raises that column 12 above the rest, which exceeds the flatness spread.
        assertEquals("WATER", rejection(pond, false, 300));
        assertEquals("NOT_FLAT", rejection(hill, false, 300));
        assertNull(rejection(plain, false, 300));
        // The natural path checks water at the centre only and skips flatness.
        assertNull(rejection(pond, true, 300));
        assertNull(rejection(hill, true, 300));
        assertEquals("WATER", rejection(new Terrain(300, 64, 60, Biomes.PLAINS), true, 300));
        // Both flags true reject as DISCOVERED, while true with false passes.
        assertEquals("DISCOVERED", SeedNaturalTown.discoveredGate(true, true));
        assertNull(SeedNaturalTown.discoveredGate(true, false));
    }

    @Test
    void colonySitesComeFromTheGeneratorNearestFirstAndAvoidWater() {
        // The returned sites all sit at y 64, so a site's height comes from the generator and not
        // from the search origin's 70.
        ChunkGenerator generator = new ChunkGenerator();
        // The generator's deep water lies over x 64..127, z -32..31.
        List<BlockPos> sites = SeedNaturalTown.colonyNoiseSites(generator, new RandomState(),
                LevelHeightAccessor.create(-64, 384), new BlockPos(0, 70, 0), 2, ColonyExpedition.COLONY_PLOTS);
        // The search origin comes first, because nearest-first order puts distance zero ahead of
        // every other candidate.
        assertEquals(new BlockPos(0, 64, 0), sites.get(0));
        assertTrue(sites.contains(new BlockPos(24, 64, 48)));
        // A site is refused if any part of its plot footprint lies over water, not only if its
        // centre does.
        assertFalse(sites.contains(new BlockPos(24, 64, 0)), "its footprint reaches the water");
        assertFalse(sites.contains(new BlockPos(48, 64, -48)));
    }
}
