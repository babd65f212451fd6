// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions: only what the
// mod uses. There are no line-of-sight checks on the stand-in.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** The tests a candidate target must pass. */
public final class TargetingConditions {
    private final boolean isCombat;
    private final double range;
    private final Selector selector;

    private TargetingConditions(boolean isCombat, double range, Selector selector) {
        this.isCombat = isCombat;
        this.range = range;
        this.selector = selector;
    }

    /** Conditions for picking a target to fight: the source must be able to attack it. */
    public static TargetingConditions forCombat() { return new TargetingConditions(true, -1.0, null); }

    /** The same conditions limited to {@code range} blocks; a negative range is unlimited. */
    public TargetingConditions range(double range) { return new TargetingConditions(isCombat, range, selector); }

    /** The same conditions with an extra test, or none for null. */
    public TargetingConditions selector(Selector selector) { return new TargetingConditions(isCombat, range, selector); }

    /** Whether {@code target} is a fair pick for {@code source} (which may be null). */
    public boolean test(ServerLevel level, LivingEntity source, LivingEntity target) {
        if (source == target || !target.canBeSeenAsEnemy()) return false;
        if (selector != null && !selector.test(target, level)) return false;
        if (source == null) return true;
        if (isCombat && !source.canAttack(target)) return false;
        return range < 0.0 || source.distanceToSqr(target) <= range * range;
    }

    /** An extra test on a candidate. */
    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }
}
