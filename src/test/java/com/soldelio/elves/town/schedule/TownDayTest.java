/*
 * Exercises the pure schedule helpers on TownDay without a level. It checks the tick windows for
 * free time and for the evening show, and which amenity an elf visits during free time. It also
 * checks where audience spots fall around a theater. Towns are bare TownRecords with named
 * anchors, and elves come from SchedulePlannerTest.elf.
 */
package com.soldelio.elves.town.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class TownDayTest {

    @Test
    void freeTimeAndShowWindows() {
        // Free time runs from tick 6000 through 10499, so both edges are probed from each side.
        assertFalse(TownDay.inFreeTime(5999));
        assertTrue(TownDay.inFreeTime(6000));
        assertTrue(TownDay.inFreeTime(10499));
        assertFalse(TownDay.inFreeTime(10500));
        // The show window opens on the very tick free time closes.
        assertTrue(TownDay.inShowWindow(10500));
        // Tick 59999 is tick 11999 on the third day and still counts, while 12000 on the first day
        // does not, so the window is judged by the tick within a 24000-tick day.
        assertTrue(TownDay.inShowWindow(2 * 24000L + 11999));
        assertFalse(TownDay.inShowWindow(12000));
    }

    @Test
    void freeTimeStopsAreStaggeredRotatingAndOnlyRealAmenities() {
        TownRecord town = new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0));
        Set<BlockPos> amenities = Set.of(new BlockPos(10, 64, 0), new BlockPos(-10, 64, 0), new BlockPos(0, 64, 10));
        town.putAnchor("tavern", new BlockPos(10, 64, 0));
        town.putAnchor("shrine", new BlockPos(-10, 64, 0));
        town.putAnchor("well", new BlockPos(0, 64, 10));
        // The shop anchor and the library 500 blocks out must never be chosen, leaving the three
        // nearby anchors as the only valid stops.
        town.putAnchor("smith_shop_1", new BlockPos(0, 64, -10));
        town.putAnchor("library", new BlockPos(500, 64, 0));
        ElfRecord a = SchedulePlannerTest.elf(ElfProfession.BUTCHER, "high_elf_butcher", town);
        ElfRecord b = SchedulePlannerTest.elf(ElfProfession.BUTCHER, "high_elf_butcher", town);
        Set<BlockPos> seen = new HashSet<>();
        // Steps through free time one rotation period at a time.
        for (long t = 6000; t < 10500; t += TownDay.ROTATION_TICKS) {
            BlockPos here = TownDay.freeTimeStop(a, town, t);
            assertTrue(amenities.contains(here), "a shop or a far anchor is no amenity");
            // The last tick of a period still gives the same stop.
            assertEquals(here, TownDay.freeTimeStop(a, town, t + TownDay.ROTATION_TICKS - 1), "held for a turn");
            assertNotEquals(here, TownDay.freeTimeStop(a, town, t + TownDay.ROTATION_TICKS), "moves on");
            seen.add(here);
            seen.add(TownDay.freeTimeStop(b, town, t));
        }
        // Between the two elves, every amenity turns up, so their rotations do not all land on one
        // anchor.
        assertEquals(amenities, seen);
        // A town with no anchors yields null rather than a stop.
        assertNull(TownDay.freeTimeStop(a, new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0)), 7000));
    }

    @Test
    void audienceSpotsFillTheHouseThenRingItAndWrap() {
        BlockPos theater = new BlockPos(50, 64, 50);
        Set<BlockPos> spots = new HashSet<>();
        for (int i = 0; i < 21; i++) {
            BlockPos spot = TownDay.audienceSpot(theater, i);
            spots.add(spot);
            double d = Math.sqrt(spot.distSqr(theater));
            // The first nine spots sit within 3 blocks of the theater, and spots 9 to 20 form a
            // ring 13 to 15 blocks out.
            assertTrue(i < 9 ? d < 3 : d >= 13 && d <= 15, "spot " + i + " at " + d);
        }
        assertEquals(21, spots.size());
        // Indexes wrap modulo 21: 21 gives spot 0, and -1 gives spot 20.
        assertEquals(TownDay.audienceSpot(theater, 0), TownDay.audienceSpot(theater, 21));
        assertEquals(TownDay.audienceSpot(theater, 20), TownDay.audienceSpot(theater, -1));
    }
}
