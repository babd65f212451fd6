// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only what the mod uses.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid in a block: empty, or a source (fluids do not flow here). */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    /** The fluid. */
    public Fluid getType() {
        return type;
    }

    /** Whether there is no fluid. */
    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    /** Whether the fluid is {@code fluid}. */
    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    /** Whether the fluid is in {@code tag}. */
    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
