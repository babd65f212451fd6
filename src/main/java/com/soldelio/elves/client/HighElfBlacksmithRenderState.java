package com.soldelio.elves.client;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;

/**
 * Carries per-frame smithing lean values from the entity to the renderer.
 */
public class HighElfBlacksmithRenderState extends HumanoidRenderState {
    /**
     * This default skin is used until the renderer fills it in for each frame.
     */
    public Identifier texture = HighElfBlacksmithRenderer.WEAPONSMITH_TEXTURE;

    /**
     * This is the forward lean in degrees, and it stays 0 unless bowing, working or in stance.
     */
    public float inclineDeg;

    /** Profession gear key. */
    public String gearKey = "";
}
