// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributes: only what the mod uses.
package net.minecraft.world.attribute;

/** The environment attributes the mod reads. */
public final class EnvironmentAttributes {
    /** Whether placed water evaporates (true in the nether). */
    public static final EnvironmentAttribute<Boolean> WATER_EVAPORATES = new EnvironmentAttribute<>(false);

    private EnvironmentAttributes() {
    }
}
