package com.soldelio.elves.entity.goal;

import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfBlacksmith;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * The WORK executor for every trade (the forge tend and the job shift both put the elf in
 * {@link ElfState#WORK}): walks the elf to his job site, then faces it and stoops over it in the
 * forge lean ({@link com.soldelio.elves.entity.ForgeLean}) for as long as the work lasts. It claims
 * only MOVE, so a greeting can turn his head to a near player while he works.
 */
public class WorkAtForgeGoal extends Goal {

    /** Within 2.5 blocks of the job site the elf is at work (squared). */
    private static final double AT_JOB_SQR = 2.5 * 2.5;

    private final HighElfBlacksmith elf;
    private final double speed;

    public WorkAtForgeGoal(HighElfBlacksmith elf, double speed) {
        this.elf = elf;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // The order matches DiagLog's blocked reasons: activation, then state, then the job site.
        return elf.isActivationActive()
                && elf.getElfState() == ElfState.WORK
                && elf.getJobSite() != null;
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;   // the walk, the gaze and the lean are per-tick work
    }

    @Override
    public void start() {
        moveToJob();
    }

    @Override
    public void stop() {
        elf.getNavigation().stop();
        elf.setWorking(false);
    }

    @Override
    public void tick() {
        BlockPos job = elf.getJobSite();
        if (job == null) return;
        if (elf.blockPosition().distSqr(job) > AT_JOB_SQR) {
            // Still on the way: no lean while walking; re-path whenever the last path ends.
            elf.setWorking(false);
            if (elf.getNavigation().isDone()) moveToJob();
            return;
        }
        // At the job site: hold still, face the work and stoop over it.
        elf.getNavigation().stop();
        elf.getLookControl().setLookAt(job.getX() + 0.5, job.getY() + 0.5, job.getZ() + 0.5);
        elf.setWorking(true);
    }

    private void moveToJob() {
        BlockPos job = elf.getJobSite();
        if (job != null) {
            elf.getNavigation().moveTo(job.getX() + 0.5, job.getY(), job.getZ() + 0.5, speed);
        }
    }
}
