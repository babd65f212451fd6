/*
 * Humanoid render state for the high elf guard, adding a texture and a synced activity value.
 */
package com.soldelio.elves.client;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;

public class HighElfGuardRenderState extends HumanoidRenderState {
    /**
     * Starts as the renderer's guard texture until something assigns another.
     */
    public Identifier texture = HighElfGuardRenderer.GUARD_TEXTURE;
    public int syncedActivity;
}
