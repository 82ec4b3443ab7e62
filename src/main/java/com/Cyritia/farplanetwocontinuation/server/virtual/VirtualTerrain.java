/*
 * Generates chunks for columns that have no saved data, running a reduced form of the level's
 * noise generator in three stages per chunk: biomes, terrain with structure references, and then
 * decoration. generate() lays out the requested rectangle plus a three-chunk margin and estimates
 * a vertical band for each column from the surface-level density function. It then restores cached
 * terrain or fills biomes inside that band, and attaches structure starts to every chunk. Terrain
 * is built for the inner rings and decoration for the innermost ones, and each stage reads chunks
 * the previous stage finished. Area hands neighbouring chunks to VirtualRegion through memoized
 * holders. Two size-bounded least-recently-used maps, each locked on itself, share structure
 * starts and terrain section copies across calls.
 */
package com.Cyritia.farplanetwocontinuation.server.virtual;

import com.Cyritia.farplanetwocontinuation.WorkThrottle;
import com.Cyritia.farplanetwocontinuation.mixin.common.ChunkGeneratorAccess;
import com.Cyritia.farplanetwocontinuation.mixin.common.NoiseBasedChunkGeneratorAccess;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.feature.FossilFeature;
import net.minecraft.world.level.levelgen.feature.GeodeFeature;
import net.minecraft.world.level.levelgen.feature.LargeDripstoneFeature;
import net.minecraft.world.level.levelgen.feature.MultifaceGrowthFeature;
import net.minecraft.world.level.levelgen.feature.SculkPatchFeature;
import net.minecraft.world.level.levelgen.feature.UnderwaterMagmaFeature;
import net.minecraft.world.level.levelgen.placement.FeaturePlacer;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Builds terrain for columns that have no stored chunk data.
 *
 * <p>Chunks are generated step by step: biomes, terrain with structure
 * references, then the decorations that belong in the chunks.
 */
public final class VirtualTerrain {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final int REGION = 16;

    /**
     * One chunk ring for biomes, one ring for terrain, and one ring for decoration.
     */
    private static final int MARGIN = 3;

    /**
     * Distance in chunks searched for structure starts that may cover a chunk.
     */
    private static final int STRUCTURE_RANGE = 8;

    /**
     * Maximum number of cached chunk structure answers.
     */
    private static final int START_CACHE_SIZE = 32768;

    /**
     * Blocks below the least surface estimate reached by one column.
     */
    private static final int BAND_BELOW = 24;

    public static final int SURFACE_RULE_DEPTH = 8;

    public static final int BADLANDS_SURFACE_RULE_DEPTH = 40;

    /**
     * Features never placed in virtual chunks.
     */
    private static final Set<Class<?>> HIDDEN_FEATURES = Set.of(
            MultifaceGrowthFeature.class,
            GeodeFeature.class,
            LargeDripstoneFeature.class,
            SculkPatchFeature.class,
            FossilFeature.class,
            UnderwaterMagmaFeature.class);

    /**
     * Set while this class builds a surface on the current thread.
     */
    private static final ThreadLocal<Boolean> BUILDING_SURFACE = ThreadLocal.withInitial(() -> false);

    /**
     * Generated space above the highest surface estimate in a column.
     */
    private static final int BAND_ABOVE = 80;

    /**
     * Noise is filled up to this many blocks below the band top.
     */
    private static final int NOISE_BELOW_BAND_TOP = 32;

    /**
     * Maximum number of cached terrain columns.
     */
    private static final int TERRAIN_CACHE_SIZE = 800;

    /**
     * Heightmaps primed for chunks restored from cached sections.
     */
    private static final EnumSet<Heightmap.Types> RESTORED_HEIGHTMAPS = EnumSet.of(
            Heightmap.Types.WORLD_SURFACE_WG,
            Heightmap.Types.OCEAN_FLOOR_WG,
            Heightmap.Types.MOTION_BLOCKING,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Heightmap.Types.OCEAN_FLOOR,
            Heightmap.Types.WORLD_SURFACE);

    /**
     * Decoration steps placed in virtual chunks.
     */
    private static final Set<GenerationStep.Decoration> VISIBLE_STEPS = EnumSet.of(
            GenerationStep.Decoration.RAW_GENERATION,
            GenerationStep.Decoration.LAKES,
            GenerationStep.Decoration.LOCAL_MODIFICATIONS,
            GenerationStep.Decoration.SURFACE_STRUCTURES,
            GenerationStep.Decoration.VEGETAL_DECORATION,
            GenerationStep.Decoration.TOP_LAYER_MODIFICATION);

