/*
 * Builds the height, biome, water and ice data of one overworld tile on a GRID_SIDE by GRID_SIDE
 * grid whose samples lie 2^level blocks apart. generate fetches a per-thread cached State holding
 * density surface searchers, an optional climate grid and an ice pillar evaluator, then takes one
 * of three paths. Without a noise-based generator it reads exact base columns. From FILTER_LEVEL
 * up it averages a 3x3 offset field per cell, optionally trusting a corrected surface estimate.
 * Below that it searches the surface per column and raises water cells to vanilla icebergs or ice
 * pillars. DensitySurface.surface does every search by stepping outward from a hint, then
 * bisecting.
 */
package com.Cyritia.farplanetwocontinuation.server;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;
import com.Cyritia.farplanetwocontinuation.WorkThrottle;
import com.Cyritia.farplanetwocontinuation.tile.TileData;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;
import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.synth.Noise;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

final class OverworldTileGenerator {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Every per-cell array is row-major with GRID_SIDE cells per row, so a cell's index is sx + sz
     * * GRID_SIDE.
     */
    private static final int GRID_SIDE = FarPlaneConstants.TILE_SAMPLES;
    // Tiles at or above this level average a 3x3 field of offset samples per cell.
    private static final int FILTER_LEVEL = 5;
    // Tiles at or above this level may use the surface estimate directly.
    private static final int ESTIMATE_LEVEL = 5;
    /**
     * Largest mean error per probe, in blocks, that estimateMatches accepts between the estimate
     * and the searched surface.
     */
    private static final int MAX_ESTIMATE_ERROR = 48;
    /**
     * At or below this spacing a column's surface search starts from the previous column's ground
     * height instead of the estimate.
     */
    private static final int NEIGHBOUR_HINT_SPACING = 4;
    /**
     * Smallest spacing at which the climate is sampled on the grid rather than per column.
     */
    private static final int GRID_SPACING = 4;
    private static final int SEA_CHECK = 40;
    /**
     * Blocks below the sea level within which an estimated height is checked for a solid block
     * just under the sea.
     */
    private static final int SHALLOW_CHECK = 4;
    /**
     * Largest error at any single probe that estimateMatches accepts.
     */
    private static final int MAX_PROBE_ERROR = 96;
    private static final int PILLAR_SNOW_ABOVE = 22;

    /**
     * Holds only static members and is never instantiated.
     */
    private OverworldTileGenerator() {
    }

    // Whether an estimated height lies within SEA_CHECK blocks of the sea level.
    private static boolean nearSea(int estimate, int seaLevel) {
        // With sea level 63, an estimate of 100 is 37 away and counts as near; 104 is 41 away and
        // does not.
        return Math.abs(estimate - seaLevel) <= SEA_CHECK;
    }

