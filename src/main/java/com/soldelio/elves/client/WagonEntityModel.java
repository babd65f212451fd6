/*
 * Builds the wagon's one mesh in model pixels, 16 to a block with y growing down and the ground at
 * y=24: a bed, a canopy, four wheels, a shaft and a horse whose head and legs hang from the horse
 * part. The constructor only wraps the baked root.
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
 * The covered wagon: a bed on four wheels under a canvas canopy, and the horse that draws it,
 * ahead of the shaft (+Z).
 */
public class WagonEntityModel extends EntityModel<EntityRenderState> {

    public WagonEntityModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Box -2..2 at offset 14 puts the bed between y=12 and y=16, 32 wide and 48 long (z
        // -24..24).
        root.addOrReplaceChild("bed",
                CubeListBuilder.create().texOffs(0, 0).addBox(-16.0F, -2.0F, -24.0F, 32.0F, 4.0F, 48.0F),
                PartPose.offset(0.0F, 14.0F, 0.0F));
        // Box -14..0 at offset 12 spans y=-2..12, so the canopy's floor meets the bed's top at 12.
        root.addOrReplaceChild("canopy",
                CubeListBuilder.create().texOffs(0, 56).addBox(-15.0F, -14.0F, -20.0F, 30.0F, 14.0F, 40.0F),
                PartPose.offset(0.0F, 12.0F, 0.0F));
        // Wheels of radius 6 standing on the ground (y=24), one at each corner of the bed.
        for (int side = -1; side <= 1; side += 2) {
            for (int end = -1; end <= 1; end += 2) {
                // Side -1 is right and end -1 is back; x=±17 puts each 2-wide wheel at 16..18,
                // just outside the bed, and box -6..6 at y=18 reaches down to the ground at 24.
                root.addOrReplaceChild("wheel_" + (side < 0 ? "right" : "left") + (end < 0 ? "_back" : "_front"),
                        CubeListBuilder.create().texOffs(160, 0).addBox(-1.0F, -6.0F, -6.0F, 2.0F, 12.0F, 12.0F),
                        PartPose.offset(17.0F * side, 18.0F, 16.0F * end));
            }
        }
        // Starts at z=24, the bed's front edge, and runs 20 forward to z=44.
        root.addOrReplaceChild("shaft",
                CubeListBuilder.create().texOffs(160, 30).addBox(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 20.0F),
                PartPose.offset(0.0F, 15.0F, 24.0F));
        // The body spans z=45..67 and y=6..16, its rear one pixel ahead of the shaft's end.
        PartDefinition horse = root.addOrReplaceChild("horse",
                CubeListBuilder.create().texOffs(0, 120).addBox(-5.0F, -5.0F, -11.0F, 10.0F, 10.0F, 22.0F),
                PartPose.offset(0.0F, 11.0F, 56.0F));
        // Offsets are relative to the horse: the neck rises from the body's front, tilted 0.5
        // radians about X, with the muzzle box running forward from it.
        horse.addOrReplaceChild("horse_head",
                CubeListBuilder.create().texOffs(70, 120).addBox(-2.5F, -12.0F, -3.0F, 5.0F, 12.0F, 6.0F)
                        .texOffs(100, 120).addBox(-2.5F, -12.0F, 3.0F, 5.0F, 5.0F, 7.0F),
                PartPose.offsetAndRotation(0.0F, -3.0F, 10.0F, 0.5F, 0.0F, 0.0F));
        for (int side = -1; side <= 1; side += 2) {
            for (int end = -1; end <= 1; end += 2) {
                // A leg's top sits at 11+5=16, the belly line, and its 8-pixel length ends on the
                // ground at 24.
                horse.addOrReplaceChild("horse_leg_" + (side < 0 ? "right" : "left") + (end < 0 ? "_hind" : "_fore"),
                        CubeListBuilder.create().texOffs(0, 160).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 8.0F, 3.0F),
                        PartPose.offset(3.0F * side, 5.0F, 8.0F * end));
            }
        }
        return LayerDefinition.create(mesh, 256, 256);
    }
}