    private final ServerLevel level;
    private final NoiseBasedChunkGenerator generator;
    private final NoiseGeneratorSettings settings;
    /**
     * Taken from the level's chunk source, so noise, climate and surface estimates use the same
     * random state as the level's own generation.
     */
    private final RandomState randomState;
    private final ChunkGeneratorStructureState structureState;
    private final StructureTemplateManager templates;
    /**
     * World option read once; when false, startsAt returns an empty map and decorate places no
     * structures.
     */
    private final boolean structures;

    /**
     * Simple height question used only to choose generated bands.
     */
    private final DensitySampler surfaceEstimate;

    /**
     * The generator settings with the optional entry left empty.
     */
    private final NoiseGeneratorSettings surfaceSettings;

    /**
     * Fluid picker shared by all noise chunks.
     */
    private final Aquifer.FluidPicker fluidPicker;

    /**
     * Pyramid steps whose direct dependency counts set the radius of the VirtualRegion built for
     * terrain and for decoration.
     */
    private final ChunkStep terrainStep;
    private final ChunkStep featureStep;

    /**
     * Structures grouped by the stage that starts them.
     */
    private final Map<Integer, List<Structure>> structuresByStep = new LinkedHashMap<>();

    /**
     * Cached structure starts per chunk, least recently used dropped first.
     */
    private final Map<Long, Map<Structure, StructureStart>> starts = new LinkedHashMap<>(4096, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Map<Structure, StructureStart>> eldest) {
            // With access order on, every get moves an entry to the young end, so once the 32769th
            // distinct chunk is stored the one untouched longest is removed.
            return size() > START_CACHE_SIZE;
        }
    };

    /**
     * Copies of built terrain sections per chunk, least recently used dropped first.
     */
    private final Map<Long, LevelChunkSection[]> terrainCache =
            new LinkedHashMap<>(1024, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, LevelChunkSection[]> eldest) {
                    // Same eviction rule as the start cache, bounded at 800 chunks, so a chunk
                    // needs a full terrain rebuild only after it has aged out.
                    return size() > TERRAIN_CACHE_SIZE;
                }
            };

    /**
     * Reads generator settings, random state, structure state, templates and the structure option
     * once, and groups every registered structure by decoration step.
     */
    private VirtualTerrain(ServerLevel level, NoiseBasedChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.settings = generator.generatorSettings().value();
        this.randomState = level.getChunkSource().randomState();
        // The band estimate samples the noise router's chunk surface level function, not the full
        // final density, which keeps surfaceBands cheap.
        this.surfaceEstimate = randomState.getSampler(settings.noiseRouter().chunkSurfaceLevel());

        // Every field is copied from the real settings except the Optional one, which is passed
        // empty; only the NoiseChunks built here use this copy, while sea level, noise settings
        // and the material rule still come from the full settings.
        this.surfaceSettings = new NoiseGeneratorSettings(
                settings.noiseSettings(), settings.defaultBlock(), settings.defaultFluid(),
                settings.noiseRouter(), settings.materialRule(),
                settings.spawnTarget(), settings.seaLevel(),
                settings.disableMobGeneration(), Optional.empty(),
                settings.useLegacyRandomSource(), settings.debugFunctions());

        // Resolved once through the accessor's supplier and reused for every NoiseChunk this
        // instance builds.
        this.fluidPicker = ((NoiseBasedChunkGeneratorAccess) generator).farplane$globalFluidPicker().get();

        this.structureState = level.getChunkSource().getGeneratorState();
        this.templates = level.getServer().getStructureTemplateManager();
        this.structures = level.getServer().getWorldGenSettings().options().generateStructures();

        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // Keys are the ordinals of each structure's step, and lists keep registry stream order;
        // decorate relies on that order, because a structure's position in its list becomes its
        // feature seed index.
        registry.stream().forEach(structure ->
                structuresByStep.computeIfAbsent(structure.step().ordinal(), step -> new ArrayList<>()).add(structure));
        this.terrainStep = ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.TERRAIN);
        this.featureStep = ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.FEATURES);
    }

    /**
     * @return true while this thread builds the surface of a virtual chunk
     */
    public static boolean isBuildingSurface() {
        return BUILDING_SURFACE.get();
    }

    /**
     * @return the builder, or null if this level does not use noise generation
     */
    public static @Nullable VirtualTerrain create(ServerLevel level) {
        // Only noise-based generators are supported; any other generator yields null, so callers
        // must check before generating.
        return level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator
                ? new VirtualTerrain(level, generator) : null;
    }

    /**
     * Generates a rectangle of chunks, with a margin of supporting chunks around it.
     *
     * @return the requested chunks, indexed {@code x + z * width}
     */
    public ProtoChunk[] generate(int minX, int minZ, int width, int depth) {
        // The rectangle grows by MARGIN on every side; for width 4 and depth 2 the area is 10 by 8
        // chunks, starting three chunks west and north of minX and minZ.
        int sizeX = width + 2 * MARGIN;
        int sizeZ = depth + 2 * MARGIN;
        int minChunkX = minX - MARGIN;
        int minChunkZ = minZ - MARGIN;
        ProtoChunk[] area = new ProtoChunk[sizeX * sizeZ];

        // Estimate a vertical band per column, then restore cached terrain or fill biomes within it.
        int[] bands = surfaceBands(minChunkX, minChunkZ, sizeX, sizeZ);
        for (int chunkZ = 0; chunkZ < sizeZ; chunkZ++) {
            for (int chunkX = 0; chunkX < sizeX; chunkX++) {
                int index = chunkX + chunkZ * sizeX;
                ChunkPos position = new ChunkPos(minChunkX + chunkX, minChunkZ + chunkZ);
                // A restored chunk is already at terrain status with its own section copies; only
                // cache misses get a new chunk with biomes filled inside their band.
                ProtoChunk chunk = restoreTerrain(position);
                if (chunk == null) {
                    chunk = newChunk(position);
                    fillBiomes(chunk, bands[index * 2], bands[index * 2 + 1]);
                    chunk.setPersistedStatus(ChunkStatus.BIOMES);
                }
                // Structure starts are not part of the terrain cache.
                chunk.setAllStarts(startsAt(position.x(), position.z()));
                area[index] = chunk;
            }
        }

        // The Area is built only after every slot of the array holds a chunk, so regions can reach
        // any neighbour inside it.
        Area chunks = new Area(this, minChunkX, minChunkZ, sizeX, sizeZ, area);

        // The outer ring only holds biomes; terrain is built one ring inside, decoration two rings inside.
        for (int chunkZ = 1; chunkZ < sizeZ - 1; chunkZ++) {
            for (int chunkX = 1; chunkX < sizeX - 1; chunkX++) {
                int index = chunkX + chunkZ * sizeX;
                ProtoChunk chunk = area[index];
                WorkThrottle.yieldToFrames();
                // References run for restored chunks too, because the terrain cache holds only
                // block sections and the chunk carries no references yet.
                addReferences(chunk);
                // Restored chunks already carry terrain status and skip building; freshly built
                // ones are copied into the cache at once, before decoration changes them.
                if (!chunk.getPersistedStatus().isOrAfter(ChunkStatus.TERRAIN)) {
                    buildTerrain(chunks, chunk, bands[index * 2], bands[index * 2 + 1]);
                    storeTerrain(chunk);
                }
            }
        }
        // With MARGIN 3 this covers the requested rectangle plus one ring; the outer two rings are
        // never decorated and serve only as neighbours.
        for (int chunkZ = 2; chunkZ < sizeZ - 2; chunkZ++) {
            for (int chunkX = 2; chunkX < sizeX - 2; chunkX++) {
                WorkThrottle.yieldToFrames();
                decorate(chunks, area[chunkX + chunkZ * sizeX]);
            }
        }

        ProtoChunk[] result = new ProtoChunk[width * depth];
        for (int z = 0; z < depth; z++) {
            for (int x = 0; x < width; x++) {
                // Offsetting by MARGIN picks the inner chunks; result entry (0, 0) is area[3 + 3 *
                // sizeX].
                result[x + z * width] = area[x + MARGIN + (z + MARGIN) * sizeX];
            }
        }
        return result;
    }

    /**
     * Samples the surface height estimate every eighth block.
     *
     * <p>A column's band extends {@link #BAND_BELOW} blocks below the lowest estimate it reaches
     * and {@link #BAND_ABOVE} blocks above its highest estimate or sea level, padded to whole
     * sections and clamped to the world height.
     *
     * @return the bands, indexed by {@code column * 2} and {@code column * 2 + 1}
     */
    private int[] surfaceBands(int minChunkX, int minChunkZ, int sizeX, int sizeZ) {
        // One caching context serves every sample of this call.
        SamplerContext context = SamplerContext.builder().enableCaches().build();
        // Samples fall every 8 blocks, so a row holds two per chunk plus a closing one; with sizeX
        // 10 the grid is 21 wide, and chunk x reads samples 2x to 2x + 2, sharing its edge samples
        // with its neighbours.
        int grid = sizeX * 2 + 1;
        int[] estimates = new int[grid * (sizeZ * 2 + 1)];
        for (int iz = 0; iz <= sizeZ * 2; iz++) {
            for (int ix = 0; ix < grid; ix++) {
                // Samples are taken at y = 0 only, and the function's value is read as a height in
                // blocks.
                float surface = surfaceEstimate.sampleValue(
                        context, (minChunkX * 16) + ix * 8, 0, (minChunkZ * 16) + iz * 8);

                // Non-finite estimates fall back to sea level.
                estimates[ix + iz * grid] = Float.isFinite(surface) ? Mth.floor(surface) : settings.seaLevel();
            }
        }

        // worldTop is one past the highest block, so bands are half-open ranges [bottom, top).
        int worldMin = level.getMinY();
        int worldTop = level.getMaxY() + 1;
        int[] bands = new int[sizeX * sizeZ * 2];
        for (int z = 0; z < sizeZ; z++) {
            for (int x = 0; x < sizeX; x++) {
                int low = Integer.MAX_VALUE;
                int high = Integer.MIN_VALUE;
                // The 3 by 3 samples cover the chunk's corners, edge midpoints and centre.
                for (int dz = 0; dz <= 2; dz++) {
                    for (int dx = 0; dx <= 2; dx++) {
                        int estimate = estimates[x * 2 + dx + (z * 2 + dz) * grid];
                        low = Math.min(low, estimate);
                        high = Math.max(high, estimate);
                    }
                }

                // The band always reaches sea level.
                high = Math.max(high, settings.seaLevel());

                // Round outwards to whole sections and clamp to the world height.
                int bottom = Mth.clamp(Math.floorDiv(low - BAND_BELOW, 16) * 16, worldMin, worldTop);
                // A high of 70 with sea level 63 gives floorDiv(165, 16) * 16 = 160; clamping from
                // bottom keeps top from falling below bottom.
                int top = Mth.clamp(Math.floorDiv(high + BAND_ABOVE + 15, 16) * 16, bottom, worldTop);
                bands[(x + z * sizeX) * 2] = bottom;
                bands[(x + z * sizeX) * 2 + 1] = top;
            }
        }
        return bands;
    }

    /**
     * Fills biomes only for the sections in [bottom, top), which leaves sections outside the band
     * without noise-derived biomes.
     */
    private void fillBiomes(ProtoChunk chunk, int bottom, int top) {
        if (top <= bottom) {

            // Nothing to fill in an empty band.
            return;
        }

        // The pool is released in the finally block, so it is returned even when sampling throws.
        DensityBufferPool pool = randomState.acquireDensityBufferPool();
        try {
            Climate.Sampler sampler = randomState.createClimateSampler(
                    SamplerContext.builder().enableCaches().useBufferArena(pool).build());
            ChunkPos position = chunk.getPos();
            int quartX = QuartPos.fromBlock(position.getMinBlockX());
            int quartZ = QuartPos.fromBlock(position.getMinBlockZ());
            // The resolver covers one chunk horizontally, 4 quarts by 4 quarts, and the band
            // height in quarts from the band bottom.
            BiomeResolver resolver = generator.getBiomeSource().createResolverForChunk(
                    sampler, quartX, QuartPos.fromBlock(bottom), quartZ, 4, QuartPos.fromBlock(top - bottom), 4);
            // Section bounds come from the band limits, which surfaceBands already aligns to
            // multiples of 16.
            for (int sectionY = SectionPos.blockToSectionCoord(bottom);
                 sectionY < SectionPos.blockToSectionCoord(top); sectionY++) {
                chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY))
                        .fillBiomesFromNoise(resolver, quartX, QuartPos.fromSection(sectionY), quartZ);
            }
        } finally {
            randomState.releaseDensityBufferPool(pool);
        }
    }

    /**
     * Rebuilds a chunk from cached terrain sections.
     *
     * @return the restored chunk, or null if nothing is cached for the position
     */
    private @Nullable ProtoChunk restoreTerrain(ChunkPos position) {
        // Reading under the lock also refreshes the entry's age in the access-ordered map.
        LevelChunkSection[] stored;
        synchronized (terrainCache) {
            stored = terrainCache.get(position.pack());
        }
        if (stored == null) {
            return null;
        }

        // The chunk receives copy() results, not the cached section objects, because decoration
        // later writes into this chunk.
        LevelChunkSection[] sections = new LevelChunkSection[stored.length];
        for (int i = 0; i < stored.length; i++) {
            sections[i] = stored[i].copy();
        }
        // Each restored chunk gets fresh, empty tick containers; the cache keeps no ticks.
        ProtoChunk chunk = new ProtoChunk(position, UpgradeData.EMPTY, sections, new ProtoChunkTicks(),
                new ProtoChunkTicks(), level, level.palettedContainerFactory(), null);

        // Copied sections carry no heightmaps, so prime them here.
        Heightmap.primeHeightmaps(chunk, RESTORED_HEIGHTMAPS);
        // Terrain status makes generate skip buildTerrain for this chunk; addReferences still runs
        // on it.
        chunk.setPersistedStatus(ChunkStatus.TERRAIN);
        return chunk;
    }

    /**
     * Called straight after buildTerrain, so the stored sections hold terrain and surface but none
     * of the decoration.
     */
    private void storeTerrain(ProtoChunk chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        LevelChunkSection[] stored = new LevelChunkSection[sections.length];
        for (int i = 0; i < sections.length; i++) {
            stored[i] = sections[i].copy();
        }
        synchronized (terrainCache) {
            terrainCache.put(chunk.getPos().pack(), stored);
        }
    }

    private ProtoChunk newChunk(ChunkPos position) {
        return new ProtoChunk(position, UpgradeData.EMPTY, level, level.palettedContainerFactory(), null);
    }

    /**
     * Structure starts that begin in a chunk.
     *
     * @return the starts, cached per chunk
     */
    private Map<Structure, StructureStart> startsAt(int chunkX, int chunkZ) {
        if (!structures) {
            return Map.of();
        }
        // The packed position is the key for both the cache and structure references.
        long packed = ChunkPos.pack(chunkX, chunkZ);
        // The lock is dropped while starts are worked out, so two threads may compute the same
        // chunk; the later put simply replaces the earlier one.
        synchronized (starts) {
            Map<Structure, StructureStart> cached = starts.get(packed);
            if (cached != null) {
                return cached;
            }
        }

        Map<Structure, StructureStart> found = Map.of();
        boolean candidate = false;
        // A cheap placement test over every possible structure set runs before the costly
        // structure pass; when no set places here, the empty map is cached just like a real
        // answer.
        for (Holder<StructureSet> set : structureState.possibleStructureSets()) {
            if (set.value().placement().isStructureChunk(structureState, chunkX, chunkZ)) {
                candidate = true;
                break;
            }
        }
        if (candidate) {
            // Run the generator's own structure pass against a scratch chunk.
            ProtoChunk scratch = newChunk(new ChunkPos(chunkX, chunkZ));
            try {
                generator.createStructures(level.registryAccess(), structureState,
                        level.structureManager(), scratch, templates, level.dimension());
                Map<Structure, StructureStart> all = scratch.getAllStarts();
                // An unmodifiable copy is cached and handed to every chunk and caller that asks
                // for this position.
                found = all.isEmpty() ? Map.of() : Map.copyOf(all);
            } catch (RuntimeException exception) {
                // On failure, found stays empty and is cached, so the chunk is not retried until
                // its entry is evicted.
                LOGGER.debug("Could not work out structures in virtual chunk {} {}", chunkX, chunkZ, exception);
            }
        }

        synchronized (starts) {
            starts.put(packed, found);
        }
        return found;
    }

    /**
     * Records references to nearby structure starts whose bounds cover this chunk.
     */
    private void addReferences(ChunkAccess chunk) {
        ChunkPos position = chunk.getPos();
        int minX = position.getMinBlockX();
        int minZ = position.getMinBlockZ();
        // Scans a 17 by 17 square of start chunks, 289 lookups, each of which may run a structure
        // pass on a cache miss.
        for (int chunkZ = position.z() - STRUCTURE_RANGE; chunkZ <= position.z() + STRUCTURE_RANGE; chunkZ++) {
            for (int chunkX = position.x() - STRUCTURE_RANGE; chunkX <= position.x() + STRUCTURE_RANGE; chunkX++) {
                for (StructureStart start : startsAt(chunkX, chunkZ).values()) {
                    // Only the X and Z extent of the start's box is tested against the chunk's 16
                    // by 16 block square, so height plays no part.
                    if (start.isValid() && start.getBoundingBox().intersects(minX, minZ, minX + 15, minZ + 15)) {
                        // The reference is keyed by the start's chunk, which lets the structure
                        // manager find the start through that chunk later.
                        chunk.addReferenceForStructure(start.getStructure(), ChunkPos.pack(chunkX, chunkZ));
                    }
                }
            }
        }
    }

    /**
     * Fills noise terrain within the column's band and builds its surface.
     */
    private void buildTerrain(Area chunks, ProtoChunk chunk, int bottom, int top) {
        // The region and structure manager let the beardifier see starts that this chunk and its
        // neighbours reference.
        VirtualRegion region = chunks.region(terrainStep, chunk);
        StructureManager structureManager = level.structureManager().forWorldGenRegion(region);
        NoiseSettings full = settings.noiseSettings();
        int fullTop = full.minY() + full.height();
        // With noise from -64 and height 384, fullTop is 320; a band from 32 to 160 gives bandMin
        // 32 and bandTop min(320, max(48, 128)) = 128, so noise first fills 32 to 128.
        int bandMin = Math.max(full.minY(), bottom);
        // Filling always aims at least one section high, and the NOISE_BELOW_BAND_TOP blocks under
        // the band top are left for the overflow pass below.
        int bandTop = Math.min(fullTop, Math.max(bandMin + 16, top - NOISE_BELOW_BAND_TOP));
        // The height is floored at zero and then clamped to the chunk's generation height.
        NoiseSettings noiseSettings = new NoiseSettings(bandMin, Math.max(0, bandTop - bandMin))
                .clampToHeightAccessor(chunk.getHeightAccessorForGeneration());

        // With an empty range, the chunk only gets its heightmaps and terrain status.
        if (noiseSettings.height() > 0) {
            NoiseBasedChunkGeneratorAccess access = (NoiseBasedChunkGeneratorAccess) generator;
            ChunkPos position = chunk.getPos();
            DensityVolume volume = new DensityVolume(16, noiseSettings.height(), 16,
                    position.getMinBlockX(), noiseSettings.minY(), position.getMinBlockZ());
            // Built once and shared by both fills, so terrain around structure pieces is shaped
            // the same way in the band and above it.
            Beardifier beardifier = Beardifier.forStructuresInChunk(structureManager, position);
            try (NoiseChunk noiseChunk = new NoiseChunk(randomState, beardifier, surfaceSettings,
                    fluidPicker, Blender.empty(), volume)) {
                access.farplane$doFill(noiseChunk, chunk);

                // If the top layer of the filled range is not all air, fill the rest of the
                // column up to the generator's top.
                int filledTop = noiseSettings.minY() + noiseSettings.height();
                // Solid blocks on the top filled layer show that the terrain rises past the
                // estimate; the rest of the column up to fullTop is then filled as well.
                if (filledTop < fullTop && reachesTop(chunk, filledTop - 1)) {
                    // Biomes above the band top were never filled, so they are filled first for
                    // the extra range, starting at the band top.
                    fillBiomes(chunk, top, fullTop);
                    NoiseSettings rest = new NoiseSettings(filledTop, fullTop - filledTop)
                            .clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
                    if (rest.height() > 0) {
                        DensityVolume restVolume = new DensityVolume(16, rest.height(), 16,
                                position.getMinBlockX(), rest.minY(), position.getMinBlockZ());
                        try (NoiseChunk restChunk = new NoiseChunk(randomState, beardifier, surfaceSettings,
                                fluidPicker, Blender.empty(), restVolume)) {
                            access.farplane$doFill(restChunk, chunk);
                        }
                    }
                }

                // The flag is cleared in finally, so isBuildingSurface is true only during this
                // call even when surface building throws.
                BUILDING_SURFACE.set(true);
                try {
                    // The surface uses the band NoiseChunk and the 3 by 3 biome palette set, and
                    // it runs after both fills.
                    access.farplane$buildSurface(chunk, noiseChunk, randomState, region.getBiomeManager(),
                            possibleBiomes(region, position), settings.materialRule().value());
                } finally {
                    BUILDING_SURFACE.set(false);
                }
            }
        }

        // Prime heightmaps from the filled blocks.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(
                Heightmap.Types.MOTION_BLOCKING,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Heightmap.Types.OCEAN_FLOOR,
                Heightmap.Types.WORLD_SURFACE));
        // Set even when nothing was filled, so generate never tries to build this chunk again.
        chunk.setPersistedStatus(ChunkStatus.TERRAIN);
    }

    /**
     * @return true if any block in the layer at {@code y} is not air
     */
    private static boolean reachesTop(ProtoChunk chunk, int y) {
        // An all-air section answers false without reading any block.
        LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
        if (section.hasOnlyAir()) {
            return false;
        }
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // y & 15 turns the world height into the row inside the section.
                if (!section.getBlockState(x, y & 15, z).isAir()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Biomes found in the palettes of this chunk and its eight neighbours.
     */
    private static Set<Holder<Biome>> possibleBiomes(VirtualRegion region, ChunkPos position) {
        // The region must reach one chunk in every direction; the returned set is mutable, and
        // decorate trims it in place.
        ObjectArraySet<Holder<Biome>> biomes = new ObjectArraySet<>();
        for (int z = position.z() - 1; z <= position.z() + 1; z++) {
            for (int x = position.x() - 1; x <= position.x() + 1; x++) {
                region.getChunk(x, z).collectBiomesInPalette(biomes);
            }
        }
        return biomes;
    }

    /**
     * Places the allowed structures and features that belong to a chunk.
     */
    private void decorate(Area chunks, ProtoChunk chunk) {
        VirtualRegion region = chunks.region(featureStep, chunk);
        StructureManager structureManager = level.structureManager().forWorldGenRegion(region);
        ChunkPos position = chunk.getPos();
        // The section sits at the region's lowest section, so origin is the chunk's minimum X and
        // Z at the bottom of the region.
        SectionPos section = SectionPos.of(position, region.getMinSectionY());
        BlockPos origin = section.origin();

        ChunkGeneratorAccess access = (ChunkGeneratorAccess) generator;
        List<FeatureSorter.StepFeatureData> featureList = access.farplane$featuresPerStep().get();
        Function<Holder<Biome>, BiomeGenerationSettings> settingsGetter = access.farplane$generationSettingsGetter();

        // The decoration seed comes from the world seed and the chunk origin.
        WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
        long decorationSeed = random.setDecorationSeed(region.getSeed(), origin.getX(), origin.getZ());
        Set<Holder<Biome>> possibleBiomes = possibleBiomes(region, position);

        // Keep only biomes the biome source can produce.
        possibleBiomes.retainAll(generator.getBiomeSource().possibleBiomes());
        FeaturePlacer placer = new FeaturePlacer(region, generator);
        BoundingBox writableArea = writableArea(chunk);

        GenerationStep.Decoration[] steps = GenerationStep.Decoration.values();
        // Steps past the enum's length still run when the feature list is longer, and the check
        // below always lets them through.
        int stepCount = Math.max(steps.length, featureList.size());
        for (int step = 0; step < stepCount; step++) {
            if (step >= steps.length || VISIBLE_STEPS.contains(steps[step])) {
                // Each structure's index within its step doubles as its feature seed index.
                int index = 0;

                if (structures) {
                    for (Structure structure : structuresByStep.getOrDefault(step, List.of())) {
                        random.setFeatureSeed(decorationSeed, index, step);
                        try {
                            // Starts come from the section's chunk coordinates and are written
                            // only inside writableArea.
                            for (StructureStart start : structureManager.startsForStructure(section.x(),
                                    section.z(), structure)) {
                                start.placeInChunk(region, structureManager, generator,
                                        random, writableArea, position);
                            }
                        } catch (RuntimeException exception) {
                            LOGGER.debug("Could not place structure in virtual chunk {}", position, exception);
                        }
                        // The index advances even after a failure, so later structures in the step
                        // keep their seeds.
                        index++;
                    }
                }

                if (step < featureList.size()) {
                    FeatureSorter.StepFeatureData stepData = featureList.get(step);

                    // Collect each feature once across the neighbouring biomes.
                    IntSet candidates = new IntArraySet();
                    for (Holder<Biome> biome : possibleBiomes) {
                        List<HolderSet<PlacedFeature>> features = settingsGetter.apply(biome).features();
                        if (step < features.size()) {
                            for (Holder<PlacedFeature> feature : features.get(step)) {
                                candidates.add(stepData.indexMapping().applyAsInt(feature.value()));
                            }
                        }
                    }
                    int[] indices = candidates.toIntArray();
                    // Sorting makes features run in step-wide index order, whatever order the
                    // biome set is iterated in.
                    Arrays.sort(indices);
                    for (int globalIndex : indices) {
                        PlacedFeature feature = stepData.features().get(globalIndex);
                        // The test uses the feature's exact class, so subclasses of the listed
                        // features are still placed.
                        if (HIDDEN_FEATURES.contains(feature.feature().value().feature().getClass())) {
                            continue;
                        }

                        // Seed by the step-wide feature index.
                        random.setFeatureSeed(decorationSeed, globalIndex, step);
                        try {
                            // Each placement failure is logged on its own, so one bad feature does
                            // not stop the rest of the step.
                            placer.placeWithBiomeCheck(feature, random, origin);
                        } catch (RuntimeException exception) {
                            LOGGER.debug("Could not place feature in virtual chunk {}", position, exception);
                        }
                    }
                }
            }
        }

        chunk.setPersistedStatus(ChunkStatus.FEATURES);
    }

    /**
     * The area decoration may overwrite in a generating chunk.
     */
    private static BoundingBox writableArea(ChunkAccess chunk) {
        ChunkPos position = chunk.getPos();
        // The box starts one block above the generation minimum and covers the chunk's full 16 by
        // 16 square up to the maximum.
        int minY = chunk.getHeightAccessorForGeneration().getMinY() + 1;
        int maxY = chunk.getHeightAccessorForGeneration().getMaxY();
        return new BoundingBox(
                position.getMinBlockX(), minY, position.getMinBlockZ(),
                position.getMinBlockX() + 15, maxY, position.getMinBlockZ() + 15);
    }

    /**
     * The chunks generated in this pass, plus chunks holding structure starts for positions
     * outside it.
     */
    private static final class Area {
        private final VirtualTerrain terrain;
        private final int originX;
        private final int originZ;
        private final int sizeX;
        private final int sizeZ;
        private final ProtoChunk[] chunks;
        /**
         * Holders are memoized per packed position, so every region of one pass sees the same
         * holder and chunk object for a given position.
         */
        private final Long2ObjectOpenHashMap<VirtualHolder> holders = new Long2ObjectOpenHashMap<>();
        private final ProtoChunk empty;

        Area(VirtualTerrain terrain, int originX, int originZ, int sizeX, int sizeZ, ProtoChunk[] chunks) {
            this.terrain = terrain;
            this.originX = originX;
            this.originZ = originZ;
            this.sizeX = sizeX;
            this.sizeZ = sizeZ;
            this.chunks = chunks;

            // Shared stand-in for outside chunks that have no structure starts.
            this.empty = terrain.newChunk(new ChunkPos(originX - 8 - 1, originZ - 8 - 1));
            this.empty.setPersistedStatus(ChunkStatus.STRUCTURE_STARTS);
        }

        VirtualRegion region(ChunkStep step, ProtoChunk center) {
            ChunkPos position = center.getPos();
            // The region radius is one less than the step's direct dependency count, and the cache
            // asks holder() for each position within it.
            int range = step.directDependencies().size() - 1;
            StaticCache2D<GenerationChunkHolder> cache =
                    StaticCache2D.create(position.x(), position.z(), range, this::holder);
            return new VirtualRegion(terrain.level, cache, step, center);
        }

        private VirtualHolder holder(int x, int z) {
            long key = ChunkPos.pack(x, z);
            VirtualHolder holder = holders.get(key);
            if (holder == null) {
                holder = new VirtualHolder(new ChunkPos(x, z), chunkAt(x, z));
                holders.put(key, holder);
            }
            return holder;
        }

        /**
         * Positions inside the rectangle return the chunk from this pass; all others are answered
         * from structure starts only.
         */
        private ChunkAccess chunkAt(int x, int z) {
            int localX = x - originX;
            int localZ = z - originZ;
            if (localX >= 0 && localZ >= 0 && localX < sizeX && localZ < sizeZ) {
                return chunks[localX + localZ * sizeX];
            }

            Map<Structure, StructureStart> starts = terrain.startsAt(x, z);
            if (starts.isEmpty()) {
                return empty;
            }

            // Outside chunks with structure starts get their own chunk holding them.
            ProtoChunk chunk = terrain.newChunk(new ChunkPos(x, z));
            chunk.setAllStarts(starts);
            chunk.setPersistedStatus(ChunkStatus.STRUCTURE_STARTS);
            return chunk;
        }
    }
}
