// Stand-in for Minecraft's FlatLevelSource: the same layers of blocks in every column, from the bottom of the world up, under one biome.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class FlatLevelSource extends ChunkGenerator {
    private final List<BlockState> layers;

    public FlatLevelSource(List<BlockState> layers, Holder<Biome> biome) {
        super(new FixedBiomeSource(biome));
        this.layers = List.copyOf(layers);
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState) {
        BlockState[] states = new BlockState[height.getHeight()];
        for (int i = 0; i < states.length; i++) {
            states[i] = i < layers.size() ? layers.get(i) : Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(height.getMinY(), states);
    }
}
