package com.soldelio.elves.entity.goal;

import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfBlacksmith;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Calls {@link net.minecraft.world.entity.LivingEntity#startSleeping(BlockPos)} once the elf is
 * within {@link #AT_BED_SQR} of his bed anchor during {@code ElfState.SLEEP}, and wakes him when
 * the goal stops. Keeps running while the elf stays in {@code SLEEP} with a bed anchor set.
 */
public class SleepGoal extends Goal {

    /** 2 blocks squared — matches GoToBedGoal.AT_BED_SQR so we hand off in lock-step. */
    private static final double AT_BED_SQR = 4.0;

    private final HighElfBlacksmith elf;

    public SleepGoal(HighElfBlacksmith elf) {
        this.elf = elf;
        // hold movement, looking and jumping while asleep
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (!elf.isActivationActive()) return false;  // only go to sleep while activation is active
        if (elf.getElfState() != ElfState.SLEEP) return false;
        BlockPos bed = elf.getBedAnchor();
        if (bed == null) return false;
        return elf.blockPosition().distSqr(bed) <= AT_BED_SQR;
    }

    @Override
    public boolean canContinueToUse() {
        // Unlike canUse, neither activation nor distance is re-checked: once asleep he stays
        // asleep until he leaves SLEEP or loses the bed anchor.
        return elf.getElfState() == ElfState.SLEEP && elf.getBedAnchor() != null;
    }

    @Override
    public void start() {
        BlockPos bed = elf.getBedAnchor();
        elf.getNavigation().stop();
        // Zeroes leftover motion so he doesn't slide after navigation stops.
        elf.setDeltaMovement(Vec3.ZERO);
        // Guarded so startSleeping is not called on an elf already sleeping.
        if (bed != null && !elf.isSleeping()) {
            elf.startSleeping(bed);
        }
    }

    @Override
    public void stop() {
        // Wakes him only if still asleep, so stop does nothing when he was already woken.
        if (elf.isSleeping()) {
            elf.stopSleeping();
        }
    }
}
