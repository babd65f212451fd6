// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: only what the mod uses.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** A block's shape: empty, or one box in block-local coordinates (0..1). */
public final class VoxelShape {
    private final AABB box;

    VoxelShape(AABB box) {
        this.box = box;
    }

    /** Whether the shape has no volume. */
    public boolean isEmpty() {
        return box == null;
    }

    /** The box in block-local coordinates; fails for an empty shape. */
    public AABB bounds() {
        if (box == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return box;
    }
}
