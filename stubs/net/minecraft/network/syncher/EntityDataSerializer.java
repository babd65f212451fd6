// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer: only what the mod uses.
package net.minecraft.network.syncher;

/** How a synced value of type {@code T} travels to clients; the stand-in has no network, so it is a tag. */
public interface EntityDataSerializer<T> {
}
