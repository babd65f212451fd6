// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl: only what the mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns a mob's head toward a point, a limited angle per tick; the wish lasts one tick. */
public class LookControl {
    private static final float DEFAULT_YAW_SPEED = 10.0F;
    private static final float DEFAULT_PITCH_SPEED = 40.0F;

    protected final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private float yMaxRotSpeed;
    private float xMaxRotAngle;
    private boolean lookAtRequested;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(double x, double y, double z) {
        setLookAt(x, y, z, DEFAULT_YAW_SPEED, DEFAULT_PITCH_SPEED);
    }

    /** Looks at (x, y, z), turning at most {@code yMaxRotSpeed} and {@code xMaxRotAngle} degrees a tick. */
    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.lookAtRequested = true;
    }

    /** Looks at the eyes of {@code entity}. */
    public void setLookAt(Entity entity) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    /** Turns the head toward the wanted point; without a wish the head follows the body. */
    public void tick() {
        if (!lookAtRequested) {
            mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), mob.getYRot(), DEFAULT_YAW_SPEED));
            return;
        }
        lookAtRequested = false;
        double dx = wantedX - mob.getX();
        double dy = wantedY - mob.getEyeY();
        double dz = wantedZ - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > 1.0E-5) {
            float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
            mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), yaw, yMaxRotSpeed));
        }
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
    }

    /** Moves {@code from} toward {@code to} the short way round, by at most {@code max} degrees. */
    static float rotateTowards(float from, float to, float max) {
        float diff = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-max, Math.min(max, diff));
    }
}
