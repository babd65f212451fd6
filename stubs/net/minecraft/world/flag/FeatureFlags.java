// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlags: only what the mod uses.
package net.minecraft.world.flag;

/** The known feature flag sets. */
public final class FeatureFlags {
    /** The features every vanilla world has. */
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet("vanilla");

    private FeatureFlags() {
    }
}
