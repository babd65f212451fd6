// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: only what the mod uses.
package net.minecraft.world.phys;

/** Where a click or a ray landed. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    /** The exact point hit. */
    public Vec3 getLocation() {
        return location;
    }
}
