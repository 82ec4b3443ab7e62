// Stand-in for Minecraft's Fluid: a kind of fluid, its source state and the block that holds it.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

public final class Fluid {
    private final Supplier<Block> block;
    private final FluidState defaultState;

    /** {@code block} is asked lazily, since blocks and fluids refer to each other. */
    public Fluid(Supplier<Block> block) {
        this.block = block;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    Block block() {
        return block.get();
    }
}
