// Stand-in for Minecraft's ChunkGenerator: a world's terrain, biome source, structures and features, step by step for each chunk.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.ints.IntAVLTreeSet;
import it.unimi.dsi.fastutil.ints.IntSortedSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.placement.FeaturePlacer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    /** How far (in chunks) a structure start may reach into other chunks. */
    private static final int STRUCTURE_REACH = 8;
    protected final BiomeSource biomeSource;
    private final Function<Holder<Biome>, BiomeGenerationSettings> generationSettingsGetter;
    /** The features of all possible biomes grouped by decoration step, worked out on first use. */
    private final Supplier<List<FeatureSorter.StepFeatureData>> featuresPerStep;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
        this.generationSettingsGetter = biome -> biome.value().getGenerationSettings();
        Supplier<List<FeatureSorter.StepFeatureData>> build = () -> FeatureSorter.buildFeaturesPerStep(
                List.copyOf(biomeSource.possibleBiomes()), biome -> generationSettingsGetter.apply(biome).features());
        this.featuresPerStep = new Supplier<>() {
            private List<FeatureSorter.StepFeatureData> built;

            @Override
            public synchronized List<FeatureSorter.StepFeatureData> get() {
                if (built == null) {
                    built = build.get();
                }
                return built;
            }
        };
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
        return generationSettingsGetter.apply(biome);
    }

    /** The generated blocks of one column, before surface rules and features. */
    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState);

    /** Starts in this chunk every structure of the sets whose placement picks it. */
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
            StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager templates, ResourceKey<Level> dimension) {
        ChunkPos pos = chunk.getPos();
        for (Holder<StructureSet> set : structureState.possibleStructureSets()) {
            if (set.value().placement().isStructureChunk(structureState, pos.x(), pos.z())) {
                // Every structure of a chosen set is tried, and each valid start is kept;
                // Minecraft tries only one per set, picking among several by weight until one
                // gives a valid start.
                for (Structure structure : set.value().structures()) {
                    StructureStart start = structure.generate(this, structureState.randomState(), pos, chunk.getHeightAccessorForGeneration());
                    if (start.isValid()) {
                        chunk.setStartForStructure(structure, start);
                    }
                }
            }
        }
    }

    /** Records in this chunk the starts, in the region's chunks, whose boxes reach into it. */
    public void createReferences(WorldGenRegion region, StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        for (int z = pos.z() - STRUCTURE_REACH; z <= pos.z() + STRUCTURE_REACH; z++) {
            for (int x = pos.x() - STRUCTURE_REACH; x <= pos.x() + STRUCTURE_REACH; x++) {
                if (region.hasChunk(x, z)) {
                    long origin = ChunkPos.pack(x, z);
                    region.getChunk(x, z).getAllStarts().forEach((structure, start) -> {
                        if (start.getBoundingBox().intersects(pos.getMinBlockX(), pos.getMinBlockZ(), pos.getMinBlockX() + 15, pos.getMinBlockZ() + 15)) {
                            chunk.addReferenceForStructure(structure, origin);
                        }
                    });
                }
            }
        }
    }

    /** Fills the chunk's biomes from the biome source over the random state's climate. */
    public void createBiomes(RandomState randomState, Blender blender, StructureManager structureManager, ChunkAccess chunk) {
        // Runs at once on the calling thread; Minecraft's createBiomes returns a CompletableFuture
        // for the filled chunk.
        chunk.fillBiomesFromNoise(biomeSource.createResolver(randomState.createClimateSampler(SamplerContext.builder().enableCaches().build())));
    }

    /** Fills the chunk's terrain blocks. */
    public abstract void fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk);

    /** Lays the surface on the filled terrain. */
    public abstract void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk);

    /**
     * Places, step by step, the structure pieces and then the features of the chunk's biomes, each
     * seeded by the world seed, the chunk and its index within the step.
     */
    public void applyBiomeDecoration(WorldGenRegion region, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.getPos();
        BlockPos origin = SectionPos.of(pos, region.getMinSectionY()).origin();
        BoundingBox writable = new BoundingBox(origin.getX(), region.getMinY(), origin.getZ(),
                origin.getX() + 15, region.getMaxY(), origin.getZ() + 15);
        WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
        long decorationSeed = random.setDecorationSeed(region.getSeed(), origin.getX(), origin.getZ());
        Set<Holder<Biome>> biomes = new HashSet<>();
        // Only this chunk's biomes are gathered; Minecraft also gathers the biomes of the eight
        // neighbouring chunks and keeps only those the biome source can give.
        chunk.collectBiomesInPalette(biomes);
        List<Structure> structures = region.registryAccess().<Structure>lookupOrThrow(Registries.STRUCTURE).stream().toList();
        List<FeatureSorter.StepFeatureData> features = featuresPerStep.get();
        FeaturePlacer placer = new FeaturePlacer(region, this);
        GenerationStep.Decoration[] steps = GenerationStep.Decoration.values();
        for (int step = 0; step < Math.max(steps.length, features.size()); step++) {
            int index = 0;
            // Structure pieces are placed whatever the world's settings; Minecraft skips this loop
            // when StructureManager.shouldGenerateStructures() is false.
            for (Structure structure : structures) {
                if (step < steps.length && structure.step() == steps[step]) {
                    random.setFeatureSeed(decorationSeed, index++, step);
                    for (StructureStart start : structureManager.startsForStructure(pos.x(), pos.z(), structure)) {
                        start.placeInChunk(region, structureManager, this, random, writable, pos);
                    }
                }
            }
            if (step < features.size()) {
                FeatureSorter.StepFeatureData stepData = features.get(step);
                IntSortedSet indices = new IntAVLTreeSet();
                for (Holder<Biome> biome : biomes) {
                    var lists = getBiomeGenerationSettings(biome).features();
                    if (step < lists.size()) {
                        lists.get(step).forEach(feature -> indices.add(stepData.indexMapping().applyAsInt(feature.value())));
                    }
                }
                // An exception from a placement propagates as it is; Minecraft wraps a failing
                // feature placement in a crash report and throws a ReportedException.
                for (int featureIndex : indices) {
                    random.setFeatureSeed(decorationSeed, featureIndex, step);
                    placer.placeWithBiomeCheck(stepData.features().get(featureIndex), random, origin);
                }
            }
        }
    }
}
