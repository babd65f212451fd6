// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.ItemInHandLayer: only what the mod uses.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Draws the items in an armed model's hands; the stand-in only moves to each hand, it draws no item. */
public class ItemInHandLayer<S extends ArmedEntityRenderState, M extends EntityModel<S> & ArmedModel<S>>
        extends RenderLayer<S, M> {

    public ItemInHandLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector nodes, S state) {
        submitArm(poseStack, state, state.rightHandItem, HumanoidArm.RIGHT);
        submitArm(poseStack, state, state.leftHandItem, HumanoidArm.LEFT);
    }

    private void submitArm(PoseStack poseStack, S state, ItemStack item, HumanoidArm arm) {
        if (item.isEmpty()) return;
        poseStack.pushPose();
        getParentModel().translateToHand(state, arm, poseStack);
        poseStack.popPose();
    }
}
