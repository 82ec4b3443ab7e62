// Stand-in for Minecraft's ChunkGenerator: a world's terrain and biome source.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The generated blocks of one column, before surface rules and features. */
    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState);
}
