// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel: only what the mod uses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** A two-armed, two-legged model over the parts {@code head}, {@code body}, {@code right_arm}, {@code left_arm}. */
public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;

    public HumanoidModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
    }

    /** How an arm is held. */
    public enum ArmPose {
        EMPTY,
        ITEM,
        SPEAR
    }
}
