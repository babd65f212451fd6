// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: only what the mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs a mob's goals. Each tick it stops the running goals that cannot go on, then starts, in
 * priority order, each goal that can start and whose flags are free or held by goals it may
 * replace (those are stopped), then ticks every running goal.
 */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    /** Adds {@code goal}; a lower {@code priority} number wins a contested flag. */
    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    /** Stops and drops every wrapper of {@code goal}. */
    public void removeGoal(Goal goal) {
        availableGoals.removeIf(wrapped -> {
            if (wrapped.getGoal() != goal) return false;
            wrapped.stop();
            lockedFlags.values().removeIf(holder -> holder == wrapped);
            return true;
        });
    }

    /** All goals, running or not, in the order they were added. */
    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }

    public void tick() {
        for (WrappedGoal wrapped : availableGoals) {
            if (wrapped.isRunning() && !wrapped.canContinueToUse()) wrapped.stop();
        }
        lockedFlags.values().removeIf(holder -> !holder.isRunning());

        for (WrappedGoal wrapped : sortedByPriority()) {
            if (wrapped.isRunning() || !flagsFreeFor(wrapped) || !wrapped.canUse()) continue;
            for (Goal.Flag flag : wrapped.getFlags()) {
                WrappedGoal holder = lockedFlags.put(flag, wrapped);
                if (holder != null) holder.stop();
            }
            wrapped.start();
        }
        lockedFlags.values().removeIf(holder -> !holder.isRunning());

        for (WrappedGoal wrapped : availableGoals) {
            if (wrapped.isRunning()) wrapped.tick();
        }
    }

    private Iterable<WrappedGoal> sortedByPriority() {
        return availableGoals.stream()
                .sorted((a, b) -> Integer.compare(a.getPriority(), b.getPriority()))
                .toList();
    }

    private boolean flagsFreeFor(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder.isRunning() && !holder.canBeReplacedBy(goal)) return false;
        }
        return true;
    }
}
