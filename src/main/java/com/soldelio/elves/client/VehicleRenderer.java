/*
 * Draws a vehicle from a render state that adds only the interpolated heading. Each frame,
 * extractRenderState fills the base entity state plus yRot, and submit turns, flips and lowers the
 * pose stack, queues the model with its texture, then restores the stack. Subclasses fix the
 * model, texture and shadow radius once, in the constructor.
 */
package com.soldelio.elves.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Draws a vehicle with its one model and skin, the model's front (+Z) along its heading. */
public abstract class VehicleRenderer<T extends Entity> extends EntityRenderer<T, VehicleRenderState> {

    private final EntityModel<EntityRenderState> model;
    private final Identifier texture;

    protected VehicleRenderer(EntityRendererProvider.Context ctx, EntityModel<EntityRenderState> model,
                              Identifier texture, float shadowRadius) {
        super(ctx);
        this.model = model;
        this.texture = texture;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public VehicleRenderState createRenderState() {
        return new VehicleRenderState();
    }

    @Override
    public void extractRenderState(T entity, VehicleRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.yRot = entity.getYRot(partialTick);
    }

    @Override
    public void submit(VehicleRenderState state, PoseStack poses, SubmitNodeCollector nodes,
                       CameraRenderState camera) {
        poses.pushPose();
        // The model's front (+Z) along the heading, then flipped and lowered out of the model frame.
        poses.mulPose(Axis.YP.rotationDegrees(-state.yRot));
        // Negating X and Y turns the model's y-down frame upright; flipping two axes together
        // keeps faces facing out.
        poses.scale(-1.0F, -1.0F, 1.0F);
        // A model point on the ground line, y=24 pixels (1.5 blocks), becomes 1.5 - 1.501 =
        // -0.001, then 0.001 after the flip, so wheels rest just above the entity's feet.
        poses.translate(0.0F, -1.501F, 0.0F);
        model.setupAnim(state);
        nodes.submitModel(model, state, poses, texture);
        poses.popPose();
        // Called after popPose, so whatever the base renderer adds is neither turned nor flipped
        // with the model.
        super.submit(state, poses, nodes, camera);
    }
}
