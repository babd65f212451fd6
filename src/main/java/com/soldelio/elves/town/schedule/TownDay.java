package com.soldelio.elves.town.schedule;

import com.soldelio.elves.theater.TroupeState;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The town's shared day over the templates: the afternoon's free time at the town's amenities,
 * and the evening show window with its audience. Pure.
 */
public final class TownDay {

    /** Ticks in one day of the day clock. */
    public static final int DAY_TICKS = 24000;
    /** Free time runs from noon until the show window opens. */
    public static final int FREE_TIME_START = 6000;
    /** The evening show window, start inclusive, end exclusive (dusk, when the elves go home). */
    public static final int SHOW_START = 10500;
    public static final int SHOW_END = 12000;
    /** A free-time stop moves on every this many ticks. */
    public static final int ROTATION_TICKS = 1500;

    /** The anchors free time is spent at, when the town has them. */
    private static final List<String> AMENITIES = List.of("well", "tavern", "shrine", "library", "theater");
    /** Seats in the house around the theater anchor, then spots in a ring outside it. */
    private static final int HOUSE_SEATS = 9;
    private static final int RING_SPOTS = 12;
    private static final double RING_RADIUS = 14.0;

    private TownDay() {}

    /** The time of day, 0 to 23999, whatever day {@code clock} is on. */
    public static int timeOfDay(long clock) {
        return (int) Math.floorMod(clock, (long) DAY_TICKS);
    }

    /** True in the afternoon's free time. */
    public static boolean inFreeTime(long clock) {
        int t = timeOfDay(clock);
        return t >= FREE_TIME_START && t < SHOW_START;
    }

    /** True in the evening show window. */
    public static boolean inShowWindow(long clock) {
        int t = timeOfDay(clock);
        return t >= SHOW_START && t < SHOW_END;
    }

    /** The town's anchor {@code name} when it lies within that anchor's radius of the centre, else null. */
    static BlockPos amenity(TownRecord town, String name) {
        BlockPos pos = town == null ? null : town.anchor(name);
        if (pos == null) return null;
        double radius = town.anchorRadius(name);
        return pos.distSqr(town.center()) <= radius * radius ? pos : null;
    }

    /**
     * Where {@code record} spends this part of its free time: one of the town's amenities, staggered
     * by elf and moving on every {@link #ROTATION_TICKS}; null when the town has none.
     */
    public static BlockPos freeTimeStop(ElfRecord record, TownRecord town, long clock) {
        List<BlockPos> stops = new ArrayList<>();
        for (String name : AMENITIES) {
            BlockPos pos = amenity(town, name);
            if (pos != null) stops.add(pos);
        }
        if (stops.isEmpty()) return null;
        long turn = record.staggerKey() + Math.floorDiv(clock, (long) ROTATION_TICKS);
        return stops.get((int) Math.floorMod(turn, (long) stops.size()));
    }

    /**
     * True while a show plays in the window and {@code record} is one of the town's residents
     * watching it: not cast, and no guard or fixture.
     */
    public static boolean isAudience(TownRecord town, ElfRecord record, long clock) {
        if (town == null || record == null || !inShowWindow(clock)) return false;
        TroupeState troupe = town.troupe();
        return troupe.phase() == TroupeState.Phase.PERFORMING
                && town.townId().equals(record.townId())
                && record.profession().performer()
                && !troupe.slotAssignments().containsValue(record.elfId());
    }

    /**
     * The spot {@code record} watches the show from: its seat in the house taken at curtain-up (the
     * ring outside once the house is full), or one picked by elf for a latecomer. Null without a
     * theater.
     */
    public static BlockPos audienceSpotFor(TownRecord town, ElfRecord record) {
        BlockPos theater = town.anchor("theater");
        if (theater == null) return null;
        int seat = town.troupe().seatOf(record.elfId());
        return audienceSpot(theater, seat >= 0 ? seat : record.staggerKey());
    }

    /** Spot {@code index} (wrapping): a 3x3 house around the theater anchor, then a ring of 12 outside. */
    static BlockPos audienceSpot(BlockPos theater, int index) {
        int i = Math.floorMod(index, HOUSE_SEATS + RING_SPOTS);
        if (i < HOUSE_SEATS) return theater.offset((i % 3 - 1) * 2, 0, (i / 3 - 1) * 2);
        double angle = 2.0 * Math.PI * (i - HOUSE_SEATS) / RING_SPOTS;
        return theater.offset((int) Math.round(RING_RADIUS * Math.cos(angle)), 0,
                (int) Math.round(RING_RADIUS * Math.sin(angle)));
    }
}
