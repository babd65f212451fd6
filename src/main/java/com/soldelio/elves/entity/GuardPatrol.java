package com.soldelio.elves.entity;

import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.schedule.TownDay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Guard patrol beats: waypoints, the per-elf phase offset along the route, the dawn-reset check,
 * and the anchor resolver. Pure: the goal feeds these snapshots.
 */
public final class GuardPatrol {

    /** Distance from the town centre within which a guard's home tours the town centre. */
    public static final int TOWN_STONE_RANGE = 256;

    /** Ring radius around a town centre. */
    public static final int TOWN_RING_RADIUS = 24;

    /** Ring radius around a bare guard home. */
    public static final int STRUCTURE_RING_RADIUS = 16;

    /** Waypoints on each ring. */
    public static final int RING_WAYPOINTS = 8;

    /** Ticks after the start of a day during which the dawn reset may fire. */
    public static final int DAWN_WINDOW_TICKS = 1000;

    private GuardPatrol() {}

    /**
     * The tour's centre: the town centre if the home lies within {@value #TOWN_STONE_RANGE} blocks
     * of it, else the home itself. Without a home, the town centre, or {@link BlockPos#ZERO} if there
     * is no town.
     */
    public static BlockPos resolveAnchor(BlockPos home, TownRecord town) {
        // With no home, town.center() is returned as given; BlockPos.ZERO only when there is no
        // town.
        if (home == null) return town != null ? town.center() : BlockPos.ZERO;
        // Squared compare: 256 * 256 = 65536, boundary included.
        if (town != null && town.center() != null
                && town.center().distSqr(home) <= (double) TOWN_STONE_RANGE * TOWN_STONE_RANGE) {
            return town.center();
        }
        return home;
    }

    /**
     * The beat route: {@value #RING_WAYPOINTS} points around {@code anchor} (the 24-block ring for a
     * town centre, the 16-block ring otherwise), followed — when the anchor is the town centre — by
     * the town's named anchors in key order.
     */
    public static List<BlockPos> waypoints(BlockPos anchor, TownRecord town) {
        // A town beat is recognised only by the anchor equalling the centre, which resolveAnchor
        // returns for homes in range.
        boolean townBeat = town != null && town.center() != null && town.center().equals(anchor);
        int radius = townBeat ? TOWN_RING_RADIUS : STRUCTURE_RING_RADIUS;
        // Capacity hint only; more than eight named anchors simply grow the list.
        List<BlockPos> route = new ArrayList<>(RING_WAYPOINTS * 2);
        for (int i = 0; i < RING_WAYPOINTS; i++) {
            // Eight points 45 degrees apart; on the 24-block ring the diagonal rounds 16.97 to 17,
            // e.g. (24,0), (17,17), (0,24).
            double angle = 2 * Math.PI * i / RING_WAYPOINTS;
            route.add(new BlockPos(
                    anchor.getX() + (int) Math.round(Math.cos(angle) * radius),
                    anchor.getY(),
                    anchor.getZ() + (int) Math.round(Math.sin(angle) * radius)));
        }
        if (townBeat) {
            // TreeMap for a deterministic order; the centre and the bounding-box markers are skipped.
            Map<String, BlockPos> sorted = new TreeMap<>(town.namedAnchors());
            for (var entry : sorted.entrySet()) {
                String key = entry.getKey();
                // Any key ending in _min or _max is never visited, whatever it marks.
                if (key.equals("town_center") || key.endsWith("_min") || key.endsWith("_max")) {
                    continue;
                }
                route.add(entry.getValue());
            }
        }
        return route;
    }

    /** The waypoint a guard starts its beat from, taken from its uuid's low bits so guards spread
     *  along the route. A non-positive route size gives 0. */
    public static int phaseOffset(UUID elfId, int routeSize) {
        if (routeSize <= 0) return 0;
        // The cast keeps the low 32 bits; floorMod keeps negatives in 0..routeSize-1, e.g. -3 on a
        // route of 8 gives 5.
        return Math.floorMod((int) elfId.getLeastSignificantBits(), routeSize);
    }

    /**
     * True inside the first {@link #DAWN_WINDOW_TICKS} ticks of a day other than
     * {@code lastResetDay}.
     */
    public static boolean dawnResetDue(long clock, long lastResetDay) {
        // 24000 ticks make a day; the caller must record clock / 24000 after resetting or this
        // stays true for all 1000 window ticks.
        return clock % TownDay.DAY_TICKS < GuardPatrol.DAWN_WINDOW_TICKS
                && (clock / TownDay.DAY_TICKS != lastResetDay);
    }
}
