// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeReader: only what the mod uses.
package net.minecraft.world.attribute;

import net.minecraft.core.BlockPos;

/** Reads environment attributes at a position. */
public interface EnvironmentAttributeReader {
    /** The value of {@code attribute} at {@code pos}. */
    <Value> Value getValue(EnvironmentAttribute<Value> attribute, BlockPos pos);
}
