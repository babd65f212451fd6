package com.soldelio.elves.schedule;

import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.theater.TroupeCoordinator;
import com.soldelio.elves.town.ColonyExpedition;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;
import com.soldelio.elves.town.schedule.Activity;
import com.soldelio.elves.town.schedule.EvalContext;
import com.soldelio.elves.town.schedule.SchedulePlanner;
import com.soldelio.elves.town.schedule.ScheduleTemplate;
import com.soldelio.elves.town.schedule.ScheduleTemplates;
import com.soldelio.elves.town.schedule.TownDay;
import com.soldelio.elves.town.schedule.WeatherKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Server-tick driver for scheduled towns. Every staggered tick it plans each
 * resident record along its schedule template ({@link SchedulePlanner}) and
 * reconciles the record with its bound {@link HighElfBlacksmith}.
 *
 * <p>Only records selected by the per-dimension {@link ActivationGate} (plus
 * nearby audience members, cast and departure watchers) drive their bound entity;
 * the others plan ambiently and have their {@code lastKnownPos} stamped from
 * the planned anchor.
 */
public final class ElfScheduler {

    /** Within this many blocks of the nearest player, an audience member or
     *  departure watcher is always activated. */
    public static final double CEREMONY_RADIUS = 128.0;
    /** A record is planned only on ticks where
     *  {@code floorMod(time + staggerKey, STAGGER) == 0}. */
    public static final int STAGGER = 20;

    /** Per-dimension activation gate. */
    private static final Map<ResourceKey<Level>, ActivationGate> GATES = new HashMap<>();

    private ElfScheduler() {}

    /** Tick one record without a town (ambient, clear weather). */
    public static void tickRecord(ElfRecord record, long clock) {
        // Passing a null town gives an ambient plan under clear weather with no town context.
        tickRecord(record, clock, null);
    }

    /** Tick one record with ambient context under clear weather, with the plan
     *  passed through {@link #applyTroupeOverride}. {@code town} may be null. */
    public static void tickRecord(ElfRecord record, long clock, TownRecord town) {
        // Fixtures are never planned.
        if (record.profession().fixture()) return;
        // Each record plans only on its own stagger band.
        if (Math.floorMod(clock + record.staggerKey(), STAGGER) != 0) return;
        // This path uses the clock passed in for the stagger check, while the server tick uses
        // game time, so the two bands can differ.
        ScheduleTemplate template = ScheduleTemplates.byIdOrDefault(record.scheduleTemplateId());
        EvalContext ctx = EvalContext.ambient(clock, WeatherKind.CLEAR, record, town);
        SchedulePlanner.ResolvedPlan plan = applyTroupeOverride(
                SchedulePlanner.plan(template, record, ctx), town, record, clock);
        // The state is always written but nothing is marked dirty here; the caller owns
        // persistence.
        record.setCurrentState(plan.activity().elfState());
        stampUnloadedPos(record, plan);
    }

    /** Overrides applied over a plan, in priority order:
     *    1. {@link TroupeCoordinator#overrideFor} — perform at the troupe mark;
     *    2. the audience beat ({@link TownDay#isAudience}) — visit the audience spot;
     *    3. an unemployed job seeker — seek from its home anchor;
     *    4. a performer in free time whose plan is WORK — visit its free-time stop.
     *  Otherwise the plan passes through unchanged. */
    private static SchedulePlanner.ResolvedPlan applyTroupeOverride(
            SchedulePlanner.ResolvedPlan plan, TownRecord town, ElfRecord record, long clock) {
        // The first rule that applies wins. A troupe override beats the audience beat, which beats
        // job seeking, which beats free time.
        TroupeCoordinator.PerformOverride override =
                TroupeCoordinator.overrideFor(town, record, clock);
        if (override != null) return new SchedulePlanner.ResolvedPlan(
                Activity.PERFORM, override.mark());
        if (TownDay.isAudience(town, record, clock)) {
            BlockPos seat = TownDay.audienceSpotFor(town, record);
            if (seat != null) return new SchedulePlanner.ResolvedPlan(
                    Activity.VISIT, seat);
        }
        // An unemployed seeker's own plan is discarded entirely, whatever activity it resolved to.
        if (record != null && record.jobSite() == null && record.profession().seeksEmployment()) {
            return new SchedulePlanner.ResolvedPlan(
                    Activity.SEEK, record.homeAnchor());
        }
        // Only a WORK plan is diverted. A performer already sleeping or visiting keeps its plan
        // during free time.
        if (record != null && town != null
                && TownDay.inFreeTime(clock) && record.profession().performer()
                && plan.activity().elfState() == ElfState.WORK) {
            BlockPos stop = TownDay.freeTimeStop(record, town, clock);
            if (stop != null) return new SchedulePlanner.ResolvedPlan(
                    Activity.VISIT, stop);
        }
        return plan;
    }

