// Stand-in for Minecraft's Aquifer: what fills the open space of the terrain; here one fluid level per world.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    /** The fluid around a position. */
    @FunctionalInterface
    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    /** {@code fluidType} fills open space below {@code fluidLevel}; above it is air. */
    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState();
        }
    }
}
