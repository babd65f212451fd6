// Stand-in for Minecraft's net.minecraft.client.model.ArmedModel: only what the mod uses.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.HumanoidArm;

/** A model with hands that hold items. */
public interface ArmedModel<T extends EntityRenderState> {
    /** Moves {@code poseStack} to the hand of {@code arm}, where a held item is drawn. */
    void translateToHand(T state, HumanoidArm arm, PoseStack poseStack);
}