    /**
     * Fills fresh output arrays and returns them in a TileData; the arrays taken from State are
     * scratch only and never leave this call. The work yields to frames between passes and rows,
     * so it is meant to run off the render path.
     */
    static TileData generate(
        ServerLevel level,
        TilePos pos,
        ChunkGenerator generator,
        RandomState randomState,
        TileGenerator.BiomeLookup biomes
    ) {
        // CPU time at entry, used only for the perf totals at each return.
        long cpu = ServerPerf.cpu();
        int minY = level.getMinY();
        int maxY = level.getMaxY();
        // Level 0 samples every block, level 3 every 8 blocks, level 5 every 32 blocks.
        int spacing = 1 << pos.level();
        long baseX = pos.minX();
        long baseZ = pos.minZ();

        short[] heights = new short[GRID_SIDE * GRID_SIDE];
        byte[] biomeIndices = new byte[GRID_SIDE * GRID_SIDE];
        byte[] flags = new byte[GRID_SIDE * GRID_SIDE];
        byte[] depths = new byte[GRID_SIDE * GRID_SIDE];
        // The palette maps each distinct biome to a small index, so biomeIndices and subBiomes
        // store one byte per sample.
        TileGenerator.Palette palette = new TileGenerator.Palette();
        // Reuses this thread's State while generator, random state and height range stay the same,
        // so scratch arrays and samplers are not rebuilt per tile.
        State state = State.of(generator, randomState, minY, maxY);
        DensitySurface fast = state.fast;
        // Without a NoiseBasedChunkGenerator there is no surface to evaluate, so fall
        // back to exact generation.
        if (fast == null) {
            exactColumns(level, pos, generator, randomState, biomes, heights, biomeIndices, flags, depths, palette);
            return new TileData(heights, biomeIndices, flags, palette.ids, null, null, depths);
        }
        // For the field, spacing 32 gives 32 / 3 = 10, rounded down to a multiple of four, which
        // is 8; spacing 64 gives 20. The value is never below 4 and is 0 when not filtered.
        boolean filtered = pos.level() >= FILTER_LEVEL;
        // A 3x3 field of ground-height samples per cell, subStep blocks apart.
        int subStep = filtered ? Math.max(4, (spacing / 3) & ~3) : 0;
        // The offset field reaches past the tile, so grid sampling of the climate needs
        // that margin inside the world on every side.
        boolean gridded = spacing >= GRID_SPACING
            && insideWorld(baseX - subStep, baseZ - subStep, 32L * spacing + 2L * subStep);
        // A null climate makes every biome come from the per-column lookup instead of the sampled
        // grid.
        ClimateGrid climate = gridded ? state.climate : null;
        // far searches either the cave-free terrain found by State or, failing that, the same
        // final density as fast.
        DensitySurface far = state.far;
        // At distant levels, where the estimate stays close to the real surface across
        // the tile, the estimate serves as the height model.
        boolean estimateOnly = pos.level() >= ESTIMATE_LEVEL && fast.estimateMatches(baseX, baseZ, 32 * spacing);
        if (filtered) {
            // Nine biome slots per cell at index * 9 + i; slot 4 is the unshifted centre sample
            // and becomes the cell's biome.
            byte[] subBiomes = new byte[GRID_SIDE * GRID_SIDE * 9];
            // One bit per field sample, bit i set when sample i is water; nine bits fit in a
            // short.
            short[] subWater = new short[GRID_SIDE * GRID_SIDE];
            // These State arrays are cleared by their accessors, so each must be fetched exactly
            // once per call before it is filled.
            int[] land = state.land();
            long[] landSum = state.landSum();
            int[] depthSum = state.depthSum();
            int[] correction = state.correction();
            boolean[] corrected = state.corrected();
            IcebergPillars pillars = state.pillars;
            boolean[] icebergCells = state.icebergCells();
            // Field ground estimates first: the coast correction below reads the
            // neighbouring cells' estimates.
            int[] estimates = state.estimates;
            // Slot i maps to offset (i % 3 - 1, i / 3 - 1) times subStep: slot 0 is (-1, -1), slot
            // 4 is (0, 0), slot 8 is (1, 1).
            for (int i = 0; i < 9; i++) {
                WorkThrottle.yieldToFrames();
                long offsetX = (long) (i % 3 - 1) * subStep;
                long offsetZ = (long) (i / 3 - 1) * subStep;
                for (int index = 0; index < GRID_SIDE * GRID_SIDE; index++) {
                    int x = TileGenerator.clampToWorld(baseX + (long) (index % GRID_SIDE) * spacing + offsetX);
                    int z = TileGenerator.clampToWorld(baseZ + (long) (index / GRID_SIDE) * spacing + offsetZ);
                    // Estimates are stored slot-major, so slot i of a cell is at i * GRID_SIDE *
                    // GRID_SIDE + index.
                    estimates[i * GRID_SIDE * GRID_SIDE + index] = fast.estimate(x, z);
                }
            }
            // Search the real surface of the centre sample wherever the cell or one of
            // its neighbours reads near the sea level, and keep the difference to the
            // estimate as a correction.
            if (estimateOnly) {
                correctNearSea(far, baseX, baseZ, spacing, estimates, correction, corrected);
            }
            // Second pass: turns each estimate or search into a height, then accumulates land,
            // water and biome per cell.
            for (int i = 0; i < 9; i++) {
                WorkThrottle.yieldToFrames();
                long offsetX = (long) (i % 3 - 1) * subStep;
                long offsetZ = (long) (i / 3 - 1) * subStep;
                // Sample the climate on the offset grid of this pass.
                if (climate != null) {
                    // The buffers are refilled for this slot's offset grid, so climate.biome reads
                    // values matching the x and z of this pass.
                    climate.sampleGrid(baseX + offsetX, baseZ + offsetZ, spacing);
                }
                for (int index = 0; index < GRID_SIDE * GRID_SIDE; index++) {
                    int x = TileGenerator.clampToWorld(baseX + (long) (index % GRID_SIDE) * spacing + offsetX);
                    int z = TileGenerator.clampToWorld(baseZ + (long) (index / GRID_SIDE) * spacing + offsetZ);
                    int estimate = estimates[i * GRID_SIDE * GRID_SIDE + index];
                    int height;
                    if (estimateOnly) {
                        // Adds the near-sea correction blended toward this slot's offset; cells
                        // never searched add their stored zero.
                        height = estimate + subCorrection(correction, corrected, index, i);
                        // A height just below the sea whose column is solid one block
                        // under the sea level counts as land at sea level.
                        if (height < fast.seaLevel && height >= fast.seaLevel - SHALLOW_CHECK
                            && far.solid(x, fast.seaLevel - 1, z)) {
                            height = fast.seaLevel;
                        }
                    } else {
                        // Without a trusted estimate every sample runs a full surface search,
                        // starting at its estimate.
                        height = far.surface(x, z, estimate);
                    }
                    // Water samples add their depth: with sea level 63 a ground height of 58 adds
                    // 5 to depthSum.
                    if (height < fast.seaLevel) {
                        subWater[index] |= (short) (1 << i);
                        depthSum[index] += fast.seaLevel - height;
                    } else {
                        land[index]++;
                        landSum[index] += height;
                    }
                    // Biomes are read one block below the visible surface, which is the sea level
                    // for water, clamped to the world height.
                    int biomeY = Mth.clamp(Math.max(height, fast.seaLevel) - 1, minY, maxY);
                    Holder<Biome> biome = climate != null
                        ? climate.biome(index, x, biomeY, z)
                        : biomes.get(x, biomeY, z);
                    subBiomes[index * 9 + i] = (byte) palette.index(biome);
                    if (height < fast.seaLevel) {
                        // An ice pillar turns the water sample into land at the pillar top.
                        int pillar = pillars.at(x, z, biome) >> 2;
                        // Undoes the water accounting made just above for this sample, so the
                        // sample counts as land whose height is the pillar top.
                        if (pillar > 0) {
                            subWater[index] &= (short) ~(1 << i);
                            depthSum[index] -= fast.seaLevel - height;
                            land[index]++;
                            landSum[index] += fast.seaLevel + pillar;
                            icebergCells[index] = true;
                        }
                    }
                }
            }
            // A cell is mostly water when fewer than five of its nine samples are land;
            // mostlyWater also covers land == 0, so the division never sees zero.
            for (int index = 0; index < GRID_SIDE * GRID_SIDE; index++) {
                boolean mostlyWater = land[index] * 2 < 9;
                // Example: five land samples summing to 350 give a height of 70; with four or
                // fewer the cell sits at the sea level.
                heights[index] = (short) (mostlyWater ? fast.seaLevel : landSum[index] / land[index]);
                // Bit 1 marks water and bit 8 marks a field holding a pillar sample; both can be
                // set on one cell.
                flags[index] = (byte) ((mostlyWater ? 1 : 0) | (icebergCells[index] ? 8 : 0));
                // The mask keeps only the bits of the short, so the count stays in 0..9 and the
                // waterCount guard protects the mean depth from dividing by zero.
                int waterCount = Integer.bitCount(subWater[index] & 0xFFFF);
                depths[index] = mostlyWater && waterCount > 0
                    ? depthByte(depthSum[index] / waterCount)
                    : 0;
                biomeIndices[index] = subBiomes[index * 9 + 4];
            }
            if (ServerPerf.ON) {
                (estimateOnly ? ServerPerf.ROUGH_ESTIMATED : ServerPerf.ROUGH_EXACT).add(ServerPerf.cpu() - cpu);
            }
            // The field results also carry the per-sample biomes and water masks.
            return new TileData(heights, biomeIndices, flags, palette.ids, subBiomes, subWater, depths);
        }

        // Lower levels search the surface per column; with small spacing each search
        // starts from the previous column's result.
        if (climate != null) {
            // This path samples the grid once at the unshifted origin, since it makes no offset
            // passes.
            climate.sampleGrid(baseX, baseZ, spacing);
        }
        // neighbourHint is true only for spacings 1, 2 and 4.
        boolean neighbourHint = spacing <= NEIGHBOUR_HINT_SPACING;
        // Each sample stands for a cell centred on it: spacing 8 gives -4, so the cell spans x - 4
        // to x + 3.
        int cellStart = -(spacing / 2);
        long icebergCpu = ServerPerf.cpu();
        // Collects vanilla icebergs over the whole tile plus one cell of margin; the result may be
        // null, which is checked before use.
        VanillaIcebergs.Field icebergs = VanillaIcebergs.collect(
            level.getSeed(), minY, generator, biomes, baseX + cellStart, baseZ + cellStart, pos.size() + spacing);
        if (ServerPerf.ON) {
            ServerPerf.ICEBERGS.add(ServerPerf.cpu() - icebergCpu);
        }
        IcebergPillars pillars = state.pillars;
        // Each row's first search starts from the first column of the previous row, and each later
        // column from the column before it.
        int previousGround = Integer.MIN_VALUE;
        int rowStart = Integer.MIN_VALUE;
        for (int sz = 0; sz < GRID_SIDE; sz++) {
            WorkThrottle.yieldToFrames();
            int blockZ = TileGenerator.clampToWorld(baseZ + (long) sz * spacing);
            previousGround = rowStart;
            for (int sx = 0; sx < GRID_SIDE; sx++) {
                int blockX = TileGenerator.clampToWorld(baseX + (long) sx * spacing);
                int index = sx + sz * GRID_SIDE;
                int groundY;
                // With a trusted estimate only columns near the sea are searched; elsewhere the
                // estimate is the ground height.
                if (estimateOnly) {
                    int estimate = fast.estimate(blockX, blockZ);
                    groundY = nearSea(estimate, fast.seaLevel)
                        ? fast.surface(blockX, blockZ, estimate)
                        : estimate;
                } else if (neighbourHint && previousGround != Integer.MIN_VALUE) {
                    groundY = fast.surface(blockX, blockZ, previousGround);
                } else {
                    groundY = fast.surface(blockX, blockZ, fast.estimate(blockX, blockZ));
                }
                previousGround = groundY;
                if (sx == 0) {
                    rowStart = groundY;
                }
                // Ground below the sea level is water, and its visible surface is the sea level.
                boolean water = groundY < fast.seaLevel;
                int surfaceY = water ? fast.seaLevel : groundY;
                int biomeY = Mth.clamp(surfaceY - 1, minY, maxY);
                Holder<Biome> biome = climate != null
                    ? climate.biome(index, blockX, biomeY, blockZ)
                    : biomes.get(blockX, biomeY, blockZ);
                biomeIndices[index] = (byte) palette.index(biome);
                int flag = water ? 1 : 0;
                // Water cells rise to the highest iceberg or ice pillar top; the low two
                // bits carry the kind of the top block.
                int highest = water && icebergs != null
                    ? icebergs.highest(blockX + cellStart, blockZ + cellStart, spacing) : 0;
                // Both values pack height * 4 plus a top kind, so the shift compares heights only;
                // a pillar of 10 (41) beats an iceberg of 8 (35).
                if (water) {
                    int pillar = pillars.at(blockX, blockZ, biome);
                    if ((pillar >> 2) > (highest >> 2)) {
                        highest = pillar;
                    }
                }
                // A positive height lifts the cell to that many blocks above the sea; top kind 3
                // adds snow, 2 adds blue ice.
                int berg = highest >> 2;
                if (berg > 0) {
                    surfaceY = fast.seaLevel + berg;
                    int top = highest & 3;
                    flag = TileData.FLAG_ICEBERG | (top == 3 ? TileData.FLAG_ICEBERG_SNOW : 0)
                        | (top == 2 ? TileData.FLAG_BLUE_ICE : 0);
                }
                // Clamped so the cast to short cannot wrap.
                heights[index] = (short) Mth.clamp(surfaceY, Short.MIN_VALUE, Short.MAX_VALUE);
                flags[index] = (byte) flag;
                // Only plain water cells carry a depth.
                depths[index] = flag == 1
                    ? depthByte(fast.seaLevel - groundY)
                    : 0;
            }
        }
        if (ServerPerf.ON) {
            ServerPerf.ROUGH_NEAR.add(ServerPerf.cpu() - cpu);
        }
        // Subsample arrays are null here because no field was sampled.
        return new TileData(heights, biomeIndices, flags, palette.ids, null, null, depths);
    }

