package com.soldelio.elves.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The high elf's layers, all on a 64x64 skin: one slender body shared by every variant, which
 * adds only its own pieces. The body turns about the hips and carries the head and arms, so a
 * forward lean of the body bows the whole upper elf while the legs stay put.
 */
public final class HighElfLayers {

    private static final int SKIN_SIZE = 64;

    private HighElfLayers() {}

    /** The bare elf: body, head with long ears, two slim arms, two legs. */
    public static MeshDefinition highElfMesh() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(16, 16).addBox(-4.0F, -12.0F, -2.0F, 8.0F, 12.0F, 4.0F),
                PartPose.offset(0.0F, 12.0F, 0.0F));
        PartDefinition head = body.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F),
                PartPose.offset(0.0F, -12.0F, 0.0F));
        // The ears sweep up and back from the sides of the head.
        head.addOrReplaceChild("ear_left",
                CubeListBuilder.create().texOffs(32, 0).addBox(0.0F, -1.0F, -0.5F, 4.0F, 2.0F, 1.0F),
                PartPose.offsetAndRotation(4.0F, -4.0F, 0.0F, -0.35F, 0.0F, -0.9F));
        head.addOrReplaceChild("ear_right",
                CubeListBuilder.create().texOffs(32, 4).addBox(-4.0F, -1.0F, -0.5F, 4.0F, 2.0F, 1.0F),
                PartPose.offsetAndRotation(-4.0F, -4.0F, 0.0F, -0.35F, 0.0F, 0.9F));
        body.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(40, 16).addBox(-2.0F, -2.0F, -1.5F, 3.0F, 12.0F, 3.0F),
                PartPose.offset(-5.0F, -10.0F, 0.0F));
        body.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(32, 48).addBox(-1.0F, -2.0F, -1.5F, 3.0F, 12.0F, 3.0F),
                PartPose.offset(5.0F, -10.0F, 0.0F));
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(0, 16).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.offset(-1.9F, 12.0F, 0.0F));
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(16, 48).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.offset(1.9F, 12.0F, 0.0F));
        return mesh;
    }

    /** The smith: the bare elf in a long leather apron. */
    public static LayerDefinition highElfSmith() {
        MeshDefinition mesh = highElfMesh();
        apron(body(mesh));
        return LayerDefinition.create(mesh, SKIN_SIZE, SKIN_SIZE);
    }

    /** The town elf: the bare elf with every piece of {@link HighElfGear#TOWN}, shown one at a time. */
    public static LayerDefinition highElfTown() {
        MeshDefinition mesh = highElfMesh();
        PartDefinition body = body(mesh);
        PartDefinition head = head(mesh);
        head.addOrReplaceChild("hat", CubeListBuilder.create()
                        .texOffs(0, 32).addBox(-6.0F, -8.5F, -6.0F, 12.0F, 1.0F, 12.0F)
                        .texOffs(0, 45).addBox(-4.0F, -11.0F, -4.0F, 8.0F, 3.0F, 8.0F),
                PartPose.ZERO);
        head.addOrReplaceChild("hood",
                CubeListBuilder.create().texOffs(28, 32).addBox(-4.5F, -8.5F, -4.5F, 9.0F, 9.0F, 9.0F),
                PartPose.ZERO);
        apron(body);
        body.addOrReplaceChild("pack",
                CubeListBuilder.create().texOffs(48, 0).addBox(-3.0F, -11.0F, 2.0F, 6.0F, 8.0F, 3.0F),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, SKIN_SIZE, SKIN_SIZE);
    }

    /** The guard: the bare elf under a domed helm with a nose guard. */
    public static LayerDefinition highElfGuard() {
        MeshDefinition mesh = highElfMesh();
        PartDefinition head = head(mesh);
        head.addOrReplaceChild("helm_dome",
                CubeListBuilder.create().texOffs(0, 44).addBox(-4.5F, -8.5F, -4.5F, 9.0F, 3.0F, 9.0F),
                PartPose.ZERO);
        head.addOrReplaceChild("helm_nose",
                CubeListBuilder.create().texOffs(40, 44).addBox(-1.0F, -6.0F, -5.0F, 2.0F, 5.0F, 2.0F),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, SKIN_SIZE, SKIN_SIZE);
    }

    private static void apron(PartDefinition body) {
        body.addOrReplaceChild("apron",
                CubeListBuilder.create().texOffs(40, 32).addBox(-4.0F, -8.0F, -2.5F, 8.0F, 11.0F, 1.0F),
                PartPose.ZERO);
    }

    private static PartDefinition body(MeshDefinition mesh) {
        return mesh.getRoot().getChild("body");
    }

    private static PartDefinition head(MeshDefinition mesh) {
        return body(mesh).getChild("head");
    }
}
