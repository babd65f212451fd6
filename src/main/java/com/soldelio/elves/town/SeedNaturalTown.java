/*
 * Finds and builds one natural town per world, working in the overworld. Two triggers feed it: a
 * search queued when the server starts, centred on spawn and spread over many ticks, and a search
 * run to completion around each player every 200 ticks. Each search walks square rings of
 * candidate columns, passes each column through biome, water, flatness, spawn-distance and
 * undiscovered-chunk gates, and keeps the furthest-reaching rejection token when no column
 * qualifies. An accepted site becomes a SeedJob that the server tick listener advances through
 * load, plan, evict, level, settle, sweep and founding stages inside a per-tick time budget,
 * holding chunk tickets until the job ends. Progress is persisted in NaturalTownState (site, pad
 * Y, founding flag, placed plots), so a job that stops or throws resumes on the same site at the
 * next server start.
 */
package com.soldelio.elves.town;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.item.TownCenterDeedItem;
import com.soldelio.elves.registry.ModItems;
import com.soldelio.elves.structure.PlacementRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SeedNaturalTown {

    /**
     * A plot to found: a label that selects its deed, an offset from the site centre, and a size.
     * In footprintBounds a size-1 plot is just the cell at its offset. A larger plot spans size
     * columns in X, starting at offX - size/2, and size rows in Z, starting at offZ.
     */
    public record Plot(String label, int offX, int offZ, int size) {}

    /**
     * The default layout, placed in list order during founding, so the town center deed is tried
     * before any other plot. These plots give footprint bounds {-45, 45, -30, 50} around the
     * centre: cleric_shop and mason_shop set the X extremes, the guard tower the Z minimum, and
     * the three shops the Z maximum (40 + 11 - 1 = 50).
     */
    public static final List<Plot> PLOTS = List.of(
            new Plot("town_center",        0,   0,  1),
            new Plot("deed_office",       30,  10, 17),
            new Plot("general_smithy",   -30,  10, 15),
            new Plot("farmer_shop",        0,  40, 11),
            new Plot("mason_shop",        40,  40, 11),
            new Plot("cleric_shop",      -40,  40, 11),
            new Plot("large_guard_tower", 0, -30, 13),
            new Plot("well",              0,   9,  5)
    );
    /**
     * Plots whose ground requiredGroundOk checks before any deed is placed. Bad ground under one
     * of these aborts the whole site, while other plots on bad ground are only skipped.
     */
    private static final List<String> REQUIRED = List.of("town_center", "deed_office", "general_smithy");
    /**
     * Spacing in blocks between candidate columns. Ring r lies r * 24 blocks out along each axis,
     * so the 42-ring startup search reaches 1008 blocks over 85 x 85 = 7225 candidates, and the
     * 12-ring frontier search reaches 288 blocks over 625 candidates.
     */
    private static final int SEARCH_STEP = 24;
    // Startup search reach, in rings of SEARCH_STEP blocks around spawn.
    private static final int SEARCH_MAX_RINGS = 42;
    /** No natural town site within this many blocks of spawn. */
    public static final int NATURAL_TOWN_MIN_SPAWN_DISTANCE = 200;
    /** Flatness gate, in blocks of total surface-height spread across the footprint samples. */
    public static final int FLATNESS_MAX_SPREAD = 9;
    /** Standing water over a footprint column (surface minus seabed) tolerated, in blocks. */
    public static final int WATER_TOLERANCE = 1;
    /** Margin added around the plot footprint bounds when sampling and levelling, in blocks. */
    public static final int FOOTPRINT_MARGIN = 8;
    /**
     * Grid spacing for generator-height and ground samples across the pad rect. For the default
     * plots the rect is 107 by 97 blocks, which gives 7 x 7 = 49 sample columns: x offsets -53,
     * -37 ... 43 and z offsets -38, -22 ... 58.
     */
    public static final int SAMPLE_STEP = 16;

    /** True when the column is at least 200 blocks from spawn. */
    public static boolean clearOfSpawn(BlockPos spawn, int bx, int bz) {
        // Doubles keep the squared distance out of int overflow for far-off columns. Example: a
        // column 120 east and 160 south of spawn gives 14400 + 25600 = 40000, exactly 200 squared,
        // so it counts as clear.
        double dx = bx - spawn.getX(), dz = bz - spawn.getZ();
        return dx * dx + dz * dz >= NATURAL_TOWN_MIN_SPAWN_DISTANCE * NATURAL_TOWN_MIN_SPAWN_DISTANCE;
    }

    /** Allowed biomes for natural town placement. */
    public static final Set<ResourceKey<Biome>> ALLOWED_BIOMES = Set.of(
            Biomes.PLAINS, Biomes.SUNFLOWER_PLAINS,
            Biomes.MEADOW,
            Biomes.SAVANNA, Biomes.SAVANNA_PLATEAU,
            Biomes.FOREST, Biomes.BIRCH_FOREST, Biomes.FLOWER_FOREST,
            Biomes.TAIGA
    );

    /** Natural-town exploration trigger tick interval (10s). */
    public static final int EXPLORATION_CHECK_INTERVAL_TICKS = 200;

    /** Ring count of the frontier search around each player. */
    public static final int EXPLORATION_SEARCH_RINGS = 12;

    /**
     * Spacing of the block-level samples in footprintClear, half the 16-block SAMPLE_STEP used for
     * heights.
     */
    public static final int CLEARANCE_SAMPLE_STEP = 8;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private SeedNaturalTown() {}

    /** Registers the seeding ticket type and attaches the startup + periodic exploration seeder. */
    public static void register() {
        // The ticket type has to be registered before any job runs, because addTicket and
        // releaseTickets pass seedTicket to the chunk cache. releaseTickets skips removal while
        // seedTicket is still null.
        seedTicket = Registry.register(BuiltInRegistries.TICKET_TYPE,
                Identifier.fromNamespaceAndPath("jrhelves", "natural_town_seed"),
                new TicketType(0L, 2));
        // On start, either a persisted job is resumed or a startup search is queued. On stop, only
        // the running job's chunk tickets are released; its persisted marker stays in place.
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> onServerStarted(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> onServerStopping(event.getServer()));
        // The order inside each server tick is: the running seed job first, then the frontier
        // check on every 200th tick, then the colony expedition.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            MinecraftServer server = event.getServer();
            // The staged seed job advances every server tick (budgeted per tick).
            SeedJob running = job;
            if (running != null) {
                // A job bound to a level of a different server instance is dropped without being
                // ticked.
                if (running.level.getServer() == server) running.tick();
                else job = null;
            }
            // The remainder is zero once every 200 ticks, which is ten seconds at the usual 20
            // ticks per second. The same flag is passed to the colony expedition, so both periodic
            // checks share this cadence.
            boolean periodic = server.getTickCount() % EXPLORATION_CHECK_INTERVAL_TICKS == 0;
            ServerLevel overworld = server.overworld();
            // The seed job above has already advanced by this point. Only the periodic checks are
            // skipped when no overworld is available.
            if (overworld == null) return;
            if (periodic) tickNaturalTown(overworld);
            // The colony expedition's attempt advances every tick; its periodic check shares
            // this cadence.
            ColonyExpedition.tick(overworld, periodic);
        });
    }

    /**
     * Chooses one of three paths: resume a persisted job, retire seeding because a town already
     * exists, or queue the startup search. The choice is made only when the overworld is an
     * allowed dimension.
     */
    private static void onServerStarted(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        if (overworld == null) return;
        if (!DimensionRules.isAllowedDimension(overworld)) return;
        NaturalTownState state = NaturalTownState.get(overworld);
        TownRegistry registry = TownRegistry.get(overworld);
        // Resume a job a previous session began, on the same site.
        if (state.jobCenter().isPresent()) {
            // A job centre without the seeded flag means a previous session started a job. It
            // resumes from its LOAD stage with the same centre and any stored pad Y, and no new
            // search runs. A marker left in a seeded world is cleared instead.
            if (!state.isSeeded()) {
                job = SeedJob.resume(overworld, state);
                JrhElves.LOGGER.info("Natural town: resuming the {} seed job on its SAME site {} (pad Y {}, founding begun: {}, plots already placed: {}).",
                        state.jobTrigger(), state.jobCenter().get(), state.jobTargetY().orElse(null),
                        state.jobFounding(), state.jobPlaced());
                return;
            }
            state.clearJob(); // stale marker: the world is already seeded
        }
        // decide() looks at the seeded flag and the number of registered towns. Only SET_FLAG_ONLY
        // and SEED act here; any other decision leaves the state unchanged.
        var decision = NaturalTownSeedDecision.decide(state.isSeeded(), registry.allTowns().size());
        switch (decision) {
            case SET_FLAG_ONLY -> {
                state.markSeeded();
                state.recordStartupOutcome("DEFERRED(NONE_TRIED)");
                JrhElves.LOGGER.info("Natural town: a town already exists -- flag set, seeding nothing.");
            }
            case SEED -> {
                // The startup search is centred on spawn and also measured against it. With the
                // 200-block exclusion and the 24-block step, rings 0 to 5 are all TOO_CLOSE (a
                // ring-5 corner is 120 x sqrt 2, about 170 blocks out). The ring-6 corners, about
                // 204 blocks out, are the first candidates that clear it.
                BlockPos spawn = overworld.getRespawnData().pos();
                // requireUndiscovered is false at startup, so chunks already generated near spawn
                // do not rule a site out. The frontier search does apply that gate.
                job = SeedJob.startup(overworld, state, spawn, SEARCH_MAX_RINGS, false);
                JrhElves.LOGGER.info("Natural town: startup seed queued as a staged job ({} ms/tick budget on the server thread) -- searching near spawn {}.",
                        JOB_TICK_BUDGET_NS / 1_000_000, spawn);
            }
            default -> {
            }
        }
    }

    /** The staged seed job in flight, or null. Server-thread access only. */
    private static SeedJob job = null;

    /**
     * Only in-memory tickets are dropped. NaturalTownState keeps the job marker, so
     * onServerStarted resumes the same site next time. A job still in its SEARCH stage has no
     * marker yet, so the next start searches again.
     */
    private static void onServerStopping(MinecraftServer server) {
        SeedJob running = job;
        if (running != null) {
            JrhElves.LOGGER.info("Natural town: server stopping mid-seed-job (stage {}) -- tickets released; the persisted marker resumes it on the same site at the next start.", running.stage);
            running.releaseTickets();
            job = null;
        }
    }

    /**
     * Runs every 200 ticks. It returns early for a seeded world and while a job or a persisted
     * marker exists, so at most one job runs at a time. A job that stalled or threw keeps its
     * marker, which blocks new searches for the rest of the session.
     */
    private static void tickNaturalTown(ServerLevel overworld) {
        if (!DimensionRules.isAllowedDimension(overworld)) return;
        NaturalTownState state = NaturalTownState.get(overworld);
        if (state.isSeeded()) return;
        // A staged seed job owns seeding until it finishes.
        if (job != null || state.jobCenter().isPresent()) return;
        TownRegistry registry = TownRegistry.get(overworld);
        // A town already exists: natural seeding retires for this world.
        if (!registry.allTowns().isEmpty()) {
            // Any registered town retires natural seeding for this world for good, because the
            // seeded flag is set.
            state.markSeeded();
            state.recordFrontierOutcome("DEFERRED(NONE_TRIED)");
            return;
        }
        List<ServerPlayer> players = overworld.players();
        // With nobody online there is no position to search from, but an outcome is still
        // recorded.
        if (players.isEmpty()) {
            state.recordFrontierOutcome("DEFERRED(NONE_TRIED)");
            return;
        }
        // The first frontier probe is measured and logged once.
        boolean measure = !frontierBudgetLogged;
        long t0 = 0L;
        // Only the first frontier probe since the class loaded resets the shared PROBE counters
        // and is timed. Later probes add to whatever PROBE already holds.
        if (measure) { PROBE.reset(); t0 = System.nanoTime(); }
        boolean started = seedFromFrontier(overworld, state, players);
        if (measure) {
            frontierBudgetLogged = true;
            JrhElves.LOGGER.info(
                    "[jrhelves] natural town frontier probe (first run, logged once): {} player(s), {} candidates, {} noise-height samples, {} blocking storage reads, {} ms -> {} (repeats every {} ticks while unseeded)",
                    players.size(), PROBE.candidates, PROBE.noiseHeights, PROBE.storageReads,
                    (System.nanoTime() - t0) / 1_000_000L,
                    started ? "SEED JOB STARTED" : state.frontierOutcome(),
                    EXPLORATION_CHECK_INTERVAL_TICKS);
        }
    }

    /** Walks the frontier around each player; the first qualifying site starts a staged
     *  seed job. True when a job started. */
    private static boolean seedFromFrontier(ServerLevel overworld,
                                            NaturalTownState state, List<ServerPlayer> players) {
        // Players are tried in list order. The first site found for any of them starts the job,
        // and the remaining players are not searched in that check. Each search runs to completion
        // inside this server tick, over up to 625 candidates per player.
        for (ServerPlayer player : players) {
            if (attemptSeedFrom(overworld, state, player.blockPosition(),
                    EXPLORATION_SEARCH_RINGS, true, TRIGGER_FRONTIER, state::recordFrontierOutcome))
                return true;
        }
        return false;
    }

    /**
     * Counters for the natural-site search, shared by the frontier probe log and the job timing
     * log. reset() zeroes them at the first frontier probe and whenever a startup job is created.
     */
    private static final class ProbeStats {
        long candidates;       // candidate columns evaluated
        long noiseHeights;     // generator base-height reads
        /**
         * Counts only chunks that were not already loaded, because a loaded chunk answers
         * isGenerated without reading storage.
         */
        long storageReads;     // synchronous region-storage reads (discovery gate)
        int chunksForceLoaded;
        long searchNs;
        long forceLoadNs;
        long prepNs;
        long foundNs;

        void reset() {
            candidates = 0;
            noiseHeights = 0;
            storageReads = 0;
            chunksForceLoaded = 0;
            searchNs = 0;
            forceLoadNs = 0;
            prepNs = 0;
            foundNs = 0;
        }
    }

    /** Natural-town search accounting. */
    private static final ProbeStats PROBE = new ProbeStats();
    /** The frontier probe summary is logged only once. */
    private static boolean frontierBudgetLogged = false;

    // Outcome tokens recorded for the startup and frontier triggers.
    public static final String NONE_TRIED = "NONE_TRIED";
    /**
     * OBSTRUCTED and UNBUILDABLE match the tokens the job writes inside DEFERRED(...) outcomes.
     * WRONG_DIM is returned by searchNaturalSite and ranks lowest in tokenRank.
     */
    public static final String WRONG_DIM = "WRONG_DIM";
    public static final String OBSTRUCTED = "OBSTRUCTED";
    public static final String UNBUILDABLE = "UNBUILDABLE";

    /** How far below the pad the levelling fill reaches, in blocks. */
    public static final int LEVEL_FILL_MAX_DEPTH = 24;

    /** Water at least this deep over the footprint centre makes the site unbuildable. */
    public static final int DEEP_WATER_CENTRE_DEPTH = 8;

    /** Per-tick time budget for the staged seed job (8 ms, in nanoseconds). */
    public static final long JOB_TICK_BUDGET_NS = 8_000_000L;

    /** Block update flags for interior pad cells; edge cells use 3. */
    public static final int PAD_INTERIOR_FLAGS = 18;

    /** Stages of the budgeted seed pipeline. */
    public enum JobStage { SEARCH, LOAD, PLAN, EVICT, LEVEL, SETTLE, SWEEP, FOUND_CHECK, FOUND, DONE }

    /** Ticks a job may spend waiting on chunk loads before it stops for this session. */
    public static final int JOB_LOAD_TIMEOUT_TICKS = 6_000;

    /**
     * Trigger names stored with the job marker. outcome() routes frontier results to the frontier
     * outcome and every other trigger to the startup outcome. resume() falls back to startup when
     * no trigger was stored.
     */
    public static final String TRIGGER_STARTUP = "startup";
    public static final String TRIGGER_FRONTIER = "frontier";

    public static final String PREEMPTED = "PREEMPTED";

    /** Chunk ticket type used by the seed job (registered in register()). */
    private static TicketType seedTicket;

    /**
     * Runs one complete, unbudgeted search from a position. On success it replaces job with a
     * LOAD-stage job whose marker is persisted at once. On failure the best rejection token goes
     * to outcomeSink as DEFERRED(TOKEN), for example DEFERRED(DISCOVERED) when every
     * terrain-qualified candidate sat on generated chunks.
     */
    private static boolean attemptSeedFrom(ServerLevel level, NaturalTownState state,
                                           BlockPos from, int rings,
                                           boolean requireUndiscovered, String trigger,
                                           Consumer<String> outcomeSink) {
        // The 200-block spawn exclusion is measured from world spawn even when the search is
        // centred on a player.
        BlockPos spawn = level.getRespawnData().pos();
        long tSearch = System.nanoTime();
        SiteSearch search = searchNaturalSite(level, from, rings, spawn,
                requireUndiscovered);
        PROBE.searchNs += System.nanoTime() - tSearch;
        if (search.center() == null) {
            outcomeSink.accept("DEFERRED(" + search.deferToken() + ")");
            return false;
        }
        job = SeedJob.atSite(level, state, search.center(), trigger);
        JrhElves.LOGGER.info("Natural town: {} site accepted at {} -- staged seed job started.",
                trigger, search.center());
        return true;
    }

    /**
     * Places every plot's deed at its offset from {@code center}. Aborts when a required
     * plot has unsuitable ground or the town center deed fails; plots on unsuitable
     * ground are skipped. Returns whether the town center plot placed.
     */
    public static boolean foundTownAt(ServerLevel level, BlockPos center, List<Plot> plots,
                                      Runnable onCenterPlaced) {
        // Ground under the required plots is checked before any deed is placed, so a rejected site
        // is left untouched.
        if (!DimensionRules.isAllowedDimension(level)) return false;
        if (!requiredGroundOk(level, center, plots)) return false;
        boolean centerPlaced = false;
        int placed = 0;
        // Plots are placed in list order. A FAILED town center returns at once, keeping any plots
        // placed before it in the list. A SKIPPED town center lets the loop continue, but the
        // method then returns false.
        for (Plot plot : plots) {
            PlotResult r = placePlot(level, center, plot);
            if (plot.label().equals("town_center")) {
                if (r == PlotResult.FAILED) {
                    JrhElves.LOGGER.warn("Town founding: the rune pillar failed to place -- aborting.");
                    return false;
                }
                // onCenterPlaced runs right after the centre deed succeeds and before any later
                // plot is placed.
                if (r == PlotResult.PLACED) { centerPlaced = true; if (onCenterPlaced != null) onCenterPlaced.run(); }
            }
            if (r == PlotResult.PLACED) placed++;
        }
        // Only PLACED results are counted, so skipped and failed plots other than the centre are
        // left out of the logged number.
        JrhElves.LOGGER.info("Town founded at center {} ({} buildings placed).", center, placed);
        return centerPlaced;
    }

    /** Result of placing a single plot. */
    public enum PlotResult { SKIPPED, PLACED, FAILED }

    /** Do all required plots have usable ground? */
    static boolean requiredGroundOk(ServerLevel level, BlockPos center, List<Plot> plots) {
        // Only labels in REQUIRED are checked, in plot order. A required label missing from the
        // list is not enforced.
        for (Plot p : plots) {
            if (!REQUIRED.contains(p.label())) continue;
            BlockPos anchor = groundColumn(level, center.getX() + p.offX(), center.getZ() + p.offZ());
            // groundColumn returns null for an unloaded column or a fluid or non-solid top block,
            // and any of these aborts the site. The town center also needs three air or
            // replaceable blocks above its ground block.
            if (anchor == null || (p.label().equals("town_center") && !clearAbove(level, anchor, 3))) {
                JrhElves.LOGGER.warn("Town founding: required plot '{}' unsuitable after load -- aborting this site.", p.label());
                return false;
            }
        }
        return true;
    }

    /** Place one plot at its offset, skipped if the ground under it is unsuitable. */
    static PlotResult placePlot(ServerLevel level, BlockPos center, Plot plot) {
        // The anchor is found from the current world surface, so the plot follows whatever terrain
        // is there at placement time, which is the levelled pad during a seed job.
        BlockPos anchor = groundColumn(level, center.getX() + plot.offX(), center.getZ() + plot.offZ());
        if (anchor == null || (plot.label().equals("town_center") && !clearAbove(level, anchor, 3))) return PlotResult.SKIPPED;
        InteractionResult r = placeDeed(level, deedFor(plot), anchor);
        // Both success results count as placed. Every other result becomes FAILED, including the
        // FAIL that placeDeed returns for a label with no deed.
        boolean ok = r == InteractionResult.SUCCESS_SERVER || r == InteractionResult.SUCCESS;
        return ok ? PlotResult.PLACED : PlotResult.FAILED;
    }

    /** Spiral outward from {@code from} (step 24) until a column passes every gate. */
    public static BlockPos findValidSite(ServerLevel level, BlockPos from, int maxRings,
                                         List<Plot> plots, boolean enforceExclusion) {
        // A null avoidCenter skips the avoid-distance check entirely.
        return findValidSite(level, from, maxRings, plots, enforceExclusion, null, 0);
    }

    /**
     * Spiral search for the first acceptable site, optionally keeping sites at least
     * {@code avoidRadius} blocks from {@code avoidCenter}.
     */
    public static BlockPos findValidSite(ServerLevel level, BlockPos from, int maxRings,
                                         List<Plot> plots, boolean enforceExclusion,
                                         BlockPos avoidCenter, int avoidRadius) {
        // Uses generator noise only: heights and biomes are predicted for the column and are not
        // read from loaded chunks.
        if (!DimensionRules.isAllowedDimension(level)) return null;
        RandomState randomState = level.getChunkSource().randomState();
        ChunkGenerator generator = level.getChunkSource().getGenerator();

        double avoidSqr = (double) avoidRadius * avoidRadius;
        // Rings are walked nearest first, and cells within a ring in x-then-z order, so the result
        // is the first acceptable column on the nearest ring that has one.
        for (int ring = 0; ring <= maxRings; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only cells on the ring's border have max(|dx|, |dz|) equal to ring. Interior
                    // cells belong to earlier rings and are skipped.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    int bx = from.getX() + dx * SEARCH_STEP;
                    int bz = from.getZ() + dz * SEARCH_STEP;
                    if (avoidCenter != null) {
                        double ax = bx - avoidCenter.getX(), az = bz - avoidCenter.getZ();
                        if (ax * ax + az * az < avoidSqr) continue;
                    }
                    // Strict mode: water and flatness are checked over the whole footprint.
                    // requireUndiscovered is always true here, so generated chunks rule a column
                    // out.
                    if (siteAcceptable(level, generator, randomState, plots, enforceExclusion, true, bx, bz)) {
                        // The returned Y is the generator's predicted surface at the centre
                        // column, not a height read from blocks.
                        int y = generator.getBaseHeight(bx, bz, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
                        return new BlockPos(bx, y, bz);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Colony candidate sites on the rings around {@code from}, nearest ring first: every column
     * whose footprint passes the strict biome, water and flatness gates. It reads only the
     * generator's heights and biomes, so it may run off the server thread; the caller checks
     * exclusion and undiscovered chunks on the server thread.
     */
    public static List<BlockPos> colonyNoiseSites(ChunkGenerator generator, RandomState randomState,
                                                  LevelHeightAccessor heights, BlockPos from,
                                                  int maxRings, List<Plot> plots) {
        // One uncached resolver serves every candidate. Biomes are sampled at quarter resolution,
        // hence the >> 2 on each coordinate.
        BiomeResolver sampler = generator.getBiomeSource().createUncachedResolver(randomState);
        int[] b = footprintBounds(plots);
        List<BlockPos> sites = new ArrayList<>();
        // Same nearest-ring-first order as findValidSite, but every qualifying column is collected
        // instead of only the first.
        RingWalk walk = new RingWalk(maxRings);
        candidates:
        while (walk.next()) {
            int bx = from.getX() + walk.dx() * SEARCH_STEP;
            int bz = from.getZ() + walk.dz() * SEARCH_STEP;
            // Unlike siteToken, this reads nothing from the level's chunks, leaves PROBE
            // untouched, and applies no spawn-distance, exclusion or discovery gate.
            int centreSurf = generator.getBaseHeight(bx, bz, Heightmap.Types.WORLD_SURFACE_WG, heights, randomState);
            if (!isAllowedBiome(sampler.getNoiseBiome(bx >> 2, centreSurf >> 2, bz >> 2))) continue;
            int minSurface = Integer.MAX_VALUE, maxSurface = Integer.MIN_VALUE;
            for (int x = bx + b[0] - FOOTPRINT_MARGIN; x <= bx + b[1] + FOOTPRINT_MARGIN; x += SAMPLE_STEP) {
                for (int z = bz + b[2] - FOOTPRINT_MARGIN; z <= bz + b[3] + FOOTPRINT_MARGIN; z += SAMPLE_STEP) {
                    int surf = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heights, randomState);
                    int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, randomState);
                    minSurface = Math.min(minSurface, surf);
                    maxSurface = Math.max(maxSurface, surf);
                    // Flatness is tested on the running minimum and maximum after each sample, so
                    // a spread above 9 rejects as soon as it appears. Example: samples 64, 70, 74
                    // are rejected at the third sample, a spread of 10. The labelled continue
                    // abandons the whole candidate, not just the inner loop.
                    if (standingWater(surf, floor) || !flatEnough(minSurface, maxSurface)
                            || !isAllowedBiome(sampler.getNoiseBiome(x >> 2, surf >> 2, z >> 2))) continue candidates;
                }
            }
            // The site's Y is the centre column's generator surface height.
            sites.add(new BlockPos(bx, centreSurf, bz));
        }
        return sites;
    }

    /** True when {@link #siteToken} finds no rejection (strict water/flatness gates). */
    private static boolean siteAcceptable(
            ServerLevel level, ChunkGenerator generator, RandomState randomState,
            List<Plot> plots, boolean enforceExclusion, boolean requireUndiscovered,
            int bx, int bz) {
        // Passing naturalRelax false selects strict mode, where water and flatness are tested at
        // every footprint sample.
        return siteToken(level, generator, randomState, plots,
                enforceExclusion, requireUndiscovered, false, bx, bz) == null;
    }

    /**
     * The gate pipeline as a first-rejection token, null when the column qualifies.
     * With {@code naturalRelax} only the centre is checked for standing water and the
     * footprint flatness gate is skipped.
     */
    private static String siteToken(ServerLevel level, ChunkGenerator generator,
                                    RandomState randomState, List<Plot> plots,
                                    boolean enforceExclusion, boolean requireUndiscovered,
                                    boolean naturalRelax, int bx, int bz) {
        // Gate order: centre biome, then (relaxed only) centre water, exclusion, the centre
        // chunk's discovery, the footprint samples, and finally every footprint chunk's discovery.
        // The first failing gate names the token.
        BiomeSource biomeSource = generator.getBiomeSource();
        BiomeResolver sampler = biomeSource.createUncachedResolver(randomState);

        // The centre biome is tested first, so a wrong-biome column costs a single height read.
        int centreSurf = generator.getBaseHeight(bx, bz, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
        PROBE.noiseHeights++;
        if (!isAllowedBiome(sampler.getNoiseBiome(
                BlockPos.containing(bx, centreSurf, bz).getX() >> 2,
                centreSurf >> 2,
                BlockPos.containing(bx, centreSurf, bz).getZ() >> 2))) return "BIOME";
        // In relaxed mode this is the only water check. Footprint samples may stand in water, and
        // the levelling stage fills such columns with dirt.
        if (naturalRelax) {
            int centreFloor = generator.getBaseHeight(bx, bz, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
            PROBE.noiseHeights++;
            if (standingWater(centreSurf, centreFloor)) return "WATER";
        }
        // EXCLUDED has no rank in tokenRank. The natural cursor always passes enforceExclusion
        // false, so it never meets this token. A negative distance from nearestCenterDistance
        // never excludes.
        if (enforceExclusion) {
            double nearestCenterDistance = TownCenterDeedItem.nearestCenterDistance(
                    TownRegistry.get(level), BlockPos.containing(bx, centreSurf, bz));
            if (nearestCenterDistance >= 0.0
                    && nearestCenterDistance < TownRecord.TOWN_CENTER_EXCLUSION_RADIUS) return "EXCLUDED";
        }
        // The centre chunk is checked ahead of the footprint loop, so a generated centre chunk
        // rejects the column before the 98 footprint height reads.
        if (requireUndiscovered) {
            String discovered = discoveredGate(true,
                    isGenerated(level, new ChunkPos(bx >> 4, bz >> 4)));
            if (discovered != null) return discovered;
        }

        // For the default plots, the bounds {-45, 45, -30, 50} plus the 8-block margin give x from
        // bx-53 to bx+53 and z from bz-38 to bz+58.
        int[] b = footprintBounds(plots);
        int minWX   = bx + b[0] - FOOTPRINT_MARGIN, maxWX = bx + b[1] + FOOTPRINT_MARGIN;
        int minWZ   = bz + b[2] - FOOTPRINT_MARGIN, maxWZ = bz + b[3] + FOOTPRINT_MARGIN;

        int minSurface = Integer.MAX_VALUE, maxSurface = Integer.MIN_VALUE;
        for (int x = minWX; x <= maxWX; x += SAMPLE_STEP) {
            for (int z = minWZ; z <= maxWZ; z += SAMPLE_STEP) {
                int surf = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
                int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
                // With the default plots that is 49 samples, so 98 reads here, plus one or two at
                // the centre.
                PROBE.noiseHeights += 2; // 2 per sample column
                if (!naturalRelax && standingWater(surf, floor)) return "WATER";
                if (!isAllowedBiome(sampler.getNoiseBiome(
                        BlockPos.containing(x, surf, z).getX() >> 2,
                        surf >> 2,
                        BlockPos.containing(x, surf, z).getZ() >> 2))) return "BIOME";
                minSurface = Math.min(minSurface, surf);
                maxSurface = Math.max(maxSurface, surf);
                // Strict mode only; the relaxed natural search never returns NOT_FLAT.
                if (!naturalRelax && !flatEnough(minSurface, maxSurface)) return "NOT_FLAT";
            }
        }
        // Every chunk the margin-extended footprint touches must also be ungenerated, and the
        // centre chunk is checked again. For a centre at 0,0 that is chunks x -4..3 by z -3..3, 56
        // chunks, and each may need a blocking storage read.
        if (requireUndiscovered) {
            for (ChunkPos footprintChunk : footprintChunks(plots, bx, bz)) {
                String discovered = discoveredGate(true,
                        isGenerated(level, footprintChunk));
                if (discovered != null) return discovered;
            }
        }
        return null;
    }

    /** "DISCOVERED" when undiscovered ground is required but the chunk is already generated. */
    public static String discoveredGate(boolean requireUndiscovered, boolean generated) {
        // Both callers here pass requireUndiscovered true, so the result depends only on whether
        // the chunk is generated.
        return requireUndiscovered && generated ? "DISCOVERED" : null;
    }

    /** A search outcome: a site centre, or null with the most advanced rejection token. */
    public record SiteSearch(BlockPos center, String deferToken) {}

    // Ranks rejection tokens: a higher rank means the candidate got further through the gates.
    private static int tokenRank(String token) {
        // The cursor keeps the highest-ranked token it has seen. Example: rejections TOO_CLOSE,
        // BIOME and later DISCOVERED report DISCOVERED. Unlisted tokens such as EXCLUDED and
        // NONE_TRIED rank -1 and never replace the initial NONE_TRIED.
        return switch (token) {
            case WRONG_DIM -> 0;
            case "TOO_CLOSE" -> 1;
            case "BIOME" -> 2;
            case "WATER" -> 3;
            case "NOT_FLAT" -> 4;
            case "DISCOVERED" -> 5;
            default -> -1;
        };
    }

    /** Runs the natural-site spiral search to completion from {@code from}. */
    public static SiteSearch searchNaturalSite(ServerLevel level, BlockPos from,
                                               int maxRings, BlockPos spawn,
                                               boolean requireUndiscovered) {
        // Checked before the cursor is built, so a disallowed dimension costs no height read.
        if (!DimensionRules.isAllowedDimension(level)) return new SiteSearch(null, WRONG_DIM);
        // A deadline of Long.MAX_VALUE is in effect never reached, so step runs until a site is
        // found or every ring is exhausted, all within the caller's tick.
        return new NaturalSiteCursor(level, from, maxRings, spawn, requireUndiscovered,
                NATURAL_TOWN_MIN_SPAWN_DISTANCE).step(Long.MAX_VALUE);
    }

    /** Resumable square-ring walk: yields every (dx, dz) offset on ring 0, 1, ... maxRings. */
    public static final class RingWalk {
        private final int maxRings;
        /**
         * ring, dx and dz mark the next offset to examine; curDx and curDz hold the one last
         * returned. All start at 0, so the first call yields (0, 0).
         */
        private int ring, dx, dz, curDx, curDz;

        public RingWalk(int maxRings) {
            this.maxRings = maxRings;
        }

        public boolean next() {
            while (ring <= maxRings) {
                // Trace from ring 0: after (0, 0) is yielded, dz is 1, so the next call moves to
                // dx 1. That passes ring 0 and starts ring 1 at (-1, -1). The walk then scans dx
                // from -1 to 1 and, for each, dz from -1 to 1, skipping the interior (0, 0), so
                // ring 1 yields 8 offsets and ring r yields 8r.
                if (dz > ring) { dz = -ring; dx++; }
                if (dx > ring) { ring++; dx = -ring; dz = -ring; continue; }
                int cx = dx, cz = dz++;
                // Interior cells are visited and skipped, so ring r costs (2r+1) squared checks.
                // Once ring passes maxRings, this call and every later one return false.
                if (Math.max(Math.abs(cx), Math.abs(cz)) != ring) continue;
                curDx = cx;
                curDz = cz;
                return true;
            }
            return false;
        }

        public int dx() { return curDx; }
        public int dz() { return curDz; }
    }

    /** Resumable natural-site search that can yield at a deadline. */
    private static final class NaturalSiteCursor {
        private final ServerLevel level;
        private final BlockPos from, spawn;
        private final boolean requireUndiscovered;
        private final double avoidSqr;
        private final RandomState randomState;
        private final ChunkGenerator generator;
        private final RingWalk walk;
        /**
         * Ties keep the earlier token. If maxRings is negative, no candidate is tried and the
         * result stays NONE_TRIED.
         */
        private int bestRank = -1;
        private String best = NONE_TRIED;

        NaturalSiteCursor(ServerLevel level, BlockPos from, int maxRings, BlockPos spawn,
                          boolean requireUndiscovered, int minSpawnDistance) {
            this.level = level;
            this.from = from;
            this.spawn = spawn;
            this.requireUndiscovered = requireUndiscovered;
            // Squared once, so each candidate is compared without a square root; 200 gives 40000.
            avoidSqr = (double) minSpawnDistance * minSpawnDistance;
            randomState = level.getChunkSource().randomState();
            generator = level.getChunkSource().getGenerator();
            walk = new RingWalk(maxRings);
        }

        /** Consumes work until success, exhaustion, or {@code deadlineNs}; null when the
         *  deadline passed first. */
        SiteSearch step(long deadlineNs) {
            // The deadline is checked only after a rejected candidate, so each call evaluates at
            // least one candidate and a budgeted search always advances. A call can run past its
            // deadline by the cost of one candidate's gates.
            while (walk.next()) {
                int dx = walk.dx(), dz = walk.dz();
                int bx = from.getX() + dx * SEARCH_STEP;
                int bz = from.getZ() + dz * SEARCH_STEP;
                SeedNaturalTown.PROBE.candidates++;
                String token;
                // The spawn distance is tested here, before any height read.
                double xd = bx - spawn.getX(), zd = bz - spawn.getZ();
                // Other columns go through siteToken in relaxed mode without exclusion. Only the
                // centre is checked for water and flatness is skipped, so the natural search
                // accepts sloped or partly wet footprints that findValidSite rejects.
                if (xd * xd + zd * zd < avoidSqr) token = "TOO_CLOSE";
                else token = SeedNaturalTown.siteToken(level, generator, randomState,
                        SeedNaturalTown.PLOTS, false, requireUndiscovered, true, bx, bz);
                if (token == null) {
                    int y = generator.getBaseHeight(bx, bz,
                            Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
                    // The site Y is the generator surface at the centre. The pad height is chosen
                    // later, from real blocks, in stepPlan.
                    return new SiteSearch(new BlockPos(bx, y, bz), null);
                }
                // Only rejected candidates reach this ranking; a success has already returned.
                int rank = SeedNaturalTown.tokenRank(token);
                if (rank > bestRank) { bestRank = rank; best = token; }
                // Returning null tells the caller the deadline passed. The walk and best-token
                // fields keep their position for the next call.
                if (System.nanoTime() >= deadlineNs) return null;
            }
            return new SiteSearch(null, best);
        }
    }

    /** Terrain answers for a column, so the gates can run without a level. */
    public interface TerrainColumn {
        /** WORLD_SURFACE_WG height — water surface counts. */
        int surface(int x, int z);
        /** OCEAN_FLOOR_WG height. */
        int oceanFloor(int x, int z);
        /** Biome key of the column. */
        ResourceKey<Biome> biome(int x, int z);
    }

    /** Strict-mode overload: water and flatness are checked across the whole footprint. */
    public static String rejectionReason(BlockPos spawn, int minSpawnDist, int flatnessMaxSpread,
                                         Predicate<ResourceKey<Biome>> biomeAllowed,
                                         TerrainColumn t, int bx, int bz) {
        // Strict mode, in which every footprint sample is checked for standing water and flatness.
        return rejectionReason(spawn, minSpawnDist, flatnessMaxSpread, biomeAllowed, false, t, bx, bz);
    }

    /** First-rejection token for one site column over the pure column interface, or null
     *  when it qualifies. */
    public static String rejectionReason(BlockPos spawn, int minSpawnDist, int flatnessMaxSpread,
                                         Predicate<ResourceKey<Biome>> biomeAllowed,
                                         boolean naturalRelax, TerrainColumn t, int bx, int bz) {
        // Same gate order as the natural cursor: spawn distance, centre biome, centre water
        // (relaxed only), then the footprint samples. Unlike siteToken there are no exclusion or
        // discovery gates, and the footprint is always the default PLOTS one.
        double dx = bx - spawn.getX(), dz = bz - spawn.getZ();
        if (dx * dx + dz * dz < (double) minSpawnDist * minSpawnDist) return "TOO_CLOSE";
        if (!biomeAllowed.test(t.biome(bx, bz))) return "BIOME";
        if (naturalRelax && standingWater(t.surface(bx, bz), t.oceanFloor(bx, bz))) return "WATER";

        int[] b = footprintBounds();
        int minWX = bx + b[0] - FOOTPRINT_MARGIN, maxWX = bx + b[1] + FOOTPRINT_MARGIN;
        int minWZ = bz + b[2] - FOOTPRINT_MARGIN, maxWZ = bz + b[3] + FOOTPRINT_MARGIN;

        int minSurface = Integer.MAX_VALUE, maxSurface = Integer.MIN_VALUE;
        for (int x = minWX; x <= maxWX; x += SAMPLE_STEP) {
            for (int z = minWZ; z <= maxWZ; z += SAMPLE_STEP) {
                int surf = t.surface(x, z);
                int floor = t.oceanFloor(x, z);
                if (!naturalRelax && standingWater(surf, floor)) return "WATER";
                if (!biomeAllowed.test(t.biome(x, z))) return "BIOME";

                minSurface = Math.min(minSurface, surf);
                maxSurface = Math.max(maxSurface, surf);
                // Uses the caller's flatnessMaxSpread rather than FLATNESS_MAX_SPREAD. With 9,
                // heights 60 and 70 reject because the spread is 10.
                if (!naturalRelax && maxSurface - minSurface > flatnessMaxSpread) return "NOT_FLAT";
            }
        }
        return null;
    }

    /** Default-constants overload. */
    public static String rejectionReason(BlockPos spawn, TerrainColumn t, int bx, int bz) {
        // Strict mode with the default spawn distance, flatness spread and biome whitelist.
        return rejectionReason(spawn, NATURAL_TOWN_MIN_SPAWN_DISTANCE, FLATNESS_MAX_SPREAD,
                SeedNaturalTown::isAllowedBiome, t, bx, bz);
    }

    /** Footprint bounds relative to the site centre: {minX, maxX, minZ, maxZ}. */
    public static int[] footprintBounds() { return footprintBounds(PLOTS); }

    /** Footprint bounds of the given plots relative to the site centre: {minX, maxX, minZ, maxZ}. */
    public static int[] footprintBounds(List<Plot> plots) {
        // The bounds start at 0, so the centre cell always lies inside them, even for an empty
        // plot list.
        int minX = 0, maxX = 0, minZ = 0, maxZ = 0;
        for (Plot p : plots) {
            // X is centred on offX using size/2 rounded down, while Z runs forward from offZ.
            // Example: deed_office at (30, 10) with size 17 has half 8, spans X 22..38, and spans
            // Z 10..26.
            int half = p.size() / 2;
            int px0 = p.size() == 1 ? p.offX() : p.offX() - half;
            int px1 = p.size() == 1 ? p.offX() : p.offX() - half + p.size() - 1;
            int pz0 = p.offZ(), pz1 = p.size() == 1 ? p.offZ() : p.offZ() + p.size() - 1;
            minX = Math.min(minX, px0); maxX = Math.max(maxX, px1);
            minZ = Math.min(minZ, pz0); maxZ = Math.max(maxZ, pz1);
        }
        return new int[]{minX, maxX, minZ, maxZ};
    }

    /** Chunks the default footprint (plus margin) touches. */
    public static List<ChunkPos> footprintChunks(int bx, int bz) {
        // Uses the default PLOTS footprint.
        return footprintChunks(PLOTS, bx, bz);
    }

    /** Chunks the footprint of the given plots (plus margin) touches. */
    public static List<ChunkPos> footprintChunks(List<Plot> plots, int bx, int bz) {
        // Shifting right by 4 floors, so negative coordinates land in the right chunk: x -53 is in
        // chunk -4, not -3.
        int[] b = footprintBounds(plots);
        int minWX = bx + b[0] - FOOTPRINT_MARGIN, maxWX = bx + b[1] + FOOTPRINT_MARGIN;
        int minWZ = bz + b[2] - FOOTPRINT_MARGIN, maxWZ = bz + b[3] + FOOTPRINT_MARGIN;
        List<ChunkPos> chunks = new ArrayList<>();
        // For a centre at 0,0 this covers chunk x -4..3 and z -3..3, 56 chunks.
        for (int cx = minWX >> 4; cx <= maxWX >> 4; cx++)
            for (int cz = minWZ >> 4; cz <= maxWZ >> 4; cz++)
                chunks.add(new ChunkPos(cx, cz));
        return chunks;
    }

    /** Pure: total surface-height spread across the footprint is within the flatness gate. */
    public static boolean flatEnough(int minSurface, int maxSurface) {
        // Example: minimum 64 and maximum 73 give a spread of 9 and pass; a maximum of 74 fails.
        return (maxSurface - minSurface) <= FLATNESS_MAX_SPREAD;
    }

    /** Pure: more standing water over the column than the tolerance allows. */
    public static boolean standingWater(int surface, int oceanFloor) {
        // WORLD_SURFACE_WG counts the water surface and OCEAN_FLOOR_WG stops at the bed, so the
        // difference is the water depth. Surface 63 over floor 61 is 2 and counts as standing
        // water; 63 over 62 is tolerated.
        return (surface - oceanFloor) > WATER_TOLERANCE;
    }

    /** Pure: is this biome in the allowed whitelist? */
    public static boolean isAllowedBiome(ResourceKey<Biome> key) {
        // Exact key lookup in the whitelist set.
        return ALLOWED_BIOMES.contains(key);
    }

    /** Is this biome holder's key in the allowed whitelist? */
    private static boolean isAllowedBiome(Holder<Biome> biome) {
        // A Holder is matched through is(key) against each whitelisted key, because the set holds
        // keys, not holders.
        for (ResourceKey<Biome> key : ALLOWED_BIOMES) {
            if (biome.is(key)) return true;
        }
        return false;
    }

    /** Already generated? Loaded chunks count; otherwise chunk storage is read synchronously,
     *  and a failed read is treated as generated. */
    private static boolean isGenerated(ServerLevel level, ChunkPos chunk) {
        ServerChunkCache cache = level.getChunkSource();
        // A loaded chunk counts as generated without touching storage.
        if (cache.hasChunk(chunk.x(), chunk.z())) return true;
        PROBE.storageReads++; // synchronous on-thread region-storage read below
        try {
            // join() waits on the calling thread for the stored chunk data. Data being present
            // means the chunk was generated in an earlier session.
            return cache.chunkMap.read(chunk).join().isPresent();
        } catch (Exception e) {
            return true; // can't tell — treat as generated
        }
    }

    /** Loads every footprint chunk, then reports whether the footprint ground is clear. */
    public static boolean prepareAndClear(ServerLevel level, BlockPos center, List<Plot> plots) {
        // The chunks are loaded through getChunk on the calling thread before footprintClear reads
        // blocks. No tickets are added, unlike in the seed job.
        forceLoadFootprint(level, plots, center.getX(), center.getZ());
        return footprintClear(level, plots, center);
    }

    /** Outcome of seed-time planning: ok carries the pad Y; !ok carries a failure token. */
    public record SeedPrep(boolean ok, String failToken, int targetY,
                           long clearedAbove, long filledBelow, int entitiesMoved) {
        /**
         * A failure carries only its token; the pad Y and all counts are zero.
         */
        static SeedPrep fail(String token) { return new SeedPrep(false, token, 0, 0, 0, 0); }
    }

    /** Plans the pad for a fresh site: the pad Y is the median ground height of the pad rect. */
    public static SeedPrep prepareAndLevelForSeed(ServerLevel level, BlockPos center,
                                                  List<Plot> plots) {
        // A null known Y makes the plan measure a fresh pad height and apply the deep-water check.
        return prepareAndLevelForSeed(level, center, plots, null);
    }

    /**
     * Plans the pad; a resumed job passes its persisted pad Y as {@code knownTargetY}, which
     * also skips the deep-water centre check.
     */
    public static SeedPrep prepareAndLevelForSeed(ServerLevel level, BlockPos center,
                                                  List<Plot> plots, Integer knownTargetY) {
        // The token matches the one used for an unbuildable site, so a wrong dimension and bad
        // terrain defer the same way.
        if (!DimensionRules.isAllowedDimension(level)) return SeedPrep.fail("UNBUILDABLE");
        int[] r = padRect(plots, center.getX(), center.getZ());
        // A persisted Y keeps a resumed pad at the height the first session chose, so levelling
        // repeated after a restart rebuilds the same pad.
        int targetY = knownTargetY != null ? knownTargetY
                : medianGroundY(level, r[0], r[1], r[2], r[3]);
        // The pad needs room inside the dimension's build height.
        if (targetY <= level.getMinY() + 1 || targetY >= level.getMaxY() - 1)
            return SeedPrep.fail("UNBUILDABLE");
        // Deep water is judged only at the centre column, and only when planning fresh. With a
        // minimum Y of -64 and a maximum of 320, the build-height check above allows pad heights
        // from -62 to 318.
        if (knownTargetY == null && deepWaterCentre(level, center.getX(), center.getZ()))
            return SeedPrep.fail("UNBUILDABLE");
        // Only plans: no blocks change here, and the cleared, filled and moved counts are always
        // zero. The job levels the pad in its own stages.
        return new SeedPrep(true, null, targetY, 0, 0, 0);
    }

    /** The footprint rect [minX,maxX,minZ,maxZ] plus the margin. */
    public static int[] padRect(List<Plot> plots, int bx, int bz) {
        // Example: a centre at (100, 200) with the default plots gives {47, 153, 162, 258}.
        int[] b = footprintBounds(plots);
        return new int[]{bx + b[0] - FOOTPRINT_MARGIN, bx + b[1] + FOOTPRINT_MARGIN,
                bz + b[2] - FOOTPRINT_MARGIN, bz + b[3] + FOOTPRINT_MARGIN};
    }

    /** Chunks covering the pad rect plus one block around it. */
    public static List<ChunkPos> padChunks(List<Plot> plots, int bx, int bz) {
        // The rect is widened by one block on every side, so the chunks holding the cells just
        // outside the pad edge are ticketed too.
        int[] r = padRect(plots, bx, bz);
        List<ChunkPos> chunks = new ArrayList<>();
        // For a centre at 0,0, x -54..54 and z -39..59 still fall in chunks -4..3 and -3..3, 56
        // chunks.
        for (int cx = (r[0] - 1) >> 4; cx <= (r[1] + 1) >> 4; cx++)
            for (int cz = (r[2] - 1) >> 4; cz <= (r[3] + 1) >> 4; cz++)
                chunks.add(new ChunkPos(cx, cz));
        return chunks;
    }

    /** Update flags for clearing above the pad: 3 on the rect edge, the interior flags inside. */
    public static int padWriteFlags(int x, int z, int minWX, int maxWX, int minWZ, int maxWZ) {
        // Example: for the rect x -53..53, z -38..58, any cell with x -53 or 53, or z -38 or 58,
        // is an edge and gets the full update set.
        boolean edge = x == minWX || x == maxWX || z == minWZ || z == maxWZ;
        return edge ? Block.UPDATE_ALL : SeedNaturalTown.PAD_INTERIOR_FLAGS | Block.UPDATE_CLIENTS;
    }

    /** Levels pad columns from {@code fromIndex} until done or the deadline; returns the next index. */
    private static int levelFootprint(ServerLevel level, int targetY,
                                      int minWX, int maxWX, int minWZ, int maxWZ,
                                      int fromIndex, long deadlineNs, long[] counts) {
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        // The fill never reaches more than 24 blocks below the pad, nor the world's lowest layer.
        // A pad at 70 gives a floor of 46.
        int floor = Math.max(level.getMinY() + 1, targetY - LEVEL_FILL_MAX_DEPTH);
        int depth = maxWZ - minWZ + 1;
        int total = (maxWX - minWX + 1) * depth;
        int i = fromIndex;
        while (i < total) {
            // Columns are indexed x-major: i / depth picks x and i % depth picks z. With depth 97,
            // i = 100 is x = minWX + 1, z = minWZ + 3. The returned index lets the next tick carry
            // on from there.
            int x = minWX + i / depth, z = minWZ + i % depth;
            levelColumn(level, cur, x, z, targetY, floor, padWriteFlags(x, z, minWX, maxWX, minWZ, maxWZ), counts);
            i++;
            if (System.nanoTime() >= deadlineNs) return i; // yield; the SETTLE pass re-checks every column
        }
        return i;
    }

    /**
     * Levels one column: everything above {@code targetY} is cleared to air, the pad cell
     * becomes grass, and below it air, replaceable blocks and fluids are filled with dirt
     * down to {@code floor}, stopping at the first solid block. counts[0] tallies cleared
     * blocks, counts[1] filled ones.
     */
    private static void levelColumn(ServerLevel level, BlockPos.MutableBlockPos cur,
                                    int x, int z, int targetY, int floor, int aboveFlags, long[] counts) {
        // Compared by identity below, so only the default grass state counts as an existing pad
        // cell.
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        // Starting no lower than one above the pad means the pad cell is always reached, even
        // where the ground lies below it.
        int hi = Math.max(level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), targetY + 1);
        for (int y = hi; y >= floor; y--) {
            cur.set(x, y, z);
            BlockState here = level.getBlockState(cur);
            // padCell splits the column at targetY. Cells above are cleared with the caller's
            // flags, and each non-air block removed is counted.
            if (padCell(y, targetY) == PadCell.AIR) {
                if (!here.isAir()) {
                    level.setBlock(cur, air, aboveFlags);
                    counts[0]++;
                }
            } else if (y == targetY) {
                // Any other block, or grass in a non-default state, is rewritten. The pad cell is
                // not counted in either tally.
                if (here != grass) level.setBlock(cur, grass, Block.UPDATE_ALL);
            } else {
                boolean fluid = !here.getFluidState().isEmpty();
                // Filling stops at the first solid, dry, non-replaceable block, so ground below
                // the pad is kept. Only gaps, replaceable blocks and cells holding fluid
                // (waterlogged blocks included) become dirt. Example: a pad at 70 over ground
                // topping out at 66 fills 69, 68 and 67, then stops at 66.
                if (!here.isAir() && !here.canBeReplaced() && !fluid) return;
                level.setBlock(cur, dirt, Block.UPDATE_ALL);
                counts[1]++;
            }
        }
    }

    /**
     * The two zones of a levelled column: cleared cells above the pad and solid cells at or below
     * it.
     */
    public enum PadCell { AIR, SOLID }

    /** Pure: cells above the pad Y are air, the rest solid. */
    public static PadCell padCell(int y, int targetY) {
        // The pad cell itself is SOLID; it becomes grass and the cells below it become dirt.
        return y > targetY ? PadCell.AIR : PadCell.SOLID;
    }

    /** Median ground height over a 16-block sample grid of the rect. */
    private static int medianGroundY(ServerLevel level, int minWX, int maxWX, int minWZ, int maxWZ) {
        // Sampled on the SAMPLE_STEP grid from the rect's minimum corner, reading real blocks
        // through groundTop.
        List<Integer> heights = new ArrayList<>();
        for (int x = minWX; x <= maxWX; x += SAMPLE_STEP)
            for (int z = minWZ; z <= maxWZ; z += SAMPLE_STEP)
                heights.add(groundTop(level, x, z));
        heights.sort(Integer::compareTo);
        // Picks index size/2 of the sorted list: with 49 samples that is index 24, the true
        // median, so a few pits or spikes do not shift the pad. With an even count it takes the
        // upper of the two middle values.
        return heights.get(heights.size() / 2);
    }

    /** Topmost solid, dry, non-tree, non-replaceable block of the column. */
    private static int groundTop(ServerLevel level, int x, int z) {
        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();
        // Starts at the WORLD_SURFACE height, one above the topmost block, and walks down past
        // air, fluids, logs, leaves and replaceable blocks. It returns the minimum Y when nothing
        // qualifies above it.
        for (int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z); y > level.getMinY(); y--) {
            BlockState s = level.getBlockState(c.set(x, y, z));
            if (!s.isAir() && s.getFluidState().isEmpty() && !isTree(s) && !s.canBeReplaced()) return y;
        }
        return level.getMinY();
    }

    /** True when the centre column is under at least DEEP_WATER_CENTRE_DEPTH blocks of fluid. */
    private static boolean deepWaterCentre(ServerLevel level, int cx, int cz) {
        // MOTION_BLOCKING counts fluids, so one below it is the topmost block that blocks motion
        // or holds fluid. A non-fluid top means the column is dry.
        int waterTop = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz) - 1;
        if (waterTop < level.getMinY()
                || level.getBlockState(new BlockPos(cx, waterTop, cz)).getFluidState().isEmpty()) return false;
        // Example: a water top at 62 over ground topping out at 54 is 8 deep and unbuildable;
        // ground at 55 gives 7 and passes.
        return waterTop - groundTop(level, cx, cz) >= DEEP_WATER_CENTRE_DEPTH;
    }

    /**
     * Loads synchronously and records the chunk count and elapsed time in PROBE.
     */
    private static void forceLoadFootprint(ServerLevel level, List<Plot> plots, int bx, int bz) {
        long t0 = System.nanoTime();
        for (ChunkPos chunk : footprintChunks(plots, bx, bz)) {
            level.getChunk(chunk.x(), chunk.z());
            PROBE.chunksForceLoaded++;
        }
        PROBE.forceLoadNs += System.nanoTime() - t0;
    }

    /** Samples the footprint every CLEARANCE_SAMPLE_STEP blocks: solid dry non-tree ground,
     *  and nothing solid or tree-like in the three blocks above it. */
    static boolean footprintClear(ServerLevel level, List<Plot> plots, BlockPos center) {
        // Samples from the margin corner every 8 blocks. The first failing sample rejects the
        // whole footprint.
        int[] b = footprintBounds(plots);
        int minWX = center.getX() + b[0] - FOOTPRINT_MARGIN, maxWX = center.getX() + b[1] + FOOTPRINT_MARGIN;
        int minWZ = center.getZ() + b[2] - FOOTPRINT_MARGIN, maxWZ = center.getZ() + b[3] + FOOTPRINT_MARGIN;
        for (int x = minWX; x <= maxWX; x += CLEARANCE_SAMPLE_STEP) {
            for (int z = minWZ; z <= maxWZ; z += CLEARANCE_SAMPLE_STEP) {
                // One below the MOTION_BLOCKING height is the top block that blocks motion or
                // holds fluid. Leaves count as motion-blocking, so a canopy shows up here and
                // fails the isTree test.
                int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                BlockState top = level.getBlockState(new BlockPos(x, surfaceY - 1, z));
                if (!blocksMotion(top) || !top.getFluidState().isEmpty() || isTree(top)) return false;
                // The three cells from surfaceY upward must be air or replaceable, and none may be
                // a log or leaves.
                for (int y = surfaceY; y <= surfaceY + 2; y++) {
                    BlockState above = level.getBlockState(new BlockPos(x, y, z));
                    if (isTree(above) || (!above.isAir() && !above.canBeReplaced())) return false;
                }
            }
        }
        return true;
    }

    private static boolean isTree(BlockState state) {
        // Any state in the logs or leaves tag counts; the predicate accepts every state.
        return state.is(BlockTags.LOGS, s -> true) || state.is(BlockTags.LEAVES, s -> true);
    }

    /** The loaded, solid, dry surface block of the column, or null. */
    private static BlockPos groundColumn(ServerLevel level, int x, int z) {
        // WORLD_SURFACE counts every non-air block, so the block below that height is the column's
        // topmost non-air block.
        int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        BlockPos ground = new BlockPos(x, surfaceY - 1, z);
        // An unloaded column is reported as unsuitable rather than loaded here.
        if (!level.isLoaded(ground)) return null;
        BlockState state = level.getBlockState(ground);
        return blocksMotion(state) && state.getFluidState().isEmpty() ? ground : null;
    }

    private static boolean blocksMotion(BlockState state) {
        // isSolid() with cobweb and bamboo sapling excluded.
        return !state.is(Blocks.COBWEB) && !state.is(Blocks.BAMBOO_SAPLING) && state.isSolid();
    }

    /** Nothing solid in the {@code n} blocks above {@code ground}. */
    private static boolean clearAbove(ServerLevel level, BlockPos ground, int n) {
        // Checks the n cells from one above ground upward; air and replaceable blocks both count
        // as clear.
        for (int y = 1; y <= n; y++) {
            BlockState above = level.getBlockState(ground.above(y));
            if (!above.isAir() && !above.canBeReplaced()) return false;
        }
        return true;
    }

    /** The deed item for a plot label; "<profession>_shop" labels map to profession shop deeds. */
    private static Item deedFor(Plot plot) {
        String label = plot.label();
        // Example: "farmer_shop" strips to "farmer" and matches a profession whose lower-cased
        // name is farmer, provided PROFESSION_SHOP_DEEDS has a deed for it. A _shop label with no
        // mapped profession falls through to the switch, the only way its librarian_shop case is
        // reached.
        if (label.endsWith("_shop")) {
            String professionId = label.substring(0, label.length() - "_shop".length());
            for (ElfProfession profession : ElfProfession.values()) {
                if (profession.name().toLowerCase(Locale.ROOT).equals(professionId)
                        && ModItems.PROFESSION_SHOP_DEEDS.containsKey(profession)) {
                    return ModItems.PROFESSION_SHOP_DEEDS.get(profession);
                }
            }
        }
        return switch (label) {
            case "town_center" -> ModItems.TOWN_CENTER_DEED;
            case "deed_office" -> ModItems.DEED_OFFICE_DEED;
            case "general_smithy" -> ModItems.DEED_SHOP;
            case "large_guard_tower" -> ModItems.LARGE_GUARD_TOWER_DEED;
            case "well" -> ModItems.WELL_DEED;
            case "librarian_shop" -> ModItems.LIBRARIAN_SHOP_DEED;
            case "tavern" -> ModItems.TAVERN_DEED;
            case "library" -> ModItems.LIBRARY_DEED;
            case "shrine" -> ModItems.SHRINE_DEED;
            case "theater" -> ModItems.THEATER_DEED;
            case "recruitment_office" -> ModItems.RECRUITMENT_OFFICE_DEED;
            case "trade_office" -> ModItems.TRADE_OFFICE_DEED;
            // A null deed makes placeDeed return FAIL, so placePlot reports the plot as FAILED.
            default -> null;
        };
    }

    /** Uses the deed on the top face of {@code ground} without a player. */
    private static InteractionResult placeDeed(ServerLevel level, Item deed, BlockPos ground) {
        if (deed == null) return InteractionResult.FAIL;
        // The hit point is the centre of the ground block's top face, facing up, so the deed sees
        // a click on top of the ground block.
        Vec3 hitVec = new Vec3(ground.getX() + 0.5, ground.getY() + 1.0, ground.getZ() + 0.5);
        BlockHitResult hit = new BlockHitResult(hitVec, Direction.UP, ground, false);
        // A fresh one-item stack is built for every call, so no inventory is drawn on.
        return deed.useOn(new SeedContext(level, new ItemStack(deed), hit));
    }

    /** A player-less use context for placing deeds. */
    private static final class SeedContext extends UseOnContext {
        private SeedContext(Level level, ItemStack stack, BlockHitResult hit) {
            // The player is passed as null, so getPlayer() returns null inside the deed's useOn.
            super(level, null, InteractionHand.MAIN_HAND, stack, hit);
        }
    }

    public static boolean seedJobActive() {
        // True for any job in flight, including a startup job still in its SEARCH stage.
        return job != null;
    }

    /** The staged seed pipeline, advanced within a per-tick time budget. */
    private static final class SeedJob {
        /**
         * A job works on fixed pad bounds once begun. Its stage cursors live only in memory, while
         * its progress markers live in NaturalTownState.
         */
        final ServerLevel level;
        final NaturalTownState state;
        final String trigger;
        /**
         * Start time for the wall-clock figure in the timing log.
         */
        final long startNs = System.nanoTime();
        JobStage stage;
        NaturalSiteCursor cursor;
        BlockPos center;
        int minWX, maxWX, minWZ, maxWZ;
        int columns;
        int targetY;
        int floorY;
        /**
         * The list keeps ticketing order for release; the set stops a chunk from being ticketed
         * twice.
         */
        final List<ChunkPos> ticketed = new ArrayList<>();
        final Set<ChunkPos> ticketedSet = new HashSet<>();
        int chunksTicketed;
        int chunksAlreadyLoaded;
        int waitTicks;
        /**
         * In-memory cursors for levelling, settling and founding. A resumed job restarts at LOAD
         * and rebuilds them from zero, relying on the persisted pad Y and placed list.
         */
        int levelIndex;
        int settleIndex;
        int plotIndex;
        final long[] counts = new long[2]; // [cleared above, filled below]
        long resettled;
        int entitiesMoved;
        int dropsSwept;
        long cpuNs;
        long maxTickNs;
        long searchNs, loadNs, prepNs, foundNs;
        int ticks;
        String result;

        /**
         * No tickets are taken and no state is written here; the factory methods set the stage and
         * persist markers.
         */
        private SeedJob(ServerLevel level, NaturalTownState state, String trigger, JobStage stage) {
            this.level = level;
            this.state = state;
            this.trigger = trigger;
            this.stage = stage;
        }

        static SeedJob startup(ServerLevel level, NaturalTownState state, BlockPos spawn, int maxRings,
                               boolean requireUndiscovered) {
            // Reset so the timing log counts only this job's search. No marker is written until a
            // site is found.
            SeedNaturalTown.PROBE.reset();
            SeedJob j = new SeedJob(level, state, TRIGGER_STARTUP, JobStage.SEARCH);
            j.cursor = new NaturalSiteCursor(level, spawn, maxRings, spawn, requireUndiscovered,
                    NATURAL_TOWN_MIN_SPAWN_DISTANCE);
            return j;
        }

        static SeedJob atSite(ServerLevel level, NaturalTownState state, BlockPos center, String trigger) {
            // begin with fresh true persists the site and trigger before any chunk is ticketed.
            SeedJob j = new SeedJob(level, state, trigger, JobStage.LOAD);
            j.begin(center, true);
            return j;
        }

        static SeedJob resume(ServerLevel level, NaturalTownState state) {
            // Resuming needs a persisted centre; orElseThrow throws without one, and
            // onServerStarted checks for it first.
            String trigger = state.jobTrigger().isEmpty() ? TRIGGER_STARTUP : state.jobTrigger();
            SeedJob j = new SeedJob(level, state, trigger, JobStage.LOAD);
            // fresh false leaves the stored marker, pad Y, founding flag and placed list as they
            // were.
            j.begin(state.jobCenter().orElseThrow(), false);
            return j;
        }

        private void begin(BlockPos c, boolean fresh) {
            center = c;
            if (fresh) state.beginJob(c, trigger);
            int[] r = SeedNaturalTown.padRect(SeedNaturalTown.PLOTS, c.getX(), c.getZ());
            minWX = r[0];
            maxWX = r[1];
            minWZ = r[2];
            maxWZ = r[3];
            // Example: the default rect of 107 by 97 blocks gives 10379 columns.
            columns = (maxWX - minWX + 1) * (maxWZ - minWZ + 1);
            stage = JobStage.LOAD;
        }

        private void outcome(String o) {
            // Frontier jobs report to the frontier outcome; every other trigger reports to the
            // startup outcome.
            if (TRIGGER_FRONTIER.equals(trigger)) state.recordFrontierOutcome(o);
            else state.recordStartupOutcome(o);
        }

        void tick() {
            long t0 = System.nanoTime();
            long deadline = t0 + JOB_TICK_BUDGET_NS;
            try {
                // Stages run back to back in one tick while time remains. The loop ends when the
                // job detaches itself, a step asks to yield, or the deadline passes. The deadline
                // is checked only after a step, so one unbudgeted step such as EVICT or SWEEP can
                // run past it.
                while (SeedNaturalTown.job == this) {
                    JobStage s = stage;
                    long s0 = System.nanoTime();
                    boolean more = step(s, deadline);
                    long ds = System.nanoTime() - s0;
                    // Time goes to the stage that ran, s, even when that step moved the job to the
                    // next stage.
                    switch (s) {
                        case SEARCH -> searchNs += ds;
                        case LOAD -> loadNs += ds;
                        case PLAN, EVICT, LEVEL, SETTLE, SWEEP -> prepNs += ds;
                        default -> foundNs += ds;
                    }
                    if (!more || System.nanoTime() >= deadline) break;
                }
            } catch (RuntimeException e) {
                JrhElves.LOGGER.error("Natural town seed job failed at stage {} -- stopping for this session; the marker resumes it on the same site at the next start.",
                        stage, e);
                // The persisted marker is kept, so the site resumes at the next start. Until then
                // tickNaturalTown sees the marker and starts no other job.
                releaseTickets();
                result = "FAILED(" + stage + ")";
                if (SeedNaturalTown.job == this) SeedNaturalTown.job = null;
            }
            long dt = System.nanoTime() - t0;
            cpuNs += dt;
            maxTickNs = Math.max(maxTickNs, dt);
            ticks++;
            // Timing is logged once, in the tick where the job ended.
            if (result != null) logTiming();
        }

        /** Runs one stage step; false when the job should yield for this tick. */
        private boolean step(JobStage s, long deadline) {
            // Each step returns true to continue within this tick, and false to yield or after the
            // job has finished.
            return switch (s) {
                case SEARCH -> stepSearch(deadline);
                case LOAD -> stepLoad();
                case PLAN -> stepPlan();
                case EVICT -> stepEvict();
                case LEVEL -> stepLevel(deadline);
                case SETTLE -> stepSettle(deadline);
                case SWEEP -> stepSweep();
                case FOUND_CHECK -> stepFoundCheck();
                case FOUND -> stepFound(deadline);
                case DONE -> stepDone();
            };
        }

        private boolean stepSearch(long deadline) {
            SiteSearch search = cursor.step(deadline);
            // A null result means the deadline passed mid-search; the cursor keeps its place for
            // the next tick.
            if (search == null) return false;
            if (search.center() == null) {
                outcome("DEFERRED(" + search.deferToken() + ")");
                JrhElves.LOGGER.info("Natural town: no qualifying site near spawn at startup -- will seed when a player explores into suitable open terrain.");
                // No marker is written for a failed startup search, so the frontier check can take
                // over in later ticks.
                return finish("DEFERRED(" + search.deferToken() + ")");
            }
            // begin persists the marker and switches to LOAD, so ticketing can start in this same
            // tick if time remains.
            begin(search.center(), true);
            return true;
        }

        private boolean stepLoad() {
            ServerChunkCache cache = level.getChunkSource();
            // Tickets are added on the first LOAD call only; later calls just poll the chunks.
            if (ticketed.isEmpty()) {
                for (ChunkPos c : SeedNaturalTown.padChunks(SeedNaturalTown.PLOTS, center.getX(), center.getZ())) {
                    // Chunks already loaded are counted for the timing log, which treats the rest
                    // as loaded asynchronously.
                    if (cache.getChunkNow(c.x(), c.z()) != null) chunksAlreadyLoaded++;
                    addTicket(c);
                }
            }
            for (ChunkPos c : ticketed) {
                // getChunkNow returns null for a chunk not yet loaded, without loading it. Each
                // waiting tick yields and counts toward the load timeout.
                if (cache.getChunkNow(c.x(), c.z()) == null) return waitOrTimeout("chunk load");
            }
            // Once founding has begun, planning and levelling are skipped and the job goes
            // straight to the founding check.
            stage = state.jobFounding() ? JobStage.FOUND_CHECK : JobStage.PLAN;
            return true;
        }

        private boolean stepPlan() {
            // A town or a recorded building appearing over the pad stops the job before any block
            // changes.
            if (foreignIntrusion()) return preempt();
            // A resumed job reuses its stored pad Y and skips the deep-water check; a fresh one
            // measures the median ground height.
            SeedPrep prep = state.jobTargetY().isPresent()
                    ? SeedNaturalTown.prepareAndLevelForSeed(level, center, SeedNaturalTown.PLOTS,
                            state.jobTargetY().get())
                    : SeedNaturalTown.prepareAndLevelForSeed(level, center, SeedNaturalTown.PLOTS);
            if (!prep.ok()) {
                outcome("DEFERRED(" + prep.failToken() + ")");
                JrhElves.LOGGER.info("Natural town: site at {} cannot be prepped ({}) -- deferring.", center,
                        prep.failToken());
                // Clearing the marker lets a later frontier check pick another site.
                state.clearJob();
                return finish("DEFERRED(" + prep.failToken() + ")");
            }
            targetY = prep.targetY();
            // Same formula as in levelFootprint. settle and sweep use this floor as well.
            floorY = Math.max(level.getMinY() + 1, targetY - LEVEL_FILL_MAX_DEPTH);
            // Persisted before any block changes, so a restart rebuilds the same pad.
            state.setJobTargetY(targetY);
            stage = JobStage.EVICT;
            return true;
        }

        private boolean stepEvict() {
            // Entities are moved beside the pad, so their landing chunks must be loaded first.
            List<ChunkPos> missing = missingEvictLandingChunks();
            // Landing chunks are ticketed and kept in ticketed, so they are released with the
            // rest. The next tick recomputes the list, since entities may have moved meanwhile.
            if (!missing.isEmpty()) {
                missing.forEach(this::addTicket);
                return waitOrTimeout("evict landing load");
            }
            // The volume spans the pad rect over the whole build height, with maxY - 1 as its top
            // cell.
            entitiesMoved += PlacementRules.evictVolume(level, new BlockPos(minWX, level.getMinY(), minWZ),
                    new BlockPos(maxWX, level.getMaxY() - 1, maxWZ));
            levelIndex = 0;
            stage = JobStage.LEVEL;
            return true;
        }

        private boolean stepLevel(long deadline) {
            // Checked on every levelling tick, so a town or building recorded mid-way stops the
            // job before more blocks change.
            if (foreignIntrusion()) return preempt();
            levelIndex = SeedNaturalTown.levelFootprint(level, targetY, minWX, maxWX, minWZ, maxWZ, levelIndex,
                    deadline, counts);
            // Unfinished columns make the job yield; the next tick continues from levelIndex.
            if (levelIndex < columns) return false;
            settleIndex = 0;
            stage = JobStage.SETTLE;
            return true;
        }

        /** Re-levels any column whose surface rose above the pad or whose pad cell is not grass. */
        private boolean stepSettle(long deadline) {
            BlockState pad = Blocks.GRASS_BLOCK.defaultBlockState();
            BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
            int depth = maxWZ - minWZ + 1;
            // A second full pass over every column, in the same x-major order as levelling.
            while (settleIndex < columns) {
                int x = minWX + settleIndex / depth, z = minWZ + settleIndex % depth;
                settleIndex++;
                // Example with a pad at 70: a WORLD_SURFACE height of 71 means the top block is
                // the pad itself and passes, while 72 or more means something stands on it. A pad
                // cell that is not default grass is also re-levelled.
                if (level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) > targetY + 1
                        || level.getBlockState(cur.set(x, targetY, z)) != pad) {
                    // The whole column is rewritten with full updates, unlike the first pass,
                    // which used the interior flags away from the edge.
                    SeedNaturalTown.levelColumn(level, cur, x, z, targetY, floorY, Block.UPDATE_ALL, counts);
                    resettled++;
                }
                if (System.nanoTime() >= deadline) return false;
            }
            stage = JobStage.SWEEP;
            return true;
        }

        private boolean stepSweep() {
            // With exclusive maximum corners, the box covers block x minWX-1..maxWX+1 and z
            // minWZ-1..maxWZ+1, from the fill floor to the top of the world.
            AABB box = new AABB(minWX - 1, floorY, minWZ - 1, maxWX + 2, level.getMaxY(), maxWZ + 2);
            // Every item entity in the box is discarded in one unbudgeted pass.
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box, e -> true)) {
                item.discard();
                dropsSwept++;
            }
            JrhElves.LOGGER.info("Natural town prep at {}: targetY={}, cleared {} blocks above, filled {} below, re-settled {} columns, swept {} drops, moved {} entities aside.",
                    center, targetY, counts[0], counts[1], resettled, dropsSwept, entitiesMoved);
            stage = JobStage.FOUND_CHECK;
            return true;
        }

        private boolean stepFoundCheck() {
            TownRegistry registry = TownRegistry.get(level);
            // The centre counts as placed if the persisted list names it, or if a registered town
            // sits at this centre's x and z. Either way it is recorded and not placed again.
            boolean centerPlaced = state.jobPlaced().contains("town_center") || ourCenterExists(registry);
            if (centerPlaced) {
                state.addJobPlaced("town_center");
            } else {
                // A town that is not ours now exists; preempt sets the seeded flag and ends the
                // job.
                if (!registry.allTowns().isEmpty()) return preempt();
                // The required-plot ground is checked on the levelled pad before the first deed.
                if (!DimensionRules.isAllowedDimension(level)
                        || !SeedNaturalTown.requiredGroundOk(level, center, SeedNaturalTown.PLOTS)) {
                    outcome("DEFERRED(UNBUILDABLE)");
                    state.clearJob();
                    return finish("DEFERRED(UNBUILDABLE)");
                }
            }
            // Persisted before the first deed, so a restart from here resumes at FOUND_CHECK
            // instead of levelling again.
            state.markJobFounding();
            plotIndex = 0;
            stage = JobStage.FOUND;
            return true;
        }

        private boolean stepFound(long deadline) {
            while (plotIndex < SeedNaturalTown.PLOTS.size()) {
                // plotIndex advances before placement, so a yield after this plot resumes with the
                // next one.
                Plot plot = SeedNaturalTown.PLOTS.get(plotIndex++);
                // Plots recorded by an earlier session or tick are not placed again.
                if (state.jobPlaced().contains(plot.label())) continue;
                PlotResult placed = SeedNaturalTown.placePlot(level, center, plot);
                // Only the centre is fatal: a SKIPPED or FAILED centre clears the marker and ends
                // the job. Failures of other plots are neither recorded nor retried.
                if (plot.label().equals("town_center") && placed != PlotResult.PLACED) {
                    JrhElves.LOGGER.warn("Town founding: the rune pillar failed to place -- aborting.");
                    outcome("DEFERRED(UNBUILDABLE)");
                    state.clearJob();
                    return finish("DEFERRED(UNBUILDABLE)");
                }
                // Each placement is persisted immediately, so a restart mid-founding skips it.
                if (placed == PlotResult.PLACED) state.addJobPlaced(plot.label());
                // At least one plot is tried per tick before the deadline is checked.
                if (System.nanoTime() >= deadline) return false;
            }
            stage = JobStage.DONE;
            return true;
        }

        private boolean stepDone() {
            // The count includes plots placed in earlier sessions.
            int placed = state.jobPlaced().size();
            state.markSeeded();
            state.setSeededPos(center);
            state.clearJob();
            // The centre's Y is the generator surface height from the search, not the pad Y.
            // Example: SEEDED(312,71,-240).
            String o = "SEEDED(" + center.getX() + "," + center.getY() + "," + center.getZ() + ")";
            outcome(o);
            JrhElves.LOGGER.info("Town founded at center {} ({} buildings placed).", center, placed);
            JrhElves.LOGGER.info("Natural town seeded: center {}.", center);
            return finish(o);
        }

        /** A town now exists, or a recorded building footprint overlaps the pad. */
        private boolean foreignIntrusion() {
            // Any registered town counts as intrusion, even one far from this pad.
            TownRegistry registry = TownRegistry.get(level);
            if (!registry.allTowns().isEmpty()) return true;
            for (TownRegistry.BuildingFootprint fp : registry.footprints()) {
                // Corners are normalised, since a footprint may store them in either order.
                int x0 = Math.min(fp.min().getX(), fp.max().getX());
                int x1 = Math.max(fp.min().getX(), fp.max().getX());
                int z0 = Math.min(fp.min().getZ(), fp.max().getZ());
                int z1 = Math.max(fp.min().getZ(), fp.max().getZ());
                // Inclusive overlap. Example with the pad at x -53..53: a footprint spanning x
                // 50..60 overlaps when the z ranges also meet, while 54..60 does not.
                if (x1 >= minWX && x0 <= maxWX && z1 >= minWZ && z0 <= maxWZ) return true;
            }
            return false;
        }

        private boolean preempt() {
            String o;
            // A town now exists: the seeded flag is set, so natural seeding ends for this world.
            if (!TownRegistry.get(level).allTowns().isEmpty()) {
                state.markSeeded();
                o = "DEFERRED(PREEMPTED)";
                JrhElves.LOGGER.info("Natural town: a town was founded while the seed job ran (stage {}) -- respecting it; the natural seed ends (flag set, seeds nothing).",
                        stage);
            } else {
                // Only a recorded building overlaps the pad. The flag stays false and the marker
                // is cleared, so a later frontier check may choose another site.
                o = "DEFERRED(OBSTRUCTED)";
                JrhElves.LOGGER.info("Natural town: a recorded building now overlaps the pad at {} (stage {}) -- deferring (flag stays false).",
                        center, stage);
            }
            outcome(o);
            state.clearJob();
            return finish(o);
        }

        private boolean ourCenterExists(TownRegistry registry) {
            for (TownRecord town : registry.allTowns()) {
                // Y is ignored: center holds the generator surface height, which need not match
                // the height the deed was placed at.
                if (town.center().getX() == center.getX() && town.center().getZ() == center.getZ()) return true;
            }
            return false;
        }

        /** Unloaded chunks where entities in the pad volume would land when moved out past
         *  the nearer pad side (6 blocks beyond the edge). */
        private List<ChunkPos> missingEvictLandingChunks() {
            ServerChunkCache cache = level.getChunkSource();
            // The +1 terms treat maxWX and maxWZ as inclusive. Example with x -53..53 and z
            // -38..58: centre (0.5, 10.5), half-extents 53.5 and 48.5. An entity at x 10, z 2 is
            // farther out in x (9.5 against 8.5), so it lands at x 0.5 + 59.5 = 60, in chunk (3,
            // 0).
            double centerX = (minWX + maxWX + 1) / 2.0;
            double centerZ = (minWZ + maxWZ + 1) / 2.0;
            double halfX = (maxWX - minWX + 1) / 2.0;
            double halfZ = (maxWZ - minWZ + 1) / 2.0;
            AABB volume = new AABB(minWX, level.getMinY(), minWZ, maxWX + 1, level.getMaxY(), maxWZ + 1);
            List<ChunkPos> missing = new ArrayList<>();
            // All entities in the pad's full-height volume are considered, whatever their type.
            for (Entity entity : level.getEntities((Entity) null, volume, e -> true)) {
                double dx = entity.getX() - centerX;
                double dz = entity.getZ() - centerZ;
                double tx = entity.getX();
                double tz = entity.getZ();
                // An entity goes out along the axis of its larger offset; an entity exactly on the
                // x centre line goes toward +x.
                if (Math.abs(dx) >= Math.abs(dz)) {
                    tx = centerX + Math.copySign(halfX + 6.0, dx == 0.0 ? 1.0 : dx);
                } else {
                    tz = centerZ + Math.copySign(halfZ + 6.0, dz);
                }
                ChunkPos c = new ChunkPos((int) Math.floor(tx) >> 4, (int) Math.floor(tz) >> 4);
                // Only chunks not yet loaded are listed, and each at most once.
                if (cache.getChunkNow(c.x(), c.z()) == null && !missing.contains(c)) missing.add(c);
            }
            return missing;
        }

        private void addTicket(ChunkPos c) {
            // The set stops a chunk already held from getting a second ticket.
            if (ticketedSet.add(c)) {
                ticketed.add(c);
                chunksTicketed++;
                // A radius of 0 keeps just this chunk loaded.
                level.getChunkSource().addTicketWithRadius(SeedNaturalTown.seedTicket, c, 0);
            }
        }

        void releaseTickets() {
            // Skipped when the ticket type was never registered; the lists are cleared either way.
            if (SeedNaturalTown.seedTicket != null) {
                for (ChunkPos c : ticketed) {
                    level.getChunkSource().removeTicketWithRadius(SeedNaturalTown.seedTicket, c, 0);
                }
            }
            // Cleared so a second call does nothing, for example a stop after a failure has
            // already released the tickets.
            ticketed.clear();
            ticketedSet.clear();
        }

        private boolean waitOrTimeout(String what) {
            // One count per waiting tick, shared by the LOAD and EVICT waits; 6000 ticks is five
            // minutes at 20 ticks per second. STALLED keeps the marker, so the same site resumes
            // at the next start.
            if (++waitTicks > JOB_LOAD_TIMEOUT_TICKS) {
                JrhElves.LOGGER.warn("Natural town seed job: {} did not complete within {} ticks -- stopping for this session; the marker resumes it on the SAME site at the next start.",
                        what, JOB_LOAD_TIMEOUT_TICKS);
                return finish("STALLED(" + what + ")");
            }
            return false;
        }

        private boolean finish(String o) {
            // Tickets are released, the result is recorded, and job is cleared only if it still
            // points here. The false return stops the tick loop.
            releaseTickets();
            result = o;
            if (SeedNaturalTown.job == this) SeedNaturalTown.job = null;
            return false;
        }

        private void logTiming() {
            // The count loaded asynchronously is derived as ticketed minus already loaded.
            // Candidate and noise-height counts come from the shared PROBE, not from this job
            // alone.
            JrhElves.LOGGER.info("[jrhelves] natural town {} seed job: {} -- wall {} ms over {} ticks; server-thread CPU {} ms total, max single tick {} ms (budget {} ms/tick); chunks: {} ticketed ({} already loaded, {} loaded async off-thread), {} wait ticks; search {} ms over {} candidates / {} noise-height samples; chunk-load {} ms; prep+level {} ms ({} columns, cleared {}, filled {}, re-settled {}, {} entities moved, {} drops swept); founding {} ms",
                    trigger, result, (System.nanoTime() - startNs) / 1_000_000L,
                    ticks, cpuNs / 1_000_000L, maxTickNs / 1_000_000L,
                    JOB_TICK_BUDGET_NS / 1_000_000L, chunksTicketed, chunksAlreadyLoaded,
                    chunksTicketed - chunksAlreadyLoaded, waitTicks,
                    searchNs / 1_000_000L, SeedNaturalTown.PROBE.candidates,
                    SeedNaturalTown.PROBE.noiseHeights, loadNs / 1_000_000L,
                    prepNs / 1_000_000L, columns, counts[0],
                    counts[1], resettled, entitiesMoved,
                    dropsSwept, foundNs / 1_000_000L);
        }
    }
}
