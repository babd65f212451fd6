package com.soldelio.elves.town;

import com.soldelio.elves.theater.TroupeState;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;

/**
 * A town: a centre, a set of named landmark anchors, and the shops grown there.
 * See {@link TownRegistry}.
 */
public final class TownRecord {
    /**
     * Default radius for anchors with no override in anchorRadii.
     */
    public static final double TOWN_RADIUS = 128.0;
    /** Minimum distance kept between town centres. */
    public static final double TOWN_CENTER_EXCLUSION_RADIUS = 1024.0;

    private final UUID townId;
    private BlockPos center;
    /**
     * The bottom of the rune-stone pillar this town is anchored to. Null
     * when the town has no pillar, including after the pillar is taken apart.
     */
    private BlockPos pillarPos;
    /** Landmark anchors keyed by name ("town_center", "cleric_shop", ...). */
    private final Map<String, BlockPos> namedAnchors = new LinkedHashMap<>();
    /**
     * Per-anchor radius overrides; anchors without one use {@link #TOWN_RADIUS}.
     */
    private final Map<String, Double> anchorRadii = new LinkedHashMap<>();
    /** Ids of the shops grown at this town. */
    private final List<UUID> memberShopIds = new ArrayList<>();

    /** This town's troupe. */
    private TroupeState troupe = new TroupeState();

    /** The departure stays active while {@code gameTime < until}. */
    private long departureUntilGameTime;
    /** Where the town gathers, and which way it looks, during a departure. */
    private BlockPos departureGather;
    /**
     * May be null, like departureGather. Neither is persisted.
     */
    private BlockPos departureGaze;
    /** Elves watching the current departure. */
    private final Set<UUID> departureWatchers = new HashSet<>();

    /** Elves watching a show. */
    private final Set<UUID> showWatchers = new HashSet<>();

    /** A brand-new empty town. */
    public TownRecord(UUID townId, BlockPos center) {
        this.townId = townId;
        this.center = center;
    }

    /**
     * Used only by CODEC. Maps and list are copied into this record's own mutable collections, so
     * putAnchor and addShop work after loading. LinkedHashMap keeps the saved anchor order.
     */
    private TownRecord(UUID townId, BlockPos center, Optional<BlockPos> pillarPos,
                       Map<String, BlockPos> namedAnchors, Map<String, Double> anchorRadii,
                       List<UUID> memberShopIds, TroupeState troupe) {
        this(townId, center);
        this.pillarPos = pillarPos.orElse(null);
        this.namedAnchors.putAll(namedAnchors);
        this.anchorRadii.putAll(anchorRadii);
        this.memberShopIds.addAll(memberShopIds);
        this.troupe = troupe;
    }

    public UUID townId() { return townId; }
    public BlockPos center() { return center; }
    /** Move the centre. */
    public void setCenter(BlockPos center) { this.center = center; }

    /** The pillar's bottom position, or null when the town has none. */
    public BlockPos pillarPos() { return pillarPos; }
    /** Set the pillar (null clears it). */
    public void setPillarPos(BlockPos pillarPos) { this.pillarPos = pillarPos; }

    public TroupeState troupe() { return troupe; }

    /**
     * The live map, not a copy. Changes write straight into the record and are saved with it.
     */
    public Map<String, BlockPos> namedAnchors() { return namedAnchors; }

    /**
     * Null when no anchor has that name.
     */
    public BlockPos anchor(String name) { return namedAnchors.get(name); }

    public void putAnchor(String name, BlockPos pos) { namedAnchors.put(name, pos); }

    /** Remove a landmark anchor; true if it was present. */
    public boolean removeAnchor(String name) { return namedAnchors.remove(name) != null; }

    /** The radius around the named anchor (defaulting to {@link #TOWN_RADIUS}). */
    public double anchorRadius(String name) {
        Double r = anchorRadii.get(name);
        // Example: an anchor with no override gets 128.0.
        return r != null ? r : TOWN_RADIUS;
    }

    /**
     * The live list. Callers adding directly bypass the duplicate check in addShop.
     */
    public List<UUID> memberShopIds() { return memberShopIds; }

    public void addShop(UUID shopId) {
        // Linear check, so a shop id is stored once.
        if (!memberShopIds.contains(shopId)) memberShopIds.add(shopId);
    }

    /**
     * Open this town's departure: gather point, gaze target and expiry;
     * clears the departure watchers.
     */
    public void startDeparture(long untilGameTime, BlockPos gather, BlockPos gaze) {
        // The expiry is exclusive. With untilGameTime 1000, the departure is active through tick
        // 999.
        this.departureUntilGameTime = untilGameTime;
        this.departureGather = gather;
        this.departureGaze = gaze;
        this.departureWatchers.clear();
    }

    /** Whether this town's departure is in its open window. */
    public boolean departureActive(long nowGameTime) {
        // departureGather is null until startDeparture runs. It is not persisted, so after a
        // reload no departure is active.
        return departureGather != null && nowGameTime < departureUntilGameTime;
    }

    public BlockPos departureGather() { return departureGather; }
    public BlockPos departureGaze() { return departureGaze; }

    /** Note an elf watching a show. */
    public void addShowWatcher(UUID elfId) {
        showWatchers.add(elfId);
    }

    /** Whether any elf is watching a show. */
    public boolean hasShowWatchers() {
        return !showWatchers.isEmpty();
    }

    /** A copy of the current show watchers. */
    public Set<UUID> showWatchers() {
        // A copy, so callers can iterate while elves are added or cleared.
        return new HashSet<>(showWatchers);
    }

    public void clearShowWatchers() {
        showWatchers.clear();
    }

    /** Note an elf watching this town's departure. */
    public void addDepartureWatcher(UUID elfId) {
        departureWatchers.add(elfId);
    }

    /** Whether any elf is watching this town's departure. */
    public boolean hasDepartureWatchers() {
        return !departureWatchers.isEmpty();
    }

    public Set<UUID> departureWatchers() {
        return new HashSet<>(departureWatchers);
    }

    public void clearDepartureWatchers() {
        departureWatchers.clear();
    }

    /** Persists the id, centre, pillar, anchors, radii, shops and troupe; a missing troupe loads as a new one. */
    public static final Codec<TownRecord> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(t -> t.townId),
            BlockPos.CODEC.fieldOf("center").forGetter(t -> t.center),
            BlockPos.CODEC.optionalFieldOf("pillar").forGetter(t -> Optional.ofNullable(t.pillarPos)),
            Codec.unboundedMap(Codec.STRING, BlockPos.CODEC).optionalFieldOf("anchors", Map.of()).forGetter(t -> t.namedAnchors),
            Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("anchor_radii", Map.of()).forGetter(t -> t.anchorRadii),
            UUIDUtil.CODEC.listOf().optionalFieldOf("shops", List.of()).forGetter(t -> List.copyOf(t.memberShopIds)),
            TroupeState.CODEC.optionalFieldOf("troupe")
                    .forGetter(t -> Optional.of(t.troupe))
    ).apply(i, (id, center, pillar, anchors, radii, shops, troupe) -> {
        // Departure state and both watcher sets are not persisted and always start empty after
        // loading.
        return new TownRecord(id, center, pillar, anchors, radii, shops,
                troupe.orElseGet(TroupeState::new));
    }));
}
