// Stand-in for Minecraft's NoiseGeneratorSettings: a noise world's height range, blocks, router and sea level.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;

public record NoiseGeneratorSettings(
    NoiseSettings noiseSettings,
    BlockState defaultBlock,
    BlockState defaultFluid,
    NoiseRouter noiseRouter,
    int seaLevel
) {
    /** Settings whose functions are all zero, for the random state of a generator that is not noise based. */
    public static NoiseGeneratorSettings dummy() {
        DensityFunction zero = DensityFunctions.constant(0.0F);
        return new NoiseGeneratorSettings(new NoiseSettings(-64, 384), Blocks.STONE.defaultBlockState(),
            Blocks.AIR.defaultBlockState(), new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero), 63);
    }
}
