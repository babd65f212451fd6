package com.soldelio.elves.entity.goal;

import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfBlacksmith;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Walks the elf to his bed anchor while he is in {@code ElfState.GO_HOME} or {@code SLEEP}.
 *
 * <p>Once inside {@link #AT_BED_SQR} the goal exits so {@link SleepGoal} can take over and call
 * {@code startSleeping(pos)}.
 *
 * <p>Re-paths every time the navigation reports done. While in {@code SLEEP}, if the elf has not
 * reached the bed within {@link #STUCK_TICKS_LIMIT} ticks he is snapped onto it.
 */
public class GoToBedGoal extends Goal {

    /**
     * Squared, so 2 blocks. Kept equal to SleepGoal.AT_BED_SQR: this goal runs only beyond it and
     * SleepGoal only within it, so a mismatch leaves a band where neither runs or both compete.
     */
    private static final double AT_BED_SQR = 4.0;   // 2 blocks
    /**
     * 200 ticks, ten seconds at 20 ticks per second.
     */
    private static final int STUCK_TICKS_LIMIT = 200;

    private final HighElfBlacksmith elf;
    private final double speed;
    private int stuckTicks;

    public GoToBedGoal(HighElfBlacksmith elf, double speed) {
        this.elf = elf;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!elf.isActivationActive()) return false;  // no walk to bed while activation is inactive
        final ElfState state = elf.getElfState();
        if (state != ElfState.GO_HOME && state != ElfState.SLEEP) return false;
        final BlockPos bed = elf.getBedAnchor();
        if (bed == null) return false;
        return elf.blockPosition().distSqr(bed) > AT_BED_SQR;
    }

    @Override
    public boolean canContinueToUse() {
        // Reaching the bed ends this goal and hands the elf to SleepGoal.
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        this.stuckTicks = 0;
        moveToBed();
    }

    @Override
    public void stop() {
        elf.getNavigation().stop();
        this.stuckTicks = 0;
    }

    @Override
    public void tick() {
        final BlockPos bed = elf.getBedAnchor();
        if (bed == null) return;

        // Re-issues the path whenever navigation finishes or gives up, so a failed or short path
        // is retried.
        if (elf.getNavigation().isDone()) {
            moveToBed();
        }

        if (elf.getElfState() == ElfState.SLEEP) {
            // In SLEEP, an elf that can't reach the bed is snapped onto it.
            if (++this.stuckTicks >= STUCK_TICKS_LIMIT) {
                this.stuckTicks = 0;
                elf.getNavigation().stop();
                // Snaps to the bed block's centre; the distance check then fails and SleepGoal can
                // start.
                elf.snapTo(bed.getX() + 0.5, bed.getY(), bed.getZ() + 0.5,
                        elf.getYRot(), elf.getXRot());
            }
        } else {
            // Cleared outside SLEEP, so the limit counts only ticks spent in SLEEP, never the
            // GO_HOME walk.
            this.stuckTicks = 0;
        }
    }

    private void moveToBed() {
        final BlockPos bed = elf.getBedAnchor();
        if (bed != null) {
            elf.getNavigation().moveTo(
                    bed.getX() + 0.5, bed.getY(), bed.getZ() + 0.5, this.speed);
        }
    }
}
