package com.soldelio.elves.town;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.HighElfBlacksmith;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * A <b>one-shot</b> purge of legacy ghost records, run at most once per world (gated by
 * {@link TownRegistry#legacyPurgeDone()}), plus a reaper that removes any new ghost with
 * the same fingerprint on every later server start.
 *
 * <p>A ghost is a non-fixture {@code WEAPONSMITH} record with:
 * <ul>
 *   <li>{@link ElfRecord#jobSite()} == null AND {@link ElfRecord#bedAnchor()} == null
 *       AND {@link ElfRecord#homeAnchor()} == null, AND</li>
 *   <li>{@link ElfRecord#boundEntity() boundEntity} missing, dead or removed.</li>
 * </ul>
 *
 * <p>Before the one-shot purge, the whole ledger is written via
 * {@link TownRegistry#encodeForBackup()} + {@code NbtIo.writeCompressed} to a
 * per-dimension {@code jrhelves_town_pre-purge-backup.<dimension>.dat} in the world's
 * data folder. If the backup write fails, the purge is skipped for that level. Only
 * after the backup lands is the purge executed and {@code legacyPurgeDone} marked.
 *
 * <p>After a purge, a per-town member count is logged.
 */
public final class LegacyGhostPurge {

    private LegacyGhostPurge() {}

    /** Wire the server-start hook; the purge runs on {@link ServerStartedEvent}. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class,
                event -> onServerStarted(event.getServer()));
    }

    /**
     * Each level has its own registry and its own done flag, so levels are purged independently.
     */
    private static void onServerStarted(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            TownRegistry registry = TownRegistry.get(level);

            if (!registry.legacyPurgeDone()) {
                // One-shot sweep, gated by a successfully written backup.
                Path backup = backupPath(server, level);
                if (!writeBackup(registry, backup)) {
                    JrhElves.LOGGER.error("[jrhelves] legacy purge SKIPPED for {}: backup could not be written to {}",
                            level.dimension().identifier(), backup);
                    // A failed backup leaves the flag unset, so the next server start retries the
                    // backup and purge. The reaper also does not run for this level on this start.
                    continue;
                }
                int removed = purge(registry);
                // Set only after a backup has landed and the purge has run, so the one-shot sweep
                // never repeats without a backup.
                registry.markLegacyPurgeDone();
                JrhElves.LOGGER.info("[jrhelves] ONE-SHOT legacy ghost purge ({}): removed {} pre-1.32.0 carry record(s); backup at {}",
                        level.dimension().identifier(), removed, backup);
                logTownCounts(registry);
                // Skips the reaper right after the one-shot sweep, which would only find the same
                // fingerprint again.
                continue;
            }

            // Reaper: runs on every later start; any hit means a new ghost appeared.
            int reaped = purge(registry);
            if (reaped > 0) {
                JrhElves.LOGGER.warn("[jrhelves] REAPER removed {} NEW legacy-fingerprint ghost(s) in {} -- this should be 0 after 1.32.0; investigate the spawn paths!",
                        reaped, level.dimension().identifier());
                logTownCounts(registry);
            }
        }
    }

    /** True iff {@code r} matches the legacy ghost fingerprint. */
    public static boolean isLegacyGhost(ElfRecord r) {
        // Fixture professions are excluded before any other test, so a fixture weaponsmith never
        // matches.
        if (r.profession().fixture()) return false;
        if (r.profession() != ElfProfession.WEAPONSMITH) return false;
        // Any one claimed site is enough to keep the record.
        if (r.jobSite() != null || r.bedAnchor() != null || r.homeAnchor() != null) return false; // claimed something
        HighElfBlacksmith bound = r.boundEntity();
        // A bound body that is dead or removed counts the same as none.
        return bound == null || !bound.isAlive() || bound.isRemoved(); // no live body
    }

    /** Remove every legacy-fingerprint ghost; returns the count removed. */
    public static int purge(TownRegistry registry) {
        // Ids are collected first, so records are removed only after the all() iteration has
        // finished.
        List<UUID> doomed = new ArrayList<>();
        for (ElfRecord r : registry.all()) {
            if (isLegacyGhost(r)) doomed.add(r.elfId());
        }
        for (UUID id : doomed) {
            registry.remove(id);
        }
        return doomed.size();
    }

    private static void logTownCounts(TownRegistry registry) {
        for (TownRecord t : registry.allTowns()) {
            // Scans all() twice per town. Residents are non-guards, so 12 members with 3 guards
            // logs residents=9.
            long members = registry.all().stream().filter(r -> t.townId().equals(r.townId())).count();
            long guards = registry.all().stream()
                    .filter(r -> t.townId().equals(r.townId()) && r.profession() == ElfProfession.GUARD).count();
            JrhElves.LOGGER.info("[jrhelves]   town {} now: members={} (guards={}, residents={})",
                    t.townId().toString().substring(0, 8), members, guards, members - guards);
        }
    }

    /** The per-dimension backup path inside the world's data folder. */
    private static Path backupPath(MinecraftServer server, ServerLevel level) {
        // Only the path part of the dimension id is used, so minecraft:the_nether gives
        // data/jrhelves_town_pre-purge-backup.the_nether.dat. Dimensions that share a path write
        // the same file.
        return server.getWorldPath(LevelResource.ROOT).resolve("data")
                .resolve("jrhelves_town_pre-purge-backup."
                        + level.dimension().identifier().getPath() + ".dat");
    }

    /**
     * Write the complete ledger ({@link TownRegistry#encodeForBackup()}) to {@code target}
     * with {@code NbtIo.writeCompressed}. Returns true if the file exists afterwards; false
     * when there is nothing to encode or on any failure.
     */
    public static boolean writeBackup(TownRegistry registry, Path target) {
        try {
            CompoundTag tag = registry.encodeForBackup();
            // Nothing to encode counts as failure, so the purge is skipped for that level.
            if (tag == null) return false;
            Files.createDirectories(target.getParent());
            NbtIo.writeCompressed(tag, target);
            // Success means the file exists afterwards, not just that no exception was thrown.
            return Files.exists(target);
        } catch (Exception e) {
            JrhElves.LOGGER.error("[jrhelves] town-ledger backup failed: {}", e.toString());
            return false;
        }
    }
}
