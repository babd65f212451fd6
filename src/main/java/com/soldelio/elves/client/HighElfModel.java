package com.soldelio.elves.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/**
 * The high elf's posing, shared by the blacksmith and guard models: the head follows the look,
 * each arm follows its pose, and a held item hangs from its hand.
 */
abstract class HighElfModel<S extends HumanoidRenderState> extends EntityModel<S> implements ArmedModel<S> {

    /** An arm carrying an item is raised a little (radians). */
    private static final float ITEM_CARRY_X_ROT = -0.35F;
    /** An arm holding a spear is lowered to the strike, pointing ahead (radians). */
    private static final float SPEAR_X_ROT = -1.2F;

    protected final ModelPart body;
    protected final ModelPart head;
    protected final ModelPart rightArm;
    protected final ModelPart leftArm;

    HighElfModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.rightArm = body.getChild("right_arm");
        this.leftArm = body.getChild("left_arm");
    }

    @Override
    public void setupAnim(S state) {
        super.setupAnim(state);
        head.yRot = state.yRot * Mth.DEG_TO_RAD;
        head.xRot = state.xRot * Mth.DEG_TO_RAD;
        rightArm.xRot = armXRot(state.rightArmPose);
        leftArm.xRot = armXRot(state.leftArmPose);
    }

    private static float armXRot(HumanoidModel.ArmPose pose) {
        return switch (pose) {
            case EMPTY -> 0.0F;
            case ITEM -> ITEM_CARRY_X_ROT;
            case SPEAR -> SPEAR_X_ROT;
        };
    }

    /** The arms hang from the body, so the hand is reached through it. */
    @Override
    public void translateToHand(S state, HumanoidArm arm, PoseStack poseStack) {
        body.translateAndRotate(poseStack);
        (arm == HumanoidArm.LEFT ? leftArm : rightArm).translateAndRotate(poseStack);
    }
}
