// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.Goal: only what the mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/**
 * One behaviour of a mob. Its flags name the controls it needs; a {@link GoalSelector} runs at most
 * one goal per flag, preferring the lower priority number.
 */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    /** Whether the goal should start now. */
    public abstract boolean canUse();

    /** Whether a running goal should go on; by default while it could start. */
    public boolean canContinueToUse() { return canUse(); }

    /** Whether a goal of lower priority number may take this one's flags. */
    public boolean isInterruptable() { return true; }

    public void start() {}

    public void stop() {}

    /** Whether {@link #tick} must run every tick; the stand-in ticks every running goal every tick. */
    public boolean requiresUpdateEveryTick() { return false; }

    public void tick() {}

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() { return flags; }

    /** The controls a goal can hold. */
    public enum Flag {
        MOVE,
        LOOK,
        JUMP,
        TARGET
    }
}
