/*
 * Tests LegacyGhostPurge, which removes ledger records it judges to be leftover weaponsmiths,
 * along with the ledger backup it writes before doing so. The matching rule is checked on records
 * built in memory, and the backup is checked by reading the written file back. The server path is
 * checked by saving a ledger with one server, then starting a second after register().
 */
package com.soldelio.elves.town;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyGhostPurgeTest {

    /**
     * Builds a trader with a random id and no shop or job site; only home and bed vary, since
     * those decide whether a weaponsmith counts as bound.
     */
    private static ElfRecord record(ElfProfession profession, BlockPos home, BlockPos bed) {
        return new ElfRecord(UUID.randomUUID(), null, home, null, bed,
                ElfRole.TRADER, profession, ElfState.IDLE, 1, 0, null, null);
    }

    /**
     * A weaponsmith with neither home nor bed is a ghost, while a bed keeps one and another
     * profession is not matched. purge returns how many records it removed, so a second run
     * returning zero shows it can repeat without removing more.
     */
    @Test
    void purgeRemovesOnlyUnclaimedUnboundWeaponsmiths() {
        TownRegistry registry = new TownRegistry();
        ElfRecord ghost = record(ElfProfession.WEAPONSMITH, null, null);
        ElfRecord housed = record(ElfProfession.WEAPONSMITH, null, new BlockPos(1, 64, 1));
        ElfRecord toolsmith = record(ElfProfession.TOOLSMITH, null, null);
        registry.put(ghost);
        registry.put(housed);
        registry.put(toolsmith);

        assertTrue(LegacyGhostPurge.isLegacyGhost(ghost));
        assertFalse(LegacyGhostPurge.isLegacyGhost(housed));
        assertFalse(LegacyGhostPurge.isLegacyGhost(toolsmith));
        assertEquals(1, LegacyGhostPurge.purge(registry));
        assertNull(registry.byId(ghost.elfId()));
        assertEquals(2, registry.all().size());
        assertEquals(0, LegacyGhostPurge.purge(registry), "the reaper finds nothing new");
    }

    @Test
    void backupHoldsTheWholeLedger(@TempDir Path dir) throws Exception {
        TownRegistry registry = new TownRegistry();
        registry.put(record(ElfProfession.WEAPONSMITH, null, null));
        // The data directory does not exist in the fresh temp folder, so writeBackup has to create
        // it before writing.
        Path target = dir.resolve("data").resolve("jrhelves_town_pre-purge-backup.overworld.dat");

        assertTrue(LegacyGhostPurge.writeBackup(registry, target));
        assertEquals(registry.encodeForBackup(), NbtIo.readCompressed(target, NbtAccounter.unlimitedHeap()));
    }

    @Test
    void serverStartBacksUpThenPurgesASavedLedgerOnce(@TempDir Path world) {
        MinecraftServer first = new MinecraftServer(world);
        TownRegistry saved = TownRegistry.get(first.overworld());
        ElfRecord ghost = record(ElfProfession.WEAPONSMITH, null, null);
        ElfRecord resident = record(ElfProfession.WEAPONSMITH, new BlockPos(1, 64, 1), null);
        saved.put(ghost);
        saved.put(resident);
        first.stopServer();

        // register hooks server start, so it has to run before the second server is built for the
        // purge to happen on that start.
        LegacyGhostPurge.register();
        TownRegistry loaded = TownRegistry.get(new MinecraftServer(world).overworld());
        assertTrue(Files.exists(world.resolve("data").resolve("jrhelves_town_pre-purge-backup.overworld.dat")));
        assertNull(loaded.byId(ghost.elfId()));
        assertEquals(new BlockPos(1, 64, 1), loaded.byId(resident.elfId()).homeAnchor());
        // The done flag is stored in the ledger, and it is what limits the purge to one run per
        // world.
        assertTrue(loaded.legacyPurgeDone());
    }
}