    /**
     * The range 1..255 keeps 0 for cells without water; the cast keeps the low eight bits, so 200
     * is stored as -56 and must be read unsigned.
     */
    private static byte depthByte(int depth) {
        return (byte) Mth.clamp(depth, 1, 255);
    }

    /** Ice pillars of frozen oceans, evaluated from the iceberg noises. */
    private static final class IcebergPillars {
        private final Noise surface;
        private final Noise pillar;
        private final Noise roof;
        private final int seaLevel;
        /**
         * Reused position for the melt check, so one instance must not serve two threads at once;
         * State keeps it per thread.
         */
        private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

        IcebergPillars(RandomState randomState, int seaLevel) {
            this.surface = randomState.getOrCreateNoise(Noises.ICEBERG_SURFACE);
            this.pillar = randomState.getOrCreateNoise(Noises.ICEBERG_PILLAR);
            this.roof = randomState.getOrCreateNoise(Noises.ICEBERG_PILLAR_ROOF);
            this.seaLevel = seaLevel;
        }

        /** Pillar height above the sea times four plus the top kind (3 snow, 1 ice), or 0 without a pillar. */
        int at(int x, int z, Holder<Biome> biome) {
            // Only the two frozen ocean biomes carry pillars.
            if (!biome.is(Biomes.FROZEN_OCEAN) && !biome.is(Biomes.DEEP_FROZEN_OCEAN)) {
                return 0;
            }
            // The smaller of the two noise terms decides; a negative pillar noise value makes it
            // negative and so gives no pillar.
            double iceberg = Math.min(Math.abs(surface.get(x, 0.0, z) * 8.25),
                pillar.get(x * 1.28, 0.0, z * 1.28) * 15.0F);
            if (iceberg <= 1.8) {
                return 0;
            }
            double roofHeight = Math.abs(roof.get(x * 1.17, 0.0, z * 1.17) * 1.5);
            // The height grows with the square of the iceberg value but is capped by the roof
            // noise: iceberg 3 gives 10.8, and roof 0.1 caps at ceil(4) + 14 = 18, so top stays
            // 10.8.
            double top = Math.min(iceberg * iceberg * 1.2, Math.ceil(roofHeight * 40.0) + 14.0);
            // Slightly melted spots lose two blocks.
            if (biome.value().shouldMeltFrozenOceanIcebergSlightly(scratch.set(x, seaLevel, z), seaLevel)) {
                top -= 2.0;
            }
            if (top <= 2.0) {
                return 0;
            }
            // The integer cast truncates the absolute top: sea 63 and top 10.8 give (int) 73.8 =
            // 73, so height 10.
            int height = (int) (top + seaLevel) - seaLevel;
            if (height <= 0) {
                return 0;
            }
            // Snow tops pillars reaching more than PILLAR_SNOW_ABOVE blocks above the sea.
            boolean snow = seaLevel + height - 1 > seaLevel + PILLAR_SNOW_ABOVE;
            // A height of 10 without snow is packed as 10 * 4 + 1 = 41.
            return height * 4 + (snow ? 3 : 1);
        }
    }

