// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.ArmedEntityRenderState: only what the mod uses.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** The render state of an entity that holds items; the stand-in keeps the held stacks themselves. */
public class ArmedEntityRenderState extends LivingEntityRenderState {
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public ItemStack rightHandItem = ItemStack.EMPTY;
    public ItemStack leftHandItem = ItemStack.EMPTY;
}
