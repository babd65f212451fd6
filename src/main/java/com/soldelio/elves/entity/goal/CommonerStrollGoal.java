package com.soldelio.elves.entity.goal;

import com.soldelio.elves.entity.ElfState;
import com.soldelio.elves.entity.HighElfBlacksmith;

import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;

/**
 * Random wander for {@link ElfState#SEEKING commoners} that don't (yet) hold a job. Only runs
 * while the elf is in {@code SEEKING}; once the state leaves SEEKING this shuts off.
 */
public class CommonerStrollGoal extends WaterAvoidingRandomStrollGoal {

    private final HighElfBlacksmith elf;

    public CommonerStrollGoal(HighElfBlacksmith elf, double speed) {
        super(elf, speed);
        this.elf = elf;
    }

    /**
     * The elf gates are checked before super.canUse(), so the random roll and stroll-target pick
     * in the parent never run while the elf is inactive or not SEEKING.
     */
    @Override
    public boolean canUse() {
        // the activation gate applies to the commoner's wander too
        return elf.isActivationActive()
                && elf.getElfState() == ElfState.SEEKING && super.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        // Re-checked while running, so leaving SEEKING or losing activation ends the wander
        // mid-walk.
        return elf.isActivationActive()
                && elf.getElfState() == ElfState.SEEKING && super.canContinueToUse();
    }
}
