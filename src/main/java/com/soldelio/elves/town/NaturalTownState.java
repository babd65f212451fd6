package com.soldelio.elves.town;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The natural town's state, kept in the overworld's data: whether it was
 * seeded and where, the startup and frontier founding outcomes, and any
 * town build currently in progress.
 */
public class NaturalTownState extends SavedData {

    /**
     * Every field is optional when loading. Absent ones take the defaults shown: false, empty
     * strings, null positions and an empty list. A save without any job fields therefore loads
     * with no build in progress. Null positions and a null target level are written as omitted
     * fields.
     */
    private static final Codec<NaturalTownState> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.BOOL.optionalFieldOf("seeded", false).forGetter(s -> s.seeded),
            Codec.STRING.optionalFieldOf("startup_outcome", "").forGetter(s -> s.startupOutcome),
            Codec.STRING.optionalFieldOf("frontier_outcome", "").forGetter(s -> s.frontierOutcome),
            BlockPos.CODEC.optionalFieldOf("seeded_pos").forGetter(s -> Optional.ofNullable(s.seededPos)),
            BlockPos.CODEC.optionalFieldOf("job_center").forGetter(s -> Optional.ofNullable(s.jobCenter)),
            Codec.STRING.optionalFieldOf("job_trigger", "").forGetter(s -> s.jobTrigger),
            Codec.INT.optionalFieldOf("job_target_y").forGetter(s -> Optional.ofNullable(s.jobTargetY)),
            Codec.BOOL.optionalFieldOf("job_founding", false).forGetter(s -> s.jobFounding),
            Codec.STRING.listOf().optionalFieldOf("job_placed", List.of()).forGetter(s -> List.copyOf(s.jobPlaced))
    ).apply(inst, (seeded, startOutcome, frontierOutcome, seededPos, jobCenter, jobTrigger, jobTargetY,
                   jobFounding, jobPlaced) -> new NaturalTownState(
            seeded, startOutcome, frontierOutcome, seededPos, jobCenter, jobTrigger, jobTargetY,
            jobFounding, jobPlaced)));

    /**
     * Stored under the id "jrhelves:natural_town_seeded". NaturalTownState::new supplies the empty
     * state used when nothing has been saved yet.
     */
    public static final SavedDataType<NaturalTownState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("jrhelves", "natural_town_seeded"),
            NaturalTownState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * Can be true while seededPos is still null, because markSeeded sets it without a position.
     */
    private boolean seeded;
    /** The startup town's founding outcome; empty until recorded. */
    private String startupOutcome = "";
    /** A player-founded town's founding outcome; empty until recorded. */
    private String frontierOutcome = "";
    private BlockPos seededPos;
    /** Centre of the town build in progress; null when no build is in progress. */
    private BlockPos jobCenter;
    /** What triggered the in-progress build. */
    private String jobTrigger = "";
    /** The build's target level; null until set. */
    private Integer jobTargetY;
    /** Whether the in-progress build has reached its founding stage. */
    private boolean jobFounding;
    /** Labels of the steps already placed during this build, each recorded once. */
    private final List<String> jobPlaced = new ArrayList<>();

    public NaturalTownState() {}

    /**
     * Used only by CODEC. The decoded list is copied into the class's own ArrayList, so
     * addJobPlaced and clear keep working even if the decoded list is immutable.
     */
    private NaturalTownState(boolean seeded, String startupOutcome, String frontierOutcome,
                             Optional<BlockPos> seededPos, Optional<BlockPos> jobCenter, String jobTrigger,
                             Optional<Integer> jobTargetY, boolean jobFounding, List<String> jobPlaced) {
        this.seeded = seeded;
        this.startupOutcome = startupOutcome;
        this.frontierOutcome = frontierOutcome;
        this.seededPos = seededPos.orElse(null);
        this.jobCenter = jobCenter.orElse(null);
        this.jobTrigger = jobTrigger;
        this.jobTargetY = jobTargetY.orElse(null);
        this.jobFounding = jobFounding;
        this.jobPlaced.addAll(jobPlaced);
    }

    /**
     * The first call on a world without this data creates an empty state: not seeded, no outcomes
     * and no build.
     */
    public static NaturalTownState get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean isSeeded() {
        return seeded;
    }

    public void markSeeded() {
        if (!seeded) {
            seeded = true;
            setDirty();
        }
    }

    /**
     * Record where the seeded structures sit. Also marks the state seeded.
     */
    public void setSeededPos(BlockPos pos) {
        seeded = true;
        if (!Objects.equals(seededPos, pos)) {
            seededPos = pos;
            setDirty();
        }
    }

    public Optional<BlockPos> seededPos() {
        return Optional.ofNullable(seededPos);
    }

    /** Record the startup town's founding outcome. */
    public void recordStartupOutcome(String outcome) {
        // Only a changed value marks the data dirty, so recording the same outcome again does not
        // force a save.
        if (!startupOutcome.equals(outcome)) {
            startupOutcome = outcome;
            setDirty();
        }
    }

    /** Record the player-founded town's outcome. */
    public void recordFrontierOutcome(String outcome) {
        if (!frontierOutcome.equals(outcome)) {
            frontierOutcome = outcome;
            setDirty();
        }
    }

    public String startupOutcome() {
        return startupOutcome;
    }

    public String frontierOutcome() {
        return frontierOutcome;
    }

    // --- In-progress builds -----------------------------------------------

    /** Begin tracking a build at `center`. */
    public void beginJob(BlockPos center, String trigger) {
        // Starting a build discards the previous one entirely. The target level, founding flag and
        // placed labels are reset, and the data is always marked dirty.
        jobCenter = center;
        jobTrigger = trigger;
        jobTargetY = null;
        jobFounding = false;
        jobPlaced.clear();
        setDirty();
    }

    public Optional<BlockPos> jobCenter() {
        return Optional.ofNullable(jobCenter);
    }

    public String jobTrigger() {
        return jobTrigger;
    }

    public void setJobTargetY(int y) {
        // The null check must come first. Comparing against the int parameter unboxes jobTargetY,
        // which would throw on null.
        if (jobTargetY == null || jobTargetY != y) {
            jobTargetY = y;
            setDirty();
        }
    }

    public Optional<Integer> jobTargetY() {
        return Optional.ofNullable(jobTargetY);
    }

    public void markJobFounding() {
        if (!jobFounding) {
            jobFounding = true;
            setDirty();
        }
    }

    public boolean jobFounding() {
        return jobFounding;
    }

    public void addJobPlaced(String label) {
        // Linear scan keeps each label once, so re-reporting a step does not grow the list or
        // dirty the data.
        if (!jobPlaced.contains(label)) {
            jobPlaced.add(label);
            setDirty();
        }
    }

    public List<String> jobPlaced() {
        // A copy, so callers cannot change the persisted list without going through addJobPlaced.
        return List.copyOf(jobPlaced);
    }

    /** Clear the in-progress build. */
    public void clearJob() {
        // Only dirties when something is set. Clearing an already empty job does not force a save,
        // and the result matches what CODEC loads when no job fields are present.
        if (jobCenter != null || !jobTrigger.isEmpty() || jobTargetY != null
                || jobFounding || !jobPlaced.isEmpty()) {
            jobCenter = null;
            jobTrigger = "";
            jobTargetY = null;
            jobFounding = false;
            jobPlaced.clear();
            setDirty();
        }
    }
}
