package com.soldelio.elves.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.soldelio.elves.JrhElves;
import com.soldelio.elves.vehicle.ShipEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

/** Draws the {@link ShipEntity} with its one model and skin. */
public class ShipEntityRenderer extends EntityRenderer<ShipEntity, VehicleRenderState> {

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
    public VehicleRenderState createRenderState() {
        return new VehicleRenderState();
    }

    @Override
    public void extractRenderState(ShipEntity entity, VehicleRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.yRot = entity.getYRot(partialTick);
    }

    @Override
    public void submit(VehicleRenderState state, PoseStack poses, SubmitNodeCollector nodes,
                       CameraRenderState camera) {
        poses.pushPose();
        // The model's front (+Z) along the heading, then flipped and lowered out of the model frame.
        poses.mulPose(Axis.YP.rotationDegrees(-state.yRot));
        poses.scale(-1.0F, -1.0F, 1.0F);
        poses.translate(0.0F, -1.501F, 0.0F);
        model.setupAnim(state);
        nodes.submitModel(model, state, poses, TEXTURE);
        poses.popPose();
        super.submit(state, poses, nodes, camera);
    }
}
