// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayerLocation: only what the mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names one layer of an entity model, e.g. {@code jrhelves:ship#main}. */
public record ModelLayerLocation(Identifier model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
