// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: only what the mod uses.
package net.minecraft.world.level.levelgen;

/** The world generator's noise state; the flat world needs none. */
public final class RandomState {
}
