// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.HumanoidRenderState: only what the mod uses.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;

/** The render state of a humanoid: how each arm is held. */
public class HumanoidRenderState extends ArmedEntityRenderState {
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
}
