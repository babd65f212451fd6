/*
 * Binds the ship entity to the shared vehicle renderer, with a model baked from the ship layer,
 * the ship skin and a shadow radius of 3 blocks.
 */
package com.soldelio.elves.client;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.vehicle.ShipEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

/** Draws the {@link ShipEntity} with its one model and skin. */
public class ShipEntityRenderer extends VehicleRenderer<ShipEntity> {

    /**
     * The key the constructor bakes its mesh from; namespace and path name the model, "main" its
     * layer.
     */
    public static final ModelLayerLocation SHIP_LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath(JrhElves.MOD_ID, "ship"), "main");
    public static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath(JrhElves.MOD_ID, "textures/entity/ship.png");

    public ShipEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ShipEntityModel(ctx.bakeLayer(SHIP_LAYER)), TEXTURE, 3.0F);
    }
}
