// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModelResolver: only what the mod uses.
package net.minecraft.client.renderer.item;

/** Resolves item models for held items; the stand-in has none (render states keep the stacks). */
public class ItemModelResolver {
}