    /** Searches the real surface of centre samples near the sea and stores each
     *  corrected cell's true-minus-estimate correction. */
    private static void correctNearSea(
        DensitySurface far,
        long baseX,
        long baseZ,
        int spacing,
        int[] estimates,
        int[] correction,
        boolean[] corrected
    ) {
        int count = GRID_SIDE * GRID_SIDE;
        // Start of slot 4, the centre samples, in the slot-major estimates array.
        int middle = 4 * count;
        for (int index = 0; index < count; index++) {
            int sx = index % GRID_SIDE;
            int sz = index / GRID_SIDE;
            // Border cells check only their own estimate, since the neighbour loop would leave the
            // grid.
            boolean check = nearSea(estimates[middle + index], far.seaLevel);
            if (!isEdge(sx, sz)) {
                for (int nz = sz - 1; nz <= sz + 1 && !check; nz++) {
                    for (int nx = sx - 1; nx <= sx + 1; nx++) {
                        if (nearSea(estimates[middle + nx + nz * GRID_SIDE], far.seaLevel)) {
                            check = true;
                            break;
                        }
                    }
                }
            }
            if (check) {
                // Yields once at the start of each row that holds a searched cell.
                if (sx == 0) {
                    WorkThrottle.yieldToFrames();
                }
                int x = TileGenerator.clampToWorld(baseX + (long) sx * spacing);
                int z = TileGenerator.clampToWorld(baseZ + (long) sz * spacing);
                int estimate = estimates[middle + index];
                // The search uses the far surface that generate passes in.
                correction[index] = far.surface(x, z, estimate) - estimate;
                // Marks the cell so subCorrection can tell a searched zero correction from an
                // unsearched cell.
                corrected[index] = true;
            }
        }
    }

