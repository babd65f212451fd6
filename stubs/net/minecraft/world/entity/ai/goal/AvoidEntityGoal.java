// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.AvoidEntityGoal: only what the mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/**
 * Flees from the nearest entity of a class within {@code maxDist}: walks to a point away from it,
 * sprinting while it is within seven blocks.
 */
public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    private static final int FLEE_RANGE = 16;
    private static final double SPRINT_DISTANCE_SQR = 7.0 * 7.0;

    protected final PathfinderMob mob;
    protected final Class<T> avoidClass;
    protected final float maxDist;
    private final double walkSpeedModifier;
    private final double sprintSpeedModifier;
    protected T toAvoid;
    private Vec3 fleeTo;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeedModifier,
            double sprintSpeedModifier) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.maxDist = maxDist;
        this.walkSpeedModifier = walkSpeedModifier;
        this.sprintSpeedModifier = sprintSpeedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        double maxDistSqr = (double) maxDist * maxDist;
        toAvoid = mob.level().getEntitiesOfClass(avoidClass, mob.getBoundingBox().inflate(maxDist, 3.0, maxDist),
                        e -> e != mob && e.isAlive() && e.distanceToSqr(mob) <= maxDistSqr)
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(mob))).orElse(null);
        if (toAvoid == null) return false;
        fleeTo = RandomPositions.awayFrom(mob, FLEE_RANGE, toAvoid.position());
        // This stub starts fleeing as soon as a threat is found, while the game's goal also
        // refuses when no flee spot is found, the spot is nearer the threat than the mob, or no
        // path leads there.
        return true;
    }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }

    @Override
    public void start() { mob.getNavigation().moveTo(fleeTo.x, fleeTo.y, fleeTo.z, walkSpeedModifier); }

    @Override
    public void stop() { toAvoid = null; }

    @Override
    public void tick() {
        boolean close = toAvoid != null && mob.distanceToSqr(toAvoid) < SPRINT_DISTANCE_SQR;
        mob.getNavigation().setSpeedModifier(close ? sprintSpeedModifier : walkSpeedModifier);
    }
}
