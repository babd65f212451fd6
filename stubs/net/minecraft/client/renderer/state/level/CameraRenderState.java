// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState: only what the mod uses.
package net.minecraft.client.renderer.state.level;

/** The camera of the frame being drawn; the stand-in draws nothing, so it carries nothing. */
public class CameraRenderState {
}
