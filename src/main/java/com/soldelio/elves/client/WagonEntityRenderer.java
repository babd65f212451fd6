/*
 * Binds the wagon entity to the shared vehicle renderer, with a model baked from the wagon layer,
 * the wagon skin and a shadow radius of 1.5 blocks, half the ship's.
 */
package com.soldelio.elves.client;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.vehicle.WagonEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

/** Draws the {@link WagonEntity}, horse and all, with its one model and skin. */
public class WagonEntityRenderer extends VehicleRenderer<WagonEntity> {

    /**
     * The key the constructor bakes WagonEntityModel's mesh from; "main" names its layer.
     */
    public static final ModelLayerLocation WAGON_LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath(JrhElves.MOD_ID, "wagon"), "main");
    public static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath(JrhElves.MOD_ID, "textures/entity/wagon.png");

    public WagonEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new WagonEntityModel(ctx.bakeLayer(WAGON_LAYER)), TEXTURE, 1.5F);
    }
}
