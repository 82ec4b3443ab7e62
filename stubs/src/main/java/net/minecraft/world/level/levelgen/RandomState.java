// Stand-in for Minecraft's RandomState: a world seed applied to the noises and density functions of its settings.
package net.minecraft.world.level.levelgen;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

public final class RandomState {
    private final NoiseRouter router;
    private final Registry<NormalNoise.NoiseParameters> noiseParameters;
    private final long seed;
    private final Map<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise> noises = new ConcurrentHashMap<>();
    private final Map<DensityFunction, DensitySampler> samplers = Collections.synchronizedMap(new IdentityHashMap<>());
    private final SimplexNoise islands;
    private final ConcurrentLinkedQueue<DensityBufferPool> pools = new ConcurrentLinkedQueue<>();
    /** Replaces every function that needs the seed by its seeded copy. */
    private final DfRewriteRule binder = new DfRewriteRule() {
        @Override
        public DensityFunction rewrite(DensityFunction function) {
            if (function instanceof DensityFunctions.Noise noise) {
                return noise.bind(getOrCreateNoise(noise.key()));
            }
            if (function instanceof DensityFunctions.EndIslands) {
                return new DensityFunctions.EndIslands(islands);
            }
            return function.rewriteChildren(this);
        }
    };

    private RandomState(NoiseGeneratorSettings settings, Registry<NormalNoise.NoiseParameters> noiseParameters, long seed) {
        this.router = settings.noiseRouter();
        this.noiseParameters = noiseParameters;
        this.seed = seed;
        // The island noise skips 17292 draws of a random seeded with the world seed.
        LegacyRandomSource random = new LegacyRandomSource(seed);
        random.consumeCount(17292);
        this.islands = new SimplexNoise(random, true);
    }

    public static RandomState create(NoiseGeneratorSettings settings, Registry<NormalNoise.NoiseParameters> noises, long seed) {
        return new RandomState(settings, noises, seed);
    }

    /** The noise registered under the key, seeded from the world seed and the key's name. */
    public NormalNoise getOrCreateNoise(ResourceKey<NormalNoise.NoiseParameters> key) {
        return noises.computeIfAbsent(key, k -> NormalNoise.create(
            new LegacyRandomSource(seed ^ k.identifier().toString().hashCode() * 0x9E3779B97F4A7C15L),
            noiseParameters.getOrThrow(k).value()));
    }

    public DensitySampler getSampler(DensityFunction function) {
        return samplers.computeIfAbsent(function, f -> new DensitySampler(binder.rewrite(f)));
    }

    /** A pool of density buffers for one thread's use, until released. */
    public DensityBufferPool acquireDensityBufferPool() {
        DensityBufferPool pool = pools.poll();
        return pool != null ? pool : new DensityBufferPool();
    }

    public void releaseDensityBufferPool(DensityBufferPool pool) {
        pools.add(pool);
    }

    /** The router's climate functions in Climate.target order, sampled in the given context. */
    public Climate.Sampler createClimateSampler(SamplerContext context) {
        return new Climate.Sampler(getSampler(router.temperature()).bind(context),
            getSampler(router.vegetation()).bind(context), getSampler(router.continents()).bind(context),
            getSampler(router.erosion()).bind(context), getSampler(router.depth()).bind(context),
            getSampler(router.ridges()).bind(context));
    }
}
