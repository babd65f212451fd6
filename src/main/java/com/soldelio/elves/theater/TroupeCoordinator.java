package com.soldelio.elves.theater;

import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;
import com.soldelio.elves.town.schedule.Activity;
import com.soldelio.elves.town.schedule.TownDay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Runs each town's evening show. In the show window ({@link TownDay#inShowWindow}) an idle troupe of
 * a town with a theater starts casting; on the next tick it draws its cast at random from the
 * town's residents and plays a script sized to them, while the other residents watch. A missing or
 * distressed actor stops the show (the next ticks cast again without it); the window's end brings
 * the curtain down.
 */
public final class TroupeCoordinator {

    /** Residents needed for the big show; fewer (but at least two) play the founding. */
    private static final int REVELS_CAST_MIN = 7;
    private static final int FOUNDING_CAST_MIN = 2;
    private static final String[] STAGE_MARKS = {
            PlayScriptRegistry.S1, PlayScriptRegistry.S2, PlayScriptRegistry.S3, PlayScriptRegistry.S4};

    private TroupeCoordinator() {}

    /** Where a cast member stands, how, and what it looks at. */
    public record PerformOverride(BlockPos mark, PlayPose pose, BlockPos lookTarget) {}

    /**
     * One tick of {@code town}'s troupe. At curtain-up a chime sounds from the stage and the house
     * is seated at once; at curtain-down the watchers are released to their schedules.
     */
    public static void tick(ServerLevel level, TownRegistry registry, TownRecord town, long clock) {
        boolean wasPerforming = town.troupe().phase() == TroupeState.Phase.PERFORMING;
        tick(registry, town, clock);
        boolean nowPerforming = town.troupe().phase() == TroupeState.Phase.PERFORMING;
        // The troupe is saved with its town: a cast or a release is a change to the ledger.
        if (wasPerforming != nowPerforming) registry.setDirty();
        if (!wasPerforming && nowPerforming) {
            BlockPos stage = audienceLookTarget(town);
            level.playSound(null, stage != null ? stage : town.anchor(PlayScriptRegistry.HOUSE),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 2.0F, 1.0F);
            seatHouse(registry, town, clock, stage);
        }
        // Only the end of a show releases: free-time visitors at the theater are watchers too.
        if (wasPerforming && !nowPerforming && town.hasShowWatchers()) releaseShowWatchers(registry, town);
    }

    /** The troupe's state machine, without the level. */
    static void tick(TownRegistry registry, TownRecord town, long clock) {
        TroupeState troupe = town.troupe();
        if (!TownDay.inShowWindow(clock)) {
            if (troupe.phase() != TroupeState.Phase.IDLE) troupe.release();
            return;
        }
        switch (troupe.phase()) {
            case IDLE -> {
                if (town.anchor(PlayScriptRegistry.HOUSE) != null) troupe.beginCasting();
            }
            case CASTING -> cast(registry, town, clock);
            case PERFORMING -> {
                if (castBroken(registry, troupe, clock)) troupe.release();
            }
        }
    }

    /** The play for a house of {@code eligible} residents, or null when too few to play. */
    static PlayScript pickScript(int eligible) {
        if (eligible >= REVELS_CAST_MIN) return PlayScriptRegistry.THE_TOWN_REVELS;
        if (eligible >= FOUNDING_CAST_MIN) return PlayScriptRegistry.THE_FOUNDING;
        return null;
    }

    /** The performance cue of {@code record} while it is cast in a running show, else null. */
    public static PerformOverride overrideFor(TownRecord town, ElfRecord record, long clock) {
        if (town == null || record == null) return null;
        TroupeState troupe = town.troupe();
        if (troupe.phase() != TroupeState.Phase.PERFORMING) return null;
        PlayScript script = PlayScriptRegistry.byId(troupe.scriptId());
        if (script == null) return null;
        for (Map.Entry<Integer, UUID> slot : troupe.slotAssignments().entrySet()) {
            if (!slot.getValue().equals(record.elfId())) continue;
            PlayScript.Beat beat = script.beatFor(slot.getKey(), clock - troupe.playStartTick());
            // A stage short of a mark is played from the house.
            BlockPos mark = town.anchor(beat.mark());
            if (mark == null) mark = town.anchor(PlayScriptRegistry.HOUSE);
            return mark == null ? null : new PerformOverride(mark, beat.pose(), town.anchor(beat.look()));
        }
        return null;
    }

    /** What the audience looks at: the middle of the stage marks, or null without any. */
    public static BlockPos audienceLookTarget(TownRecord town) {
        if (town == null) return null;
        long x = 0, y = 0, z = 0;
        int n = 0;
        for (String name : STAGE_MARKS) {
            BlockPos mark = town.anchor(name);
            if (mark == null) continue;
            x += mark.getX();
            y += mark.getY();
            z += mark.getZ();
            n++;
        }
        return n == 0 ? null : new BlockPos((int) Math.floorDiv(x, n), (int) Math.floorDiv(y, n),
                (int) Math.floorDiv(z, n));
    }

    /** Draws the cast from the town's residents who are fit to play; holds in CASTING when too few. */
    private static void cast(TownRegistry registry, TownRecord town, long clock) {
        List<ElfRecord> eligible = new ArrayList<>();
        for (ElfRecord record : registry.all()) {
            if (town.townId().equals(record.townId()) && record.profession().performer()
                    && !record.isDistressed(clock)) eligible.add(record);
        }
        PlayScript script = pickScript(eligible.size());
        if (script == null) return;
        // Sorted first, so the draw depends only on the seed: the town and the tick of the cast.
        eligible.sort(Comparator.comparing(ElfRecord::elfId));
        Collections.shuffle(eligible, new Random(clock ^ town.townId().getLeastSignificantBits()));
        Map<Integer, UUID> slots = new LinkedHashMap<>();
        List<UUID> house = new ArrayList<>();
        for (int i = 0; i < eligible.size(); i++) {
            if (i < script.slotCount()) slots.put(i, eligible.get(i).elfId());
            else house.add(eligible.get(i).elfId());
        }
        town.troupe().cast(script.id(), clock, slots, house);
    }

    /** True when an actor has left the ledger or is distressed. */
    private static boolean castBroken(TownRegistry registry, TroupeState troupe, long clock) {
        for (UUID elfId : troupe.slotAssignments().values()) {
            ElfRecord record = registry.byId(elfId);
            if (record == null || record.isDistressed(clock)) return true;
        }
        return false;
    }

    /** Seats the house at curtain-up: every watcher is enrolled, and the active ones sent at once. */
    private static void seatHouse(TownRegistry registry, TownRecord town, long clock, BlockPos stage) {
        for (ElfRecord record : registry.all()) {
            if (!TownDay.isAudience(town, record, clock)) continue;
            town.addShowWatcher(record.elfId());
            HighElfBlacksmith bound = record.boundEntity();
            if (bound == null || !bound.isAlive() || !bound.isActivationActive()) continue;
            bound.setScheduledPlan(Activity.VISIT, TownDay.audienceSpotFor(town, record));
            bound.setPerformCue(null, stage);
        }
    }

    /** Sends every show watcher back to its schedule and clears the watchers. */
    private static void releaseShowWatchers(TownRegistry registry, TownRecord town) {
        for (UUID elfId : town.showWatchers()) {
            ElfRecord record = registry.byId(elfId);
            HighElfBlacksmith bound = record != null ? record.boundEntity() : null;
            if (bound != null && bound.isAlive()) {
                bound.setScheduledPlan(null, null);
                bound.setPerformCue(null, null);
            }
        }
        town.clearShowWatchers();
    }
}
