// Stand-in for Minecraft's net.minecraft.client.renderer.entity.HumanoidMobRenderer: only what the mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/** Draws a humanoid mob; its statics fill a humanoid render state. */
public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends MobRenderer<T, S, M> {

    protected HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    /** Copies the held items into {@code state}; an arm holding something gets the ITEM pose. */
    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick,
                                                  ItemModelResolver itemModelResolver) {
        state.mainArm = entity.getMainArm();
        state.rightHandItem = entity.getItemHeldByArm(HumanoidArm.RIGHT);
        state.leftHandItem = entity.getItemHeldByArm(HumanoidArm.LEFT);
        state.rightArmPose = state.rightHandItem.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        state.leftArmPose = state.leftHandItem.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    }

    /** Whether {@code stack}, held in {@code arm}, is held as a spear; the stand-in knows a spear by its item id. */
    public static boolean usesSpearPose(ItemStack stack, HumanoidArm arm, LivingEntity entity) {
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("_spear");
    }
}
