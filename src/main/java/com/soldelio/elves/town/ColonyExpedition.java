package com.soldelio.elves.town;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.economy.ColonyCost;
import com.soldelio.elves.economy.DeedVault;
import com.soldelio.elves.economy.ElvenDeedCurrency;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.item.TownCenterDeedItem;
import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.schedule.ElfScheduler;
import com.soldelio.elves.town.schedule.Activity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * A colony expedition sent out from a town.
 *
 * <p><b>Departure:</b> at dispatch the stockpile is debited and the town stages a departure:
 * the bell rings, nearby townsfolk gather to watch, and a band of cosmetic colonists spawns
 * just outside the deed office and walks off past the town center. The record stays
 * {@link ExpeditionRecord.State#DEPARTING} for {@link #DEPARTURE_SPECTACLE_TICKS}, then flips
 * to {@link ExpeditionRecord.State#IN_TRANSIT}.
 *
 * <p><b>Arrival:</b> an in-transit record is worked by a bounded, resumable attempt: an
 * off-thread noise search for candidate sites around the players, a storage check that the
 * site's chunks were never generated, loading the site under tickets, a clear check, and then
 * placing the colony's plots one per tick.
 */
public final class ColonyExpedition {

    /** Rings the off-thread noise search scans outward from each search origin. */
    public static final int EXPEDITION_SEARCH_RINGS = 12;

    /** Townsfolk within this many blocks of the gather spot come to watch the departure. */
    public static final int WATCH_RADIUS = 48;

    /** Ticks a ticketed site may take to load before it is given up. */
    private static final int LOAD_LIMIT_TICKS = 2400;

    /** A site probe whose storage never answers inside this many ticks is given up on. */
    private static final int READ_LIMIT_TICKS = 200;

    /** Per-tick time budget for the site check, in nanoseconds. */
    private static final long BUDGET_NS = 8000000L;

    /** The plots placed at a new colony, as offsets from its center. */
    public static final List<SeedNaturalTown.Plot> COLONY_PLOTS = List.of(
            new SeedNaturalTown.Plot("town_center", 0, 0, 1),
            new SeedNaturalTown.Plot("deed_office", 30, 10, 17),
            new SeedNaturalTown.Plot("general_smithy", -30, 10, 15),
            new SeedNaturalTown.Plot("farmer_shop", 0, 40, 11),
            new SeedNaturalTown.Plot("mason_shop", 40, 40, 11),
            new SeedNaturalTown.Plot("well", -40, 40, 5));

    /** Ninety seconds of departure -- long enough to watch them go. */
    public static final int DEPARTURE_SPECTACLE_TICKS = 1800;

    /** The walking band -- enough bodies for a procession. */
    public static final int COLONIST_COUNT = 3;

    /** How far past the town center the colonists walk off. */
    public static final int COLONIST_WALK = 40;

    public enum DispatchResult { DISPATCHED, ALREADY_IN_FLIGHT, NOT_READY }

    private static TicketType colonyTicket;

    private ColonyExpedition() {}

    /** Dispatch a colony from a town: refuses while one is in flight, debits the cost from
     *  the vault and stages the departure. */
    public static DispatchResult dispatch(ServerLevel level, TownRecord town,
                                          List<Container> vault,
                                          BlockPos entrance) {
        ExpeditionState state = ExpeditionState.get(level);
        // The in-flight check comes before the debit, so a town that already has an expedition out
        // is never charged a second time.
        if (state.hasInFlight(town.townId())) return DispatchResult.ALREADY_IN_FLIGHT;
        Map<ElvenDeedCurrency, Integer> cost = ColonyCost.compute();
        // A failed debit leaves no record and stages nothing; the result is NOT_READY.
        if (!DeedVault.debit(cost, vault)) return DispatchResult.NOT_READY;

        long now = level.getLevelData().getGameTime();
        // The record starts as DEPARTING at the current game time; flipDepartures measures the
        // spectacle from this tick.
        state.add(new ExpeditionRecord(town.townId(), ExpeditionRecord.State.DEPARTING, now));
        stageDeparture(level, town, entrance, now);
        JrhElves.LOGGER.info("Colony expedition dispatched from town {} (stockpile debited).", town.townId());
        return DispatchResult.DISPATCHED;
    }

    // ---- The departure geometry: assembly point, walk-off target, gather spot, band row ----

    /** Where the band forms -- three blocks outside the deed office's footprint, on the
     *  side facing the town center. {@code boxMin..boxMax} is the deed office's footprint. */
    public static Vec3 assemblyPoint(BlockPos boxMin, BlockPos boxMax, BlockPos center) {
        // Max corners are inclusive blocks, so the +1 gives the true middle. A box from x = 0 to x
        // = 21 spans 22 blocks and centers at 11.0.
        double cx = (boxMin.getX() + boxMax.getX() + 1) / 2.0;
        double cz = (boxMin.getZ() + boxMax.getZ() + 1) / 2.0;
        double dx = center.getX() + 0.5 - cx;
        double dz = center.getZ() + 0.5 - cz;
        // If the office center coincides with the town center, the direction defaults to +z so the
        // division below never sees zero.
        if (dx == 0.0 && dz == 0.0) dz = 1.0;
        double len = Math.sqrt(dx * dx + dz * dz);
        double ux = dx / len, uz = dz / len;
        double hx = (boxMax.getX() - boxMin.getX() + 1) / 2.0;
        double hz = (boxMax.getZ() - boxMin.getZ() + 1) / 2.0;
        // Distance along the unit ray from the box center to the nearest wall. For example, with
        // hx = hz = 11 and (ux, uz) = (0.6, 0.8), the two candidates are 18.33 and 13.75, so tExit
        // = 13.75 and t = 16.75. An axis with no motion is given MAX_VALUE so it never wins the
        // min.
        double tExit = Math.min(ux != 0 ? hx / Math.abs(ux) : Double.MAX_VALUE,
                                uz != 0 ? hz / Math.abs(uz) : Double.MAX_VALUE);
        double t = tExit + 3.0;                               // a forming step beyond the walls
        // The band forms at the footprint's floor height; the spawn code later replaces the y with
        // the surface height.
        return new Vec3(cx + ux * t, boxMin.getY(), cz + uz * t);
    }

    /** Where the colonists walk after forming: along the line from the assembly point through
     *  the town center, {@link #COLONIST_WALK} blocks past the center. */
    public static BlockPos walkOffTarget(BlockPos center, Vec3 assembly) {
        double dx = center.getX() + 0.5 - assembly.x();
        double dz = center.getZ() + 0.5 - assembly.z();
        if (dx == 0.0 && dz == 0.0) dz = 1.0;
        double len = Math.sqrt(dx * dx + dz * dz);
        // The unit direction is scaled to COLONIST_WALK and rounded per axis. A direction of (0.6,
        // 0.8) gives offsets of (24, 32) from the center.
        return new BlockPos(center.getX() + (int) Math.round(dx / len * COLONIST_WALK),
                            center.getY(),
                            center.getZ() + (int) Math.round(dz / len * COLONIST_WALK));
    }

    /** Where the townsfolk gather to watch them go: ten blocks from the center toward the
     *  assembly point, six to the side of that line. */
    public static BlockPos gatherSpot(Vec3 assembly, BlockPos center) {
        double dx = assembly.x() - center.getX() - 0.5;
        double dz = assembly.z() - center.getZ() - 0.5;
        // This direction runs center-to-assembly, the reverse of the other helpers, so the
        // degenerate default is -z. That keeps all four helpers on the same line.
        if (dx == 0.0 && dz == 0.0) dz = -1.0;
        double len = Math.sqrt(dx * dx + dz * dz);
        double ux = dx / len, uz = dz / len;
        // The line is rotated a quarter turn so watchers stand beside the path rather than on it.
        // With u = (0, 1), the spot is 10 blocks along +z and 6 along -x.
        double px = -uz, pz = ux;                          // perpendicular to the line
        return BlockPos.containing(center.getX() + 0.5 + ux * 10 + px * 6,
                                   center.getY(),
                                   center.getZ() + 0.5 + uz * 10 + pz * 6);
    }

    /** Frees the watchers this departure enrolled from their scenes so they resume their days,
     *  then clears the town's watcher list. */
    public static void releaseDepartureWatchers(ServerLevel level, TownRecord town) {
        TownRegistry registry = TownRegistry.get(level);
        // Watchers whose record is gone or whose entity is unloaded or dead are skipped. Only live
        // entities get their plan and cue cleared.
        for (UUID elfId : town.departureWatchers()) {
            ElfRecord record = registry.byId(elfId);
            HighElfBlacksmith bound =
                    record != null ? record.boundEntity() : null;
            if (bound != null && bound.isAlive()) {
                bound.setScheduledPlan(null, null);
                bound.setPerformCue(null, null);
            }
        }
        // The list is cleared even for watchers that could not be reached, so none is released
        // twice.
        town.clearDepartureWatchers();
    }

    /** The band's spawn row: perpendicular to the walk direction, centered on the assembly
     *  point, {@code count} colonists two blocks apart. */
    public static Vec3[] bandSpawnPositions(Vec3 assembly, BlockPos center, int count) {
        double dx = center.getX() + 0.5 - assembly.x();
        double dz = center.getZ() + 0.5 - assembly.z();
        if (dx == 0.0 && dz == 0.0) dz = 1.0;
        double len = Math.sqrt(dx * dx + dz * dz);
        double px = -dz / len, pz = dx / len;              // perpendicular
        Vec3[] out = new Vec3[count];
        for (int i = 0; i < count; i++) {
            // The offsets are symmetric about the assembly point. A count of 3 gives -2, 0 and +2;
            // a count of 0 gives an empty array.
            double spread = (i - (count - 1) / 2.0) * 2.0;
            out[i] = new Vec3(assembly.x() + px * spread, assembly.y(), assembly.z() + pz * spread);
        }
        return out;
    }

    // ---- The footprint read: the deed office's box -> the assembly point ----------------------

    /** The deed office's footprint box: the registered building footprint containing the
     *  entrance, or a box around the entrance when none contains it. */
    private static BlockPos[] officeBox(ServerLevel level, BlockPos entrance) {
        for (TownRegistry.BuildingFootprint fp : TownRegistry.get(level).footprints()) {
            // Containment is inclusive on all three axes, and the first matching footprint wins.
            if (entrance.getX() >= fp.min().getX() && entrance.getX() <= fp.max().getX()
                    && entrance.getY() >= fp.min().getY() && entrance.getY() <= fp.max().getY()
                    && entrance.getZ() >= fp.min().getZ() && entrance.getZ() <= fp.max().getZ()) {
                return new BlockPos[]{fp.min(), fp.max()};
            }
        }
        // Fallback box: 23 by 23 blocks centered on the entrance, from one block below it to eight
        // above.
        return new BlockPos[]{entrance.offset(-11, -1, -11), entrance.offset(11, 8, 11)};
    }

    // ---- The staging: watchers, colonists, the departure (server ticks) ------------------------

    private static void stageDeparture(ServerLevel level, TownRecord town, BlockPos entrance, long now) {
        BlockPos[] box = officeBox(level, entrance);
        Vec3 assembly = assemblyPoint(box[0], box[1], town.center());
        BlockPos away = walkOffTarget(town.center(), assembly);
        BlockPos gather = gatherSpot(assembly, town.center());

        // The departure lasts for the whole spectacle; the bell announces it.
        town.startDeparture(now + DEPARTURE_SPECTACLE_TICKS, gather, away);
        level.playSound(null, BlockPos.containing(assembly.x(), assembly.y() + 1.0, assembly.z()),
                SoundEvents.BELL_RESONATE,
                SoundSource.AMBIENT, 2.0F, 0.8F);

        // Gather the townsfolk who watch departures and are near enough: they visit the gather
        // spot facing the walk-off target, and are enrolled so they can be released later.
        for (ElfRecord record : TownRegistry.get(level).all()) {
            if (!town.townId().equals(record.townId())) continue;
            if (!ElfScheduler.watchesDeparture(town, record, now)) continue;
            HighElfBlacksmith watcher = record.boundEntity();
            if (watcher == null || !watcher.isAlive() || !watcher.isActivationActive()) continue;
            // Squared distances avoid a square root; 48 * 48 = 2304.
            if (watcher.blockPosition().distSqr(gather) > WATCH_RADIUS * WATCH_RADIUS) continue;   // beyond the watch radius
            watcher.setScheduledPlan(Activity.VISIT, gather);
            watcher.setPerformCue(null, away);     // face the direction the colonists march
            // Enrolment comes after the plan is set, and only enrolled elves are freed by
            // releaseDepartureWatchers.
            town.addDepartureWatcher(record.elfId());
        }

        Vec3[] spawns = bandSpawnPositions(assembly, town.center(), COLONIST_COUNT);
        for (int i = 0; i < COLONIST_COUNT; i++) {
            HighElfBlacksmith colonist = ModEntities.HIGH_ELF_BLACKSMITH.create(level, EntitySpawnReason.MOB_SUMMONED);
            // A failed create just leaves the band one colonist short.
            if (colonist == null) continue;
            // Cosmetic colonists live until the spectacle ends.
            colonist.markCosmeticColonist(now + DEPARTURE_SPECTACLE_TICKS);
            int gx = Mth.floor(spawns[i].x());
            int gz = Mth.floor(spawns[i].z());
            // Each colonist stands on the surface of its own column, whatever the footprint's
            // floor height.
            int gy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, gx, gz);
            // atan2 gives the math angle from +x. Subtracting 90 degrees turns it into entity yaw,
            // where 0 faces +z. A target straight along +z gives 90 - 90 = 0.
            float yaw = (float) (Mth.atan2(
                    away.getZ() + 0.5 - spawns[i].z(), away.getX() + 0.5 - spawns[i].x())
                    * (180 / Math.PI)) - 90.0F;
            colonist.snapTo(spawns[i].x(), gy, spawns[i].z(), yaw, 0.0F);
            colonist.getNavigation().setMaxVisitedNodesMultiplier(4.0F);   // long leg off built paths
            // The entity is added to the level before it is given a plan and path.
            level.addFreshEntity(colonist);
            // Send them off toward the walk-off target.
            colonist.setScheduledPlan(Activity.VISIT, away);
            colonist.getNavigation().moveTo(away.getX() + 0.5, away.getY(), away.getZ() + 0.5, 0.5);
        }
    }

    // ---- The bounded attempt: resumable chunked steps (server ticks) ---------------------------

    /** Off-thread work: the expanding noise scan. */
    private static final ExecutorService SEARCH_THREAD =
            Executors.newSingleThreadExecutor(r -> {
                // A daemon thread does not hold the JVM open on shutdown, and minimum priority
                // keeps the scan behind the server thread.
                Thread t = new Thread(r, "jrhelves-colony-search");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    /**
     * Phases normally run in this order. A resumed attempt enters at LOAD, and a given-up site
     * sends a fresh attempt back to CHECK.
     */
    private enum Phase { SEARCH, CHECK, LOAD, CLEAR, PLACE }

    /** The one in-flight attempt's machine state. */
    private static final class Attempt {
        final ServerLevel level;
        final ExpeditionRecord record;
        final boolean resume;                  // re-entered an existing founding site
        Phase phase;
        final ArrayDeque<BlockPos> froms = new ArrayDeque<>();
        Future<List<BlockPos>> search;
        List<BlockPos> sites = List.of();
        /**
         * -1 means no site has been taken yet; check() increments before reading, so the first
         * candidate is index 0.
         */
        int site = -1;
        final List<CompletableFuture<Optional<CompoundTag>>> reads =
                new ArrayList<>();
        int readStart;
        BlockPos center;
        final List<ChunkPos> ticketed = new ArrayList<>();
        int loadStart;
        int plot;

        // Counters for the attempt's timing log line.
        final long startNs = System.nanoTime();
        long maxTickNs, cpuNs, searchWallNs, searchSubmitNs;
        int ticks, candidates, storageReads, sitesLoaded, chunksTicketed, chunksAlreadyLoaded, placed;

        Attempt(ServerLevel level, ExpeditionRecord record, boolean resume) {
            this.level = level;
            this.record = record;
            this.resume = resume;
        }
    }

    /**
     * Only one attempt exists at a time, across every town. Other in-transit records wait until it
     * ends.
     */
    private static Attempt attempt;

    public static void register() {
        colonyTicket = Registry.register(BuiltInRegistries.TICKET_TYPE,
                Identifier.fromNamespaceAndPath("jrhelves", "colony_expedition"),
                new TicketType(0L, 2));
        // Never carry a ticket across a server stop.
        NeoForge.EVENT_BUS.addListener(
                ServerStoppingEvent.class, event -> {
                    // Only the tickets and the search are dropped. The record keeps any committed
                    // colonyCenter, so begin() resumes on that site after a restart.
                    if (attempt != null) {
                        JrhElves.LOGGER.info(
                                "Colony expedition: server stopping mid-attempt ({}) -- tickets released; the record {}.",
                                attempt.phase,
                                attempt.record.colonyCenter() != null
                                        ? "resumes founding on the same site at the next start"
                                        : "is still in transit");
                        release();
                    }
                });
    }

    /** True while an attempt is being worked. */
    public static boolean isUnderWay() {
        return attempt != null;
    }

    /** Each tick: on the periodic check flip due departures and begin a new attempt, then
     *  advance the in-flight attempt within budget. */
    public static void tick(ServerLevel overworld, boolean periodic) {
        if (!DimensionRules.isAllowedDimension(overworld)) return;
        long t0 = System.nanoTime();
        // An attempt bound to another level is dropped.
        if (attempt != null && attempt.level != overworld) release();
        ExpeditionState state = ExpeditionState.get(overworld);
        // Flipping first lets a departure that has just finished be picked up by begin() in the
        // same check.
        if (periodic) flipDepartures(overworld, state);

        if (attempt == null) {
            if (periodic) begin(overworld, state);
            if (attempt == null) return;
        }
        Attempt a = attempt;
        try {
            // The record may have left the ledger since the last tick.
            if (!state.all().contains(a.record)) { release(); return; }
            step(a, state);
        } catch (RuntimeException e) {
            // The record stays in the ledger; drop this attempt so the next check starts fresh.
            JrhElves.LOGGER.warn(
                    "Colony expedition: attempt step failed in {} -- the record stays in the ledger and the next check tries again.",
                    a.phase, e);
            release();
            return;
        } finally {
            // This runs even when the step released the attempt, which is why it counts on the
            // local a rather than the field.
            long dt = System.nanoTime() - t0;
            a.cpuNs += dt;
            if (dt > a.maxTickNs) a.maxTickNs = dt;
            a.ticks++;
        }
    }

    private static void flipDepartures(ServerLevel overworld, ExpeditionState state) {
        if (state.all().isEmpty()) return;
        long now = overworld.getLevelData().getGameTime();
        for (ExpeditionRecord record : state.all()) {
            if (record.state() == ExpeditionRecord.State.DEPARTING
                    && (now - record.createdTick() >= DEPARTURE_SPECTACLE_TICKS || now < record.createdTick())) {  // now < created: game time went backwards
                record.setState(ExpeditionRecord.State.IN_TRANSIT);
                state.setDirty();
            }
        }
    }

    private static void begin(ServerLevel overworld, ExpeditionState state) {
        // Only the first IN_TRANSIT record is worked; the rest wait for later checks.
        ExpeditionRecord inTransit = state.all().stream()
                .filter(r -> r.state() == ExpeditionRecord.State.IN_TRANSIT).findFirst().orElse(null);
        if (inTransit == null) return;

        // Resume: a committed site walks the attempt straight to loading (tickets re-added --
        // tickets do not survive a restart).
        if (inTransit.colonyCenter() != null) {
            Attempt a = new Attempt(overworld, inTransit, true);
            a.center = inTransit.colonyCenter();
            JrhElves.LOGGER.info(
                    "Colony expedition from {}: resuming the founding on its site {} (placed: {}).",
                    inTransit.originTownId(), a.center, inTransit.colonyPlaced());
            attempt = a;
            startLoad(a);
            return;
        }

        List<ServerPlayer> players = overworld.players();
        // Search origins are the players' positions at this moment. With no players online,
        // nothing starts and the record waits.
        if (players.isEmpty()) return;
        Attempt a = new Attempt(overworld, inTransit, false);
        // Each player is one origin, and the origins are searched in turn until one yields a site.
        for (ServerPlayer player : players) a.froms.add(player.blockPosition());
        attempt = a;
        startSearch(a);
    }

    private static void startSearch(Attempt a) {
        BlockPos from = a.froms.poll();
        if (from == null) {
            // Out of search origins: end this attempt; a later check tries again.
            if (a.sitesLoaded > 0) logTiming(a, "NO SITE");
            release();
            return;
        }
        // The generator, random state and height accessor are gathered on the server thread. The
        // worker uses only these and the plot list.
        ChunkGenerator generator = a.level.getChunkSource().getGenerator();
        RandomState randomState = a.level.getChunkSource().randomState();
        LevelHeightAccessor heights = LevelHeightAccessor.create(a.level.getMinY(), a.level.getHeight());
        a.searchSubmitNs = System.nanoTime();
        a.search = SEARCH_THREAD.submit(() ->
                SeedNaturalTown.colonyNoiseSites(generator, randomState, heights, from,
                        EXPEDITION_SEARCH_RINGS, COLONY_PLOTS));
        // Candidates from the previous origin are discarded.
        a.sites = List.of();
        a.site = -1;
        a.phase = Phase.SEARCH;
    }

    private static void step(Attempt a, ExpeditionState state) {
        switch (a.phase) {
            case SEARCH -> {
                if (a.search.isDone()) {
                    a.searchWallNs += System.nanoTime() - a.searchSubmitNs;
                    // A search that threw or was cancelled counts as no candidates, which moves
                    // straight on to the next origin.
                    try { a.sites = a.search.get(); } catch (Exception e) { a.sites = List.of(); }
                    a.candidates += a.sites.size();
                    a.phase = Phase.CHECK;
                    // Checking starts in the same tick the search result arrives.
                    check(a);
                }
            }
            case CHECK -> check(a);
            case LOAD -> {
                ServerChunkCache cache = a.level.getChunkSource();
                for (ChunkPos c : a.ticketed) {
                    // Any missing chunk keeps the whole site waiting. The limit counts server
                    // ticks from startLoad.
                    if (cache.getChunkNow(c.x(), c.z()) == null) {
                        // Without a timeout a site that never loads would hold its tickets forever.
                        if (a.level.getServer().getTickCount() - a.loadStart > LOAD_LIMIT_TICKS) {
                            JrhElves.LOGGER.warn("Colony expedition: the site at {} did not load within {} ticks.",
                                    a.center, LOAD_LIMIT_TICKS);
                            giveUpSite(a, state);
                        }
                        return;                     // chunks arriving over several ticks
                    }
                }
                // A resumed attempt whose town center already stands skips the clear check and
                // places the remaining plots.
                if (a.resume && (a.record.colonyPlaced().contains("town_center") || centerExists(a))) {
                    a.record.addColonyPlaced("town_center");
                    state.setDirty();
                    a.plot = 0;
                    a.phase = Phase.PLACE;
                } else {
                    a.phase = Phase.CLEAR;
                }
            }
            case CLEAR -> {
                // These checks run again on loaded chunks, including exclusion, since another town
                // may have been seated after the search.
                if (excluded(a.level, a.center)
                        || !SeedNaturalTown.footprintClear(a.level, COLONY_PLOTS, a.center)
                        || !SeedNaturalTown.requiredGroundOk(a.level, a.center, COLONY_PLOTS)) {
                    giveUpSite(a, state);
                } else {
                    // Commit the site before placing so a restart resumes here.
                    a.record.setColonyCenter(a.center);
                    state.setDirty();
                    a.plot = 0;
                    a.phase = Phase.PLACE;
                }
            }
            case PLACE -> place(a, state);
            default -> {}
        }
    }

    private static void check(Attempt a) {
        // The time is checked only between steps, so a single step can run past the budget.
        long deadline = System.nanoTime() + BUDGET_NS;
        while (System.nanoTime() < deadline) {
            if (!a.reads.isEmpty()) {
                // A site's storage reads: accept the site only when none of its chunks was ever
                // generated. A failed read counts as generated.
                boolean done = true, generated = false;
                for (var f : a.reads) {
                    if (f.isDone()) {
                        // A read that finished with an error throws from getNow and counts as
                        // generated, so that site is skipped.
                        try { generated |= f.getNow(Optional.empty()).isPresent(); }
                        catch (RuntimeException ignored) { generated = true; }
                    } else {
                        done = false;
                        // The scan stops at the first unfinished read; earlier results are read
                        // again next tick.
                        break;
                    }
                }
                if (!done) {
                    if (a.level.getServer().getTickCount() - a.readStart > READ_LIMIT_TICKS) {
                        a.reads.clear();
                        // The stalled site is dropped without loading, and the loop moves to the
                        // next candidate within the same budget.
                        continue;                   // reads stalled: skip the site
                    }
                    return;                         // wait for the reads next tick
                }
                a.reads.clear();
                if (!generated) {
                    a.center = a.sites.get(a.site);
                    startLoad(a);
                    return;
                }
                // The while loop starts again, so the increment below moves to the next candidate.
                continue;                           // some chunk already exists: next site
            }
            a.site++;
            if (a.site >= a.sites.size()) {
                startSearch(a);                 // search from the next origin
                return;
            }
            BlockPos p = a.sites.get(a.site);
            if (excluded(a.level, p)) continue;
            // A site with any footprint chunk loaded is skipped; otherwise its chunks are read
            // from storage to see whether any were ever generated.
            ServerChunkCache cache = a.level.getChunkSource();
            boolean loaded = false;
            List<ChunkPos> chunks = SeedNaturalTown.footprintChunks(COLONY_PLOTS, p.getX(), p.getZ());
            for (ChunkPos c : chunks) {
                // A loaded chunk already exists, so such a site is passed over without any storage
                // reads.
                if (cache.hasChunk(c.x(), c.z())) { loaded = true; break; }
            }
            if (!loaded) {
                for (ChunkPos c : chunks) {
                    a.reads.add(cache.chunkMap.read(c));
                    a.storageReads++;
                }
                a.readStart = a.level.getServer().getTickCount();
            }
        }
    }

    /** Exclusion zone: within 1024 blocks of an existing town center. */
    private static boolean excluded(ServerLevel level, BlockPos p) {
        double nearest = TownCenterDeedItem.nearestCenterDistance(TownRegistry.get(level), p);
        // A negative distance means there is no town to measure from, so nothing is excluded.
        return nearest >= 0.0 && nearest < TownRecord.TOWN_CENTER_EXCLUSION_RADIUS;
    }

    /** Is a town already seated at this site's center? The resume site-check. */
    private static boolean centerExists(Attempt a) {
        for (TownRecord town : TownRegistry.get(a.level).allTowns()) {
            // Only x and z are compared; a center at any height matches.
            if (town.center().getX() == a.center.getX() && town.center().getZ() == a.center.getZ())
                return true;
        }
        return false;
    }

    private static void startLoad(Attempt a) {
        ServerChunkCache cache = a.level.getChunkSource();
        for (ChunkPos c : SeedNaturalTown.padChunks(COLONY_PLOTS, a.center.getX(), a.center.getZ())) {
            // This only feeds the "already loaded" log counter; every chunk is ticketed either
            // way.
            if (cache.getChunkNow(c.x(), c.z()) != null) a.chunksAlreadyLoaded++;
            if (colonyTicket != null) cache.addTicketWithRadius(colonyTicket, c, 0);
            // The chunk is tracked even if the ticket type is not registered, so LOAD still waits
            // for it.
            a.ticketed.add(c);
            a.chunksTicketed++;
        }
        a.sitesLoaded++;
        a.loadStart = a.level.getServer().getTickCount();
        a.phase = Phase.LOAD;
    }

    private static void dropTickets(Attempt a) {
        if (colonyTicket != null) {
            for (ChunkPos c : a.ticketed) {
                a.level.getChunkSource().removeTicketWithRadius(colonyTicket, c, 0);
            }
        }
        a.ticketed.clear();
    }

    /** Abandon the site being worked: release its tickets and clear any committed center; a
     *  resumed attempt ends, a fresh one goes on to the next candidate. */
    private static void giveUpSite(Attempt a, ExpeditionState state) {
        dropTickets(a);
        // Clearing the committed center stops a later restart from resuming on the abandoned site.
        if (a.resume || a.record.colonyCenter() != null) {
            a.record.setColonyCenter(null);
            state.setDirty();
        }
        // A resumed attempt has no candidate list left, so it ends. A fresh one returns to CHECK
        // with reads empty, which steps to the next candidate.
        if (a.resume) {
            logTiming(a, "SITE GIVEN UP");
            release();
        } else {
            a.phase = Phase.CHECK;
        }
    }

    private static void place(Attempt a, ExpeditionState state) {
        while (a.plot < COLONY_PLOTS.size()) {
            // The index advances before the skip test, so plots already placed on an earlier run
            // cost no tick.
            SeedNaturalTown.Plot plot = COLONY_PLOTS.get(a.plot++);
            if (a.record.colonyPlaced().contains(plot.label())) continue;
            SeedNaturalTown.PlotResult result = SeedNaturalTown.placePlot(a.level, a.center, plot);
            // Without the town center there is no town at this site.
            if (plot.label().equals("town_center") && result != SeedNaturalTown.PlotResult.PLACED) {
                JrhElves.LOGGER.warn("Town founding: the rune pillar failed to place at {} -- trying the next site.", a.center);
                giveUpSite(a, state);
                return;
            }
            if (result == SeedNaturalTown.PlotResult.PLACED) {
                a.record.addColonyPlaced(plot.label());
                a.placed++;
                state.setDirty();
            }
            // Each attempted placement ends the tick, except the last one, which goes on to finish
            // the founding in the same tick.
            if (a.plot < COLONY_PLOTS.size()) return;   // one plot per tick
        }

        // All plots done: the record leaves the ledger and the attempt ends.
        int placed = a.record.colonyPlaced().size();
        // Removing the record frees the origin town to dispatch again.
        state.remove(a.record);
        JrhElves.LOGGER.info("Town founded at center {} ({} buildings placed).",
                a.center, placed);
        JrhElves.LOGGER.info(
                "Colony expedition from {} RESOLVED -> new colony founded at {}.",
                a.record.originTownId(), a.center);
        logTiming(a, "FOUNDED");
        release();
    }

    private static void logTiming(Attempt a, String result) {
        JrhElves.LOGGER.info(
                "[jrhelves] colony expedition attempt: {} -- wall {} ms over {} ticks; server-thread CPU {} ms total, max single tick {} ms; noise search {} ms off-thread ({} candidates); {} storage reads; {} site(s) loaded, {} chunks ticketed ({} already loaded); {} plots placed this attempt",
                result, (System.nanoTime() - a.startNs) / 1_000_000, a.ticks + 1,
                a.cpuNs / 1_000_000, a.maxTickNs / 1_000_000, a.searchWallNs / 1_000_000, a.candidates,
                a.storageReads, a.sitesLoaded, a.chunksTicketed, a.chunksAlreadyLoaded, a.placed);
    }

    private static void release() {
        Attempt a = attempt;
        if (a != null) {
            dropTickets(a);
            // cancel(false) does not interrupt a scan already running; its result is just never
            // read.
            if (a.search != null) a.search.cancel(false);
        }
        attempt = null;
    }
}
