// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only what the mod uses.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.BuiltInRegistries;

/** A fluid type. */
public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    Fluid() {
    }

    /** The fluid's state at full level. */
    public FluidState defaultFluidState() {
        return defaultState;
    }

    /** Whether the fluid is in {@code tag}. */
    public boolean is(TagKey<Fluid> tag) {
        return tag.contains(BuiltInRegistries.FLUID.getKey(this));
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}
