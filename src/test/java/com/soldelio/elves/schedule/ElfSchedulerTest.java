/*
 * Exercises the elf scheduler on a bare record and on live blacksmith entities in a test server. A
 * world is built per test with one town, elves whose records are bound to spawned entities, and
 * visiting players. run() then alternates level ticks with ElfScheduler.tick, so each test can
 * read activity, anchor and state after a stretch of day time. The cases cover a record moved
 * while unloaded, an elf that activates near a player and stands down when left, and the evening
 * show being cast, watched and released.
 */
package com.soldelio.elves.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.theater.TroupeCoordinator;
import com.soldelio.elves.theater.TroupeState;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;
import com.soldelio.elves.town.schedule.Activity;
import com.soldelio.elves.town.schedule.TownDay;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElfSchedulerTest {

    /**
     * Built and registered once for the whole class in type(); hire() creates every test elf from
     * it.
     */
    private static EntityType<HighElfBlacksmith> smith;

    @BeforeAll
    static void type() {
        // A test namespace keeps the type apart from the mod's own types, and default attributes
        // are put in before registering so each spawned smith has its attribute values.
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("jrhelves_test", "scheduled_smith"));
        smith = EntityType.Builder.of(HighElfBlacksmith::new, MobCategory.CREATURE).sized(0.6F, 2.0F).build(key);
        DefaultAttributes.put(smith, HighElfBlacksmith.createAttributes().build());
        Registry.register(BuiltInRegistries.ENTITY_TYPE, key, smith);
    }

    @TempDir
    Path dir;

    MinecraftServer server;
    ServerLevel level;
    TownRegistry registry;
    /**
     * JUnit makes a fresh instance per test, so anchors and the troupe on this town never leak
     * between tests.
     */
    final TownRecord town = new TownRecord(UUID.randomUUID(), new BlockPos(0, 64, 0));

    /**
     * Must run before hire() or visitor(), which use level and registry; the first test skips it
     * because it works on a record alone.
     */
    void world() {
        server = new MinecraftServer(dir);
        level = server.overworld();
        registry = TownRegistry.get(level);
        registry.putTown(town);
    }

    /**
     * Stores the record, with town id and schedule template, in the registry first, then spawns
     * the entity at the centre of the job block and binds it to that record before adding it to
     * the level.
     */
    HighElfBlacksmith hire(BlockPos job) {
        ElfRecord row = new ElfRecord(UUID.randomUUID(), null, job, job, job.offset(1, 0, 5),
                ElfRole.SMITH, ElfProfession.WEAPONSMITH, ElfState.IDLE, 1, 0, null, job);
        row.setTownId(town.townId());
        row.setScheduleTemplateId("high_elf_smith");
        registry.put(row);
        HighElfBlacksmith elf = smith.create(level, EntitySpawnReason.MOB_SUMMONED);
        elf.snapTo(job.getX() + 0.5, job.getY(), job.getZ() + 0.5, 0.0F, 0.0F);
        elf.bindToRecord(row, registry);
        level.addFreshEntity(elf);
        return elf;
    }

    ServerPlayer visitor(int x, int z) {
        ServerPlayer player = new ServerPlayer(level, "Visitor");
        player.snapTo(x + 0.5, 64, z + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(player);
        return player;
    }

    /**
     * Sets the clock once, then ticks the level before the scheduler on each step so the scheduler
     * sees positions and players as of that tick.
     */
    void run(long fromDayTime, int ticks) {
        level.getLevelData().setDayTime(fromDayTime);
        for (int i = 0; i < ticks; i++) {
            level.tick();
            ElfScheduler.tick(server);
        }
    }

    @Test
    void freeTimeTakesAnUnloadedSmithFromTheForgeToTheTownsAmenities() {
        BlockPos job = new BlockPos(5, 65, 7);
        BlockPos bed = new BlockPos(6, 71, 12);
        BlockPos well = new BlockPos(-10, 64, 0);
        BlockPos tavern = new BlockPos(0, 64, -10);
        town.putAnchor("well", well);
        town.putAnchor("tavern", tavern);
        ElfRecord smithRow = new ElfRecord(UUID.randomUUID(), null, new BlockPos(0, 64, 0), job, bed,
                ElfRole.SMITH, ElfProfession.WEAPONSMITH, ElfState.IDLE, 1, 0, null, null);
        smithRow.setTownId(town.townId());
        smithRow.setScheduleTemplateId("high_elf_smith");
        // Twenty-one calls from day time 7000 with no entity at all; the record by itself must end
        // at one of the two amenity anchors.
        for (long t = 7000; t <= 7020; t++) ElfScheduler.tickRecord(smithRow, t, town);
        assertTrue(Set.of(well, tavern).contains(smithRow.lastKnownPos()));
    }

    @Test
    void anElfNearAPlayerIsDrivenAndGreetsThenStandsDownWhenLeft() {
        world();
        BlockPos job = new BlockPos(5, 64, 7);
        HighElfBlacksmith elf = hire(job);
        // Three blocks east of the job block, close enough to bring the elf into activation.
        ServerPlayer player = visitor(8, 7);
        run(3000, 21);
        assertTrue(elf.isActivationActive());
        assertEquals(Activity.TEND_FORGE, elf.getScheduledActivity());
        assertEquals(job, elf.getScheduledAnchor());
        assertEquals(Activity.GREET, elf.getReactiveActivity());
        assertEquals(ElfState.WORK, elf.diagRecord().currentState());
        // He bows to the visitor at his work, and stays at it.
        assertTrue(elf.getBowTicksRemaining() > 0, "bows to the visitor");
        // Within 2.5 blocks of the job means distSqr of 6.25 at most.
        assertTrue(elf.blockPosition().distSqr(job) <= 2.5 * 2.5);
        // No greeting while the visitor trades with him.
        elf.mobInteract(player, InteractionHand.MAIN_HAND);
        run(3100, 21);
        // The trading player is set by mobInteract, and the bow count is zero by the end of the
        // run.
        assertEquals(player, elf.getTradingPlayer());
        assertEquals(0, elf.getBowTicksRemaining());

        // Moved about 700 blocks away, the player leaves nobody near, so by the 12000 run the elf
        // is inactive, its state is GO_HOME and its record sits at its bed anchor.
        player.snapTo(500.5, 64, 500.5, 0.0F, 0.0F);
        run(12000, 21);
        assertFalse(elf.isActivationActive());
        assertEquals(ElfState.GO_HOME, elf.diagRecord().currentState());
        assertEquals(elf.diagRecord().bedAnchor(), elf.diagRecord().lastKnownPos());
    }

    @Test
    void theEveningShowIsCastPlayedToTheHouseAndReleased() {
        world();
        // A theater anchor, four stage marks two blocks apart and a wing, which is all the
        // coordinator reads to stage a show.
        town.putAnchor("theater", new BlockPos(12, 64, 20));
        for (int i = 1; i <= 4; i++) town.putAnchor("theater_stage_" + i, new BlockPos(8 + 2 * i, 64, 10));
        town.putAnchor("theater_wing", new BlockPos(20, 64, 10));
        List<HighElfBlacksmith> elves = new ArrayList<>();
        for (int i = 0; i < 3; i++) elves.add(hire(new BlockPos(4 * i, 64, 14)));
        // Stands among the three elves so all of them are within activation and carry the schedule
        // on their entities.
        visitor(6, 16);
        // Sixty ticks from 10470 reach into the show window; the 10530 used for the pose below is
        // 10470 plus those 60 ticks.
        run(10470, 60);
        TroupeState troupe = town.troupe();
        assertEquals(TroupeState.Phase.PERFORMING, troupe.phase());
        int audience = 0;
        for (HighElfBlacksmith elf : elves) {
            ElfRecord row = elf.diagRecord();
            if (troupe.slotAssignments().containsValue(row.elfId())) {
                assertEquals(Activity.PERFORM, elf.getScheduledActivity());
                assertEquals(TroupeCoordinator.overrideFor(town, row, 10530).pose(), elf.getPerformPose());
            } else {
                audience++;
                assertEquals(Activity.VISIT, elf.getScheduledActivity());
                assertEquals(TownDay.audienceSpotFor(town, row), elf.getScheduledAnchor());
                assertEquals(TroupeCoordinator.audienceLookTarget(town), elf.getPerformLookTarget());
                assertTrue(town.showWatchers().contains(row.elfId()));
            }
        }
        // Three hired elves with exactly one watcher means two were cast.
        assertEquals(1, audience);

        // Just before 12000 the troupe returns to IDLE and the watcher set is cleared; after 12001
        // every elf, actor or audience, is sent home.
        run(11995, 6);
        assertEquals(TroupeState.Phase.IDLE, troupe.phase());
        assertFalse(town.hasShowWatchers());
        run(12001, 21);
        for (HighElfBlacksmith elf : elves) assertEquals(Activity.GO_HOME, elf.getScheduledActivity());
    }
}
