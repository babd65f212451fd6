// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: only what the mod uses.
package net.minecraft.world.item;

/** Whether tooltips show their advanced (debug) lines. */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
