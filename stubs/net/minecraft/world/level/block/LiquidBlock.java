// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock: only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** A still fluid source block (fluids do not flow in the stand-in). */
public class LiquidBlock extends Block {
    private final Fluid fluid;

    /** A block of {@code fluid}. */
    public LiquidBlock(Fluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return fluid.defaultFluidState();
    }
}
