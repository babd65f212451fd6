// Stand-in for Minecraft's net.minecraft.tags.FluidTags: only what the mod uses.
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;

/** The vanilla fluid tags the mod reads, with their vanilla members. */
public final class FluidTags {
    /** Still and flowing water. */
    public static final TagKey<Fluid> WATER = TagKey.vanilla(Registries.FLUID, "water", Set.of("water", "flowing_water"));

    private FluidTags() {
    }
}
