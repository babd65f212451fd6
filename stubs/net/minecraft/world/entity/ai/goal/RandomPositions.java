// Stand-in helper (not a Minecraft class) for the stand-in's wandering goals: random points on the
// mob's own level, since navigation walks on the ground and needs no height.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Random walk targets around a mob. */
final class RandomPositions {
    private static final int TRIES = 10;

    private RandomPositions() {}

    /** A point up to {@code range} blocks away along each horizontal axis. */
    static Vec3 around(PathfinderMob mob, int range) {
        double dx = mob.getRandom().nextInt(2 * range + 1) - range;
        double dz = mob.getRandom().nextInt(2 * range + 1) - range;
        return new Vec3(Math.floor(mob.getX() + dx) + 0.5, mob.getY(), Math.floor(mob.getZ() + dz) + 0.5);
    }

    /** A point as {@link #around} whose ground is not water, or null after a few tries. */
    static Vec3 onLand(PathfinderMob mob, int range) {
        for (int i = 0; i < TRIES; i++) {
            Vec3 pos = around(mob, range);
            BlockPos ground = BlockPos.containing(pos.x, pos.y - 1.0, pos.z);
            if (!mob.level().getFluidState(ground).is(FluidTags.WATER)
                    && !mob.level().getFluidState(ground.above()).is(FluidTags.WATER)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * A point {@code range / 2} to {@code range} blocks from the mob, within 45 degrees of the
     * direction away from {@code danger}.
     */
    static Vec3 awayFrom(PathfinderMob mob, int range, Vec3 danger) {
        double ax = mob.getX() - danger.x;
        double az = mob.getZ() - danger.z;
        double angle = (ax == 0.0 && az == 0.0) ? mob.getRandom().nextDouble() * 2.0 * Math.PI : Math.atan2(az, ax);
        angle += (mob.getRandom().nextDouble() - 0.5) * Math.PI / 2.0;
        double distance = range / 2.0 + mob.getRandom().nextDouble() * range / 2.0;
        return new Vec3(mob.getX() + Math.cos(angle) * distance, mob.getY(), mob.getZ() + Math.sin(angle) * distance);
    }
}
