// Stand-in for Minecraft's NoiseGeneratorSettings: a noise world's height range, blocks, router, surface rule and sea level.
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

/**
 * {@code caves}, where present, carves open space wherever it is positive (no stand-in world has
 * caves). spawnTarget, disableMobGeneration, useLegacyRandomSource and debugFunctions are carried
 * along for whoever copies settings; the stand-in's generation does not read them.
 */
public record NoiseGeneratorSettings(
    NoiseSettings noiseSettings,
    BlockState defaultBlock,
    BlockState defaultFluid,
    NoiseRouter noiseRouter,
    Holder<MaterialRule> materialRule,
    List<Climate.ParameterPoint> spawnTarget,
    int seaLevel,
    boolean disableMobGeneration,
    Optional<DensityFunction> caves,
    boolean useLegacyRandomSource,
    boolean debugFunctions
) {
    /** Settings of a world without caves and with nothing special. */
    public NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
            NoiseRouter noiseRouter, MaterialRule materialRule, int seaLevel) {
        this(noiseSettings, defaultBlock, defaultFluid, noiseRouter, Holder.direct(materialRule), List.of(), seaLevel,
            false, Optional.empty(), false, false);
    }

    /** Settings whose functions are all zero, for the random state of a generator that is not noise based. */
    public static NoiseGeneratorSettings dummy() {
        DensityFunction zero = DensityFunctions.constant(0.0F);
        return new NoiseGeneratorSettings(new NoiseSettings(-64, 384), Blocks.STONE.defaultBlockState(),
            Blocks.AIR.defaultBlockState(), new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero), MaterialRule.NONE, 63);
    }
}
