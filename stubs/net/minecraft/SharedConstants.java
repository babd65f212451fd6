// Stand-in for Minecraft's net.minecraft.SharedConstants: only what the mod uses.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

/** Facts about the running game. */
public final class SharedConstants {
    /**
     * Above 4903, the version the mod assumes for data saved without a stamp, so such data goes
     * through the data fixer.
     */
    private static final WorldVersion CURRENT = new WorldVersion(new DataVersion(5003));

    private SharedConstants() {
    }

    /** The running game's version. */
    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
