// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only what the mod uses.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

/** Column heights; the level computes them from its blocks when asked. */
public final class Heightmap {
    private Heightmap() {
    }

    /** Which blocks count for a height: the height is one above the highest such block. */
    public enum Types {
        /** Any non-air block, as the world generator sees it. */
        WORLD_SURFACE_WG(s -> !s.isAir()),
        /** Any non-air block. */
        WORLD_SURFACE(s -> !s.isAir()),
        /** Solid blocks, as the world generator sees them (fluids do not count). */
        OCEAN_FLOOR_WG(BlockState::isSolid),
        /** Solid blocks and fluids. */
        MOTION_BLOCKING(s -> s.isSolid() || !s.getFluidState().isEmpty());

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** Whether a block counts for this height. */
        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