    /**
     * Sampler state and scratch arrays, cached per thread and rebuilt when the
     * generator, random state or height range changes.
     */
    private static final class State {
        /**
         * Holds one State per thread, so scratch arrays and caching samplers are never shared
         * between threads.
         */
        private static final ThreadLocal<@Nullable State> CURRENT = new ThreadLocal<>();

        final ChunkGenerator generator;
        final RandomState randomState;
        final int minY;
        final int maxY;
        /**
         * fast, far, climate and pillars are either all set or all null, depending only on whether
         * the generator is noise based.
         */
        final @Nullable DensitySurface fast;
        final @Nullable DensitySurface far;
        final @Nullable ClimateGrid climate;
        final @Nullable IcebergPillars pillars;
        /** Scratch arrays, cleared by their accessors. */
        private final int[] land = new int[GRID_SIDE * GRID_SIDE];
        private final long[] landSum = new long[GRID_SIDE * GRID_SIDE];
        private final int[] depthSum = new int[GRID_SIDE * GRID_SIDE];
        private final int[] correction = new int[GRID_SIDE * GRID_SIDE];
        private final boolean[] corrected = new boolean[GRID_SIDE * GRID_SIDE];
        /** Whether a cell's field holds an ice pillar sample. */
        private final boolean[] icebergCells = new boolean[GRID_SIDE * GRID_SIDE];
        /** Field ground estimates, per sample slot then column. */
        final int[] estimates = new int[9 * GRID_SIDE * GRID_SIDE];

        private State(ChunkGenerator generator, RandomState randomState, int minY, int maxY) {
            this.generator = generator;
            this.randomState = randomState;
            this.minY = minY;
            this.maxY = maxY;
            // The caching context is shared by fast and the climate sampler; a distinct far
            // surface gets a context of its own.
            SamplerContext context = SamplerContext.builder().enableCaches().build();
            if (generator instanceof NoiseBasedChunkGenerator noise) {
                NoiseRouter router = noise.generatorSettings().value().noiseRouter();
                this.fast = new DensitySurface(noise, randomState, minY, maxY, context, router.finalDensity());
                // Far tiles search the terrain without caves, found by the name of its
                // density function; without it they use the final density.
                DensityFunction terrain = terrainWithoutCaves(router.finalDensity());
                DensitySurface far = terrain != null
                    ? new DensitySurface(noise, randomState, minY, maxY,
                        SamplerContext.builder().enableCaches().build(), terrain)
                    : fast;
                // Use the found function only if it matches the final density at a few
                // probe columns.
                if (terrain != null && !terrainMatches(far, fast)) {
                    // The flag is static, so the warning is logged once per process however many
                    // States are built.
                    if (TERRAIN_REJECTED.compareAndSet(false, true)) {
                        LOGGER.warn(
                            "[FarPlane terrain] the density function named like sloped cheese is not the terrain without caves; far tiles use the final density");
                    }
                    far = fast;
                }
                if (ServerPerf.ON) {
                    LOGGER.info("[FarPlane terrain] far tiles look for the surface in {}",
                        far != fast ? terrain : "the final density");
                }
                this.far = far;
                // Grid climate sampling only when no climate function interpolates.
                this.climate = ClimateGrid.supported(router)
                    ? new ClimateGrid(generator, router, randomState, context)
                    : null;
                // Pillars measure heights from the generator's sea level, as the tile code
                // compares them with fast.seaLevel.
                this.pillars = new IcebergPillars(randomState, fast.seaLevel);
            } else {
                this.fast = null;
                this.far = null;
                this.climate = null;
                this.pillars = null;
            }
        }

        /**
         * Compares by identity: a new generator or random state instance, or a changed height
         * range, rebuilds the State and replaces this thread's cached one.
         */
        static State of(ChunkGenerator generator, RandomState randomState, int minY, int maxY) {
            State state = CURRENT.get();
            if (state == null || state.generator != generator || state.randomState != randomState
                || state.minY != minY || state.maxY != maxY) {
                state = new State(generator, randomState, minY, maxY);
                CURRENT.set(state);
            }
            return state;
        }

        /**
         * Each accessor zeroes its array on every call, so fetching it a second time during one
         * tile would wipe what was accumulated.
         */
        int[] land() {
            Arrays.fill(land, 0);
            return land;
        }

        int[] depthSum() {
            Arrays.fill(depthSum, 0);
            return depthSum;
        }

        long[] landSum() {
            Arrays.fill(landSum, 0L);
            return landSum;
        }

        int[] correction() {
            Arrays.fill(correction, 0);
            return correction;
        }

        boolean[] corrected() {
            Arrays.fill(corrected, false);
            return corrected;
        }

        boolean[] icebergCells() {
            Arrays.fill(icebergCells, false);
            return icebergCells;
        }

