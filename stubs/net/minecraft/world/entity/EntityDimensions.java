// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

/** Width, height and eye height of an entity type. */
public record EntityDimensions(float width, float height, float eyeHeight) {

    /** Dimensions whose eye sits at 85% of the height, as the builder assumes until told otherwise. */
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F);
    }

    /** The same box with another eye height. */
    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight);
    }

    /** The box of an entity standing at (x, y, z), centred on x and z. */
    public AABB makeBoundingBox(double x, double y, double z) {
        double half = width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }
}
