// Stand-in for Minecraft's net.minecraft.WorldVersion: only what the mod uses.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

/** The running game's version, as far as saves are concerned. */
public record WorldVersion(DataVersion dataVersion) {
}
