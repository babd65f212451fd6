// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.MeleeAttackGoal: only what the mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/**
 * Chases the mob's target and hits it once a second while within reach. Without line-of-sight
 * checks on the stand-in, the target always counts as seen.
 */
public class MeleeAttackGoal extends Goal {
    private static final int ATTACK_INTERVAL = 20;
    private static final int REPATH_INTERVAL = 10;
    /** Reach beyond the two bodies' half widths. */
    private static final double ARM_LENGTH = 1.0;

    protected final PathfinderMob mob;
    private final double speedModifier;
    private int ticksUntilNextPathRecalculation;
    private int ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && mob.canAttack(target);
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(mob.getTarget(), speedModifier);
        mob.setAggressive(true);
        ticksUntilNextPathRecalculation = REPATH_INTERVAL;
        ticksUntilNextAttack = 0;
    }

    @Override
    public void stop() {
        mob.setAggressive(false);
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        mob.getLookControl().setLookAt(target);
        boolean inReach = isWithinMeleeAttackRange(target);
        if (--ticksUntilNextPathRecalculation <= 0) {
            ticksUntilNextPathRecalculation = REPATH_INTERVAL;
            if (!inReach) mob.getNavigation().moveTo(target, speedModifier);
        }
        ticksUntilNextAttack = Math.max(0, ticksUntilNextAttack - 1);
        if (inReach && ticksUntilNextAttack == 0) {
            ticksUntilNextAttack = ATTACK_INTERVAL;
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget((ServerLevel) mob.level(), target);
        }
    }

    /** Whether the bodies are within an arm's length of each other. */
    protected boolean isWithinMeleeAttackRange(LivingEntity target) {
        double reach = (mob.getBbWidth() + target.getBbWidth()) / 2.0 + ARM_LENGTH;
        return mob.distanceToSqr(target) <= reach * reach;
    }
}
