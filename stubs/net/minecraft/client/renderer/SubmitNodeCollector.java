// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector: only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.resources.Identifier;

/**
 * Collects what a frame draws. The stand-in has one draw call, with the render type reduced to
 * its texture; whoever passes a collector decides what to do with it (the host draws nothing).
 */
public interface SubmitNodeCollector {
    /** Queues {@code model}, posed for {@code state}, to be drawn with {@code texture}. */
    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, Identifier texture);
}
