package com.soldelio.elves.town;

import com.soldelio.elves.JrhElves;
import com.mojang.datafixers.DataFixer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.DataFixTypes;

/**
 * Per-entity chunk upgrade: splits a chunk's entity list so that vanilla entities go through the
 * vanilla data fixer while {@code jrhelves:} entities (or entities carrying one as a passenger)
 * pass through untouched for the mod's own fix.
 */
public final class EntityChunkFix {

    /**
     * The trailing colon means only ids in exactly this namespace match.
     */
    private static final String NAMESPACE = "jrhelves:";

    /**
     * Process-wide totals, never reset, updated atomically.
     */
    private static final AtomicLong CHUNKS_SPLIT = new AtomicLong();
    private static final AtomicLong ENTITIES_PASSED_THROUGH = new AtomicLong();
    private static final AtomicBoolean ANNOUNCED = new AtomicBoolean();

    private EntityChunkFix() {}

    /** Number of chunks the per-entity path has split. */
    public static long chunksSplit() {
        return CHUNKS_SPLIT.get();
    }

    /** Cumulative jrhelves entities passed through the per-entity path unmodified. */
    public static long entitiesPassedThrough() {
        return ENTITIES_PASSED_THROUGH.get();
    }

    /** True when the entity compound, or any passenger nested beneath it, is a {@code jrhelves:} entity. */
    public static boolean holdsJrhelves(Tag entity) {
        if (!(entity instanceof CompoundTag tag)) return false;
        // An entity without an id string does not match by itself, but its passengers are still
        // checked.
        if (tag.getStringOr("id", "").startsWith(NAMESPACE)) return true;
        if (tag.get("Passengers") instanceof ListTag passengers) {
            // Recurses through nested passengers, so a vanilla mount carrying a jrhelves rider
            // counts as jrhelves and is lifted whole.
            for (Tag passenger : passengers) if (holdsJrhelves(passenger)) return true;
        }
        return false;
    }

    /**
     * Per-entity chunk upgrade. Returns the fixed chunk root, or {@code null} when the chunk holds
     * no {@code jrhelves:} entity and the caller should apply the vanilla whole-chunk fix as usual.
     *
     * Only the vanilla entities are run through the fixer; jrhelves entities are carried through
     * untouched and put back at their original positions.
     */
    public static CompoundTag update(DataFixTypes type, DataFixer fixer, CompoundTag chunk,
                                     int from, int to) {
        // Also returns null when the list is missing, is not a list, or is empty.
        if (!(chunk.get("Entities") instanceof ListTag entities) || entities.isEmpty()) return null;

        // The first pass only marks entities; nothing is copied unless at least one jrhelves
        // entity exists.
        boolean[] ours = new boolean[entities.size()];
        boolean any = false;
        for (int i = 0; i < entities.size(); i++) {
            ours[i] = holdsJrhelves(entities.get(i));
            any |= ours[i];
        }
        if (!any) return null;

        // Works on copies so the caller's chunk and its entity list stay unmodified.
        CompoundTag vanillaOnly = chunk.copy();
        ListTag vanilla = new ListTag();
        List<Tag> lifted = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            if (ours[i]) lifted.add(entities.get(i).copy());
            else vanilla.add(entities.get(i).copy());
        }
        vanillaOnly.put("Entities", vanilla);

        // Every chunk field except the lifted entities goes through the vanilla fixer.
        CompoundTag fixed = type.update(fixer, vanillaOnly, from, to);

        // Put every entity back at its original position. If the fixer changed the vanilla
        // list's length, the positions no longer line up, so the jrhelves entities are
        // appended after the fixed vanilla ones instead.
        ListTag fixedVanilla = fixed.get("Entities") instanceof ListTag list ? list : new ListTag();
        ListTag merged = new ListTag();
        // Positional merge, e.g. ours=[F,T,F], fixed vanilla [a',c'], lifted [b] gives [a',b,c'].
        // If every entity is lifted, both sizes are 0 and this path still applies.
        if (fixedVanilla.size() == vanilla.size()) {
            int v = 0, o = 0;
            for (boolean isOurs : ours) merged.add(isOurs ? lifted.get(o++) : fixedVanilla.get(v++));
        } else {
            // The original interleaving is lost here; the relative order within each group is
            // kept.
            merged.addAll(fixedVanilla);
            merged.addAll(lifted);
        }
        fixed.put("Entities", merged);

        // Announce the first split at info, then log each split at debug.
        long n = CHUNKS_SPLIT.incrementAndGet();
        // Counts top-level entities, including vanilla mounts lifted for their jrhelves
        // passengers.
        ENTITIES_PASSED_THROUGH.addAndGet(lifted.size());
        // compareAndSet lets at most one caller per process log the info line.
        if (ANNOUNCED.compareAndSet(false, true)) {
            JrhElves.LOGGER.info("[jrhelves] entity-chunk upgrade: per-entity path active "
                    + "(vanilla entities sharing a chunk with jrhelves entities are upgraded by "
                    + "vanilla; jrhelves entities pass through for the mod's own fix).");
        }
        JrhElves.LOGGER.debug("[jrhelves] entity-chunk upgrade #{} ({} -> {}): {} vanilla upgraded, {} jrhelves passed through",
                n, from, to, vanilla.size(), lifted.size());
        return fixed;
    }
}
