package com.soldelio.elves.entity.goal;

import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfBlacksmith;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Walks an {@link ElfState#IDLE} elf back to his home anchor when he has wandered too far: once he
 * strays past {@link #STRAY_SQR} (4 blocks) he paths home, and the goal ends when he is back
 * inside that radius or the navigation finishes.
 */
public class IdleElfGoal extends Goal {

    /** 4 blocks squared — beyond this the idle elf walks back. */
    private static final double STRAY_SQR = 4.0 * 4.0;

    private final HighElfBlacksmith elf;
    private final double speed;

    public IdleElfGoal(HighElfBlacksmith elf, double speed) {
        this.elf = elf;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return elf.isActivationActive()  // an inactive idle elf holds in place, doesn't walk home
                && elf.getElfState() == ElfState.IDLE
                && elf.getHomeAnchor() != null
                && elf.blockPosition().distSqr(elf.getHomeAnchor()) > STRAY_SQR;
    }

    @Override
    public boolean canContinueToUse() {
        // Ends when he is back within 4 blocks, leaves IDLE, or navigation finishes or fails; a
        // path that stops short ends the goal, and canUse starts it again if he is still too far.
        return this.canUse() && !elf.getNavigation().isDone();
    }

    @Override
    public void start() {
        BlockPos home = elf.getHomeAnchor();
        if (home != null) {
            elf.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, this.speed);
        }
    }

    @Override
    public void stop() {
        // Also cancels the path when he leaves IDLE mid-walk.
        elf.getNavigation().stop();
    }
}
