// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.RenderLayer: only what the mod uses.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Something drawn on top of a renderer's model, such as held items. */
public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
    private final RenderLayerParent<S, M> renderer;

    protected RenderLayer(RenderLayerParent<S, M> renderer) {
        this.renderer = renderer;
    }

    /** The model as the parent renderer holds it now. */
    public M getParentModel() {
        return renderer.getModel();
    }

    /** Submits this layer for {@code state}, after the parent's model was posed. */
    public abstract void submit(PoseStack poseStack, SubmitNodeCollector nodes, S state);
}
