// Stand-in for Minecraft's FluidState: the fluid in a block, and the block that fluid makes on its own.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    /** The fluid's own block (air for no fluid). */
    public BlockState createLegacyBlock() {
        return fluid.block().defaultBlockState();
    }
}
