// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.PanicGoal: only what the mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** While the mob remembers being hurt by another, it runs to random nearby points. */
public class PanicGoal extends Goal {
    private static final int RANGE = 5;

    protected final PathfinderMob mob;
    protected final double speedModifier;
    private Vec3 runTo;

    public PanicGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.getLastHurtByMob() == null) return false;
        runTo = RandomPositions.around(mob, RANGE);
        return true;
    }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }

    @Override
    public void start() { mob.getNavigation().moveTo(runTo.x, runTo.y, runTo.z, speedModifier); }
}
