// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: only what the mod uses.
package net.minecraft.world.level;

/** The vertical extent of a level. */
public interface LevelHeightAccessor {
    /** The number of block layers. */
    int getHeight();

    /** The lowest block y. */
    int getMinY();

    /** The highest block y (inclusive). */
    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    /** Whether {@code y} lies outside the buildable layers. */
    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    /** An extent of {@code height} layers from {@code minY}. */
    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public int getMinY() {
                return minY;
            }
        };
    }
}
