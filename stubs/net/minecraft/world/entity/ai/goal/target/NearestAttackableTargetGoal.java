// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal: only
// what the mod uses.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/** Now and then targets the nearest entity of a class that passes the conditions. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    private static final int DEFAULT_RANDOM_INTERVAL = 10;

    protected final Class<T> targetType;
    /** One search in this many ticks, on average; 0 searches every tick. */
    protected final int randomInterval;
    protected LivingEntity target;
    protected final TargetingConditions targetConditions;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, DEFAULT_RANDOM_INTERVAL, mustSee, false, null);
    }

    /**
     * @param selector extra test a candidate must pass, or null; reach is not checked on the
     *                 stand-in, which has no paths
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee,
            boolean mustReach, TargetingConditions.Selector selector) {
        super(mob, mustSee);
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.targetConditions = TargetingConditions.forCombat().selector(selector);
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }

    /** Sets {@link #target} to the nearest candidate within follow range, or null. */
    protected void findTarget() {
        ServerLevel level = getServerLevel(mob);
        double range = getFollowDistance();
        TargetingConditions conditions = targetConditions.range(range);
        target = level.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range),
                        candidate -> conditions.test(level, mob, candidate))
                .stream().min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(mob))).orElse(null);
    }

    @Override
    public void start() {
        mob.setTarget(target);
        targetMob = mob.getTarget();
    }
}
