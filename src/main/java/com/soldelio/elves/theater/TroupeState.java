package com.soldelio.elves.theater;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * A town's troupe: idle, casting a show, or performing one (its script, start tick and the elf in
 * each role slot). Driven by {@link TroupeCoordinator}, stored on the town.
 */
public final class TroupeState {

    /** Where the troupe is in its evening. */
    public enum Phase { IDLE, CASTING, PERFORMING }

    private static final Codec<Phase> PHASE_CODEC = Codec.STRING.comapFlatMap(name -> {
        try {
            return DataResult.success(Phase.valueOf(name));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Unknown troupe phase: " + name);
        }
    }, Phase::name);

    /** Persists the phase and a running show; the cast is stored in slot order. */
    public static final Codec<TroupeState> CODEC = RecordCodecBuilder.create(i -> i.group(
            PHASE_CODEC.optionalFieldOf("phase", Phase.IDLE).forGetter(t -> t.phase),
            Codec.STRING.optionalFieldOf("script").forGetter(t -> Optional.ofNullable(t.scriptId)),
            Codec.LONG.optionalFieldOf("start", 0L).forGetter(t -> t.playStartTick),
            UUIDUtil.CODEC.listOf().optionalFieldOf("cast", List.of())
                    .forGetter(t -> List.copyOf(t.slots.values()))
    ).apply(i, TroupeState::new));

    private Phase phase = Phase.IDLE;
    private String scriptId;
    private long playStartTick;
    /** Role slot to elf, in slot order. */
    private final Map<Integer, UUID> slots = new LinkedHashMap<>();
    /** The residents seated at curtain-up, in seat order; not stored, so a reload seats by elf. */
    private final List<UUID> house = new ArrayList<>();

    /** An idle troupe. */
    public TroupeState() {}

    private TroupeState(Phase phase, Optional<String> scriptId, long playStartTick, List<UUID> cast) {
        this.phase = phase;
        this.scriptId = scriptId.orElse(null);
        this.playStartTick = playStartTick;
        for (int slot = 0; slot < cast.size(); slot++) slots.put(slot, cast.get(slot));
    }

    public Phase phase() { return phase; }

    /** The running play's id, or null. */
    public String scriptId() { return scriptId; }

    /** The clock tick the running play started at. */
    public long playStartTick() { return playStartTick; }

    /** The cast: role slot to elf id. */
    public Map<Integer, UUID> slotAssignments() { return Collections.unmodifiableMap(slots); }

    /** The elf's seat in the house, or -1 when it was not seated at curtain-up. */
    public int seatOf(UUID elfId) { return house.indexOf(elfId); }

    void beginCasting() {
        phase = Phase.CASTING;
    }

    /** Start {@code scriptId} at {@code startTick} with this cast, seating {@code house} in order. */
    void cast(String scriptId, long startTick, Map<Integer, UUID> cast, List<UUID> house) {
        release();
        this.phase = Phase.PERFORMING;
        this.scriptId = scriptId;
        this.playStartTick = startTick;
        this.slots.putAll(cast);
        this.house.addAll(house);
    }

    /** Back to idle, the cast and the house dismissed. */
    void release() {
        phase = Phase.IDLE;
        scriptId = null;
        playStartTick = 0L;
        slots.clear();
        house.clear();
    }
}
