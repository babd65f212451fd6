// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState: only what the mod uses.
package net.minecraft.client.renderer.entity.state;

/** What a renderer draws an entity from, copied out of the entity once a frame. */
public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    /** The entity's age in ticks, with the partial tick added. */
    public float ageInTicks;
}
