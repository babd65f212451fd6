// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: only what the mod uses.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** Draws a living entity: its model with its texture, then its layers. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState,
        M extends EntityModel<? super S>> extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    /** The skin {@code state} is drawn with. */
    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Rotations are read unsmoothed, ignoring partialTick, unlike Minecraft, which
        // interpolates them between ticks.
        state.bodyRot = entity.getYBodyRot();
        state.yRot = Mth.wrapDegrees(entity.getYHeadRot() - entity.getYBodyRot());
        state.xRot = entity.getXRot();
    }

    /** Poses the model for {@code state}, submits it with its texture, then each layer. */
    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector nodes, CameraRenderState camera) {
        // The pose is only pushed and popped, unlike Minecraft, which also turns, flips and scales
        // it before submitting the model.
        poseStack.pushPose();
        model.setupAnim(state);
        nodes.submitModel(model, state, poseStack, getTextureLocation(state));
        for (RenderLayer<S, M> layer : layers) layer.submit(poseStack, nodes, state);
        poseStack.popPose();
        super.submit(state, poseStack, nodes, camera);
    }
}
