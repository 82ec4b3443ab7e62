/*
 * Builds one distant-terrain tile for the End by sampling a grid of columns spaced 2^level blocks
 * apart and storing each column's floating-island top, or a void flag where none is found.
 * IslandShape supplies the cheap 2D island field first; FloatingSurface then either scans the
 * final density or estimates a height from noise layers, and skips columns whose island value is
 * too low. Once every column is sampled, void heights are filled from land neighbours. The palette
 * gets the single biome found just below the first land column, and biomeIndices is never written,
 * so it stays all zero.
 */
package com.Cyritia.farplanetwocontinuation.server;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;
import com.Cyritia.farplanetwocontinuation.tile.TileData;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouterData;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

import org.jspecify.annotations.Nullable;

/**
 * Builds distant-terrain tiles for the End dimension.
 * <p>
 * Each tile column gets the top of the floating islands, either from a direct
 * final-density column scan or, from level 3 up, from a cheap estimate based
 * on the island field and the End 3D noise. From level 8 up, each column
 * averages a 3x3 grid of samples and keeps land only when at least three of
 * them hit land. Void columns take the average height of their land
 * neighbours.
 */
final class EndTileGenerator {
    private static final int FILTER_LEVEL = 8;
    private static final int ENOUGH_LAND = 3;
    private static final int ESTIMATE_LEVEL = 3;

    private EndTileGenerator() {
    }

    /**
     * Samples are visited row by row (z outer, x inner) and stored at sx + sz * TILE_SAMPLES. The
     * IslandShape and FloatingSurface are built fresh for each call and used only inside it.
     */
    static TileData generate(
            final ServerLevel level,
            final NoiseBasedChunkGenerator generator,
            final RandomState randomState,
            final TileGenerator.BiomeLookup biomes,
            final TilePos pos
    ) {
        final int minY = level.getMinY();
        final int maxY = level.getMaxY();
        // Sample distance in blocks: level 3 gives 8, level 8 gives 256.
        final int spacing = 1 << pos.level();
        final boolean filtered = pos.level() >= FILTER_LEVEL;
        final boolean estimate = pos.level() >= ESTIMATE_LEVEL;
        // Offset of the 3x3 sub-samples. At level 8 it is 256 / 3 = 85, so the sub-samples sit at
        // -85, 0 and +85 blocks around each sample.
        final int subStep = spacing / 3;
        // The island area is widened by the sub-sample offset, so sub-samples beyond the tile edge
        // still fall inside the precomputed size cache.
        final int margin = filtered ? subStep : 0;
        final IslandShape shape = new IslandShape(
                level.getSeed(),
                pos.minX() - margin,
                pos.minZ() - margin,
                pos.minX() + 32L * spacing + margin,
                pos.minZ() + 32L * spacing + margin
        );
        final FloatingSurface surface = new FloatingSurface(level, generator, randomState, minY, maxY);

        final short[] heights = new short[FarPlaneConstants.TILE_SAMPLE_COUNT];
        final byte[] biomeIndices = new byte[FarPlaneConstants.TILE_SAMPLE_COUNT];
        final byte[] flags = new byte[FarPlaneConstants.TILE_SAMPLE_COUNT];
        // If no land is found, the biome is looked up at the tile corner at minY.
        int landX = TileGenerator.clampToWorld(pos.minX());
        int landZ = TileGenerator.clampToWorld(pos.minZ());
        int landY = minY;
        boolean anyLand = false;

        for (int sz = 0; sz < FarPlaneConstants.TILE_SAMPLES; sz++) {
            // The long arithmetic keeps minZ + sz * spacing from overflowing int at high levels
            // before clampToWorld narrows it.
            final int blockZ = TileGenerator.clampToWorld(pos.minZ() + (long) sz * spacing);
            for (int sx = 0; sx < FarPlaneConstants.TILE_SAMPLES; sx++) {
                final int blockX = TileGenerator.clampToWorld(pos.minX() + (long) sx * spacing);
                final int index = sx + sz * FarPlaneConstants.TILE_SAMPLES;
                final int top;
                if (filtered) {
                    int land = 0;
                    int sum = 0;
                    for (int i = 0; i < 9; i++) {
                        // i % 3 - 1 and i / 3 - 1 give offsets of -1, 0 and +1. i = 0 is (-1, -1),
                        // i = 4 is the centre and i = 8 is (+1, +1).
                        final int x = TileGenerator.clampToWorld(blockX + (long) (i % 3 - 1) * subStep);
                        final int z = TileGenerator.clampToWorld(blockZ + (long) (i / 3 - 1) * subStep);
                        final float islands = shape.density(x, z);
                        final int subTop = estimate ? surface.estimate(x, z, islands) : surface.top(x, z, islands);
                        if (subTop != FloatingSurface.NONE) {
                            land++;
                            sum += subTop;
                        }
                    }
                    // With 4 land hits at tops 60, 62, 64 and 66, the top is 252 / 4 = 63. With
                    // only 2 hits, the column becomes void.
                    top = land >= ENOUGH_LAND ? sum / land : FloatingSurface.NONE;
                } else {
                    final float islands = shape.density(blockX, blockZ);
                    top = estimate ? surface.estimate(blockX, blockZ, islands) : surface.top(blockX, blockZ, islands);
                }
                if (top == FloatingSurface.NONE) {
                    // A void column's height stays 0 here and is replaced in fillVoidHeights.
                    flags[index] = TileData.FLAG_VOID;
                    continue;
                }

                heights[index] = (short) top;
                // Only the first land column in row-major order sets the biome probe position.
                if (!anyLand) {
                    anyLand = true;
                    landX = blockX;
                    landZ = blockZ;
                    // The returned top is one above the surface, so top - 1 probes the biome
                    // inside the topmost solid block.
                    landY = top - 1;
                }
            }
        }

        final TileGenerator.Palette palette = new TileGenerator.Palette();
        palette.index(biomes.get(landX, landY, landZ));
        // This must run after the loop, because each void sample reads the flags and heights of
        // all its neighbours.
        fillVoidHeights(heights, flags, minY);
        return new TileData(heights, biomeIndices, flags, palette.ids);
    }