        /** The first density function whose key path ends in /sloped_cheese, or null. */
        private static @Nullable DensityFunction terrainWithoutCaves(DensityFunction finalDensity) {
            DensityFunction[] found = new DensityFunction[1];
            DfRewriteRule finder = new DfRewriteRule() {
                @Override
                public DensityFunction rewrite(DensityFunction function) {
                    // Once a match is found the rest of the tree is not visited.
                    if (found[0] != null) {
                        return function;
                    }
                    // Matches a holder whose registry key path ends with the name; unkeyed holders
                    // do not match.
                    if (function instanceof DensityFunctions.HolderHolder holder
                        && holder.function().unwrapKey()
                            .map(key -> key.identifier().getPath().endsWith(TERRAIN_WITHOUT_CAVES))
                            .orElse(false)) {
                        found[0] = function;
                        return function;
                    }
                    function.rewriteChildren(this);
                    return function;
                }
            };
            try {
                finder.rewrite(finalDensity);
            } catch (RuntimeException ignored) {
                return null;
            }
            return found[0];
        }

        /** The candidate may not sit more than four blocks below the final surface at
         *  any probe, nor more than 32 blocks above it at three or more probes. */
        private static boolean terrainMatches(DensitySurface candidate, DensitySurface fast) {
            // Fixed probe columns spread over a few thousand blocks around the origin, each
            // searched from the final density's estimate.
            int[][] probes = {
                {0, 0}, {1531, -977}, {-2048, 511}, {977, 2047}, {-511, -1531},
                {3071, 1531}, {-3071, -2047}, {511, -3071},
            };
            // Example: found 40 blocks above real at two probes and within bounds elsewhere
            // passes; a third such probe, or any probe more than four blocks below, fails.
            int tooHigh = 0;
            for (int[] probe : probes) {
                int hint = fast.estimate(probe[0], probe[1]);
                int real = fast.surface(probe[0], probe[1], hint);
                int found = candidate.surface(probe[0], probe[1], hint);
                if (found < real - 4) {
                    return false;
                }
                if (found > real + 32) {
                    tooHigh++;
                }
            }
            return tooHigh < 3;
        }

        private static final AtomicBoolean TERRAIN_REJECTED = new AtomicBoolean();
        private static final String TERRAIN_WITHOUT_CAVES = "/sloped_cheese";
    }

    // Cells on the tile border.
    private static boolean isEdge(int sx, int sz) {
        // Border cells have a missing neighbour on at least one side.
        return sx == 0 || sz == 0 || sx == GRID_SIDE - 1 || sz == GRID_SIDE - 1;
    }

    // Blends the cell's correction with its neighbours' toward the sample offset;
    // uncorrected neighbours and border cells use the cell's own correction.
    private static int subCorrection(int[] correction, boolean[] corrected, int index, int i) {
        int sx = index % GRID_SIDE;
        int sz = index / GRID_SIDE;
        int own = correction[index];
        if (isEdge(sx, sz)) {
            return own;
        }
        // The sample offset in cells, each of dx and dz in -1..1; the weight of a neighbour is one
        // third per axis toward it.
        int dx = i % 3 - 1;
        int dz = i / 3 - 1;
        float wx = Math.abs(dx) / 3.0F;
        float wz = Math.abs(dz) / 3.0F;
        // These indices stay inside the grid because border cells returned above.
        int across = index + dx;
        int down = index + dz * GRID_SIDE;
        int diagonal = index + dx + dz * GRID_SIDE;
        // Example: own 6, corrected right neighbour 0, slot offset (1, 0): wx = 1/3, so 2/3 * 6 +
        // 1/3 * 0 = 4.
        float blended = (1.0F - wx) * (1.0F - wz) * own
            + wx * (1.0F - wz) * (corrected[across] ? correction[across] : own)
            + (1.0F - wx) * wz * (corrected[down] ? correction[down] : own)
            + wx * wz * (corrected[diagonal] ? correction[diagonal] : own);
        return Math.round(blended);
    }

    /**
     * Reads each sample's base column from maxY down to the first non-air block; its height is one
     * above that block, and an all-air column gives minY with no flag.
     */
    private static void exactColumns(
        ServerLevel level,
        TilePos pos,
        ChunkGenerator generator,
        RandomState randomState,
        TileGenerator.BiomeLookup biomes,
        short[] heights,
        byte[] biomeIndices,
        byte[] flags,
        byte[] depths,
        TileGenerator.Palette palette
    ) {
        int minY = level.getMinY();
        int maxY = level.getMaxY();
        int spacing = 1 << pos.level();
        for (int index = 0; index < GRID_SIDE * GRID_SIDE; index++) {
            int blockX = TileGenerator.clampToWorld(pos.minX() + (long) (index % GRID_SIDE) * spacing);
            int blockZ = TileGenerator.clampToWorld(pos.minZ() + (long) (index / GRID_SIDE) * spacing);
            NoiseColumn column = generator.getBaseColumn(blockX, blockZ, level, randomState);
            int surfaceY = minY;
            int flag = 0;
            for (int y = maxY; y >= minY; y--) {
                BlockState state = column.getBlock(y);
                if (!state.isAir()) {
                    surfaceY = y + 1;
                    if (state.is(Blocks.WATER)) {
                        flag = TileData.FLAG_WATER;
                        int ground = y;
                        // Counts down through the water to the first non-water block: water from
                        // 62 down to 50 over ground at 49 gives surfaceY 63 and depth 63 - 49 - 1
                        // = 13.
                        while (ground > minY && column.getBlock(ground).is(Blocks.WATER)) {
                            ground--;
                        }
                        depths[index] = depthByte(surfaceY - ground - 1);
                    } else if (state.is(Blocks.LAVA)) {
                        flag = TileData.FLAG_LAVA;
                    }
                    break;
                }
            }
            heights[index] = (short) Mth.clamp(surfaceY, Short.MIN_VALUE, Short.MAX_VALUE);
            flags[index] = (byte) flag;
            // The biome is read at the top solid or liquid block, clamped into the world height.
            biomeIndices[index] = (byte) palette.index(biomes.get(blockX, Mth.clamp(surfaceY - 1, minY, maxY), blockZ));
        }
    }

