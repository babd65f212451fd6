// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: only what the mod
// uses. There is no path finding: the mob is steered straight at its goal.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Leads a mob to a point or an entity by renewing its move control's wish each tick. It is done
 * when the mob stands within reach of the goal (horizontally) or when an entity goal dies.
 */
public abstract class PathNavigation {
    /** Horizontal distance at which a point counts as reached. */
    private static final double POINT_REACH = 0.5;
    /** Horizontal distance at which an entity counts as reached. */
    private static final double ENTITY_REACH = 1.0;

    protected final Mob mob;
    protected final Level level;
    protected final NodeEvaluator nodeEvaluator = new NodeEvaluator();
    private Vec3 targetPos;
    private Entity targetEntity;
    private double speedModifier;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** Heads for (x, y, z) at {@code speed} times the mob's movement speed. */
    public boolean moveTo(double x, double y, double z, double speed) {
        start(new Vec3(x, y, z), null, speed);
        return true;
    }

    /** Follows {@code entity} until within reach of it. */
    public boolean moveTo(Entity entity, double speed) {
        start(null, entity, speed);
        return true;
    }

    private void start(Vec3 pos, Entity entity, double speed) {
        this.targetPos = pos;
        this.targetEntity = entity;
        this.speedModifier = speed;
    }

    public void setSpeedModifier(double speed) { this.speedModifier = speed; }

    public boolean isDone() { return targetPos == null && targetEntity == null; }

    public void stop() {
        targetPos = null;
        targetEntity = null;
    }

    /** The goal now: the point, or where the followed entity stands; null when done. */
    public Vec3 getTargetPos() {
        return targetEntity != null ? targetEntity.position() : targetPos;
    }

    public void tick() {
        if (isDone()) return;
        if (targetEntity != null && !targetEntity.isAlive()) {
            stop();
            return;
        }
        Vec3 goal = getTargetPos();
        double dx = goal.x - mob.getX();
        double dz = goal.z - mob.getZ();
        double reach = targetEntity != null ? ENTITY_REACH : POINT_REACH;
        if (dx * dx + dz * dz <= reach * reach) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, speedModifier);
    }

    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }

    public void setCanOpenDoors(boolean canOpenDoors) { nodeEvaluator.setCanOpenDoors(canOpenDoors); }

    /** Search budget of the path finder; the stand-in has none, so it is inert. */
    public void setMaxVisitedNodesMultiplier(float multiplier) {}
}
