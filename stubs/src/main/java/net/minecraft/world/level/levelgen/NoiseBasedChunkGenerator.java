// Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain where the final density is positive, fluid below the sea level.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    /** Outside the noise settings' range the column is air. */
    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState) {
        NoiseGeneratorSettings settings = this.settings.value();
        DensitySampler density = randomState.getSampler(settings.noiseRouter().finalDensity());
        SamplerContext context = SamplerContext.builder().enableCaches().build();
        int noiseMinY = settings.noiseSettings().minY();
        int noiseMaxY = noiseMinY + settings.noiseSettings().height() - 1;
        BlockState[] states = new BlockState[height.getHeight()];
        for (int i = 0; i < states.length; i++) {
            int y = height.getMinY() + i;
            if (y < noiseMinY || y > noiseMaxY) {
                states[i] = Blocks.AIR.defaultBlockState();
            } else if (density.sampleValue(context, x, y, z) > 0.0F) {
                states[i] = settings.defaultBlock();
            } else {
                states[i] = y < settings.seaLevel() ? settings.defaultFluid() : Blocks.AIR.defaultBlockState();
            }
        }
        return new NoiseColumn(height.getMinY(), states);
    }
}