    /**
     * True when the square of the given size, starting at minX and minZ, lies within the world
     * limit on every side.
     */
    private static boolean insideWorld(long minX, long minZ, long size) {
        return minX >= -FarPlaneConstants.WORLD_LIMIT
            && minZ >= -FarPlaneConstants.WORLD_LIMIT
            && minX + size <= FarPlaneConstants.WORLD_LIMIT
            && minZ + size <= FarPlaneConstants.WORLD_LIMIT;
    }

    /**
     * A single-layer volume at y 0 with one point per tile cell, spaced like the samples; the
     * origin is cast to int.
     */
    private static DensityVolume grid(long minX, long minZ, int spacing) {
        return new DensityVolume(
            GRID_SIDE, 1, GRID_SIDE,
            (int) minX, 0, (int) minZ,
            spacing, 1, spacing);
    }

    /**
     * Samples the six climate parameters on the tile grid and resolves biomes from
     * them (router order, which is also the Climate.target argument order).
     */
    private static final class ClimateGrid {
        private final Climate.Sampler sampler;
        private final DensitySampler.Bound[] parameters;
        /**
         * Per parameter, whether it is read from the grid buffer instead of sampled at each
         * position.
         */
        private final boolean[] flat = new boolean[6];
        private final DensityBuffer[] buffers = new DensityBuffer[6];
        private final @Nullable MultiNoiseBiomeSource multiNoise;
        private final BiomeResolver resolver;

        ClimateGrid(ChunkGenerator generator, NoiseRouter router, RandomState randomState, SamplerContext context) {
            this.sampler = randomState.createClimateSampler(context);
            this.parameters = new DensitySampler.Bound[]{
                sampler.temperature(), sampler.humidity(), sampler.continentalness(),
                sampler.erosion(), sampler.depth(), sampler.weirdness()};
            // Same order as parameters, so index i names the router function behind parameter i.
            DensityFunction[] functions = {router.temperature(), router.vegetation(),
                router.continents(), router.erosion(), router.depth(), router.ridges()};
            // Parameters that don't depend on y are read from the grid buffers.
            for (int i = 0; i < functions.length; i++) {
                // Computed from the router function, while the values come from the climate
                // sampler's own bound samplers.
                this.flat[i] = (functions[i].domainAxes() & 2) == 0;
                this.buffers[i] = DensityBuffer.createUnpooled(GRID_SIDE * GRID_SIDE);
            }
            BiomeSource source = generator.getBiomeSource();
            this.multiNoise = source instanceof MultiNoiseBiomeSource multi ? multi : null;
            this.resolver = source.createResolver(sampler);
        }

        /** Grid sampling is used only when no climate function contains an interpolated function. */
        static boolean supported(NoiseRouter router) {
            boolean[] interpolated = new boolean[1];
            DfRewriteRule finder = new DfRewriteRule() {
                @Override
                public DensityFunction rewrite(DensityFunction function) {
                    if (function instanceof InterpolatedFunction) {
                        interpolated[0] = true;
                    } else if (!interpolated[0]) {
                        function.rewriteChildren(this);
                    }
                    return function;
                }
            };
            for (DensityFunction function : new DensityFunction[]{router.temperature(),
                router.vegetation(), router.continents(), router.erosion(), router.depth(),
                router.ridges()}) {
                finder.rewrite(function);
            }
            return !interpolated[0];
        }

        /**
         * Fills all six buffers, non-flat ones included; buffer index equals cell index, so biome
         * must be called with cells of the grid last sampled.
         */
        void sampleGrid(long minX, long minZ, int spacing) {
            DensityVolume volume = OverworldTileGenerator.grid(minX, minZ, spacing);
            for (int i = 0; i < 6; i++) {
                parameters[i].sampleVolume(buffers[i], volume);
            }
        }

