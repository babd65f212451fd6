package com.soldelio.elves.entity.goal;

import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfBlacksmith;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

/**
 * Employment-seeking for a commoner: while {@link ElfState#SEEKING} and the elf's profession
 * seeks employment, periodically scan for a vacant vanilla job block for this elf's matching
 * profession AND a vacant {@code HOME} bed; on finding both, claim them via
 * {@link PoiManager#take} and call {@link HighElfBlacksmith#employAt}.
 *
 * <p>The scan runs every {@value #SCAN_INTERVAL_TICKS} ticks.
 */
public class SeekJobGoal extends Goal {

    /** Re-scan once every five seconds (5 × 20 ticks). */
    private static final int SCAN_INTERVAL_TICKS = 5 * 20;

    private final HighElfBlacksmith elf;
    /**
     * Starts at 0, so the first tick scans at once; not reset on stop, so a restart resumes the
     * countdown.
     */
    private int cooldown;

    public SeekJobGoal(HighElfBlacksmith elf) {
        this.elf = elf;
        this.setFlags(EnumSet.noneOf(Flag.class));   // no flags — this goal does no movement
    }

    @Override
    public boolean canUse() {
        return elf.isActivationActive() && elf.getElfState() == ElfState.SEEKING
                && elf.getProfession().seeksEmployment()
                && elf.level() instanceof ServerLevel;
    }

    @Override
    public boolean canContinueToUse() {
        // Keep ticking for the whole SEEKING stint.
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;   // the scan cooldown counts down every tick
    }

    @Override
    public void tick() {
        // Decrement first: after a scan sets 100, the next scan comes 100 ticks later.
        if (--this.cooldown > 0) return;
        this.cooldown = SCAN_INTERVAL_TICKS;

        if (!(elf.level() instanceof ServerLevel level)) return;
        VillagerProfession vanilla = level.registryAccess()
                .lookupOrThrow(Registries.VILLAGER_PROFESSION)
                .getOptional(elf.getProfession().vanillaKey())
                .orElse(null);
        // No vanilla profession registered under that key: skip and retry next interval.
        if (vanilla == null) return;

        PoiManager poiManager = level.getPoiManager();
        // Search radius in blocks around the elf's block.
        int radius = 128;
        BlockPos around = elf.blockPosition();

        // Nearest vacant job block of THIS profession, then nearest vacant bed.
        Optional<BlockPos> job = poiManager
                .getInRange(vanilla.acquirableJobSite(), around, radius, PoiManager.Occupancy.HAS_SPACE)
                .map(PoiRecord::getPos)
                .min(Comparator.comparingDouble(around::distSqr));
        // A free job site is required before the bed search runs; both must be found before either
        // is claimed.
        if (job.isEmpty()) return;

        Optional<BlockPos> bed = poiManager
                .getInRange(h -> h.is(PoiTypes.HOME), around, radius, PoiManager.Occupancy.HAS_SPACE)
                .map(PoiRecord::getPos)
                .min(Comparator.comparingDouble(around::distSqr));
        if (bed.isEmpty()) return;

        // Claim both, then take up the job.
        poiManager.take(vanilla.acquirableJobSite(),
                (h, pos) -> pos.equals(job.get()), job.get(), 1);
        poiManager.take(h -> h.is(PoiTypes.HOME),
                (h, pos) -> pos.equals(bed.get()), bed.get(), 1);

        elf.employAt(job.get(), bed.get());
    }
}