    /** True while {@code record} should watch the town's departure: the
     *  departure is active, the elf seeks employment, and it is within 48
     *  blocks of the gather point (or either position is unknown). */
    public static boolean watchesDeparture(TownRecord town, ElfRecord record,
                                           long nowGameTime) {
        if (town == null || record == null) return false;
        if (!town.departureActive(nowGameTime)) return false;
        if (!record.profession().seeksEmployment()) return false;
        BlockPos gather = town.departureGather();
        BlockPos at = record.lastKnownPos();
        // This is squared distance, so 48 blocks compares against 2304. An unknown gather point or
        // position counts as watching.
        return gather == null || at == null || at.distSqr(gather) <= ColonyExpedition.WATCH_RADIUS * ColonyExpedition.WATCH_RADIUS;
    }

    /** Write the planned anchor as the record's last known position when the
     *  activity has a fixed location and the anchor differs. Callers mark the
     *  registry dirty. True iff the record changed. */
    private static boolean stampUnloadedPos(ElfRecord record, SchedulePlanner.ResolvedPlan plan) {
        if (!plan.activity().fixedLocation()) return false;
        // An unchanged anchor returns false, so callers mark the registry dirty only on a real
        // move.
        if (plan.worldAnchor() == null || plan.worldAnchor().equals(record.lastKnownPos())) return false;
        record.setLastKnownPos(plan.worldAnchor());
        return true;
    }

    /** A level with no towns and no records has nothing to plan. */
    public static boolean skipLevel(int towns, int records) {
        return towns == 0 && records == 0;
    }

