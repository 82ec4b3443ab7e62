// Stand-in for Minecraft's BiomeSource: picks the biome at a position from the climate there.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public abstract class BiomeSource {
    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);

    /** Every biome this source can give. */
    public abstract Set<Holder<Biome>> possibleBiomes();

    public BiomeResolver createResolver(Climate.Sampler sampler) {
        return (x, y, z) -> getNoiseBiome(x, y, z, sampler);
    }

    /** A resolver for one chunk's box of quart cells (from the minimum corner, sizes in quarts); the stand-in needs no per-chunk preparation. */
    public BiomeResolver createResolverForChunk(Climate.Sampler sampler, int quartX, int quartY, int quartZ,
            int sizeX, int sizeY, int sizeZ) {
        return createResolver(sampler);
    }

    /** A resolver over the random state's climate, sampled without caches. */
    public BiomeResolver createUncachedResolver(RandomState randomState) {
        return createResolver(randomState.createClimateSampler(SamplerContext.builder().build()));
    }
}
