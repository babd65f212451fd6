// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FloatGoal: only what the mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

/** Keeps a mob in water swimming up instead of sinking. */
public class FloatGoal extends Goal {
    /** Upward push per tick, more than water's pull down. */
    private static final double SWIM_UP = 0.04;

    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.JUMP));
    }

    @Override
    public boolean canUse() { return mob.isInWater(); }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() { mob.setDeltaMovement(mob.getDeltaMovement().add(0.0, SWIM_UP, 0.0)); }
}
