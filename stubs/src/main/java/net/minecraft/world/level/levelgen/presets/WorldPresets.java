// Stand-in for Minecraft's WorldPresets: the built-in registries (biomes, noises, density functions) and the generators of the three vanilla dimensions.
package net.minecraft.world.level.levelgen.presets;

import static net.minecraft.world.level.levelgen.densityfunction.DensityFunctions.add;
import static net.minecraft.world.level.levelgen.densityfunction.DensityFunctions.constant;
import static net.minecraft.world.level.levelgen.densityfunction.DensityFunctions.flatCache;
import static net.minecraft.world.level.levelgen.densityfunction.DensityFunctions.lerp;
import static net.minecraft.world.level.levelgen.densityfunction.DensityFunctions.max;
import static net.minecraft.world.level.levelgen.densityfunction.DensityFunctions.mul;
import static net.minecraft.world.level.levelgen.densityfunction.DensityFunctions.noise;
import static net.minecraft.world.level.levelgen.densityfunction.DensityFunctions.yClampedGradient;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.TheEndBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseRouterData;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * The overworld: ground at 64 + 60 * continentalness + 4 * surface noise (sea level 63), biomes by
 * continentalness, temperature and humidity. The nether: netherrack below a floor near 32 and above
 * a ceiling near 100, lava sea at 32. The End: the island field plus a 3D noise, cut off below
 * y 40 and above y 56, void beyond the islands.
 */
public final class WorldPresets {
    private static final MappedRegistry<NormalNoise.NoiseParameters> NOISES = new MappedRegistry<>(Registries.NOISE);
    private static final MappedRegistry<DensityFunction> DENSITY_FUNCTIONS = new MappedRegistry<>(Registries.DENSITY_FUNCTION);
    private static final MappedRegistry<Biome> BIOMES = new MappedRegistry<>(Registries.BIOME);
    /** The stand-in worlds have no structures. */
    private static final MappedRegistry<Structure> STRUCTURES = new MappedRegistry<>(Registries.STRUCTURE);
    public static final RegistryAccess REGISTRIES = RegistryAccess.of(NOISES, DENSITY_FUNCTIONS, BIOMES, STRUCTURES);

    /** Minus the block y. */
    private static final DensityFunction NEG_Y = yClampedGradient(-4064, 4064, 4064.0F, -4064.0F);
    private static final DensityFunction CONTINENTS = climate(Noises.CONTINENTALNESS);
    private static final DensityFunction SURFACE_LEVEL = flatCache(add(constant(64.0F), mul(constant(60.0F), CONTINENTS)));
    private static final float COLD = -0.45F;
    private static final float COAST = -0.02F;
    private static final float INLAND = 0.05F;
    private static final float ANY = 10.0F;
    /**
     * Badlands: red sand over terracotta down to y 0. Beaches and oceans: four blocks of sand over
     * eight of sandstone. Elsewhere grass (snow in snowy plains; dirt under water) over three of dirt.
     */
    private static final MaterialRule OVERWORLD_SURFACE = (biome, depth, y) -> {
        if (biome.is(BiomeTags.IS_BADLANDS)) {
            // Plain terracotta fills the badlands here, unlike Minecraft, whose badlands surface
            // rule lays bands of coloured terracotta.
            return depth == 0 ? Blocks.RED_SAND.defaultBlockState() : y >= 0 ? Blocks.TERRACOTTA.defaultBlockState() : null;
        }
        if (biome.is(BiomeTags.IS_BEACH) || biome.is(Biomes.OCEAN) || biome.is(Biomes.FROZEN_OCEAN) || biome.is(Biomes.DEEP_FROZEN_OCEAN)) {
            return depth < 4 ? Blocks.SAND.defaultBlockState() : depth < 12 ? Blocks.SANDSTONE.defaultBlockState() : null;
        }
        if (depth == 0) {
            return y < 62 ? Blocks.DIRT.defaultBlockState()
                : biome.is(Biomes.SNOWY_PLAINS) ? Blocks.SNOW_BLOCK.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
        }
        // No branch of this rule puts bedrock at the bottom of the world, unlike Minecraft, whose
        // overworld surface rule lays a bedrock floor.
        return depth < 4 ? Blocks.DIRT.defaultBlockState() : null;
    };

