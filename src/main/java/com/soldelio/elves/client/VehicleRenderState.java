package com.soldelio.elves.client;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** What the ship and the wagon are drawn from: the entity's state and its heading. */
public class VehicleRenderState extends EntityRenderState {
    /** The heading in degrees, 0 toward +Z (south), at the frame's partial tick. */
    public float yRot;
}
