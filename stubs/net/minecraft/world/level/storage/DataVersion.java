// Stand-in for Minecraft's net.minecraft.world.level.storage.DataVersion: only what the mod uses.
package net.minecraft.world.level.storage;

/** The number that stamps saved data with the format it was written in. */
public record DataVersion(int version) {
}
