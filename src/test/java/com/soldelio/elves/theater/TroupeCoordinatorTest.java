/*
 * Tests how the coordinator runs a town's evening show over a shared registry and TroupeState. It
 * covers casting from residents, seating the rest as audience, stage beats per slot, stopping and
 * releasing the show, and saving the state. The constructor gives the town a theater, four stage
 * marks and a wing, and each test adds residents before calling castAt. castAt ticks twice at one
 * clock, because the first tick only moves IDLE to CASTING and the second assigns slots and starts
 * PERFORMING. Overrides are then read at clocks offset from playStartTick.
 */
package com.soldelio.elves.theater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;
import com.soldelio.elves.town.schedule.TownDay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;

import org.junit.jupiter.api.Test;

class TroupeCoordinatorTest {

    static final BlockPos O = new BlockPos(400, 64, 400);

    final TownRegistry registry = new TownRegistry();
    final TownRecord town = new TownRecord(UUID.randomUUID(), O);

    TroupeCoordinatorTest() {
        town.putAnchor("theater", O.offset(12, 1, 14));
        // Stage marks at x offsets 10, 12, 14 and 16, all at height 2 and z offset 4.
        for (int i = 1; i <= 4; i++) town.putAnchor("theater_stage_" + i, O.offset(8 + 2 * i, 2, 4));
        town.putAnchor("theater_wing", O.offset(20, 2, 3));
        registry.putTown(town);
    }

    /**
     * Adds a working resident to the shared registry; passing another townId makes it a stranger
     * to the test town.
     */
    ElfRecord resident(ElfProfession profession, UUID townId) {
        ElfRecord r = new ElfRecord(UUID.randomUUID(), null, O, O.offset(1, 1, 1), O.offset(1, 7, 2),
                ElfRole.TRADER, profession, ElfState.WORK, 1, 0, null, O);
        r.setTownId(townId);
        registry.put(r);
        return r;
    }

    List<ElfRecord> residents(int n) {
        List<ElfRecord> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(resident(ElfProfession.WEAPONSMITH, town.townId()));
        return out;
    }

    void castAt(long clock) {
        TroupeCoordinator.tick(registry, town, clock);
        TroupeCoordinator.tick(registry, town, clock);
    }

    @Test
    void castsFromResidentsAndSeatsTheRestAsAudience() {
        List<ElfRecord> three = residents(3);
        ElfRecord guard = resident(ElfProfession.GUARD, town.townId());
        ElfRecord clerk = resident(ElfProfession.DEED_CLERK, town.townId());
        ElfRecord stranger = resident(ElfProfession.WEAPONSMITH, UUID.randomUUID());
        TroupeState troupe = town.troupe();
        TroupeCoordinator.tick(registry, town, 10499);
        assertEquals(TroupeState.Phase.IDLE, troupe.phase(), "before the window");
        // At 10600 the first tick only reaches CASTING and nobody counts as audience yet; the
        // second tick at the same clock casts two of the residents.
        TroupeCoordinator.tick(registry, town, 10600);
        assertEquals(TroupeState.Phase.CASTING, troupe.phase());
        assertFalse(TownDay.isAudience(town, three.get(0), 10600), "nobody gathers before the cast");
        TroupeCoordinator.tick(registry, town, 10600);
        assertEquals(TroupeState.Phase.PERFORMING, troupe.phase());
        assertEquals("the_founding", troupe.scriptId());
        Set<UUID> cast = new HashSet<>(troupe.slotAssignments().values());
        assertEquals(2, cast.size());
        ElfRecord watcher = three.stream().filter(r -> !cast.contains(r.elfId())).findFirst().orElseThrow();
        assertTrue(TownDay.isAudience(town, watcher, 11000));
        // The first seat is two blocks back on x and z from the theater anchor.
        assertEquals(town.anchor("theater").offset(-2, 0, -2), TownDay.audienceSpotFor(town, watcher), "first seat");
        // None of these count as audience: the guard, the deed clerk, a resident of another town,
        // and the elf cast in slot 0.
        for (ElfRecord notAudience : List.of(guard, clerk, stranger, registry.byId(troupe.slotAssignments().get(0)))) {
            assertFalse(TownDay.isAudience(town, notAudience, 11000));
        }
    }

    @Test
    void castReshufflesBetweenShowsAndHoldsWhenTooFew() {
        residents(5);
        castAt(10600);
        Map<Integer, UUID> first = Map.copyOf(town.troupe().slotAssignments());
        boolean reshuffled = false;
        // Releases and recasts at up to nine later clocks; a single assignment map that differs
        // from the first is enough.
        for (long roll = 10601; roll < 10610 && !reshuffled; roll++) {
            town.troupe().release();
            castAt(roll);
            reshuffled = !town.troupe().slotAssignments().equals(first);
        }
        assertTrue(reshuffled);

        TownRecord lone = new TownRecord(UUID.randomUUID(), new BlockPos(900, 64, 900));
        lone.putAnchor("theater", new BlockPos(908, 65, 908));
        registry.putTown(lone);
        resident(ElfProfession.MASON, lone.townId());
        // A town with a theater anchor but one resident is held in CASTING with no slots rather
        // than going back to IDLE.
        TroupeCoordinator.tick(registry, lone, 10600);
        TroupeCoordinator.tick(registry, lone, 10601);
        assertEquals(TroupeState.Phase.CASTING, lone.troupe().phase());
        assertTrue(lone.troupe().slotAssignments().isEmpty());

        TownRecord noTheater = new TownRecord(UUID.randomUUID(), new BlockPos(-900, 64, 900));
        // Without a theater anchor the coordinator does not start casting at all.
        TroupeCoordinator.tick(registry, noTheater, 10600);
        assertEquals(TroupeState.Phase.IDLE, noTheater.troupe().phase());

        // One elf yields no script; six yield the two-slot script and seven the six-slot one.
        assertNull(TroupeCoordinator.pickScript(1));
        assertEquals(2, TroupeCoordinator.pickScript(6).slotCount());
        assertEquals(6, TroupeCoordinator.pickScript(7).slotCount());
    }

