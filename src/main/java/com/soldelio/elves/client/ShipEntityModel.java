/*
 * Describes the ship as one fixed layer of cubes with no posing of its own. The hull parts and the
 * mast hang from the root, and the sail hangs from the mast.
 */
package com.soldelio.elves.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * The sailing ship: a long open hull twelve blocks from stern to bow (+Z), a raised stern deck,
 * and one mast with its square sail.
 */
public class ShipEntityModel extends EntityModel<EntityRenderState> {

    public ShipEntityModel(ModelPart root) {
        super(root);
    }

    /**
     * Sizes are in model pixels, sixteen to a block. The keel's 192 along Z gives the twelve
     * blocks, from -96 at the stern to 96, and the bow box reaches 16 further.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Each hull part is offset to y 24 and built upward into negative Y, so all their bottoms
        // share one level.
        root.addOrReplaceChild("keel",
                CubeListBuilder.create().texOffs(0, 0).addBox(-40.0F, -4.0F, -96.0F, 80.0F, 4.0F, 192.0F),
                PartPose.offset(0.0F, 24.0F, 0.0F));
        // The sides sit just outside the keel's 80-wide span, at x -42 to -40 and 40 to 42, and
        // both use the same texture region.
        root.addOrReplaceChild("port",
                CubeListBuilder.create().texOffs(0, 200).addBox(-42.0F, -20.0F, -96.0F, 2.0F, 20.0F, 192.0F),
                PartPose.offset(0.0F, 24.0F, 0.0F));
        root.addOrReplaceChild("starboard",
                CubeListBuilder.create().texOffs(0, 200).addBox(40.0F, -20.0F, -96.0F, 2.0F, 20.0F, 192.0F),
                PartPose.offset(0.0F, 24.0F, 0.0F));
        root.addOrReplaceChild("bow",
                CubeListBuilder.create().texOffs(0, 420).addBox(-24.0F, -24.0F, 96.0F, 48.0F, 24.0F, 16.0F),
                PartPose.offset(0.0F, 24.0F, 0.0F));
        // Spans the last 32 pixels of the stern, from 20 to 32 above the base, so it rests on the
        // 20-high sides.
        root.addOrReplaceChild("stern_deck",
                CubeListBuilder.create().texOffs(130, 420).addBox(-40.0F, -32.0F, -96.0F, 80.0F, 12.0F, 32.0F),
                PartPose.offset(0.0F, 24.0F, 0.0F));
        // The mast is 160 pixels, or ten blocks, tall and stands one block toward the bow from the
        // centre.
        PartDefinition mast = root.addOrReplaceChild("mast",
                CubeListBuilder.create().texOffs(400, 0).addBox(-2.0F, -160.0F, -2.0F, 4.0F, 160.0F, 4.0F),
                PartPose.offset(0.0F, 20.0F, 16.0F));
        // The sail's z of 3 to 4 puts it just on the bow side of the mast, which spans -2 to 2.
        mast.addOrReplaceChild("sail",
                CubeListBuilder.create().texOffs(200, 200).addBox(-56.0F, -150.0F, 3.0F, 112.0F, 96.0F, 1.0F),
                PartPose.ZERO);
        // The 512-pixel sheet leaves room for the 192-pixel-long faces.
        return LayerDefinition.create(mesh, 512, 512);
    }
}
