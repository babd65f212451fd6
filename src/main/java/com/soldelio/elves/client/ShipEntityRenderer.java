package com.soldelio.elves.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.soldelio.elves.JrhElves;
import com.soldelio.elves.vehicle.ShipEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

/** Draws the {@link ShipEntity} with its one model and skin. */
public class ShipEntityRenderer extends EntityRenderer<ShipEntity, EntityRenderState> {

    public static final ModelLayerLocation SHIP_LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath(JrhElves.MOD_ID, "ship"), "main");
    public static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath(JrhElves.MOD_ID, "textures/entity/ship.png");

    private final ShipEntityModel model;

    public ShipEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new ShipEntityModel(ctx.bakeLayer(SHIP_LAYER));
        this.shadowRadius = 3.0F;
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }

    @Override
    public void submit(EntityRenderState state, PoseStack poses, SubmitNodeCollector nodes,
                       CameraRenderState camera) {
        model.setupAnim(state);
        nodes.submitModel(model, state, poses, TEXTURE);
        super.submit(state, poses, nodes, camera);
    }
}