    @Test
    void beatsPlaceTheCastOnTheStageMarks() {
        residents(3);
        castAt(10600);
        TroupeState troupe = town.troupe();
        long pst = troupe.playStartTick();
        ElfRecord slot0 = registry.byId(troupe.slotAssignments().get(0));
        ElfRecord slot1 = registry.byId(troupe.slotAssignments().get(1));
        // Fifty ticks into the play, slot 0 crosses to the fourth stage mark.
        TroupeCoordinator.PerformOverride cross = TroupeCoordinator.overrideFor(town, slot0, pst + 50);
        assertEquals(PlayPose.CROSS_TO, cross.pose());
        assertEquals(town.anchor("theater_stage_4"), cross.mark());
        TroupeCoordinator.PerformOverride meet0 = TroupeCoordinator.overrideFor(town, slot0, pst + 250);
        TroupeCoordinator.PerformOverride meet1 = TroupeCoordinator.overrideFor(town, slot1, pst + 250);
        assertEquals(PlayPose.FACE_PARTNER, meet0.pose());
        // At 250 ticks both actors face each other, each looking at the other's mark.
        assertEquals(meet1.mark(), meet0.lookTarget());
        assertEquals(meet0.mark(), meet1.lookTarget());
        TroupeCoordinator.PerformOverride exit = TroupeCoordinator.overrideFor(town, slot1, pst + 650);
        assertEquals(PlayPose.EXIT_WING, exit.pose());
        assertEquals(town.anchor("theater_wing"), exit.mark());
        // The last beat is held until the curtain comes down.
        assertEquals(PlayPose.LOOK_DOWN, TroupeCoordinator.overrideFor(town, slot0, pst + 1400).pose());
        // A resident outside the cast gets no override.
        assertNull(TroupeCoordinator.overrideFor(town, resident(ElfProfession.MASON, town.townId()), pst + 50));
        // The audience looks at x offset 13, midway between the first and fourth marks at 10 and
        // 16, at their height and row.
        assertEquals(new BlockPos(O.getX() + 13, O.getY() + 2, O.getZ() + 4), TroupeCoordinator.audienceLookTarget(town));
    }

    @Test
    void aDistressedActorStopsTheShowAndTheWindowEndReleasesIt() {
        residents(4);
        castAt(10600);
        TroupeState troupe = town.troupe();
        ElfRecord actor = registry.byId(troupe.slotAssignments().get(0));
        // Distressed until 11200, the actor stops the show at 11000, the slots are cleared and it
        // gets no override; the recast at 11001 still leaves it out.
        actor.setDistressedUntil(11200);
        TroupeCoordinator.tick(registry, town, 11000);
        assertEquals(TroupeState.Phase.IDLE, troupe.phase());
        assertTrue(troupe.slotAssignments().isEmpty());
        assertNull(TroupeCoordinator.overrideFor(town, actor, 11000));
        castAt(11001);
        assertEquals(TroupeState.Phase.PERFORMING, troupe.phase());
        assertFalse(troupe.slotAssignments().containsValue(actor.elfId()), "recast without the distressed elf");

        // Removing a cast member's record from the registry ends the show on the next tick.
        registry.remove(troupe.slotAssignments().get(1));
        TroupeCoordinator.tick(registry, town, 11002);
        assertEquals(TroupeState.Phase.IDLE, troupe.phase(), "an actor gone from the ledger stops it too");

        castAt(11003);
        // At 12010 the clock is past the window, so a running show is released to IDLE with empty
        // slots.
        TroupeCoordinator.tick(registry, town, 12010);
        assertEquals(TroupeState.Phase.IDLE, troupe.phase());
        assertTrue(troupe.slotAssignments().isEmpty());
    }

    @Test
    void troupeCodecKeepsARunningShow() {
        residents(3);
        castAt(10600);
        TroupeState troupe = town.troupe();
        // A round trip through NBT must keep phase, script, start tick and slots; a fresh state
        // comes back as IDLE.
        TroupeState back = TroupeState.CODEC.parse(NbtOps.INSTANCE,
                TroupeState.CODEC.encodeStart(NbtOps.INSTANCE, troupe).getOrThrow()).getOrThrow();
        assertEquals(TroupeState.Phase.PERFORMING, back.phase());
        assertEquals(troupe.scriptId(), back.scriptId());
        assertEquals(troupe.playStartTick(), back.playStartTick());
        assertEquals(troupe.slotAssignments(), back.slotAssignments());
        assertEquals(TroupeState.Phase.IDLE, TroupeState.CODEC.parse(NbtOps.INSTANCE,
                TroupeState.CODEC.encodeStart(NbtOps.INSTANCE, new TroupeState()).getOrThrow()).getOrThrow().phase());
    }
}