    /**
     * Each void sample takes the integer mean height of the non-void samples in its 3x3
     * neighbourhood. Filled samples keep FLAG_VOID, so filled values never feed into later samples
     * and the visiting order does not matter. A void sample with no land neighbour gets minY.
     */
    private static void fillVoidHeights(final short[] heights, final byte[] flags, final int minY) {
        final int samples = FarPlaneConstants.TILE_SAMPLES;
        for (int index = 0; index < heights.length; index++) {
            if ((flags[index] & TileData.FLAG_VOID) == 0) {
                continue;
            }

            final int x = index % samples;
            final int z = index / samples;
            int sum = 0;
            int count = 0;
            // The neighbourhood is clipped at the grid edges. A corner sample therefore checks
            // only 4 cells, itself included.
            for (int nz = Math.max(0, z - 1); nz <= Math.min(samples - 1, z + 1); nz++) {
                for (int nx = Math.max(0, x - 1); nx <= Math.min(samples - 1, x + 1); nx++) {
                    final int neighbour = nx + nz * samples;
                    if ((flags[neighbour] & TileData.FLAG_VOID) == 0) {
                        sum += heights[neighbour];
                        count++;
                    }
                }
            }
            heights[index] = (short) (count > 0 ? sum / count : minY);
        }
    }

    /**
     * End island field. Island sizes for the requested area are cached with a
     * reach of 12 cells; if the area covers too many cells, sizes are computed
     * directly with a reduced reach of 8.
     */
    static final class IslandShape {
        /**
         * Largest cache, in cells, that is still precomputed (1024 x 1024 bytes).
         */
        private static final int MAX_CELLS = 1_048_576;
        private static final int REACH = 12;
        private static final int COARSE_REACH = 8;

        private final SimplexNoise noise;
        /**
         * A single-entry cache of the last seed's noise. A different seed replaces it. Concurrent
         * callers may build the noise twice, but both copies come from the same seeded random
         * stream.
         */
        private static volatile @Nullable SeededNoise shared;
        private final byte @Nullable [] sizes;
        private final int minCellX, minCellZ;
        private final int width, depth;
        private final int reach;

        /** Building the island noise skips 17292 random values, so the noise
         *  is kept per seed and shared between tiles. */
        private record SeededNoise(long seed, SimplexNoise noise) {
        }

        private static SimplexNoise noise(final long seed) {
            SeededNoise current = shared;
            if (current == null || current.seed() != seed) {
                LegacyRandomSource random = new LegacyRandomSource(seed);
                random.consumeCount(17292);
                current = new SeededNoise(seed, new SimplexNoise(random, true));
                shared = current;
            }
            return current.noise();
        }

