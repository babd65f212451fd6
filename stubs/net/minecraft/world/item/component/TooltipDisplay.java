// Stand-in for Minecraft's net.minecraft.world.item.component.TooltipDisplay: only what the mod uses.
package net.minecraft.world.item.component;

/** Whether a stack's tooltip is shown at all. */
public record TooltipDisplay(boolean hideTooltip) {
    /** The tooltip is shown. */
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
