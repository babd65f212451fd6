package com.soldelio.elves.town;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Persistent expedition state: the active records, plus a history of which towns ever
 * dispatched an expedition. Stored in the overworld's data storage.
 */
public class ExpeditionState extends SavedData {

    /**
     * Both getters copy into fresh lists, so encoding sees a snapshot, and the set is written in
     * insertion order.
     */
    private static final Codec<ExpeditionState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ExpeditionRecord.CODEC.listOf().optionalFieldOf("expeditions", List.of())
                    .forGetter(s -> new ArrayList<>(s.expeditions)),
            UUIDUtil.CODEC.listOf().optionalFieldOf("dispatched_towns", List.of())
                    .forGetter(s -> new ArrayList<>(s.dispatchedTowns))
    ).apply(instance, ExpeditionState::new));

    /**
     * Loads from or creates "jrhelves:expeditions"; the no-arg constructor supplies an empty state
     * when nothing is stored.
     */
    public static final SavedDataType<ExpeditionState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("jrhelves", "expeditions"),
            ExpeditionState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final List<ExpeditionRecord> expeditions = new ArrayList<>();

    /**
     * Every town that has ever launched an expedition; removing a record does not clear it.
     */
    private final Set<UUID> dispatchedTowns = new LinkedHashSet<>();

    public ExpeditionState() {}

    /**
     * Duplicate town ids in a stored list collapse into one entry.
     */
    private ExpeditionState(List<ExpeditionRecord> records, List<UUID> dispatched) {
        this.expeditions.addAll(records);
        this.dispatchedTowns.addAll(dispatched);
    }

    /**
     * Callers pass the overworld so all expeditions share one store.
     */
    public static ExpeditionState get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(TYPE);
    }

    /** The live list of every record. */
    public List<ExpeditionRecord> all() {
        // Mutating this list directly skips setDirty and the dispatchedTowns bookkeeping.
        return expeditions;
    }

    /** True if this town has any in-flight expedition record. */
    public boolean hasInFlight(UUID originTownId) {
        return expeditions.stream().anyMatch(e -> e.originTownId().equals(originTownId));
    }

    /** True if this town has ever launched an expedition — present-tense or historical. */
    public boolean hasEverDispatched(UUID townId) {
        // Checking in-flight records as well covers records whose town is absent from the loaded
        // dispatched_towns.
        return dispatchedTowns.contains(townId) || hasInFlight(townId);
    }

    public void add(ExpeditionRecord record) {
        expeditions.add(record);
        // Adding a town already in the set has no effect on it.
        dispatchedTowns.add(record.originTownId());
        setDirty();
    }

    public void remove(ExpeditionRecord record) {
        // ExpeditionRecord does not override equals, so only the same instance is removed. The
        // town stays in dispatchedTowns.
        if (expeditions.remove(record)) {
            setDirty();
        }
    }
}
