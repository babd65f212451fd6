// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl: only what the mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a mob straight toward a wanted point: each tick it faces the point and steps
 * {@code movement speed x speed modifier x WALK_SCALE} blocks (less when closer). The wish lasts one
 * tick, so navigation renews it while it runs.
 */
public class MoveControl {
    /** Blocks walked per tick for each point of movement speed times the speed modifier. */
    public static final double WALK_SCALE = 0.5;
    /** The most a mob turns its body in a tick, in degrees. */
    private static final float MAX_TURN = 90.0F;

    protected final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private double speedModifier;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speedModifier) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speedModifier;
        this.hasWanted = true;
    }

    public boolean hasWanted() { return hasWanted; }

    public void tick() {
        if (!hasWanted) return;
        hasWanted = false;
        if (mob.isSleeping() || mob.isPassenger()) return;
        double dx = wantedX - mob.getX();
        double dz = wantedZ - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 1.0E-4) return;
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        mob.setYRot(LookControl.rotateTowards(mob.getYRot(), yaw, MAX_TURN));
        mob.setYBodyRot(mob.getYRot());
        double step = Math.min(distance, speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * WALK_SCALE);
        mob.move(MoverType.SELF, new Vec3(dx / distance * step, 0.0, dz / distance * step));
    }
}
