package com.soldelio.elves.entity.goal;

import com.soldelio.elves.entity.GuardPatrol;
import com.soldelio.elves.entity.HighElfGuard;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;
import com.soldelio.elves.town.schedule.Activity;
import com.soldelio.elves.town.schedule.TownDay;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Guard-only patrol loop: walks the guard through the waypoints of his route, pauses to "watch"
 * at each, resets to his phase waypoint at each dawn, and runs only while the guard's scheduled
 * activity is {@link Activity#PATROL} and no combat target is set.
 *
 * <p>Thin wiring. The decisions — waypoint geometry, dawn-reset edge, per-elf phase offset — live
 * in {@link GuardPatrol}.
 */
public class GuardPatrolGoal extends Goal {

    /** Ticks to linger at a waypoint before walking to the next. */
    private static final int PAUSE_TICKS = 60;

    /** Within this of the waypoint the guard counts as there (squared). */
    private static final double AT_POINT_SQR = 2.0 * 2.0;

    /** Navigation-stuck limit; after this the guard skips to the next waypoint. */
    private static final int STUCK_TICKS_LIMIT = 300;

    private final HighElfGuard guard;
    private final double speed;

    /**
     * Empty until seeded; tick and diagNextWaypoint treat an empty route as unseeded.
     */
    private List<BlockPos> route = List.of();
    private int phase;
    private int waypoint;
    private int pause;
    private int stuckTicks;
    /**
     * Day number (clock / 24000) of the last dawn reset; -1 before the first.
     */
    private long lastResetDay = -1L;

    public GuardPatrolGoal(HighElfGuard guard, double speed) {
        this.guard = guard;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    /**
     * The target check yields to combat: gaining a target or leaving PATROL ends the loop.
     */
    @Override
    public boolean canUse() {
        // late-seeding: an elf whose activation was inactive at spawn still gets a route the
        // moment it wakes, before start() is ever consulted
        if (this.route.isEmpty() && guard.isActivationActive()) {
            this.seedRoute();
        }
        return guard.isActivationActive()
                && guard.getScheduledActivity() == Activity.PATROL
                && guard.getTarget() == null;
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    private void seedRoute() {
        // Town stays null off the server or when the elf has no record or town id; GuardPatrol
        // then works from the rally point with a null town.
        TownRecord town = null;
        if (guard.level() instanceof ServerLevel level) {
            final ElfRecord record = guard.diagRecord();
            if (record != null && record.townId() != null) {
                town = TownRegistry.get(level).townById(record.townId());
            }
        }
        final BlockPos anchor = GuardPatrol.resolveAnchor(guard.rallyPoint(), town);
        this.route = GuardPatrol.waypoints(anchor, town);
        // phase the loop off the elf's identity so a squad doesn't march in lockstep
        final UUID elfId = guard.diagElfId() != null ? guard.diagElfId() : guard.getUUID();
        this.phase = GuardPatrol.phaseOffset(elfId, route.size());
        // The phase waypoint is both the start of each stint and where each dawn reset returns.
        this.waypoint = phase;
        this.pause = 0;
        this.stuckTicks = 0;
    }

    @Override
    public void start() {
        // Re-seeds on every start, so each PATROL stint begins at the phase waypoint rather than
        // where the last one stopped.
        this.seedRoute();
        this.moveToWaypoint();
    }

    @Override
    public void stop() {
        guard.getNavigation().stop();
    }

    @Override
    public void tick() {
        // An empty route from GuardPatrol leaves the guard idle; this return also keeps route.get
        // and the modulo in advance away from size zero.
        if (this.route.isEmpty()) return;

        // dawn reset: the first tick of a new day → back to the seed phase
        if (guard.level() instanceof ServerLevel level) {
            final long clock = level.getOverworldClockTime();
            if (GuardPatrol.dawnResetDue(clock, lastResetDay)) {
                // 24000 ticks per day: clock 50000 gives day 2.
                this.lastResetDay = clock / TownDay.DAY_TICKS;
                this.waypoint = phase;
                this.stuckTicks = 0;
                this.moveToWaypoint();
            }
        }

        final BlockPos target = route.get(waypoint);
        if (guard.blockPosition().distSqr(target) > AT_POINT_SQR) {
            if (guard.getNavigation().isDone()) {
                moveToWaypoint();
            }
            // Counts only while away from the waypoint; after 300 ticks (15 s) he skips to the
            // next one instead of being teleported.
            if (++stuckTicks >= STUCK_TICKS_LIMIT) {
                this.stuckTicks = 0;
                advance();
            }
            return;
        }
        // at the waypoint: hold and "watch"
        this.stuckTicks = 0;
        guard.getNavigation().stop();
        // Holds 60 ticks, three seconds, at each waypoint.
        if (++pause >= PAUSE_TICKS) {
            this.pause = 0;
            advance();
        }
    }

    private void advance() {
        // Wraps after the last waypoint: with 3 waypoints, 2 goes to 0.
        this.waypoint = (waypoint + 1) % route.size();
        moveToWaypoint();
    }

    private void moveToWaypoint() {
        final BlockPos target = route.get(waypoint);
        guard.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, speed);
    }

    /** Diagnostic: "wp#1/3=x, y, z" — the current waypoint index, route size and position. */
    public String diagNextWaypoint() {
        if (route.isEmpty()) return "wp#unseeded";
        return "wp#" + waypoint + "/" + route.size() + "=" + route.get(waypoint).toShortString();
    }
}
