// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.LivingEntityRenderState: only what the mod uses.
package net.minecraft.client.renderer.entity.state;

/** The render state of a living entity: its body yaw and its head's turn from it. */
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    /** Head yaw relative to the body, in degrees. */
    public float yRot;
    /** Head pitch, in degrees. */
    public float xRot;
}
