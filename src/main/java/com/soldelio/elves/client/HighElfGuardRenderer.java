/*
 * Draws HighElfGuard entities as humanoids. Per frame, extractRenderState copies the generic mob
 * and humanoid state, then replaces both arm poses with either a spear pose or an empty pose and
 * sets the single guard texture. getTextureLocation then reads that texture back from the state.
 */
package com.soldelio.elves.client;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.entity.HighElfGuard;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

/**
 * This renders guards with a model baked from HighElfLayers, and every guard uses the same skin.
 */
public class HighElfGuardRenderer extends MobRenderer<HighElfGuard, HighElfGuardRenderState, HighElfGuardModel> {

    /**
     * JrhElvesClient registers this layer, but the constructor below bakes its model elsewhere.
     */
    public static final ModelLayerLocation GUARD_LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath(JrhElves.MOD_ID, "high_elf_guard"), "main");
    public static final Identifier GUARD_TEXTURE =
            Identifier.fromNamespaceAndPath(JrhElves.MOD_ID, "textures/entity/high_elf_guard.png");

    /**
     * Taken from the context and passed to the humanoid extraction step, which resolves held-item
     * models.
     */
    private final ItemModelResolver itemModelResolver;

    public HighElfGuardRenderer(EntityRendererProvider.Context ctx) {
        // The model comes from HighElfLayers.highElfGuard(), not from ctx.bakeLayer(GUARD_LAYER).
        super(ctx, new HighElfGuardModel(HighElfLayers.highElfGuard().bakeRoot()), 0.5f);
        this.itemModelResolver = ctx.getItemModelResolver();
        // Draws the items the guard holds in each hand.
        this.addLayer(new ItemInHandLayer<>(this));
    }

    @Override
    public HighElfGuardRenderState createRenderState() {
        return new HighElfGuardRenderState();
    }

    @Override
    public void extractRenderState(HighElfGuard entity, HighElfGuardRenderState state,
                                   float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTick, itemModelResolver);
        // The humanoid extraction above also sets arm poses; these two assignments overwrite them.
        // Each arm uses SPEAR when usesSpearPose accepts the item in that arm, and EMPTY
        // otherwise, so no other arm pose ever reaches the model.
        state.rightArmPose = HumanoidMobRenderer
                .usesSpearPose(entity.getItemHeldByArm(HumanoidArm.RIGHT),
                        HumanoidArm.RIGHT, entity)
                ? HumanoidModel.ArmPose.SPEAR
                : HumanoidModel.ArmPose.EMPTY;
        state.leftArmPose = HumanoidMobRenderer
                .usesSpearPose(entity.getItemHeldByArm(HumanoidArm.LEFT),
                        HumanoidArm.LEFT, entity)
                ? HumanoidModel.ArmPose.SPEAR
                : HumanoidModel.ArmPose.EMPTY;
        // Assigned on every extraction, so all guards share one skin whatever their state.
        state.texture = GUARD_TEXTURE;
    }

    @Override
    public Identifier getTextureLocation(HighElfGuardRenderState state) {
        return state.texture;
    }
}