        /**
         * Cell bounds are widened by REACH on every side, so outer() can look up ±REACH cells
         * around any point in the area without leaving the cache.
         */
        IslandShape(final long seed, final long minX, final long minZ, final long maxX, final long maxZ) {
            this.noise = noise(seed);
            this.minCellX = cell(TileGenerator.clampToWorld(minX)) - REACH;
            this.minCellZ = cell(TileGenerator.clampToWorld(minZ)) - REACH;
            this.width = cell(TileGenerator.clampToWorld(maxX)) + REACH - minCellX + 1;
            this.depth = cell(TileGenerator.clampToWorld(maxZ)) + REACH - minCellZ + 1;
            // The product is taken as a long to avoid int overflow. At level 9 (spacing 512,
            // margin 170) the span is about 16,700 blocks, roughly 1,070 cells per side, which
            // exceeds MAX_CELLS and disables the cache. At level 8 the span is about 550 cells per
            // side, which fits.
            if ((long) width * depth > MAX_CELLS) {
                this.sizes = null;
                this.reach = COARSE_REACH;
                return;
            }
            this.reach = REACH;
            // Sizes are either 0 or 9 to 21, so each one fits in a byte.
            this.sizes = new byte[width * depth];
            for (int z = 0; z < depth; z++) {
                for (int x = 0; x < width; x++) {
                    sizes[x + z * width] = (byte) islandSize(minCellX + x, minCellZ + z);
                }
            }
        }

        /**
         * Converts a block to a 16-block cell. Integer division truncates toward zero, so blocks
         * -15 to 15 all fall in cell 0.
         */
        private static int cell(final int block) {
            return block / 8 / 2;
        }

        /**
         * Cells within 64 cells of the origin (64² = 4096) never get an outer island. Beyond that,
         * an island only appears where the noise is below -0.9. For cell (100, 0) the size is
         * 343900 % 13 + 9 = 11 + 9 = 20.
         */
        private int islandSize(final long cellX, final long cellZ) {
            if (cellX * cellX + cellZ * cellZ <= 4096L
                    || noise.get(cellX, cellZ) >= -0.9F) {
                return 0;
            }
            return (int) ((Mth.abs(cellX) * 3439.0F + Mth.abs(cellZ) * 147.0F) % 13.0F + 9.0F);
        }

        /**
         * Combines the central island (100 minus the distance from the origin, clamped) with the
         * strongest outer island. The result is shifted by 8 and scaled by 1/128, so at (0, 0) it
         * is (80 - 8) / 128 = 0.5625, and the lowest possible value is -0.84375.
         */
        float density(final int blockX, final int blockZ) {
            final float main = Mth.clamp(100.0F - Mth.sqrt((float) blockX * blockX + (float) blockZ * blockZ),
                    -100.0F, 80.0F);
            return (Math.max(main, outer(blockX / 8, blockZ / 8)) - 8.0F) / 128.0F;
        }

        /**
         * Takes the highest falloff among the islands within reach cells, measured in 8-block
         * sections. For example, a size-10 island two cells away along x (xd = -4) contributes 100
         * - 4 * 10 = 60.
         */
        private float outer(final int sectionX, final int sectionZ) {
            final int chunkX = sectionX / 2;
            final int chunkZ = sectionZ / 2;
            final int subSectionX = sectionX % 2;
            final int subSectionZ = sectionZ % 2;
            float highest = -100.0F;

            for (int xo = -reach; xo <= reach; xo++) {
                for (int zo = -reach; zo <= reach; zo++) {
                    final int size = size(chunkX + xo, chunkZ + zo);
                    if (size != 0) {
                        final float xd = subSectionX - xo * 2;
                        final float zd = subSectionZ - zo * 2;
                        final float value = Mth.clamp(100.0F - Mth.sqrt(xd * xd + zd * zd) * size,
                                -100.0F, 80.0F);
                        highest = Math.max(highest, value);
                    }
                }
            }
            return highest;
        }

        /**
         * Reads the cached size when the cell lies inside the cache; otherwise, or when there is
         * no cache, it computes the size directly.
         */
        private int size(final int cellX, final int cellZ) {
            if (sizes != null) {
                final int x = cellX - minCellX;
                final int z = cellZ - minCellZ;
                if (x >= 0 && z >= 0 && x < width && z < depth) {
                    return sizes[x + z * width];
                }
            }
            return islandSize(cellX, cellZ);
        }
    }

