// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet: only what the mod uses.
package net.minecraft.world.flag;

/** A set of enabled game features; the stand-in knows only the vanilla set. */
public final class FeatureFlagSet {
    private final String name;

    FeatureFlagSet(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