    static {
        registerNoise(Noises.TEMPERATURE, -11, 1.0, 1.0, 1.0);
        registerNoise(Noises.VEGETATION, -10, 1.0, 1.0, 1.0);
        registerNoise(Noises.CONTINENTALNESS, -10, 1.0, 1.0, 1.0, 0.5, 0.5);
        registerNoise(Noises.EROSION, -10, 1.0, 1.0);
        registerNoise(Noises.RIDGE, -8, 1.0, 1.0);
        registerNoise(Noises.SURFACE, -6, 1.0, 1.0, 1.0);
        registerNoise(Noises.ICEBERG_SURFACE, -6, 1.0, 1.0, 1.0);
        registerNoise(Noises.ICEBERG_PILLAR, -6, 1.0, 1.0, 1.0, 1.0);
        registerNoise(Noises.ICEBERG_PILLAR_ROOF, -3, 1.0);
        DENSITY_FUNCTIONS.register(NoiseRouterData.SLOPED_CHEESE, mul(constant(1.0F / 16.0F),
            add(add(SURFACE_LEVEL, mul(constant(4.0F), flatCache(noise(Noises.SURFACE, 1.0F, 0.0F)))), NEG_Y)));
        DENSITY_FUNCTIONS.register(NoiseRouterData.BASE_3D_NOISE_END, mul(constant(0.25F), noise(Noises.SURFACE, 0.5F, 0.25F)));
        registerBiome(Biomes.OCEAN, 0.5F, Biome.TemperatureModifier.NONE);
        registerBiome(Biomes.FROZEN_OCEAN, 0.0F, Biome.TemperatureModifier.FROZEN);
        registerBiome(Biomes.DEEP_FROZEN_OCEAN, 0.0F, Biome.TemperatureModifier.FROZEN);
        registerBiome(Biomes.BEACH, 0.8F, Biome.TemperatureModifier.NONE, BiomeTags.IS_BEACH);
        registerBiome(Biomes.PLAINS, 0.8F, Biome.TemperatureModifier.NONE);
        registerBiome(Biomes.FOREST, 0.7F, Biome.TemperatureModifier.NONE, BiomeTags.IS_FOREST);
        registerBiome(Biomes.SNOWY_PLAINS, 0.0F, Biome.TemperatureModifier.NONE);
        registerBiome(Biomes.BADLANDS, 2.0F, Biome.TemperatureModifier.NONE, BiomeTags.IS_BADLANDS);
        registerBiome(Biomes.NETHER_WASTES, 2.0F, Biome.TemperatureModifier.NONE);
        registerBiome(Biomes.THE_END, 0.5F, Biome.TemperatureModifier.NONE, BiomeTags.IS_END);
        registerBiome(Biomes.END_HIGHLANDS, 0.5F, Biome.TemperatureModifier.NONE, BiomeTags.IS_END);
        registerBiome(Biomes.SMALL_END_ISLANDS, 0.5F, Biome.TemperatureModifier.NONE, BiomeTags.IS_END);
    }

    private WorldPresets() {
    }

    private static void registerNoise(ResourceKey<NormalNoise.NoiseParameters> key, int firstOctave, double... amplitudes) {
        NOISES.register(key, new NormalNoise.NoiseParameters(firstOctave, amplitudes));
    }

    @SafeVarargs
    private static void registerBiome(ResourceKey<Biome> key, float temperature, Biome.TemperatureModifier modifier, TagKey<Biome>... tags) {
        BIOMES.register(key, new Biome(temperature, modifier), tags);
    }

    /** A flat climate noise, stretched to about [-1, 1]. */
    private static DensityFunction climate(ResourceKey<NormalNoise.NoiseParameters> key) {
        return flatCache(mul(constant(2.5F), noise(key, 1.0F, 0.0F)));
    }

    private static Map.Entry<Climate.ParameterPoint, Holder<Biome>> biome(ResourceKey<Biome> key, float minTemperature,
            float maxTemperature, float minHumidity, float maxHumidity, float minContinents, float maxContinents) {
        Climate.Parameter any = Climate.Parameter.span(-ANY, ANY);
        return Map.entry(new Climate.ParameterPoint(Climate.Parameter.span(minTemperature, maxTemperature),
            Climate.Parameter.span(minHumidity, maxHumidity), Climate.Parameter.span(minContinents, maxContinents),
            any, any, any), BIOMES.getOrThrow(key));
    }

