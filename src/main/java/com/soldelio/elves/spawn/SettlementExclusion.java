package com.soldelio.elves.spawn;

import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Settlement spawn exclusion: refuses natural and chunk-generation spawns of
 * monsters and listed predators inside settlement zones — building
 * footprints and town envelopes, each widened by {@link #MARGIN}.
 */
public final class SettlementExclusion {

    /** Blocks added around every zone. */
    public static final int MARGIN = 32;

    /** Ticks a zone snapshot stays valid before it is rebuilt. */
    static final int CACHE_TICKS = 200;

    /** Registry ids of the predators refused besides the MONSTER category. */
    public static final Set<String> PREDATORS = Set.of(
        "jrhbeast:alligator", "jrhfantasy:tiger", "jrhfantasy:bear",
        "jrhfantasy:alligator", "jrhfantasy:shark");

    /** {@code REFUSED} = spawns refused, {@code ASKED} = wild spawns checked
     *  against the zones; refusals are also counted per zone kind. */
    public static final AtomicInteger REFUSED = new AtomicInteger();
    public static final AtomicInteger ASKED = new AtomicInteger();
    public static final Map<String, AtomicInteger> REFUSED_BY_KIND = new ConcurrentHashMap<>();

    private SettlementExclusion() {}

    /** The MONSTER category plus the listed predators. */
    public static boolean isWild(EntityType<?> type) {
        // The registry key's string form is namespace:path, the same form used in PREDATORS.
        return type.getCategory() == MobCategory.MONSTER
            || PREDATORS.contains(BuiltInRegistries
                .ENTITY_TYPE.getKey(type).toString());
    }

    /** True = refuse the spawn. */
    public static boolean refuse(EntityType<?> type, ServerLevelAccessor level,
                                 EntitySpawnReason reason, BlockPos pos) {
        // Spawner, breeding, command and every other reason always pass.
        if (reason != EntitySpawnReason.NATURAL && reason != EntitySpawnReason.CHUNK_GENERATION) {
            // Only natural and chunk-generation spawns are gated.
            return false;
        }
        if (!isWild(type)) return false;
        var sl = level.getLevel();
        // Without a server level there is nothing to check, so the spawn is allowed and not
        // counted in ASKED.
        if (sl == null) return false;
        ASKED.incrementAndGet();
        String kind = kindAt(sl, pos);
        if (kind == null) return false;
        REFUSED.incrementAndGet();
        // Refusals are tallied under the kind of the first matching zone.
        REFUSED_BY_KIND.computeIfAbsent(kind, k -> new AtomicInteger()).incrementAndGet();
        return true;
    }

    /** One protected rectangle with the margin already applied; {@code kind}
     *  names its source for the refusal tally. */
    public record Zone(String kind, int minX, int minZ, int maxX, int maxZ) {
        boolean contains(BlockPos p) {
            // Bounds are inclusive and Y is ignored, so a zone covers the full height of the
            // column.
            return p.getX() >= minX && p.getX() <= maxX
                && p.getZ() >= minZ && p.getZ() <= maxZ;
        }
    }

    /** A zone list plus the registry sizes and game time it was built from. */
    record Snapshot(long builtAt, int towns, int footprints, List<Zone> zones) {}

    /**
     * A concurrent map, because snapshots are read from threads other than the server thread.
     */
    static final Map<String, Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();

    /** The kind of the first zone covering {@code pos}, or null. */
    public static String kindAt(ServerLevel sl, BlockPos pos) {
        // Building zones are listed before town zones, so an overlapping position reports
        // "building".
        for (Zone z : zones(sl)) if (z.contains(pos)) return z.kind();
        return null;
    }

    /** Zones of the level, cached per dimension. Off the server thread the
     *  last snapshot is returned as is; on it, the snapshot is rebuilt after
     *  {@link #CACHE_TICKS}, when the game time went backwards, or when the
     *  town or footprint count changed. */
    public static List<Zone> zones(ServerLevel sl) {
        String key = sl.dimension().identifier().toString();
        Snapshot snap = SNAPSHOTS.get(key);
        // Off the server thread the registry is never touched. With no snapshot yet, the result is
        // empty and nothing is refused.
        if (!sl.getServer().isSameThread()) return snap == null ? List.of() : snap.zones();
        TownRegistry registry = sl.getDataStorage().get(TownRegistry.TYPE);
        if (registry == null) {
            // Cache the empty result for off-thread readers.
            if (snap == null || !snap.zones().isEmpty()) {
                SNAPSHOTS.put(key, new Snapshot(sl.getGameTime(), 0, 0, List.of()));
            }
            return List.of();
        }
        long now = sl.getGameTime();
        int towns = registry.allTowns().size(), fps = registry.footprints().size();
        // A rebuild keyed on counts misses edits that keep both counts equal; those appear only
        // after CACHE_TICKS.
        if (snap == null || now - snap.builtAt() >= CACHE_TICKS || now < snap.builtAt()
                || snap.towns() != towns || snap.footprints() != fps) {
            snap = new Snapshot(now, towns, fps, build(registry));
            SNAPSHOTS.put(key, snap);
        }
        return snap.zones();
    }

    static List<Zone> build(TownRegistry registry) {
        List<Zone> out = new ArrayList<>();
        for (TownRegistry.BuildingFootprint f : registry.footprints()) {
            // Corners may come in either order. For footprint x from 20 to 10, the zone spans x
            // -22 to 52.
            out.add(new Zone("building",
                Math.min(f.min().getX(), f.max().getX()) - MARGIN,
                Math.min(f.min().getZ(), f.max().getZ()) - MARGIN,
                Math.max(f.min().getX(), f.max().getX()) + MARGIN,
                Math.max(f.min().getZ(), f.max().getZ()) + MARGIN));
        }
        // A town's zone spans its center and every footprint whose middle lies
        // within 128 blocks of that center.
        for (TownRecord town : registry.allTowns()) {
            BlockPos c = town.center();
            // The envelope starts as the center point, so a town with no nearby footprints still
            // gets a 65 by 65 square (center ±32).
            int minX = c.getX(), minZ = c.getZ(), maxX = c.getX(), maxZ = c.getZ();
            for (TownRegistry.BuildingFootprint f : registry.footprints()) {
                // Footprint midpoint relative to the center, compared squared against 128² =
                // 16384.
                double fx = (f.min().getX() + f.max().getX()) / 2.0 - c.getX();
                double fz = (f.min().getZ() + f.max().getZ()) / 2.0 - c.getZ();
                if (fx * fx + fz * fz > TownRecord.TOWN_RADIUS * TownRecord.TOWN_RADIUS) continue;   // farther than 128 blocks
                minX = Math.min(minX, Math.min(f.min().getX(), f.max().getX()));
                minZ = Math.min(minZ, Math.min(f.min().getZ(), f.max().getZ()));
                maxX = Math.max(maxX, Math.max(f.min().getX(), f.max().getX()));
                maxZ = Math.max(maxZ, Math.max(f.min().getZ(), f.max().getZ()));
            }
            out.add(new Zone("town",
                minX - MARGIN, minZ - MARGIN, maxX + MARGIN, maxZ + MARGIN));
        }
        // The immutable copy can be shared with off-thread readers through the snapshot.
        return List.copyOf(out);
    }
}
