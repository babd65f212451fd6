package com.soldelio.elves.town;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;

/**
 * Durable state of an expedition: its origin town, its state, the tick it was created,
 * and which colony structures have already been placed around the colony center.
 * <b>No entity UUID is persisted here.</b>
 * {@code state} is stored as a String; an unknown name is read back as DEPARTING.
 */
public final class ExpeditionRecord {

    public enum State { DEPARTING, IN_TRANSIT }

    /**
     * Missing fields decode as DEPARTING, tick 0, no colony center and an empty placed list. State
     * is written by enum name, so renaming a constant makes old saves resume as DEPARTING.
     */
    public static final Codec<ExpeditionRecord> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            UUIDUtil.CODEC.fieldOf("origin_town").forGetter(r -> r.originTownId),
            Codec.STRING.optionalFieldOf("state", State.DEPARTING.name()).forGetter(r -> r.state.name()),
            Codec.LONG.optionalFieldOf("created_tick", 0L).forGetter(r -> r.createdTick),
            BlockPos.CODEC.optionalFieldOf("colony_center").forGetter(r -> Optional.ofNullable(r.colonyCenter)),
            Codec.STRING.listOf().optionalFieldOf("colony_placed", List.of()).forGetter(r -> List.copyOf(r.colonyPlaced)))
            .apply(inst, (originId, stateName, tick, center, placed) ->
                    new ExpeditionRecord(originId, stateName, tick, center, placed)));

    private final UUID originTownId;
    private State state;
    private final long createdTick;
    private BlockPos colonyCenter;
    private final List<String> colonyPlaced = new ArrayList<>();

    public ExpeditionRecord(UUID originTownId, State state, long createdTick) {
        this.originTownId = originTownId; this.state = state; this.createdTick = createdTick;
    }

    /**
     * The stored placed list is added as-is. Unlike addColonyPlaced, this path does not remove
     * duplicates.
     */
    private ExpeditionRecord(UUID originTownId, String stateName, long createdTick,
                             Optional<BlockPos> center, List<String> placed) {
        this(originTownId, parseState(stateName), createdTick);
        this.colonyCenter = center.orElse(null);
        this.colonyPlaced.addAll(placed);
    }

    /** An unknown state name resumes as DEPARTING. */
    private static State parseState(String name) {
        try { return State.valueOf(name); } catch (IllegalArgumentException e) { return State.DEPARTING; }
    }

    public UUID originTownId() { return originTownId; }
    public State state() { return state; }
    public void setState(State s) { this.state = s; }
    public long createdTick() { return createdTick; }
    public BlockPos colonyCenter() { return colonyCenter; }
    /**
     * Returns a snapshot, so callers cannot change the internal list.
     */
    public List<String> colonyPlaced() { return List.copyOf(colonyPlaced); }

    /**
     * Placed names belong to one center, so moving the center clears them and every structure
     * counts as unplaced again. This also applies when the center is set to null.
     */
    public void setColonyCenter(BlockPos center) { this.colonyCenter = center; this.colonyPlaced.clear(); }
    /**
     * Keeps the list duplicate-free, so re-placing the same structure is a no-op.
     */
    public void addColonyPlaced(String structureName) {
        if (!colonyPlaced.contains(structureName)) colonyPlaced.add(structureName);
    }
}