    public static ChunkGenerator overworld() {
        // This router takes eight functions, where Minecraft's NoiseRouter takes fifteen, among
        // them the aquifer and ore-vein noises.
        NoiseRouter router = new NoiseRouter(
            new InterpolatedFunction(new DensityFunctions.HolderHolder(DENSITY_FUNCTIONS.getOrThrow(NoiseRouterData.SLOPED_CHEESE))),
            SURFACE_LEVEL, climate(Noises.TEMPERATURE), climate(Noises.VEGETATION), CONTINENTS,
            climate(Noises.EROSION), mul(constant(1.0F / 128.0F), add(SURFACE_LEVEL, NEG_Y)), climate(Noises.RIDGE));
        // The first range that fits wins, so deep frozen ocean comes before frozen ocean.
        Climate.ParameterList<Holder<Biome>> biomes = new Climate.ParameterList<>(List.of(
            biome(Biomes.DEEP_FROZEN_OCEAN, -ANY, COLD, -ANY, ANY, -ANY, COLD),
            biome(Biomes.FROZEN_OCEAN, -ANY, COLD, -ANY, ANY, -ANY, COAST),
            biome(Biomes.OCEAN, COLD, ANY, -ANY, ANY, -ANY, COAST),
            biome(Biomes.BEACH, -ANY, ANY, -ANY, ANY, COAST, INLAND),
            biome(Biomes.SNOWY_PLAINS, -ANY, COLD, -ANY, ANY, INLAND, ANY),
            biome(Biomes.BADLANDS, 0.55F, ANY, -ANY, 0.0F, INLAND, ANY),
            biome(Biomes.FOREST, COLD, ANY, 0.1F, ANY, INLAND, ANY),
            biome(Biomes.PLAINS, COLD, ANY, -ANY, 0.1F, INLAND, ANY)));
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-64, 384),
            Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router, OVERWORLD_SURFACE, 63);
        return new NoiseBasedChunkGenerator(new MultiNoiseBiomeSource(biomes), Holder.direct(settings));
    }

    public static ChunkGenerator nether() {
        DensityFunction floor = add(constant(32.0F), mul(constant(12.0F), flatCache(noise(Noises.SURFACE, 1.0F, 0.0F))));
        DensityFunction ceiling = add(constant(100.0F), mul(constant(12.0F), flatCache(noise(Noises.SURFACE, 0.5F, 0.0F))));
        DensityFunction finalDensity = mul(constant(1.0F / 8.0F),
            max(add(floor, NEG_Y), mul(constant(-1.0F), add(ceiling, NEG_Y))));
        DensityFunction zero = constant(0.0F);
        NoiseRouter router = new NoiseRouter(finalDensity, floor, zero, zero, zero, zero, zero, zero);
        // MaterialRule.NONE leaves the nether without the bedrock floor and roof, and without the
        // soul sand and gravel, that Minecraft's nether surface rule places.
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(0, 128),
            Blocks.NETHERRACK.defaultBlockState(), Blocks.LAVA.defaultBlockState(), router, MaterialRule.NONE, 32);
        // Every nether column gets nether wastes, unlike Minecraft, where a multi-noise biome
        // source picks among five nether biomes.
        return new NoiseBasedChunkGenerator(new FixedBiomeSource(BIOMES.getOrThrow(Biomes.NETHER_WASTES)), Holder.direct(settings));
    }

    public static ChunkGenerator end() {
        DensityFunction islands = flatCache(DensityFunctions.endIslands());
        DensityFunction density = add(islands,
            new DensityFunctions.HolderHolder(DENSITY_FUNCTIONS.getOrThrow(NoiseRouterData.BASE_3D_NOISE_END)));
        // Falls to -1.5 from y 40 down to y 8, and toward -23.4375 from y 56 over 256 blocks up.
        DensityFunction bottom = lerp(yClampedGradient(8, 40, 1.0F, 0.0F), density, constant(-1.5F));
        DensityFunction finalDensity = lerp(yClampedGradient(56, 312, 0.0F, 1.0F), bottom, constant(-23.4375F));
        DensityFunction zero = constant(0.0F);
        NoiseRouter router = new NoiseRouter(finalDensity, zero, zero, zero, zero, islands, zero, zero);
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(0, 128),
            Blocks.END_STONE.defaultBlockState(), Blocks.AIR.defaultBlockState(), router, MaterialRule.NONE, 0);
        // Three end biomes are given here, while Minecraft's TheEndBiomeSource uses five, adding
        // the midlands and the barrens.
        return new NoiseBasedChunkGenerator(new TheEndBiomeSource(BIOMES.getOrThrow(Biomes.THE_END),
            BIOMES.getOrThrow(Biomes.END_HIGHLANDS), BIOMES.getOrThrow(Biomes.SMALL_END_ISLANDS)), Holder.direct(settings));
    }
}
