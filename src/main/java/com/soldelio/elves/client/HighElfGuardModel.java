package com.soldelio.elves.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The helmed high elf guard. */
public class HighElfGuardModel extends HighElfModel<HighElfGuardRenderState> {

    public HighElfGuardModel(ModelPart root) {
        super(root);
    }

    /** The guard's layer, the same one its renderer bakes. */
    public static LayerDefinition createBodyLayer() {
        return HighElfLayers.highElfGuard();
    }
}
