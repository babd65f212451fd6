// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: only what the mod uses.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The vanilla fluids. */
public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid());
    /**
     * A plain Fluid with no behaviour of its own, unlike Minecraft, where water is a flowing
     * source fluid.
     */
    public static final Fluid WATER = register("water", new Fluid());

    private Fluids() {
    }

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.fromNamespaceAndPath("minecraft", name), fluid);
    }
}