    /** Run one server tick for every level: troupe beats and departure
     *  cleanup per town, then activation selection, then planning and
     *  reconciliation of every record against its bound entity. */
    public static void tick(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            // The schedule clock comes from the overworld clock, while stagger bands and departure
            // windows use this level's game time.
            long clock = level.getOverworldClockTime();
            long gameTime = level.getLevelData().getGameTime();
            WeatherKind weather = level.isThundering() ? WeatherKind.THUNDER
                    : level.isRaining() ? WeatherKind.RAIN : WeatherKind.CLEAR;
            TownRegistry registry = TownRegistry.get(level);
            // Nothing to plan: only drain the gate's current selection.
            if (skipLevel(registry.allTowns().size(), registry.all().size())) {
                ActivationGate idle = GATES.get(level.dimension());
                // The gate is called with an empty candidate list only while it still holds a
                // selection.
                if (idle != null && !idle.current().isEmpty()) idle.select(gameTime, List.of());
                continue;
            }
            // Troupe beats per town; release departure watchers once a departure has ended.
            for (TownRecord town : List.copyOf(registry.allTowns())) {
                TroupeCoordinator.tick(level, registry, town, clock);
                if (!town.departureActive(gameTime) && town.hasDepartureWatchers()) {
                    ColonyExpedition.releaseDepartureWatchers(level, town);
                }
            }
            ActivationGate gate = GATES.computeIfAbsent(
                    level.dimension(), k -> new ActivationGate());
            List<ActivationGate.Candidate> eligible = new ArrayList<>();
            // Audience members, the cast they wait for and departure watchers within
            // CEREMONY_RADIUS of a player are activated regardless of the gate's selection.
            Set<UUID> ceremonyGuests = new HashSet<>();
            // Bound elves within this distance of a player are gate candidates.
            double squadRadius = 48.0;
            // This is the 48-block squad radius squared (2304). It limits gate
            // candidates, not ceremony guests.
            double squadRadiusSq = squadRadius * squadRadius;
            for (ElfRecord rec : registry.all()) {
                if (rec.profession().fixture()) continue;
                HighElfBlacksmith bound = rec.boundEntity();
                if (bound == null || !bound.isAlive() || bound.isRemoved()) continue;
                // With no players in the level, pd stays at MAX_VALUE, so the elf is neither a
                // candidate nor a guest.
                double pd = Double.MAX_VALUE;
                for (Player p : level.players())
                    pd = Math.min(pd, p.distanceToSqr(bound));
                if (pd <= squadRadiusSq) eligible.add(
                        new ActivationGate.Candidate(rec.elfId(), pd));
                // 128 blocks squared is 16384, so guests reach well beyond the 48-block candidate
                // range.
                if (pd <= CEREMONY_RADIUS * CEREMONY_RADIUS) {
                    TownRecord town = registry.townById(rec.townId());
                    if (TownDay.isAudience(town, rec, clock)
                            || TroupeCoordinator.overrideFor(town, rec, clock) != null
                            || watchesDeparture(town, rec, gameTime)) ceremonyGuests.add(rec.elfId());
                }
            }
            // Ceremony guests are added after selection, so the gate cannot drop them.
            Set<UUID> active = new HashSet<>(gate.select(gameTime, eligible));
            active.addAll(ceremonyGuests);
            for (ElfRecord rec : registry.all()) {
                // Fixtures never plan; their live entity is kept activated.
                if (rec.profession().fixture()) {
                    HighElfBlacksmith fix = rec.boundEntity();
                    if (fix != null && fix.isAlive() && !fix.isActivationActive()) {
                        fix.setActivationActive(true);
                    }
                    continue;
                }
                // Each record plans only on its own stagger band.
                if (Math.floorMod(gameTime + rec.staggerKey(), STAGGER) != 0) continue;
                ScheduleTemplate template = ScheduleTemplates.byIdOrDefault(rec.scheduleTemplateId());
                TownRecord town = registry.townById(rec.townId());
                HighElfBlacksmith bound = rec.boundEntity();
                boolean boundAlive = bound != null && bound.isAlive() && !bound.isRemoved();
                // An active record always has a live, unremoved bound entity, so the dereferences
                // of bound below need no null checks.
                boolean isActive = boundAlive && active.contains(rec.elfId());

                // Active elves plan over their bound entity; everything else plans ambient.
                EvalContext ctx = isActive
                        ? EvalContext.loaded(clock, weather, bound, rec, town)
                        : EvalContext.ambient(clock, weather, rec, town);
                SchedulePlanner.ResolvedPlan plan = applyTroupeOverride(
                        SchedulePlanner.plan(template, rec, ctx), town, rec, clock);
                ElfState nextState = plan.activity().elfState();
                if (rec.currentState() != nextState) {
                    rec.setCurrentState(nextState);
                    // Only a real state change marks the registry dirty.
                    registry.setDirty();
                }

                if (isActive) {
                    // The immediate reconcile happens only on the inactive-to-active transition,
                    // not on every planned tick.
                    if (!bound.isActivationActive()) {
                        bound.setActivationActive(true);
                        bound.reconcileNow(level);
                    }
                    // When watching a departure, the elf ignores its resolved plan. Town is
                    // non-null here because watchesDeparture returns false on a null town.
                    if (watchesDeparture(town, rec, gameTime)) {
                        bound.setScheduledPlan(
                                Activity.VISIT, town.departureGather());
                        bound.setPerformCue(null, town.departureGaze());
                        town.addDepartureWatcher(rec.elfId());
                        // Occasionally bow toward the departure.
                        if (bound.getRandom().nextInt(6) == 0) bound.startGreetBow();
                    } else {
                        bound.setScheduledPlan(plan.activity(), plan.worldAnchor());
                        // Troupe members get their pose and look target; the audience and
                        // theater visitors look at the stage; anyone else clears the cue.
                        TroupeCoordinator.PerformOverride cue =
                                TroupeCoordinator.overrideFor(town, rec, clock);
                        // This repeats the override lookup from applyTroupeOverride, so a troupe
                        // member gets both its mark and its pose.
                        if (cue != null) {
                            bound.setPerformCue(cue.pose(), cue.lookTarget());
                        } else if (TownDay.isAudience(town, rec, clock)
                                || (plan.activity() == Activity.VISIT
                                && town != null && plan.worldAnchor() != null
                                && plan.worldAnchor().equals(town.anchor("theater")))) {
                            bound.setPerformCue(null, TroupeCoordinator.audienceLookTarget(town));
                            if (town != null) town.addShowWatcher(rec.elfId());
                        } else {
                            bound.setPerformCue(null, null);
                        }
                    }
                    // Reactive overlay over the planned activity.
                    Activity overlay = SchedulePlanner.reactive(template, plan.activity(), ctx);
                    bound.setReactiveActivity(overlay);
                    continue;
                }

                // Inactive elf: if it was active until now, record where the entity
                // actually stands before deactivating it, then stamp the planned anchor.
                if (boundAlive && bound.isActivationActive()) {
                    // The real entity position is captured only on the active-to-inactive
                    // transition. A fixed-location plan with a different anchor overwrites it just
                    // below.
                    rec.setLastKnownPos(bound.blockPosition());
                    bound.setActivationActive(false);
                    registry.setDirty();
                }
                if (stampUnloadedPos(rec, plan)) registry.setDirty();
            }
        }
    }
}
