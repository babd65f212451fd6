// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: only what the mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity: copies it into a render state, then submits that state. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** A blank state for this renderer. */
    public abstract S createRenderState();

    /** A state filled from {@code entity} for this frame. */
    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /** Copies what is drawn out of {@code entity}. */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
    }

    /** Submits what {@code state} draws; the base draws nothing of its own. */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector nodes, CameraRenderState camera) {
    }
}