        /**
         * Multi-noise sources are resolved from the six climate values directly; any other source
         * goes through its resolver in quart coordinates.
         */
        Holder<Biome> biome(int index, int x, int y, int z) {
            if (multiNoise == null) {
                return resolver.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z));
            }
            // y is snapped to its quart position before sampling.
            int blockY = QuartPos.toBlock(QuartPos.fromBlock(y));
            // Snapping y to the start of its quart keeps the non-flat values consistent within a
            // quart, e.g. y 65 and 67 both sample at 64.
            return multiNoise.getNoiseBiome(Climate.target(
                value(0, index, x, blockY, z), value(1, index, x, blockY, z),
                value(2, index, x, blockY, z), value(3, index, x, blockY, z),
                value(4, index, x, blockY, z), value(5, index, x, blockY, z)));
        }

        // Flat parameters come from the sampled grid, the others are sampled at the position.
        private float value(int parameter, int index, int x, int y, int z) {
            // Flat values ignore x, y and z and depend only on the cell index.
            return flat[parameter] ? buffers[parameter].get(index) : parameters[parameter].sampleValue(x, y, z);
        }
    }

    /** Surface search in a density function of a NoiseBasedChunkGenerator: start from a
     *  hint, step outward, then binary-search the top solid block. */
    static final class DensitySurface {
        /**
         * First outward step in blocks; it doubles after each probe that does not cross the
         * surface.
         */
        private static final int STEP = 8;

        private final DensitySampler sampler;
        /**
         * Sampled at y 0 only, giving one estimated ground height per column.
         */
        private final DensitySampler surfaceEstimate;
        private final SamplerContext context;
        final NoiseRouter router;
        private final int minY;
        private final int maxY;
        final int seaLevel;

        DensitySurface(
            NoiseBasedChunkGenerator generator,
            RandomState randomState,
            int levelMinY,
            int levelMaxY,
            SamplerContext context,
            DensityFunction density
        ) {
            NoiseGeneratorSettings settings = generator.generatorSettings().value();
            this.sampler = randomState.getSampler(density);
            this.surfaceEstimate = randomState.getSampler(settings.noiseRouter().chunkSurfaceLevel());
            this.context = context;
            this.router = settings.noiseRouter();
            // The search range is the overlap of the level height and the noise settings' height,
            // so it can be empty.
            this.minY = Math.max(levelMinY, settings.noiseSettings().minY());
            this.maxY = Math.min(levelMaxY, settings.noiseSettings().minY() + settings.noiseSettings().height() - 1);
            this.seaLevel = settings.seaLevel();
        }

        /** The cheap ground-height estimate from the router's chunk surface level. */
        int estimate(int x, int z) {
            return toHeight(surfaceEstimate.sampleValue(context, x, 0, z));
        }

        // Non-finite values fall back to the sea level.
        private int toHeight(float value) {
            // Example: 70.6 floors to 70; values past the range clamp to minY or maxY + 1.
            return Float.isFinite(value) ? Mth.clamp(Mth.floor(value), minY, maxY + 1) : seaLevel;
        }

        // Compares the estimate with the real surface at the four corners and the
        // centre of the tile; both the mean and the largest error must stay in bounds.
        boolean estimateMatches(long baseX, long baseZ, int size) {
            int totalError = 0;
            int maxError = 0;
            int samples = 0;
            for (int i = 0; i < 5; i++) {
                // Probes 0 to 3 take the corners from (i & 1, i >> 1) times size, and probe 4 the
                // centre.
                long offsetX = i == 4 ? size / 2 : (long) (i & 1) * size;
                long offsetZ = i == 4 ? size / 2 : (long) (i >> 1) * size;
                int x = TileGenerator.clampToWorld(baseX + offsetX);
                int z = TileGenerator.clampToWorld(baseZ + offsetZ);
                int estimate = estimate(x, z);
                int error = Math.abs(surface(x, z, estimate) - estimate);
                totalError += error;
                maxError = Math.max(maxError, error);
                samples++;
            }
            // Example: errors 10, 20, 30, 40 and 200 total 300, above 48 * 5 = 240, so the
            // estimate is rejected; 96 also caps any single probe.
            return totalError <= MAX_ESTIMATE_ERROR * samples && maxError <= MAX_PROBE_ERROR;
        }

        // Positive density is solid.
        private boolean solid(int x, int y, int z) {
            return sampler.sampleValue(context, x, y, z) > 0.0F;
        }

        /** Ceiling-convention surface: the one-past-the-top solid block. */
        int surface(int x, int z, int hint) {
            if (ServerPerf.ON) {
                ServerPerf.SURFACE_SEARCHES.incrementAndGet();
            }
            if (maxY < minY) {
                return minY;
            }
            int guess = Mth.clamp(hint, minY, maxY);
            int step = STEP;
            int solidY;
            int airY;
            // Example: hint 64 is solid, 72 is solid, then with step 16 the probe at 88 is air, so
            // the bracket becomes 72 to 88.
            if (solid(x, guess, z)) {
                solidY = guess;
                while (true) {
                    if (solidY >= maxY) {
                        return maxY + 1;
                    }
                    // Probes are clamped to the range, so the last probe lands exactly on maxY or
                    // minY before the loop returns.
                    int probe = Math.min(solidY + step, maxY);
                    if (!solid(x, probe, z)) {
                        airY = probe;
                        break;
                    }
                    solidY = probe;
                    step <<= 1;
                }
            } else {
                airY = guess;
                while (true) {
                    if (airY <= minY) {
                        return minY;
                    }
                    int probe = Math.max(airY - step, minY);
                    if (solid(x, probe, z)) {
                        solidY = probe;
                        break;
                    }
                    airY = probe;
                    step <<= 1;
                }
            }
            // Keeps solidY solid and airY air while halving the gap, so it ends at a solid block
            // directly under air; with several such transitions it finds one inside the bracket.
            while (airY - solidY > 1) {
                int middle = (solidY + airY) >> 1;
                if (solid(x, middle, z)) {
                    solidY = middle;
                } else {
                    airY = middle;
                }
            }
            return Mth.clamp(solidY + 1, minY, maxY + 1);
        }
    }

}