    /**
     * Finds the top of the floating terrain in a column, either by scanning the
     * final density downwards in steps of 8 blocks with a linear zero-crossing
     * interpolation, or by a cheap estimate.
     */
    static final class FloatingSurface {
        /**
         * Sentinel for "no surface". Callers compare against it directly.
         */
        static final int NONE = Integer.MIN_VALUE;

        // Columns with an island density below this are treated as void.
        private static final float VOID_ISLANDS = -0.75F;

        private static final int STEP = 8;
        private static final float TOP_SLIDE_START = 56.0F;
        private static final float TOP_SLIDE_LENGTH = 256.0F;
        /**
         * For a value v at layer 60, the estimate is 56 + 256 * v / (v + 23.4375). This starts at
         * 56 as v nears 0 and reaches 184 at v = 23.4375.
         */
        private static final float TOP_SLIDE_TARGET = 23.4375F;
        /**
         * Layers are probed from the top down, and the first positive layer ends the search.
         */
        private static final int[] LAYERS = {60, 48, 36};

        private final DensitySampler sampler;
        private final @Nullable DensitySampler noise;
        private final SamplerContext context = SamplerContext.builder().enableCaches().build();
        private final int minY;
        private final int maxY;
        private final int size;
        private final DensityBuffer buffer;

        FloatingSurface(
                final ServerLevel level,
                final NoiseBasedChunkGenerator generator,
                final RandomState randomState,
                final int levelMinY,
                final int levelMaxY
        ) {
            final NoiseGeneratorSettings settings = generator.generatorSettings().value();
            this.sampler = randomState.getSampler(settings.noiseRouter().finalDensity());
            // If the registry has no End 3D noise entry, this stays null and estimate() uses the
            // island value alone.
            this.noise = level.registryAccess().lookupOrThrow(Registries.DENSITY_FUNCTION)
                    .get(NoiseRouterData.BASE_3D_NOISE_END)
                    .map(function -> randomState.getSampler(function.value()))
                    .orElse(null);
            // The scan range is the overlap of the level's height and the noise settings' vertical
            // range.
            this.minY = Math.max(levelMinY, settings.noiseSettings().minY());
            this.maxY = Math.min(levelMaxY, settings.noiseSettings().minY() + settings.noiseSettings().height() - 1);
            // Number of 8-block samples in the range, never less than 1, so the buffer and volume
            // are never empty.
            this.size = Math.max(1, (maxY - minY) / STEP + 1);
            this.buffer = DensityBuffer.createUnpooled(size);
        }

        /** Cheap height approximation from the island density and the End 3D
         *  noise at a few fixed layers, without a final-density scan. */
        int estimate(final int x, final int z, final float islands) {
            if (maxY < minY || islands < VOID_ISLANDS) {
                return NONE;
            }

            float above = Float.NaN;
            for (int i = 0; i < LAYERS.length; i++) {
                final int layer = LAYERS[i];
                final float value = islands
                        + (noise == null ? 0.0F : noise.sampleValue(context, x, layer, z));
                if (value > 0.0F) {
                    final float top = i == 0
                            ? TOP_SLIDE_START + TOP_SLIDE_LENGTH * value / (value + TOP_SLIDE_TARGET)
                            : layer + (LAYERS[i - 1] - layer) * value / (value - above);
                    return Mth.clamp(Math.round(top), minY + 1, maxY + 1);
                }
                above = value;
            }
            return NONE;
        }

        /**
         * Samples the whole column in one call, then walks down from the highest sample to the
         * first one with positive density.
         */
        int top(final int x, final int z, final float islands) {
            if (maxY < minY || islands < VOID_ISLANDS) {
                return NONE;
            }

            final DensityVolume column = new DensityVolume(1, size, 1, x, minY, z, 1, STEP, 1);
            sampler.sampleVolume(context, buffer, column);
            for (int i = size - 1; i >= 0; i--) {
                final float solid = buffer.get(column.indexUnchecked(0, i, 0));
                if (solid <= 0.0F) {
                    continue;
                }

                final int y = column.blockY(i);
                // The highest sample is solid, so there is no air value above it to interpolate
                // with.
                if (i == size - 1) {
                    return y + 1;
                }
                final float air = buffer.get(column.indexUnchecked(0, i + 1, 0));
                // Fraction of the step above the solid sample where the density crosses zero. With
                // solid 0.3 and air -0.1 it is 0.75, so the top becomes y + 1 + 6.
                final float crossing = solid / (solid - air);
                return Math.min(y + 1 + (int) (crossing * STEP), maxY + 1);
            }
            return NONE;
        }
    }
}
