package com.soldelio.elves.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.soldelio.elves.JrhElves;
import com.soldelio.elves.vehicle.WagonEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

/** Draws the {@link WagonEntity}, horse and all, with its one model and skin. */
public class WagonEntityRenderer extends EntityRenderer<WagonEntity, EntityRenderState> {

    public static final ModelLayerLocation WAGON_LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath(JrhElves.MOD_ID, "wagon"), "main");
    public static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath(JrhElves.MOD_ID, "textures/entity/wagon.png");

    private final WagonEntityModel model;

    public WagonEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new WagonEntityModel(ctx.bakeLayer(WAGON_LAYER));
        this.shadowRadius = 1.5F;
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }

    @Override
    public void submit(EntityRenderState state, PoseStack poses, SubmitNodeCollector nodes,
                       CameraRenderState camera) {
        model.setupAnim(state);
        nodes.submitModel(model, state, poses, TEXTURE);
        super.submit(state, poses, nodes, camera);
    }
}
