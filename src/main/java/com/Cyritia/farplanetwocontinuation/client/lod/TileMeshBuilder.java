/*
 * Turns a tile's stored samples into a vertex buffer for distant terrain. grid() copies the tile
 * and its eight neighbours onto one padded lattice with a merged biome palette. build() then runs
 * buildOnGrid in three phases over that lattice. The first phase derives per-sample heights, slope
 * shading, and land, water and canopy colours; the coast, snow, forest, biome and water shapers
 * then compute signed distances to smoothed region boundaries and store a second colour and split
 * per sample; the last phase writes surface, skirt and, for floating tiles, underside vertices.
 * buildIndices() writes one index buffer that relies on exactly that vertex order, and every
 * temporary grid-sized array comes from a per-thread pool that build() empties when it returns.
 */
package com.Cyritia.farplanetwocontinuation.client.lod;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;
import com.Cyritia.farplanetwocontinuation.tile.TileData;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

/**
 * Builds a tile's terrain mesh from a padded height and biome {@link Grid}.
 *
 * <p>All grid buffers in a build are pooled in {@link Scratch} and handed back when it ends.
 */
public final class TileMeshBuilder {
    private TileMeshBuilder() {}

    /** The finished tile mesh and the data published alongside it. */
    public record Built(
            long key,
            int epoch,
            @Nullable ByteBuffer vertices,
            float minY,
            float maxY,
            float terrainMinY,
            short @Nullable [] heights,
            int indexCount,
            boolean detail,
            long coverage,
            boolean complete,
            int @Nullable [] segments,
            int @Nullable [] chunkSurfaces,
            boolean textured,
            boolean hasWater,
            int @Nullable [] chunkPlants,
            boolean hasCutout
    ) {
        /**
         * Result for a build that yields no mesh: null vertices, heights and arrays, zero bounds
         * and index count, and complete set to false, whereas buildOnGrid always returns complete
         * set to true.
         */
        static Built failed(final long key, final int epoch) {
            return new Built(key, epoch, null, 0.0F, 0.0F, 0.0F, null, 0, false, 0L, false, null, null, false, false, null, false);
        }
    }

    public static final int VERTEX_SIZE = 16;
    /**
     * Byte stride of every vertex putVertex writes: three position floats take 12 bytes, then four
     * 4-byte groups follow for land colour and code, water colour and coast byte, land third and
     * split, and water third and split, 28 bytes in all.
     */
    public static final int ROUGH_VERTEX_SIZE = 28;
    /** Samples along one side of the tile surface. */
    private static final int OUT = FarPlaneConstants.TILE_SAMPLES;
    /** Cells along one side of the tile surface. */
    private static final int OUT_C = FarPlaneConstants.TILE_CELLS;
    /** Extra samples on each side of the tile in the padded grid. */
    private static final int MARGIN = 6;
    /** Samples along one side of the padded grid. */
    private static final int GRID = OUT + 2 * MARGIN;
    /** Last sample index along one side of the padded grid. */
    private static final int LAST = GRID - 1;
    /**
     * Samples in the whole padded lattice; every Grid array and every Scratch buffer has this
     * length, and the sample at column ix, row iz is stored at ix + iz * GRID.
     */
    private static final int GRID_VERTICES = GRID * GRID;
    /** Surface vertices plus one skirt row per edge. */
    public static final int VERTEX_COUNT = 1221;
    /**
     * Indices for the surface and skirt triangles in one winding; buildIndices writes them twice,
     * the second time with each triangle reversed, so the floating section starts at 2 * 6912 =
     * 13824, the value of FLOATING_FIRST_INDEX.
     */
    public static final int INDEX_COUNT = 6912;
    /**
     * Indices of the surface triangles alone, six per cell, which lead the index buffer and are
     * repeated at the start of the floating section.
     */
    public static final int SURFACE_INDEX_COUNT = 6144;
    /**
     * Floating tiles draw 2 * 6144 = 12288 indices: the surface once more, then the underside with
     * reversed winding.
     */
    public static final int FLOATING_INDEX_COUNT = 12288;
    public static final int FLOATING_FIRST_INDEX = 13824;
    /**
     * The underside depth grows by this many blocks per block of distance inside the island rim
     * until UNDERSIDE_MAX_DEPTH caps it; see underside().
     */
    private static final float UNDERSIDE_SLOPE = 0.6F;
    private static final float UNDERSIDE_MAX_DEPTH = 48.0F;
    /**
     * The underside uses the surface colour at half brightness.
     */
    private static final float UNDERSIDE_SHADE = 0.5F;
    /**
     * liftRims raises only samples whose distance to the rim is below this many samples.
     */
    private static final float RIM_CELLS = 2.0F;
    /**
     * height() clamps every stored height into MIN_HEIGHT..MAX_HEIGHT before any slope, shade or
     * top is derived from it.
     */
    private static final int MIN_HEIGHT = -4096;
    private static final int MAX_HEIGHT = 8192;
    /**
     * Brightness factor for water colours, and for lava in place of slope shading.
     */
    static final float WATER_SHADE = 0.92F;
    /**
     * Each block of canopy lift lowers the vertex alpha by this many units, so the alpha written
     * for a tree sample carries its lift.
     */
    private static final float CANOPY_UNITS = 4.0F;
    /**
     * Cap on the canopy lift in blocks; 30 * 4 = 120, so a canopy alpha never drops below 135.
     */
    private static final float MAX_CANOPY = 30.0F;
    /**
     * Shading weights for the flat, north-south and east-west parts of a slope, combined in
     * buildOnGrid as (1 + |dz| * 0.8 + |dx| * 0.6) / (1 + |dx| + |dz|).
     */
    private static final float SHADE_TOP = 1.0F;
    private static final float SHADE_NORTH_SOUTH = 0.8F;
    private static final float SHADE_EAST_WEST = 0.6F;
    /** Sun direction used to shade the terrain relief. */
    private static final float SUN_X = -0.7F;
    private static final float SUN_Z = -0.7F;
    /**
     * How strongly a slope facing the sun brightens the relief shade, and how strongly a hollow
     * below the blurred heights darkens it.
     */
    private static final float SUN_STRENGTH = 0.35F;
    private static final float HOLLOW_STRENGTH = 0.5F;
    /**
     * Smoothing passes applied to the ice share in smoothIce before it is thresholded at 0.5.
     */
    private static final int ICE_PASSES = 2;
    /** Relative cost of a distance transform per cell against a window search per cell. */
    private static final int TRANSFORM_COST = 6;
    /** Marks a cell that is not a distance target. */
    private static final int FAR = 1048576;
    /**
     * Smoothing passes applied to every shaped distance field in shapedDistances.
     */
    private static final int SHAPE_SOFTEN_PASSES = 2;
    /**
     * Bits per class in a shapeBorders pair key; nine bits hold 512 kinds, enough for a biome
     * index plus 256 for the icy kinds that shapeWaters builds under its oldIce toggle.
     */
    private static final int KIND_BITS = 9;
    private static final int KINDS = 1 << KIND_BITS;
    private static final int KIND_MASK = KINDS - 1;
    /** Summed channel difference below which two colour classes count as one. */
    private static final int BIOME_COLOR_STEP = 24;
    /**
     * Water borders split at a much smaller colour difference than land biome borders do.
     */
    private static final int WATER_COLOR_STEP = 8;
    /**
     * Largest softness putVertex encodes; the alpha code packs softness * 21 plus an alpha step of
     * 0..20.
     */
    public static final int MAX_SOFTNESS = 5;
    /**
     * Trees fade out between these two slopes along a smoothstep, and no trees are placed at or
     * above the second slope.
     */
    private static final float TREES_THIN_SLOPE = 0.9F;
    private static final float TREES_GONE_SLOPE = 1.8F;
    /**
     * Trees with a density below this count as sparse and are left out of the forest-edge shaping.
     */
    private static final float SPARSE_TREES = 0.4F;
    /**
     * Canopy lift above which a sample shows its canopy colour and counts as wooded.
     */
    private static final float FOREST_EDGE = 0.5F;
    /**
     * fitCoasts keeps shaped distances at least this far from zero, so its ratios never divide by
     * zero or flip sign.
     */
    private static final float COAST_FIT_MIN = 0.1F;
    /**
     * cutCoasts lets land stand at least COAST_CUT_ABOVE blocks above the neighbouring water.
     * Where the shaped distance still lies on the land side, it allows COAST_CUT_SLOPE blocks more
     * per block of that distance.
     */
    private static final float COAST_CUT_ABOVE = 0.5F;
    private static final float COAST_CUT_SLOPE = 1.5F;
    /**
     * Low nine bits of a coarse sample's water word, one bit per sub-sample.
     */
    private static final int SUB_MASK = 511;
    /**
     * Smoothing passes of the coast field for coarse tiles, which skip fitCoasts.
     */
    private static final int COARSE_COAST_PASSES = 2;

    /** Per-region boundary smoothing radii and blur strengths. */
    public record Smoothing(int coasts, int snow, int forests, int biomes, int water, int coastsBlur, int snowBlur,
                            int forestsBlur, int biomesBlur, int waterBlur, int shading) {
        /**
         * smoothingRadius halves the radii, so coasts use radius 2 and the other regions 1.5; the
         * blur values become the softness written per sample, and any shading above zero turns on
         * relief shading.
         */
        public static final Smoothing DEFAULT = new Smoothing(4, 3, 3, 3, 3, 0, 0, 2, 3, 3, 1);
    }

    /** Marks a vertex without a boundary split. */
    private static final float NO_SPLIT = -1.0F;
    /**
     * Weight of a sample's own value in each smooth() pass; the other 0.4 goes to the weighted
     * average of its neighbours. Every smoothing in this class uses it, not only the coast
     * smoothing.
     */
    private static final float COAST_KEEP = 0.6F;
    /**
     * Bounds of the coast field: water stays within 0.1..1 and land stays at or below -0.05, so
     * shaping moves no sample across the water line except where mixed sub-samples widen these
     * bounds.
     */
    private static final float COAST_WATER_MIN = 0.1F;
    private static final float COAST_LAND_MIN = 0.05F;
    /**
     * Clamp range in blocks of the room a land sample's coast field may move around its exact
     * value; shapeCoasts divides it by reach.
     */
    private static final float COAST_GIVE_MIN = 1.0F;
    private static final float COAST_GIVE_MAX = 16.0F;
    /**
     * Lowest coast value putVertex can encode; the coast byte maps -15..1 onto 0..255.
     */
    static final float COAST_RANGE = 15.0F;
    /**
     * Clamp range of reach, the blocks of height that one unit of coast field stands for; reach is
     * half the sample step, kept within 1.5..32.
     */
    private static final float COAST_DIP_MIN = 1.5F;
    private static final float COAST_DIP_MAX = 32.0F;
    /** Samples along an edge searched for the lowest neighbouring top when sizing the skirt. */
    private static final int SKIRT_REACH = 8;
    /**
     * Open water is drawn this many blocks below its sampled height.
     */
    private static final float WATER_UNDER_VANILLA = 0.15F;
    /** Debug tint for tile edges and blocked border samples. */
    private static final int DEBUG_SKIRT = 0xFFFF0060;
    /**
     * A skirt reaches at most this far below its edge vertex.
     */
    private static final float MAX_SKIRT_DEPTH = 1024.0F;
    /**
     * Non-floating skirts start at the step clamped into this range, so step 1 gives 2 blocks and
     * step 256 gives 128.
     */
    private static final float SKIRT_MIN_ROOM = 2.0F;
    private static final float SKIRT_MAX_ROOM = 128.0F;

    /**
     * A tile's samples over the padded lattice, with every neighbour's biome ids remapped into one palette.
     * {@code subBiomes} and {@code subWater} hold nine sub-samples per sample and are present only for coarse tiles.
     */
    public static final class Grid {
        /**
         * Heights per sample; build() with floating set overwrites the void samples here with the
         * height of their nearest land sample, so it changes this Grid.
         */
        final short[] heights = new short[GRID_VERTICES];
        /**
         * Palette index per sample, stored as a byte and read back with & 0xFF into palette.
         */
        final byte[] biomes = new byte[GRID_VERTICES];
        /**
         * TileData flag bits per sample, tested against TileData's FLAG constants.
         */
        final byte[] flags = new byte[GRID_VERTICES];
        /**
         * For coarse grids, nine palette indices per sample at at * 9 + cell, where cell = column
         * + 3 * row and cell 4 is the middle sub-sample.
         */
        final byte @Nullable [] subBiomes;
        /**
         * For coarse grids, one bit per sub-sample that is set for water; bit i matches subBiomes
         * cell i.
         */
        final short @Nullable [] subWater;
        /**
         * Copied from the source tiles that carry depths, and left at zero for the others.
         */
        final byte[] waterDepths = new byte[GRID_VERTICES];
        /**
         * Merged palette from grid(); entries are null where the registry has no biome for an id.
         */
        final List<@Nullable Holder<Biome>> palette;
        /** Bit {@code i} is set when neighbour {@code i} was merged into this grid. */
        public final int neighbours;

        /**
         * Sub-sample arrays exist only for coarse grids, so the builder tests subBiomes or
         * subWater against null to tell coarse grids from fine ones.
         */
        private Grid(final boolean coarse, final List<@Nullable Holder<Biome>> palette, final int neighbours) {
            subBiomes = coarse ? new byte[GRID_VERTICES * 9] : null;
            subWater = coarse ? new short[GRID_VERTICES] : null;
            this.palette = palette;
            this.neighbours = neighbours;
        }
    }

    /** Per-thread pools of grid-sized buffers, lent during a build and returned by {@link #releaseAll}. */
    private static final class Scratch {
        /**
         * One pool per thread, so concurrent builds on different threads never share a buffer.
         */
        static final ThreadLocal<Scratch> INSTANCE = ThreadLocal.withInitial(Scratch::new);

        /**
         * Free buffers, ready to be lent again.
         */
        private final ArrayDeque<boolean[]> booleanPool = new ArrayDeque<>();
        private final ArrayDeque<int[]> intPool = new ArrayDeque<>();
        private final ArrayDeque<float[]> floatPool = new ArrayDeque<>();
        /**
         * Buffers lent since the last releaseAll, which moves them back into the pools.
         */
        private final ArrayList<boolean[]> lentBooleans = new ArrayList<>();
        private final ArrayList<int[]> lentInts = new ArrayList<>();
        private final ArrayList<float[]> lentFloats = new ArrayList<>();

        /**
         * Lends a GRID_VERTICES boolean buffer that is all false, whether new or reused, and
         * records it so releaseAll can reclaim it.
         */
        static boolean[] booleans() {
            final Scratch scratch = INSTANCE.get();
            boolean[] borrowed = scratch.booleanPool.poll();
            if (borrowed == null) {
                borrowed = new boolean[GRID_VERTICES];
            } else {
                Arrays.fill(borrowed, false);
            }
            scratch.lentBooleans.add(borrowed);
            return borrowed;
        }

        /**
         * Lends a GRID_VERTICES int buffer that is all zero, recorded for releaseAll.
         */
        static int[] ints() {
            final Scratch scratch = INSTANCE.get();
            int[] borrowed = scratch.intPool.poll();
            if (borrowed == null) {
                borrowed = new int[GRID_VERTICES];
            } else {
                Arrays.fill(borrowed, 0);
            }
            scratch.lentInts.add(borrowed);
            return borrowed;
        }

        /**
         * Lends a GRID_VERTICES float buffer that is all zero, recorded for releaseAll.
         */
        static float[] floats() {
            final Scratch scratch = INSTANCE.get();
            float[] borrowed = scratch.floatPool.poll();
            if (borrowed == null) {
                borrowed = new float[GRID_VERTICES];
            } else {
                Arrays.fill(borrowed, 0.0F);
            }
            scratch.lentFloats.add(borrowed);
            return borrowed;
        }

        /**
         * Returns every buffer lent on this thread since the last call. The next build may then
         * refill any of them, so a result must never keep a scratch buffer; the arrays buildOnGrid
         * publishes are all newly allocated.
         */
        static void releaseAll() {
            final Scratch scratch = INSTANCE.get();
            scratch.booleanPool.addAll(scratch.lentBooleans);
            scratch.intPool.addAll(scratch.lentInts);
            scratch.floatPool.addAll(scratch.lentFloats);
            scratch.lentBooleans.clear();
            scratch.lentInts.clear();
            scratch.lentFloats.clear();
        }
    }

    /**
     * Gathers {@code center} and its eight neighbours into one {@link Grid}. Neighbour palettes are remapped into the
     * centre's id space; a neighbour that does not fit into 256 ids, or is missing, is replaced by the centre's
     * clamped edge.
     */
    public static Grid grid(final TileData center, final @Nullable TileData[] around, final Registry<Biome> registry) {
        // Coarse tiles are recognised by their sub-biome array, and only neighbours of the same
        // kind are merged.
        final boolean coarse = center.subBiomes != null;
        // ids grows into the merged palette, starting with the centre's own ids so that centre
        // indices stay the same.
        final List<Identifier> ids = new ArrayList<>(center.palette);
        final Map<Identifier, Integer> known = new HashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            // putIfAbsent keeps the first index when a palette lists an id twice.
            known.putIfAbsent(ids.get(i), i);
        }
        // remap[d] maps neighbour d's palette indices into ids, with d = (ox + 1) + (oz + 1) * 3
        // and 4 for the centre; a null entry marks a neighbour that was not merged.
        final int[][] remap = new int[9][];
        remap[4] = new int[center.palette.size()];
        for (int i = 0; i < remap[4].length; i++) {
            remap[4][i] = i;
        }
        // Bit d is set for each merged neighbour and published as Grid.neighbours.
        int neighbours = 0;
        for (int d = 0; d < 9; d++) {
            final TileData other = around[d];
            // The centre, missing neighbours and neighbours whose coarseness differs from the
            // centre's are skipped.
            if (d == 4 || other == null || (other.subBiomes != null) != coarse) {
                continue;
            }
            // Palette size before this neighbour, so its additions can be rolled back if it
            // overflows.
            final int before = ids.size();
            final int[] map = new int[other.palette.size()];
            boolean fits = true;
            for (int i = 0; i < map.length; i++) {
                final Identifier id = other.palette.get(i);
                Integer index = known.get(id);
                if (index == null) {
                    // Once the merged palette holds TileData.MAX_PALETTE ids, no new id can be
                    // added, and the whole neighbour is dropped rather than mapped in part.
                    if (ids.size() >= TileData.MAX_PALETTE) {
                        fits = false;
                        break;
                    }
                    index = ids.size();
                    ids.add(id);
                    known.put(id, index);
                }
                map[i] = index;
            }
            if (fits) {
                remap[d] = map;
                neighbours |= 1 << d;
            } else {
                // Removes only the ids this neighbour appended, from the end, so that later
                // neighbours see the palette as it was; ids it shared with earlier tiles stay.
                for (int i = ids.size() - 1; i >= before; i--) {
                    known.remove(ids.removeLast());
                }
            }
        }

        // Ids the registry does not know resolve to null palette entries.
        final Grid grid = new Grid(coarse, Arrays.asList(resolveBiomes(registry, ids)), neighbours);
        for (int lz = 0; lz < GRID; lz++) {
            for (int lx = 0; lx < GRID; lx++) {
                // bx and bz place the sample relative to the centre tile, from -MARGIN up to OUT_C
                // + MARGIN.
                final int bx = lx - MARGIN;
                final int bz = lz - MARGIN;
                // Only samples beyond the centre's edge samples 0 and OUT_C fall to a neighbour,
                // so the shared edge rows always come from the centre.
                final int ox = bx < 0 ? -1 : (bx > OUT_C ? 1 : 0);
                final int oz = bz < 0 ? -1 : (bz > OUT_C ? 1 : 0);
                // samples of a neighbour that was not merged fall back to the centre's clamped edge
                final int side = ox + 1 + (oz + 1) * 3;
                int[] map = remap[side];
                final TileData source;
                final int sx;
                final int sz;
                if (map != null) {
                    source = side == 4 ? center : around[side];
                    // Neighbours share their edge row with the centre: the centre's index 0 is the
                    // west neighbour's OUT_C, so bx = -2 reads the west neighbour at OUT_C - 2 and
                    // bx = OUT_C + 1 reads the east neighbour at 1.
                    sx = bx - ox * OUT_C;
                    sz = bz - oz * OUT_C;
                } else {
                    source = center;
                    map = remap[4];
                    // Clamping repeats the centre's border sample outwards, so a missing or
                    // dropped neighbour becomes a constant extension of the centre's edge.
                    sx = Mth.clamp(bx, 0, OUT_C);
                    sz = Mth.clamp(bz, 0, OUT_C);
                }
                // Tile arrays are OUT samples wide and grid arrays GRID wide.
                final int from = sx + sz * OUT;
                final int to = lx + lz * GRID;
                grid.heights[to] = source.heights[from];
                // Biome indices go through the source's remap, so every grid byte indexes the
                // merged palette.
                grid.biomes[to] = (byte) map[source.biomes[from] & 0xFF];
                grid.flags[to] = source.flags[from];
                // Tiles without depths leave zeros in the grid.
                if (source.waterDepths != null) {
                    grid.waterDepths[to] = source.waterDepths[from];
                }

                // A merged neighbour has the same coarseness as the centre, and fallback samples
                // come from the centre, so the source always has sub-samples here.
                if (coarse) {
                    grid.subWater[to] = source.subWater[from];
                    for (int s = 0; s < 9; s++) {
                        grid.subBiomes[to * 9 + s] = (byte) map[source.subBiomes[from * 9 + s] & 0xFF];
                    }
                }
            }
        }
        return grid;
    }

    /** Builds a tile's mesh from a {@link #grid}. Every scratch buffer lent during the build is returned afterwards. */
    public static Built build(final long key, final int epoch, final Grid data, final int seaLevel, final boolean floating, final Smoothing smoothing) {
        try {
            return buildOnGrid(key, epoch, data, seaLevel, floating, smoothing);
        } finally {
            // Runs even when the build throws, so a failed build cannot leave this thread's
            // buffers lent.
            Scratch.releaseAll();
        }
    }

    /**
     * Order matters here. Coast shaping needs phase 1's tops and land flags. The land shapers run
     * snow, then forest, then biomes, because each one excludes the zones found before it.
     * mergeCoasts must follow both the land and the water shaping, since it copies their splits
     * across the coast.
     */
    private static Built buildOnGrid(final long key, final int epoch, final Grid data, final int seaLevel, final boolean floating, final Smoothing smoothing) {
        final List<@Nullable Holder<Biome>> biomes = data.palette;
        final TilePos pos = TilePos.unpack(key);
        // Sample spacing in blocks: level 0 samples every block, level 4 every 16 blocks.
        final int step = 1 << pos.level();
        final long originX = pos.minX();
        final long originZ = pos.minZ();
        // World position of grid sample 0, MARGIN samples before the tile's own first sample.
        final long gridOriginX = originX - (long) MARGIN * step;
        final long gridOriginZ = originZ - (long) MARGIN * step;

        // Floating tiles also carry an underside, one more surface's worth of vertices.
        final ByteBuffer mesh = ByteBuffer.allocateDirect((floating ? VERTEX_COUNT + OUT * OUT : VERTEX_COUNT) * ROUGH_VERTEX_SIZE)
                .order(ByteOrder.nativeOrder());

        short @Nullable [] raw = null;
        if (floating) {
            // raw keeps the heights as they were before the void filling; for floating tiles the
            // published side heights come from it.
            raw = data.heights.clone();
            // void samples take the height of their nearest land sample
            fillVoidHeights(data);
        }

        // Phase 1: per-vertex colour, alpha and height.
        final int[] colors = Scratch.ints();
        final int[] waterColors = Scratch.ints();
        final float[] wet = Scratch.floats();
        final boolean[] hasLand = Scratch.booleans();
        final int[] alphas = Scratch.ints();
        final float[] tops = Scratch.floats();
        final int[] grounds = Scratch.ints();
        final float[] slopes = Scratch.floats();
        final float[] sideShares = Scratch.floats();
        final float[] shades = Scratch.floats();
        final boolean[] bare = Scratch.booleans();
        final float[] canopies = Scratch.floats();
        final boolean[] sparse = Scratch.booleans();
        final float[] iceShares = Scratch.floats();
        final int[] openWaters = Scratch.ints();
        final BlockPos.MutableBlockPos colorScratch = new BlockPos.MutableBlockPos();
        // Relief shading needs box-blurred heights; with shading 0 the blur is skipped and the
        // shade depends on slope alone.
        final float @Nullable [] blurred = smoothing.shading() > 0 ? blurredHeights(data) : null;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                float fh = height(data, at);
                // Central differences in blocks of height per block: heights 70 and 62 on either
                // side at step 4 give dx = 8 / 8 = 1. sample() clamps at the grid edge, so the
                // edge samples get half the one-sided difference.
                final float dx = (sample(data, ix + 1, iz) - sample(data, ix - 1, iz)) / (2.0F * step);
                final float dz = (sample(data, ix, iz + 1) - sample(data, ix, iz - 1)) / (2.0F * step);
                final float slope = Mth.sqrt(dx * dx + dz * dz);
                final int flags = data.flags[at];
                // flag bits: 1 water, 2 lava, 4 no land, 8 iceberg
                alphas[at] = (flags & TileData.FLAG_VOID) != 0 ? 0 : 255;
                final boolean isWater = (flags & TileData.FLAG_WATER) != 0;
                final boolean isLava = (flags & TileData.FLAG_LAVA) != 0;
                final Holder<Biome> biome = biomes.get(data.biomes[at] & 0xFF);

                final int sx = (int) Mth.clamp(gridOriginX + (long) ix * step, -FarPlaneConstants.WORLD_LIMIT, FarPlaneConstants.WORLD_LIMIT);
                final int sz = (int) Mth.clamp(gridOriginZ + (long) iz * step, -FarPlaneConstants.WORLD_LIMIT, FarPlaneConstants.WORLD_LIMIT);
                final float ax = Math.abs(dx);
                final float az = Math.abs(dz);
                // Flat ground gives area 1, shade 1 and tint 0; dx = 1 with dz = 0 gives area 2,
                // tint 0.5 and shade (1 + 0.6) / 2 = 0.8.
                final float area = 1.0F + ax + az;
                final float tint = isWater ? 0.0F : (ax + az) / area;
                float rawShade = (SHADE_TOP + az * SHADE_NORTH_SOUTH + ax * SHADE_EAST_WEST) / area;
                if (blurred != null) {
                    // relief shading: slopes facing the sun are lighter, hollows darker
                    final float sun = (dx * SUN_X + dz * SUN_Z) / area;
                    // hollow compares the sample with its 3x3 mean, in steps: being two steps
                    // below the mean gives 1 - 1 = 0, which is clamped to 0.82, and the product
                    // with the sun term is clamped again to 0.8..1.1.
                    final float hollow = Mth.clamp(1.0F + HOLLOW_STRENGTH * (fh - blurred[at]) / step, 0.82F, 1.05F);
                    rawShade *= Mth.clamp((1.0F + SUN_STRENGTH * sun) * hollow, 0.8F, 1.1F);
                }

                grounds[at] = (int) fh;
                slopes[at] = slope;
                sideShares[at] = tint;
                shades[at] = rawShade;
                // Coarse samples average their nine sub-samples; hasLand then means at least one
                // sub-sample is dry.
                if (data.subBiomes != null) {
                    averagedColors(data, at, biomes, sx, (int) fh, sz, slope, tint, rawShade, seaLevel, colorScratch, colors, waterColors, wet, iceShares, openWaters);
                    hasLand[at] = wet[at] < 1.0F;
                } else {
                    // Each fine sample keeps a water colour, even on land, so that later steps can
                    // draw either side of a coast through it.
                    final int plainWater = TileColors.color(biome, sx, (int) fh, sz, true, false, 0.0F, 0.0F, seaLevel, colorScratch);
                    waterColors[at] = ARGB.scaleRGB(plainWater, WATER_SHADE);
                    iceShares[at] = TileColors.isIcy(biome, sx, (int) fh, sz, seaLevel, colorScratch) ? 1.0F : 0.0F;
                    openWaters[at] = ARGB.scaleRGB(TileColors.waterColor(biome), WATER_SHADE);
                    final float wetness;
                    // Water samples get no land colour here; landBesideWater fills it in later.
                    if (isWater) {
                        wetness = 1.0F;
                    } else {
                        final int face = (flags & TileData.FLAG_ICEBERG) != 0
                                ? TileColors.icebergColor(biome, sx, (int) fh, sz, tint, flags)
                                : TileColors.color(biome, sx, (int) fh, sz, false, isLava, slope, tint, seaLevel, colorScratch);
                        colors[at] = ARGB.scaleRGB(face, isLava ? WATER_SHADE : rawShade);
                        hasLand[at] = true;
                        wetness = 0.0F;
                    }
                    wet[at] = wetness;
                }

                // Trees need a non-null biome, a present non-lava sample and a slope below
                // TREES_GONE_SLOPE; over water they also need a kind that grows there.
                final Canopy.Kind trees = !isLava && alphas[at] != 0 && !(slope >= TREES_GONE_SLOPE) && biome != null ? Canopy.of(biome) : null;
                if (trees != null && (!isWater || trees.overWater())) {
                    // trees thin out on steep slopes
                    final float shown = 1.0F - smoothstep(TREES_THIN_SLOPE, TREES_GONE_SLOPE, slope);
                    // At slope 1.35 the smoothstep gives 0.5, so half the canopy height is lifted.
                    final float lift = Canopy.height(trees, sx, sz, step) * shown;
                    canopies[at] = lift;
                    sparse[at] = trees.density() < SPARSE_TREES;
                    if (lift > FOREST_EDGE) {
                        final boolean winter = TileColors.coldEnoughToSnow(biome.value(), sx, (int) (fh + lift), sz, seaLevel, colorScratch);
                        final int canopy = ARGB.scaleRGB(Canopy.color(trees, biome, sx, (int) (fh + lift), sz, winter), rawShade);
                        // coarse tiles blend the canopy over the ground by the tree density
                        colors[at] = step >= 16 && hasLand[at] ? ARGB.srgbLerp(trees.density(), colors[at], canopy) : canopy;
                        hasLand[at] = true;
                        // A shown canopy always counts as dry land, even over water for kinds that
                        // grow there.
                        wet[at] = 0.0F;

                        // The colour follows the full lift, but the height and alpha use it capped
                        // at MAX_CANOPY.
                        final float raise = Math.min(lift, MAX_CANOPY);
                        fh += raise;
                        // the alpha carries the canopy lift
                        alphas[at] = 255 - Math.round(raise * CANOPY_UNITS);
                    }
                }
                // Open water sits slightly below its sampled height; water under dry sub-samples
                // or canopy keeps its height.
                tops[at] = isWater && !hasLand[at] ? fh - WATER_UNDER_VANILLA : fh;

                // bare marks plain dry ground with no canopy lift and no iceberg, the only samples
                // that the snow and biome shapers may recolour.
                bare[at] = hasLand[at] && !isWater && !isLava && alphas[at] == 255 && biome != null && (flags & TileData.FLAG_ICEBERG) == 0;

                minY = Math.min(minY, fh);
                maxY = Math.max(maxY, fh);
            }
        }
        // Must run before landBesideWater and the water shaping, since it rewrites the water
        // colour of samples whose ice state changes.
        final boolean[] icy = smoothIce(data, biomes, gridOriginX, gridOriginZ, step, alphas, iceShares, openWaters, waterColors);

        // water samples take the average colour of their land neighbours as their land colour
        landBesideWater(colors, waterColors, hasLand);

        // Working copy of the heights that coast shaping moves along with the tops; the grid's own
        // heights are not changed by it.
        final short[] heights = data.heights.clone();
        final boolean[] coastal = Scratch.booleans();
        // The returned field is positive in water; coastal then marks samples with a present
        // neighbour on the other side of the reshaped water line.
        final float[] coast = shapeCoasts(data, tops, heights, hasLand, alphas, wet, step, seaLevel, coastal, smoothing.coasts());
        if (floating) {
            // Floating tiles replace the coast field with the signed distance to the island rim,
            // which liftRims, underside and the vertex coast byte then read.
            floatingDistances(alphas, coast);
            liftRims(tops, alphas, coast);
        }

        // Phase 2: boundary splits between snow, forest, biome and water regions.
        final int[] landThird = colors.clone();
        final float[] landSplit = Scratch.floats();
        Arrays.fill(landSplit, NO_SPLIT);
        final int[] softness = Scratch.ints();
        // none is never set, so the land shapers treat no sample as coastal.
        final boolean[] none = Scratch.booleans();
        // Present water samples count as harmless neighbours in shapeRegion, so a land sample
        // beside water can still show two colours.
        final boolean[] waterSamples = Scratch.booleans();
        for (int i = 0; i < GRID_VERTICES; i++) {
            waterSamples[i] = !hasLand[i] && alphas[i] != 0;
        }
        // With a shaper switched off by its toggle, its zone is an all-false buffer and the later
        // steps treat it as empty.
        final boolean[] snowLine = DebugToggles.noSnowLine ? Scratch.booleans() : shapeSnow(data, biomes, grounds, slopes, sideShares, shades, bare, none, waterSamples, colors, landThird, landSplit, softness, gridOriginX, gridOriginZ, step, seaLevel, colorScratch, smoothing.snow(), smoothing.snowBlur());
        final boolean[] forestEdge = DebugToggles.noForestEdges ? Scratch.booleans() : shapeForest(canopies, sparse, alphas, hasLand, none, snowLine, waterSamples, colors, landThird, landSplit, softness, smoothing.forests(), smoothing.forestsBlur());
        final boolean[] biomeBorder = DebugToggles.noBiomeBorders ? Scratch.booleans() : shapeBiomes(data, bare, none, snowLine, forestEdge, waterSamples, colors, landThird, landSplit, softness, smoothing.biomes(), smoothing.biomesBlur());

        // Land samples in any land split zone; mergeCoasts copies splits only from these.
        final boolean[] landBorder = Scratch.booleans();
        for (int i = 0; i < GRID_VERTICES; i++) {
            landBorder[i] = snowLine[i] || forestEdge[i] || biomeBorder[i];
        }
        final int[] waterThird = waterColors.clone();
        final float[] waterSplit = Scratch.floats();
        Arrays.fill(waterSplit, NO_SPLIT);
        // Water splits go to waterThird and waterSplit, and the returned mask marks samples on an
        // ice edge or a water biome border.
        final boolean[] waterBorder = shapeWaters(data, hasLand, alphas, coastal, icy, waterColors, waterThird, waterSplit, smoothing.water());

        // Carries the land colours and splits onto coastal water samples and the water colours and
        // splits onto coastal land samples.
        mergeCoasts(hasLand, alphas, coastal, landBorder, waterBorder, colors, waterColors, waterThird, waterSplit, landThird, landSplit, softness);

        // Paints the tile's own border samples in every colour channel, leaving the margin
        // untouched.
        if (DebugToggles.tileEdges) {
            for (int iz = 0; iz < OUT; iz++) {
                for (int ix = 0; ix < OUT; ix++) {
                    if (ix == 0 || iz == 0 || ix == OUT_C || iz == OUT_C) {
                        final int at = inGrid(ix, iz);
                        colors[at] = DEBUG_SKIRT;
                        waterColors[at] = DEBUG_SKIRT;
                        landThird[at] = DEBUG_SKIRT;
                        waterThird[at] = DEBUG_SKIRT;
                    }
                }
            }
        }

        // Phase 3: surface vertices.
        minY = Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;
        final short[] sideHeights = new short[OUT * OUT];
        // Surface vertices go row by row as vertex ix + iz * OUT, the order buildIndices assumes.
        for (int iz = 0; iz <= OUT_C; iz++) {
            for (int ix = 0; ix <= OUT_C; ix++) {
                final int at = inGrid(ix, iz);
                minY = Math.min(minY, tops[at]);
                maxY = Math.max(maxY, tops[at]);
                // Floating tiles publish their heights from before void filling; other tiles
                // publish the coast-shaped heights.
                sideHeights[ix + iz * OUT] = raw != null ? raw[at] : heights[at];
                putVertex(mesh, localCoordinate(originX, ix, step), tops[at], localCoordinate(originZ, iz, step),
                        colors[at], alphas[at], softness[at], waterColors[at], coast[at],
                        landThird[at], landSplit[at], waterThird[at], waterSplit[at]);
            }
        }

        // Skirts: each edge vertex drops by the base depth plus its height above the lowest top nearby.
        final float baseDepth = floating ? 0.0F : Mth.clamp(step, SKIRT_MIN_ROOM, SKIRT_MAX_ROOM);

        float maxDepth = baseDepth;
        for (int edge = 0; edge < 4; edge++) {
            for (int s = 0; s <= OUT_C; s++) {
                final int ix = edgeX(edge, s);
                final int iz = edgeZ(edge, s);
                final int at = inGrid(ix, iz);
                float depth = baseDepth;
                if (!floating) {
                    float dip = tops[at];
                    // Searches up to SKIRT_REACH samples either way along the same edge: step 8,
                    // top 80 and a lowest nearby top of 70 give a depth of 8 + 10 = 18.
                    for (int k = Math.max(0, s - SKIRT_REACH); k <= Math.min(OUT_C, s + SKIRT_REACH); k++) {
                        dip = Math.min(dip, tops[inGrid(edgeX(edge, k), edgeZ(edge, k))]);
                    }
                    depth = Math.min(baseDepth + tops[at] - dip, MAX_SKIRT_DEPTH);
                }
                // The deepest skirt lowers the published minY, so the bounds include the skirts.
                maxDepth = Math.max(maxDepth, depth);

                // The split colour is used only on the inside half of a split, where the split is
                // above zero.
                final int land = landSplit[at] > 0.0F ? landThird[at] : colors[at];
                final int water = waterSplit[at] > 0.0F ? waterThird[at] : waterColors[at];
                // Skirts under open water take the water colour; coastal samples and land take the
                // land colour.
                final boolean openWater = !coastal[at] && coast[at] > 0.0F;
                final int skirtColor = openWater ? water : land;

                // Skirt vertices are written edge by edge, OUT_C + 1 per edge starting at vertex
                // OUT * OUT, which matches skirtBase in buildIndices; they carry no softness and
                // no split.
                putVertex(mesh, localCoordinate(originX, ix, step), tops[at] - depth, localCoordinate(originZ, iz, step),
                        skirtColor, floating ? 0 : alphas[at], 0, skirtColor, openWater ? 1.0F : -1.0F,
                        skirtColor, -1.0F, skirtColor, -1.0F);
            }
        }

        if (floating) {
            // The underside follows the skirts, and its deepest drop also extends the bounds.
            maxDepth = Math.max(maxDepth, underside(mesh, originX, originZ, step, tops, colors, alphas, coast));
        }

        // flip() sets the limit to the bytes written, so callers read exactly the vertices of this
        // tile.
        mesh.flip();
        final int indexCount = floating ? FLOATING_INDEX_COUNT : INDEX_COUNT;
        // minY reaches down to the deepest skirt or underside, and terrainMinY is the lowest
        // surface top alone.
        return new Built(key, epoch, mesh, minY - maxDepth, maxY, minY, sideHeights, indexCount, false, 0L, true, null, null, false, false, null, false);
    }

    /** Index into the padded grid of a tile sample. */
    private static int inGrid(final int ix, final int iz) {
        // Tile sample (0, 0) is grid sample (MARGIN, MARGIN).
        return (ix + MARGIN) + (iz + MARGIN) * GRID;
    }

    /** Averages the colours of a coarse sample's nine sub-samples, separately for land, water and open water. */
    private static void averagedColors(final Grid data, final int at, final List<@Nullable Holder<Biome>> biomes, final int sx, final int sy, final int sz,
                                       final float slope, final float tint, final float terrainShade, final int seaLevel, final BlockPos.MutableBlockPos colorScratch,
                                       final int[] colors, final int[] waterColors, final float[] wet, final float[] iceShares, final int[] openWaters) {
        // Bit cell of mask is set when sub-sample cell is water.
        final int mask = data.subWater[at];
        int lr = 0;
        int lg = 0;
        int lb = 0;
        int wr = 0;
        int wg = 0;
        int wb = 0;
        int openR = 0;
        int openG = 0;
        int openB = 0;
        int waterCells = 0;
        int iceCells = 0;
        for (int cell = 0; cell < 9; cell++) {
            final boolean waterCell = (mask & (1 << cell)) != 0;
            final Holder<Biome> cellBiome = biomes.get(data.subBiomes[at * 9 + cell] & 0xFF);
            // dry sub-samples of an iceberg sample in a frozen ocean take the iceberg colour
            final boolean icebergCell = !waterCell && (data.flags[at] & TileData.FLAG_ICEBERG) != 0 && cellBiome != null && TileColors.isFrozenOcean(cellBiome);
            // Water sub-samples take the water colour with no slope and no tint.
            final int cellColor = waterCell || !icebergCell
                    ? TileColors.color(cellBiome, sx, sy, sz, waterCell, false, waterCell ? 0.0F : slope, waterCell ? 0.0F : tint, seaLevel, colorScratch)
                    : TileColors.icebergColor(cellBiome, sx, sy, sz, tint, 0);
            final int shaded = ARGB.scaleRGB(cellColor, waterCell ? WATER_SHADE : terrainShade);
            if (!waterCell) {
                lr += ARGB.red(shaded);
                lg += ARGB.green(shaded);
                lb += ARGB.blue(shaded);
            } else {
                wr += ARGB.red(shaded);
                wg += ARGB.green(shaded);
                wb += ARGB.blue(shaded);
                waterCells++;
                // Icy water sub-samples count towards the ice share and are left out of the
                // open-water average.
                if (TileColors.isIcy(cellBiome, sx, sy, sz, seaLevel, colorScratch)) {
                    iceCells++;
                } else {
                    openR += ARGB.red(shaded);
                    openG += ARGB.green(shaded);
                    openB += ARGB.blue(shaded);
                }
            }
        }
        final int openCells = waterCells - iceCells;
        final Holder<Biome> centerBiome = biomes.get(data.subBiomes[at * 9 + 4] & 0xFF);
        // Six water sub-samples, two of them icy, and three dry ones give an open-water average
        // over four colours, an ice share of 2 / 6, a land average over three colours and a
        // wetness of 6 / 9.
        openWaters[at] = openCells > 0
                ? ARGB.color(255, openR / openCells, openG / openCells, openB / openCells)
                : ARGB.scaleRGB(TileColors.waterColor(centerBiome), WATER_SHADE);
        // A sample with no water sub-samples still takes an ice share from its centre biome, so
        // smoothIce also sees frozen biomes on dry coarse samples.
        iceShares[at] = waterCells > 0
                ? (float) iceCells / waterCells
                : TileColors.isIcy(centerBiome, sx, sy, sz, seaLevel, colorScratch) ? 1.0F : 0.0F;
        final int landCells = 9 - waterCells;
        // With no dry sub-samples, colors stays as it was; landBesideWater or a canopy gives such
        // samples their land colour later.
        if (landCells > 0) {
            colors[at] = ARGB.color(255, lr / landCells, lg / landCells, lb / landCells);
        }
        if (waterCells > 0) {
            waterColors[at] = ARGB.color(255, wr / waterCells, wg / waterCells, wb / waterCells);
        } else {
            final Holder<Biome> biome = biomes.get(data.subBiomes[at * 9 + 4] & 0xFF);
            waterColors[at] = ARGB.scaleRGB(TileColors.color(biome, sx, sy, sz, true, false, 0.0F, 0.0F, seaLevel, colorScratch), WATER_SHADE);
        }
        wet[at] = (float) waterCells / 9;
    }

    /** Smooths the ice share and recolours water whose ice state changed or was mixed. Returns the icy samples. */
    private static boolean[] smoothIce(final Grid data, final List<@Nullable Holder<Biome>> biomes, final long baseX, final long baseZ,
                                       final int step, final int[] alphas, final float[] iceShares, final int[] openWaters, final int[] waterColors) {
        // Returned all false when no sample has any ice share.
        final boolean[] frozen = Scratch.booleans();
        boolean any = false;
        final boolean[] present = Scratch.booleans();
        for (int at = 0; at < GRID_VERTICES; at++) {
            present[at] = alphas[at] != 0;
            any |= iceShares[at] > 0.0F;
        }
        if (!any) {
            return frozen;
        }
        // Smooths a copy, so the unsmoothed shares stay available for the was and mixed tests.
        final float[] smoothed = iceShares.clone();
        smooth(smoothed, present, ICE_PASSES);
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                final boolean icy = smoothed[at] > 0.5F;
                frozen[at] = icy;
                final boolean was = iceShares[at] > 0.5F;
                final boolean mixed = iceShares[at] > 0.0F && iceShares[at] < 1.0F;
                // Only present samples whose ice state flips, or that are part ice and part open
                // water, are recoloured; the others keep their colour from phase 1.
                if (present[at] && (icy != was || mixed)) {
                    final Holder<Biome> biome = biomes.get(data.biomes[at] & 0xFF);
                    waterColors[at] = icy
                            ? ARGB.scaleRGB(TileColors.iceColor(biome, worldCoordinate(baseX, ix, step), 0, worldCoordinate(baseZ, iz, step)), WATER_SHADE)
                            : openWaters[at];
                }
            }
        }
        return frozen;
    }

    /**
     * Computes the signed coast field (positive in water) and reshapes the heights of coastal samples to match it.
     * Marks samples beside the water line in {@code coastal}.
     */
    private static float[] shapeCoasts(final Grid data, final float[] tops, final short[] heights, final boolean[] hasLand, final int[] alphas,
                                       final float[] wet, final int step, final int seaLevel, final boolean[] coastal, final int smoothing) {
        // Void samples, with alpha 0, take no part in the coast shaping.
        final boolean[] present = Scratch.booleans();
        for (int at = 0; at < GRID_VERTICES; at++) {
            present[at] = alphas[at] != 0;
        }
        final float radius = smoothingRadius(smoothing);
        final float[] raw = Scratch.floats();
        float[] shaped = null;
        // Fine tiles shape the water line through distances before the field is built; coarse
        // tiles shape the field itself further below.
        if (data.subWater == null) {
            final boolean[] wetSamples = Scratch.booleans();
            for (int at = 0; at < GRID_VERTICES; at++) {
                wetSamples[at] = present[at] && !hasLand[at];
            }
            // The zero group array puts every present sample into one group.
            shaped = shapedDistances(present, wetSamples, Scratch.ints(), radius, raw, Scratch.ints());
            // Restores the shaped distances where the opening would drop narrow water or land,
            // softens around them, and then lowers land that the shaping pushed towards the water.
            final boolean[] narrow = keepNarrow(present, wetSamples, raw, shaped);
            softenRestored(shaped, narrow);
            if (!DebugToggles.noCoastSmoothing) {
                cutCoasts(tops, heights, hasLand, present, narrow, step, raw, shaped);
            }
        }
        // At step 1, reach is 1.5 blocks per field unit and give 1 / 1.5; at step 64, reach is 32
        // and give 8 / 32 = 0.25.
        final float reach = Mth.clamp(step * 0.5F, COAST_DIP_MIN, COAST_DIP_MAX);
        final float give = Mth.clamp(step / 8.0F, COAST_GIVE_MIN, COAST_GIVE_MAX) / reach;
        final float[] levels = Scratch.floats();
        final float[] low = Scratch.floats();
        final float[] high = Scratch.floats();
        final boolean[] water = Scratch.booleans();
        final float[] field = Scratch.floats();
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                float level = Float.NaN;
                float start = -1.0F;
                if (alphas[at] != 0) {
                    if (data.subWater != null) {
                        // Coarse samples use the sea level and their sub-sample coast value; dry
                        // canopy samples start at -1.
                        final boolean canopy = hasLand[at] && wet[at] == 0.0F;
                        start = canopy ? -1.0F : subCoast(data.subWater, ix, iz);
                        level = seaLevel;
                    } else if (!hasLand[at]) {
                        // Fine water starts fully wet, with its own top as the water level.
                        start = 1.0F;
                        level = tops[at];
                    } else {
                        // land takes the highest neighbouring water surface as its water level
                        float highest = -Float.MAX_VALUE;
                        for (int nz = Math.max(0, iz - 1); nz <= Math.min(LAST, iz + 1); nz++) {
                            for (int nx = Math.max(0, ix - 1); nx <= Math.min(LAST, ix + 1); nx++) {
                                final int neighbour = nx + nz * GRID;
                                if (!hasLand[neighbour] && alphas[neighbour] != 0) {
                                    highest = Math.max(highest, tops[neighbour]);
                                }
                            }
                        }
                        // Land with no water neighbour keeps a NaN level and a start of -1, and is
                        // left out of all coast shaping.
                        if (highest != -Float.MAX_VALUE) {
                            level = highest;
                            start = (level - tops[at]) / reach;
                        }
                    }
                }
                levels[at] = level;
                water[at] = start > 0.0F;
                // Samples without a level are pinned to their start value.
                if (Float.isNaN(level)) {
                    low[at] = start;
                    high[at] = start;
                } else if (water[at]) {
                    low[at] = COAST_WATER_MIN;
                    high[at] = 1.0F;
                } else {
                    // At step 1, a water level of 62.85 and a top of 64 give exact = -0.767, high
                    // = min(-0.1, -0.05) = -0.1 and low = -1.433, so the land may move by up to
                    // give either way but never into the water.
                    final float exact = (level - tops[at]) / reach;
                    high[at] = Math.min(exact + give, -COAST_LAND_MIN);
                    low[at] = Math.min(exact - give, high[at]);
                }
                // Mixed coarse samples may cross to the other side: water may fall to -1, and land
                // whose low bound is -1 or more may rise to 1.
                if (data.subWater != null && !Float.isNaN(level) && mixed(data.subWater[at])) {
                    if (water[at]) {
                        low[at] = -1.0F;
                    } else if (low[at] >= -1.0F) {
                        high[at] = 1.0F;
                    }
                }
                // The start value, clamped into the sample's bounds, is the unshaped field.
                field[at] = Mth.clamp(start, low[at], high[at]);
            }
        }
        if (!DebugToggles.noCoastSmoothing) {
            if (shaped != null) {
                // Fine tiles scale the field next to the water line so its zero crossing follows
                // the shaped distances.
                fitCoasts(field, low, high, levels, present, water, shaped);
            } else {
                shaped = shapedDistances(present, water, Scratch.ints(), radius, raw, Scratch.ints());
                for (int iz = 1; iz < LAST; iz++) {
                    for (int ix = 1; ix < LAST; ix++) {
                        final int at = ix + iz * GRID;
                        if (present[at] && !Float.isNaN(levels[at])) {
                            // Moves the field by twice the change the opening made to the
                            // distance, then keeps it within the sample's bounds.
                            field[at] = Mth.clamp(field[at] + 2.0F * (shaped[at] - raw[at]), low[at], high[at]);
                        }
                    }
                }
                final boolean[] shaping = Scratch.booleans();
                for (int at = 0; at < GRID_VERTICES; at++) {
                    shaping[at] = present[at] && !Float.isNaN(levels[at]);
                }
                smooth(field, shaping, COARSE_COAST_PASSES);
                for (int at = 0; at < GRID_VERTICES; at++) {
                    if (shaping[at]) {
                        field[at] = Mth.clamp(field[at], low[at], high[at]);
                    }
                }
            }
        }
        // The water side is re-read from the shaped field for every sample that has a level.
        for (int at = 0; at < GRID_VERTICES; at++) {
            if (!Float.isNaN(levels[at])) {
                water[at] = field[at] > 0.0F;
            }
        }
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                if (Float.isNaN(levels[at])) {
                    continue;
                }
                // A sample is coastal when a present neighbour lies on the other side of the new
                // water line.
                boolean coast = false;
                for (int nz = Math.max(0, iz - 1); nz <= Math.min(LAST, iz + 1) && !coast; nz++) {
                    for (int nx = Math.max(0, ix - 1); nx <= Math.min(LAST, ix + 1); nx++) {
                        final int neighbour = nx + nz * GRID;
                        if (water[neighbour] != water[at] && alphas[neighbour] != 0) {
                            coast = true;
                            break;
                        }
                    }
                }
                coastal[at] = coast;
                // Turns the field back into a height: field 1 puts the top one reach below the
                // water level, and field -0.5 half a reach above it.
                final float top = levels[at] - field[at] * reach;
                // Only coastal samples move, and their heights shift by the same rounded amount,
                // so the published heights follow the tops.
                if (coast && Math.abs(top - tops[at]) > 0.01F) {
                    heights[at] = (short) Math.round(heights[at] + top - tops[at]);
                    tops[at] = top;
                }
            }
        }
        // The field also becomes each vertex's coast byte, unless a floating tile replaces it.
        return field;
    }

    /** Splits bare land along the snow line. Returns the samples of the snow zone. */
    private static boolean[] shapeSnow(final Grid data, final List<@Nullable Holder<Biome>> biomes, final int[] grounds, final float[] slopes,
                                       final float[] sideShares, final float[] shades, final boolean[] bare, final boolean[] coastal, final boolean[] harmless,
                                       final int[] colors, final int[] secondColors, final float[] values, final int[] softness, final long baseX,
                                       final long baseZ, final int step, final int seaLevel, final BlockPos.MutableBlockPos colorScratch,
                                       final int smoothing, final int blur) {
        final float radius = smoothingRadius(smoothing);
        final boolean[] candidate = Scratch.booleans();
        final boolean[] snowy = Scratch.booleans();
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                // Bare land not beside a coastal sample is a candidate, and snowy is decided at
                // the ground height, not at a canopy top.
                if (bare[at] && !near(coastal, ix, iz)) {
                    candidate[at] = true;
                    final Holder<Biome> biome = biomes.get(data.biomes[at] & 0xFF);
                    snowy[at] = TileColors.coldEnoughToSnow(biome.value(), worldCoordinate(baseX, ix, step), grounds[at],
                            worldCoordinate(baseZ, iz, step), seaLevel, colorScratch);
                }
            }
        }
        // All samples share group 0 here, so zone and shapeRegion treat the whole grid as one
        // region.
        final boolean[] active = zone(candidate, snowy, Scratch.ints(), radius);
        final int[] snowColors = Scratch.ints();
        final int[] groundColors = Scratch.ints();
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                if (active[at]) {
                    final Holder<Biome> biome = biomes.get(data.biomes[at] & 0xFF);
                    final int wx = worldCoordinate(baseX, ix, step);
                    final int wz = worldCoordinate(baseZ, iz, step);
                    // Each sample in the zone gets both its snow-free and its snowy colour, so
                    // either half of the split can be drawn.
                    groundColors[at] = landColor(data, at, biomes, biome, wx, grounds[at], wz, slopes[at], sideShares[at], shades[at], seaLevel, false);
                    snowColors[at] = landColor(data, at, biomes, biome, wx, grounds[at], wz, slopes[at], sideShares[at], shades[at], seaLevel, true);
                }
            }
        }
        // Snow is the inside, so landThird receives the snowy colour and colors the snow-free
        // colour for samples near the snow line.
        shapeRegion(active, snowy, Scratch.ints(), snowColors, groundColors, radius, coastal, Scratch.booleans(),
                harmless, coastal, false, colors, secondColors, values, softness, blur);
        return active;
    }

    /** Splits dense-forest land along the forest edge. Returns the samples of the forest zone. */
    private static boolean[] shapeForest(final float[] canopies, final boolean[] sparse, final int[] alphas, final boolean[] hasLand,
                                         final boolean[] coastal, final boolean[] snowLine, final boolean[] harmless, final int[] colors,
                                         final int[] secondColors, final float[] values, final int[] softness, final int smoothing, final int blur) {
        final float radius = smoothingRadius(smoothing);
        final boolean[] candidate = Scratch.booleans();
        final boolean[] wooded = Scratch.booleans();
        final boolean[] untouchable = Scratch.booleans();
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                // Forest shaping must not touch the coast or the snow zone, and candidates also
                // keep one sample away from both.
                untouchable[at] = coastal[at] || snowLine[at];
                if (alphas[at] != 0 && hasLand[at] && !sparse[at] && !near(coastal, ix, iz) && !near(snowLine, ix, iz)) {
                    candidate[at] = true;
                    wooded[at] = canopies[at] > FOREST_EDGE;
                }
            }
        }
        final boolean[] active = zone(candidate, wooded, Scratch.ints(), radius);
        // A snapshot serves as both inside and outside colours, so the forest edge only moves the
        // existing canopy and ground colours.
        final int[] own = colors.clone();
        shapeRegion(active, wooded, Scratch.ints(), own, own, radius, untouchable, Scratch.booleans(), harmless,
                coastal, false, colors, secondColors, values, softness, blur);
        return active;
    }

    /** Splits bare land along biome borders away from the snow and forest lines. */
    private static boolean[] shapeBiomes(final Grid data, final boolean[] bare, final boolean[] coastal, final boolean[] snowLine,
                                         final boolean[] forestEdge, final boolean[] harmless, final int[] colors, final int[] secondColors,
                                         final float[] values, final int[] softness, final int smoothing, final int blur) {
        // The snow and forest zones stay untouched by biome borders.
        final boolean[] taken = Scratch.booleans();
        for (int at = 0; at < GRID_VERTICES; at++) {
            taken[at] = coastal[at] || snowLine[at] || forestEdge[at];
        }
        final boolean[] lines = Scratch.booleans();
        for (int at = 0; at < GRID_VERTICES; at++) {
            lines[at] = snowLine[at] || forestEdge[at];
        }
        // Biome borders stay two samples away from the snow and forest zones: room marks the
        // samples touching them, and a candidate must not touch room.
        final boolean[] room = Scratch.booleans();
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                room[ix + iz * GRID] = near(lines, ix, iz);
            }
        }
        final boolean[] candidate = Scratch.booleans();
        final boolean[] colorOnly = Scratch.booleans();
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                candidate[at] = bare[at] && !near(room, ix, iz);
                // Since coastal is all false in buildOnGrid, no biome candidate is colour-only
                // there.
                colorOnly[at] = candidate[at] && near(coastal, ix, iz);
            }
        }
        // colors.clone() is the snapshot every border reads, so writes to colors during shaping do
        // not feed back into the classes or colours.
        return shapeBorders(data, null, candidate, taken, colorOnly, harmless, coastal, false, colors.clone(),
                colors, secondColors, values, softness, smoothing, BIOME_COLOR_STEP, blur);
    }

    /** Splits water along ice edges and along biome borders. Returns the water border samples. */
    private static boolean[] shapeWaters(final Grid data, final boolean[] hasLand, final int[] alphas, final boolean[] coastal, final boolean[] icy,
                                         final int[] waterColors, final int[] thirdColors, final float[] thirdValues, final int smoothing) {
        final boolean[] candidate = Scratch.booleans();
        for (int at = 0; at < GRID_VERTICES; at++) {
            // Present water samples are the candidates for every water split.
            candidate[at] = !hasLand[at] && alphas[at] != 0;
        }
        // The oldIce toggle handles ice and biome borders in one pass, with kind biome index + 256
        // for icy samples.
        if (DebugToggles.oldIce) {
            final int[] kinds = Scratch.ints();
            for (int at = 0; at < GRID_VERTICES; at++) {
                kinds[at] = (data.biomes[at] & 0xFF) + (icy[at] ? 256 : 0);
            }
            return shapeBorders(data, kinds, candidate, coastal, Scratch.booleans(), hasLand, coastal, false,
                    waterColors.clone(), waterColors, thirdColors, thirdValues, null, smoothing, WATER_COLOR_STEP, 0);
        }
        // Stays all false when no candidate is icy.
        boolean[] iceEdge = Scratch.booleans();
        boolean anyIce = false;
        final int[] iceKinds = Scratch.ints();
        for (int at = 0; at < GRID_VERTICES; at++) {
            iceKinds[at] = icy[at] ? 1 : 0;
            // Runs the ice pass only when a water candidate is icy.
            anyIce |= candidate[at] && icy[at];
        }
        if (anyIce) {
            iceEdge = shapeBorders(data, iceKinds, candidate, coastal, Scratch.booleans(), hasLand, coastal, false,
                    waterColors.clone(), waterColors, thirdColors, thirdValues, null, smoothing, WATER_COLOR_STEP, 0);
        }
        // ice edge samples next to the other side of the edge keep their split
        final boolean[] shown = Scratch.booleans();
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                if (!iceEdge[at]) {
                    continue;
                }
                // A split of zero or more puts the sample on the inside half of the ice edge.
                final boolean side = thirdValues[at] >= 0.0F;
                for (int nz = Math.max(0, iz - 1); nz <= Math.min(LAST, iz + 1) && !shown[at]; nz++) {
                    for (int nx = Math.max(0, ix - 1); nx <= Math.min(LAST, ix + 1); nx++) {
                        final int neighbour = nx + nz * GRID;
                        if (iceEdge[neighbour] && thirdValues[neighbour] >= 0.0F != side) {
                            shown[at] = true;
                            break;
                        }
                    }
                }
            }
        }
        // Ice edge samples that face no sample on the other side of the edge show their own side's
        // colour on both halves, which hides the split there.
        for (int at = 0; at < GRID_VERTICES; at++) {
            if (iceEdge[at] && !shown[at]) {
                final int sideColor = thirdValues[at] >= 0.0F ? thirdColors[at] : waterColors[at];
                waterColors[at] = sideColor;
                thirdColors[at] = sideColor;
            }
        }
        // The biome pass skips samples near a shown ice edge and keeps them untouched, so it
        // cannot overwrite the ice split.
        final boolean[] taken = Scratch.booleans();
        final boolean[] open = Scratch.booleans();
        final int[] kinds = Scratch.ints();
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                final boolean room = near(shown, ix, iz);
                taken[at] = coastal[at] || room;
                open[at] = candidate[at] && !room;
                kinds[at] = data.biomes[at] & 0xFF;
            }
        }
        final boolean[] temperature = shapeBorders(data, kinds, open, taken, Scratch.booleans(), hasLand, coastal, false,
                waterColors.clone(), waterColors, thirdColors, thirdValues, null, smoothing, WATER_COLOR_STEP, 0);
        // The returned mask covers both the ice edges and the water biome borders.
        for (int at = 0; at < GRID_VERTICES; at++) {
            temperature[at] |= iceEdge[at];
        }
        return temperature;
    }

    /**
     * Splits the candidates along borders between colour classes that differ by at least {@code step}. Each border
     * zone is grouped by the pair of classes meeting there; samples reached by more than one pair are left alone.
     */
    private static boolean[] shapeBorders(final Grid data, final int @Nullable [] kinds, final boolean[] candidate, final boolean[] taken,
                                          final boolean[] colorOnly, final boolean @Nullable [] harmless, final boolean[] coastal,
                                          final boolean ownIsSecond, final int[] own, final int[] colors, final int[] secondColors,
                                          final float[] values, final int @Nullable [] softness, final int smoothing, final int step,
                                          final int blur) {
        final float radius = smoothingRadius(smoothing);
        // Classes merge kinds closer than half the step, while a border needs the two samples' own
        // colours to differ by the full step.
        final int[] classes = colorClasses(data, kinds, candidate, own, step / 2);
        final int[] partner = Scratch.ints();
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                // -1 means the sample has no neighbour of another class across a real colour step.
                partner[at] = -1;
                if (!candidate[at]) {
                    continue;
                }
                for (int nz = Math.max(0, iz - 1); nz <= Math.min(LAST, iz + 1); nz++) {
                    for (int nx = Math.max(0, ix - 1); nx <= Math.min(LAST, ix + 1); nx++) {
                        final int neighbour = nx + nz * GRID;
                        if (candidate[neighbour] && classes[neighbour] != classes[at] && colorDistance(own[at], own[neighbour]) >= step) {
                            // -2 marks a sample between more than two classes
                            partner[at] = partner[at] != -1 && partner[at] != classes[neighbour] ? -2 : classes[neighbour];
                        }
                    }
                }
            }
        }
        // Border keys spread over this many rings, the same reach as zone().
        final int rings = zoneRings(radius);
        int[] pair = Scratch.ints();
        Arrays.fill(pair, -1);
        final boolean[] blocked = Scratch.booleans();
        for (int at = 0; at < GRID_VERTICES; at++) {
            if (partner[at] >= 0) {
                // Pair key: the smaller class in the high bits and the larger in the low nine, so
                // classes 3 and 7 give 3 << 9 | 7 = 1543.
                pair[at] = Math.min(classes[at], partner[at]) << KIND_BITS | Math.max(classes[at], partner[at]);
            } else if (partner[at] == -2) {
                // A sample between more than two classes is blocked from every border.
                blocked[at] = true;
            }
        }
        // grow each border's pair key into the samples of its two classes
        for (int ring = 0; ring < rings; ring++) {
            // Each ring reads pair and writes next, so a key spreads by one sample per ring.
            final int[] next = pair.clone();
            for (int iz = 0; iz < GRID; iz++) {
                for (int ix = 0; ix < GRID; ix++) {
                    final int at = ix + iz * GRID;
                    if (!candidate[at] || blocked[at] || pair[at] >= 0) {
                        continue;
                    }
                    for (int nz = Math.max(0, iz - 1); nz <= Math.min(LAST, iz + 1); nz++) {
                        for (int nx = Math.max(0, ix - 1); nx <= Math.min(LAST, ix + 1); nx++) {
                            final int key = pair[nx + nz * GRID];
                            // A sample joins a border only if its own class is one of the pair's
                            // two classes.
                            if (key >= 0 && (classes[at] == key >> KIND_BITS || classes[at] == (key & KIND_MASK))) {
                                // A sample reached by two different pairs is blocked; it still
                                // gets a key in next but is left out of the active set.
                                if (next[at] >= 0 && next[at] != key) {
                                    blocked[at] = true;
                                }
                                next[at] = key;
                            }
                        }
                    }
                }
            }
            pair = next;
        }
        final boolean[] active = Scratch.booleans();
        final boolean[] inside = Scratch.booleans();
        if (DebugToggles.markBlocked) {
            for (int at = 0; at < GRID_VERTICES; at++) {
                if (candidate[at] && blocked[at]) {
                    colors[at] = DEBUG_SKIRT;
                }
            }
        }
        for (int at = 0; at < GRID_VERTICES; at++) {
            active[at] = candidate[at] && !blocked[at] && pair[at] >= 0;
            // The larger class of a pair is always the inside, so each border keeps a fixed
            // orientation.
            inside[at] = active[at] && classes[at] == (pair[at] & KIND_MASK);
        }
        // The pair key serves as the group, so distances are measured only between samples of the
        // same border.
        shapeRegion(active, inside, pair, own, own, radius, taken, colorOnly, harmless, coastal, ownIsSecond, colors,
                secondColors, values, softness, blur);
        return active;
    }

    /**
     * Gives coastal samples the other medium's colour and split from their neighbours of that medium, so the
     * land and water colours continue across the coast line.
     */
    private static void mergeCoasts(final boolean[] hasLand, final int[] alphas, final boolean[] coastal, final boolean[] landBorder,
                                    final boolean[] waterBorder, final int[] colors, final int[] waterColors, final int[] waterThird,
                                    final float[] waterSplit, final int[] landThird, final float[] landSplit, final int[] softness) {
        // All reads go to snapshots, so no sample's result depends on the order in which samples
        // are visited.
        final int[] land = colors.clone();
        final int[] water = waterColors.clone();
        final int[] landThirds = landThird.clone();
        final float[] landSplits = landSplit.clone();
        final int[] waterThirds = waterThird.clone();
        final float[] waterSplits = waterSplit.clone();
        final int[] soft = softness.clone();
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                if (!coastal[at] || alphas[at] == 0) {
                    continue;
                }
                // A water sample takes land colours from its land neighbours, and a land sample
                // takes water colours from its water neighbours.
                final boolean wet = !hasLand[at];
                final int[] third = wet ? landThirds : waterThirds;
                final float[] split = wet ? landSplits : waterSplits;
                final boolean[] border = wet ? landBorder : waterBorder;
                int red = 0;
                int green = 0;
                int blue = 0;
                int count = 0;
                int thirdRed = 0;
                int thirdGreen = 0;
                int thirdBlue = 0;
                float splitSum = 0.0F;
                int softSum = 0;
                int handedRed = 0;
                int handedGreen = 0;
                int handedBlue = 0;
                int handed = 0;
                for (int nz = Math.max(0, iz - 1); nz <= Math.min(LAST, iz + 1); nz++) {
                    for (int nx = Math.max(0, ix - 1); nx <= Math.min(LAST, ix + 1); nx++) {
                        final int neighbour = nx + nz * GRID;
                        // Void neighbours and neighbours of the sample's own medium are skipped.
                        if (alphas[neighbour] == 0 || hasLand[neighbour] != wet) {
                            continue;
                        }
                        final int color = wet ? land[neighbour] : water[neighbour];
                        red += ARGB.red(color);
                        green += ARGB.green(color);
                        blue += ARGB.blue(color);
                        count++;
                        // Neighbours that carry a split hand it on along with their colour.
                        if (border[neighbour] && split[neighbour] != NO_SPLIT) {
                            thirdRed += ARGB.red(third[neighbour]);
                            thirdGreen += ARGB.green(third[neighbour]);
                            thirdBlue += ARGB.blue(third[neighbour]);
                            handedRed += ARGB.red(color);
                            handedGreen += ARGB.green(color);
                            handedBlue += ARGB.blue(color);
                            splitSum += split[neighbour];
                            softSum += soft[neighbour];
                            handed++;
                        }
                    }
                }
                if (count == 0) {
                    continue;
                }
                // When neighbours hand on splits, only their colours are averaged, so the primary
                // colour matches the split it comes with.
                final int average = handed > 0 && !DebugToggles.noCoastBorders
                        ? ARGB.color(255, handedRed / handed, handedGreen / handed, handedBlue / handed)
                        : ARGB.color(255, red / count, green / count, blue / count);
                if (wet) {
                    colors[at] = average;
                } else {
                    waterColors[at] = average;
                }
                // Third colours and splits are averaged only over the neighbours that handed them
                // on.
                if (handed != 0 && !DebugToggles.noCoastBorders) {
                    final int handedColor = ARGB.color(255, thirdRed / handed, thirdGreen / handed, thirdBlue / handed);
                    if (wet) {
                        landThird[at] = handedColor;
                        landSplit[at] = splitSum / handed;
                        // Softness is stored for the land channel only, since water splits keep no
                        // softness.
                        softness[at] = Math.round((float) softSum / handed);
                    } else {
                        waterThird[at] = handedColor;
                        waterSplit[at] = splitSum / handed;
                    }
                }
            }
        }
    }

    /** Merges kinds whose average colours differ by less than {@code same} into one class per sample. */
    private static int[] colorClasses(final Grid data, final int @Nullable [] kinds, final boolean[] candidate, final int[] own, final int same) {
        final int[] red = new int[KINDS];
        final int[] green = new int[KINDS];
        final int[] blue = new int[KINDS];
        final int[] count = new int[KINDS];
        // Sums each kind's own colours over the candidate samples only.
        for (int at = 0; at < GRID_VERTICES; at++) {
            if (candidate[at]) {
                final int id = kinds != null ? kinds[at] : data.biomes[at] & 0xFF;
                red[id] += ARGB.red(own[at]);
                green[id] += ARGB.green(own[at]);
                blue[id] += ARGB.blue(own[at]);
                count[id]++;
            }
        }
        final int[] root = new int[KINDS];
        final int[] average = new int[KINDS];
        for (int id = 0; id < KINDS; id++) {
            root[id] = id;
            if (count[id] > 0) {
                average[id] = ARGB.color(255, red[id] / count[id], green[id] / count[id], blue[id] / count[id]);
            }
        }
        // Greedy merge in id order: each kind that is still its own root absorbs every later root
        // within same of its average, and the merging is not transitive. With same = 12, the
        // averages (100, 100, 100) and (105, 103, 100) differ by 8 and merge.
        for (int keep = 0; keep < KINDS; keep++) {
            if (count[keep] == 0 || root[keep] != keep) {
                continue;
            }
            for (int other = keep + 1; other < KINDS; other++) {
                if (count[other] > 0 && root[other] == other && colorDistance(average[keep], average[other]) < same) {
                    root[other] = keep;
                }
            }
        }
        // Every sample gets a class, candidate or not; callers look only at candidates.
        final int[] classes = Scratch.ints();
        for (int at = 0; at < GRID_VERTICES; at++) {
            classes[at] = root[kinds != null ? kinds[at] : data.biomes[at] & 0xFF];
        }
        return classes;
    }

    /** Candidates next to a candidate of the other kind in the same group, grown by the zone rings. */
    private static boolean[] zone(final boolean[] candidate, final boolean[] kind, final int[] group, final float radius) {
        boolean[] active = Scratch.booleans();
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                if (!candidate[at]) {
                    continue;
                }
                for (int nz = Math.max(0, iz - 1); nz <= Math.min(LAST, iz + 1) && !active[at]; nz++) {
                    for (int nx = Math.max(0, ix - 1); nx <= Math.min(LAST, ix + 1); nx++) {
                        final int neighbour = nx + nz * GRID;
                        if (candidate[neighbour] && kind[neighbour] != kind[at] && group[neighbour] == group[at]) {
                            active[at] = true;
                            break;
                        }
                    }
                }
            }
        }
        // Radius 1.5 gives four rings, so a zone reaches four samples past the samples that touch
        // the other kind.
        for (int ring = 0; ring < zoneRings(radius); ring++) {
            final boolean[] next = active.clone();
            for (int iz = 0; iz < GRID; iz++) {
                for (int ix = 0; ix < GRID; ix++) {
                    final int at = ix + iz * GRID;
                    // The growth stays within the candidates, so the zone never spreads onto
                    // excluded samples.
                    next[at] |= candidate[at] && near(active, ix, iz);
                }
            }
            active = next;
        }
        return active;
    }

    /**
     * Writes a two-colour split for every active sample: the outside colour, the inside colour and the signed
     * distance to the smoothed boundary. {@code colorOnly} samples instead take the colour of their side.
     */
    private static void shapeRegion(final boolean[] active, final boolean[] inside, final int[] group, final int[] insideColors,
                                    final int[] outsideColors, final float radius, final boolean[] untouchable, final boolean[] colorOnly,
                                    final boolean @Nullable [] harmless, final boolean[] coastal, final boolean ownIsSecond, final int[] colors,
                                    final int[] secondColors, final float[] values, final int @Nullable [] softness, final int soft) {
        // raw and nearest receive the unshaped distances and the nearest other-side sample of each
        // active sample.
        final float[] raw = Scratch.floats();
        final int[] nearest = Scratch.ints();
        final float[] shaped = shapedDistances(active, inside, group, radius, raw, nearest);
        final boolean[] twoColored = Scratch.booleans();
        for (int at = 0; at < GRID_VERTICES; at++) {
            // && binds tighter than ||: a sample is two-coloured when it is active and not
            // colour-only, or when it is harmless.
            twoColored[at] = active[at] && !colorOnly[at] || harmless != null && harmless[at];
        }
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                if (!active[at]) {
                    continue;
                }
                final boolean edge = ix == 0 || iz == 0 || ix == LAST || iz == LAST;
                // Samples on the outer ring of the grid skip the shaped distance and sit half a
                // sample inside or outside according to their own side.
                final float distance = edge ? (inside[at] ? 0.5F : -0.5F) : shaped[at];
                final int other = nearest[at];
                if (colorOnly[at]) {
                    // A colour-only sample that the shaping moved to the other side takes that
                    // side's colour from its nearest sample there.
                    final boolean side = distance >= 0.0F;
                    final int sideColor = side != inside[at] && other >= 0
                            ? (side ? insideColors[other] : outsideColors[other])
                            : (inside[at] ? insideColors[at] : outsideColors[at]);
                    // On coastal samples only the channel that the sample itself owns is
                    // overwritten.
                    if (ownIsSecond || !coastal[at]) {
                        secondColors[at] = sideColor;
                    }
                    if (!ownIsSecond || !coastal[at]) {
                        colors[at] = sideColor;
                    }
                } else {
                    // far from the other side, a sample shows only its own colour on both halves
                    final boolean far = other < 0 || Math.abs(raw[at]) > radius + 1.0F || !allAround(twoColored, ix, iz);
                    final int insideColor = inside[at] ? insideColors[at] : far ? outsideColors[at] : insideColors[other];
                    final int outsideColor = !inside[at] ? outsideColors[at] : far ? insideColors[at] : outsideColors[other];
                    colors[at] = outsideColor;
                    secondColors[at] = insideColor;
                    // Distance 1.2 gives 0.6 and distance -3 gives -1.5; putThird later clamps the
                    // value into -1..1.
                    values[at] = Mth.clamp(distance * 0.5F, -15.0F, 1.0F);
                    if (softness != null) {
                        softness[at] = soft;
                    }
                }
            }
        }
        // Untouchable samples next to the zone keep their second colour; the others get their
        // second colour set to their own colour.
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                if (!active[at] && !untouchable[at] && near(active, ix, iz)) {
                    secondColors[at] = colors[at];
                }
            }
        }
    }

    /**
     * Signed distances to the inside boundary after an opening by {@code radius} (shrinking the outside, then the
     * inside), smoothed. The raw distances and nearest other-side samples are written to {@code raw} and {@code nearest}.
     */
    private static float[] shapedDistances(final boolean[] active, final boolean[] inside, final int[] group, final float radius,
                                           final float[] raw, final int[] nearest) {
        // The window covers the radius plus three samples; a sample with nothing of the other side
        // within it gets the window as its distance.
        final int window = (int) Math.ceil(radius) + 3;
        signedDistance(active, inside, group, window, raw, nearest);
        final boolean[] mask = Scratch.booleans();
        final float[] grown = Scratch.floats();
        final float[] shaped = Scratch.floats();
        for (int at = 0; at < GRID_VERTICES; at++) {
            // Grows the inside by radius: with radius 2, outside samples whose raw distance is -2
            // or more join the mask.
            mask[at] = active[at] && raw[at] >= -radius;
        }
        signedDistance(active, mask, group, window, grown, null);
        for (int at = 0; at < GRID_VERTICES; at++) {
            // Keeps only samples at least 2 * radius inside the grown mask, shrinking it by twice
            // the radius.
            mask[at] = active[at] && grown[at] - radius >= radius;
        }
        signedDistance(active, mask, group, window, shaped, null);
        for (int at = 0; at < GRID_VERTICES; at++) {
            // Adding radius moves the zero crossing back out by radius, which grows the shrunk
            // mask again.
            shaped[at] += radius;
        }
        // Smooths only active samples, and never the grid's outer ring.
        smooth(shaped, active, SHAPE_SOFTEN_PASSES);
        return shaped;
    }

    /**
     * Signed distance from every active sample to the nearest active sample of the same group on the other side of
     * {@code mask}, positive inside the mask and capped at {@code window}.
     */
    private static void signedDistance(final boolean[] active, final boolean[] mask, final int[] group, final int window,
                                       final float[] out, final int @Nullable [] nearest) {
        if (DebugToggles.oldDistances) {
            signedDistanceByWindow(active, mask, group, window, out, nearest);
            return;
        }
        // targets keeps stale values outside the current box, but the transform and firstAt read
        // only inside it.
        final int[] targets = Scratch.ints();
        final int[] squared = Scratch.ints();
        final int[] found = Scratch.ints();
        final boolean[] done = Scratch.booleans();
        final int searchCost = (2 * window + 1) * (2 * window + 1);
        // Each outer pass collects one whole group by scanning forward from its first member, and
        // marks all its members done.
        for (int first = 0; first < GRID_VERTICES; first++) {
            if (!active[first] || done[first]) {
                continue;
            }
            final int id = group[first];
            int count = 0;
            int minX = LAST;
            int minZ = LAST;
            int maxX = 0;
            int maxZ = 0;
            for (int at = first; at < GRID_VERTICES; at++) {
                if (active[at] && group[at] == id) {
                    done[at] = true;
                    count++;
                    minX = Math.min(minX, at % GRID);
                    maxX = Math.max(maxX, at % GRID);
                    minZ = Math.min(minZ, at / GRID);
                    maxZ = Math.max(maxZ, at / GRID);
                }
            }
            final int x0 = Math.max(0, minX - window);
            final int z0 = Math.max(0, minZ - window);
            final int x1 = Math.min(LAST, maxX + window);
            final int z1 = Math.min(LAST, maxZ + window);
            // small groups search a window around each member; larger ones share a distance transform over their box
            if (count * searchCost <= TRANSFORM_COST * (x1 - x0 + 1) * (z1 - z0 + 1)) {
                for (int at = first; at < GRID_VERTICES; at++) {
                    if (active[at] && group[at] == id) {
                        setDistance(at, nearestInWindow(active, mask, group, window, at % GRID, at / GRID), mask, window, out, nearest);
                    }
                }
                continue;
            }
            // Side 0 takes the mask's true members as targets for its false members, and side 1
            // the reverse.
            for (int side = 0; side < 2; side++) {
                final boolean targetSide = side == 0;
                for (int iz = z0; iz <= z1; iz++) {
                    for (int ix = x0; ix <= x1; ix++) {
                        final int at = ix + iz * GRID;
                        targets[at] = active[at] && group[at] == id && mask[at] == targetSide ? 0 : FAR;
                    }
                }
                distanceTransform(targets, x0, z0, x1, z1, squared, found);
                // Results are needed only inside the group's bounding box; the transform box adds
                // the window around it so that targets up to the window away are found.
                for (int iz = minZ; iz <= maxZ; iz++) {
                    for (int ix = minX; ix <= maxX; ix++) {
                        final int at = ix + iz * GRID;
                        if (!active[at] || group[at] != id || mask[at] == targetSide) {
                            continue;
                        }
                        int other = found[at];
                        if (other >= 0 && Math.abs(other % GRID - ix) <= window && Math.abs(other / GRID - iz) <= window) {
                            // pick a target at that distance the same way the window search would
                            other = firstAt(targets, ix, iz, window, squared[at]);
                        } else if (other >= 0 && squared[at] <= 2 * window * window) {
                            other = nearestInWindow(active, mask, group, window, ix, iz);
                        } else {
                            other = -1;
                        }
                        setDistance(at, other, mask, window, out, nearest);
                    }
                }
            }
        }
    }

    /**
     * The distance is the sample distance minus half a sample, so the boundary lies midway between
     * samples: an orthogonal neighbour gives 0.5 and a diagonal one 0.914, while no target gives
     * the window.
     */
    private static void setDistance(final int at, final int other, final boolean[] mask, final int window, final float[] out,
                                    final int @Nullable [] nearest) {
        final int dx = other % GRID - at % GRID;
        final int dz = other / GRID - at / GRID;
        final float distance = other < 0 ? window : Mth.sqrt(dx * dx + dz * dz) - 0.5F;
        out[at] = mask[at] ? distance : -distance;
        if (nearest != null) {
            nearest[at] = other;
        }
    }

    /** Exact squared Euclidean distance transform over a box, separable by columns then rows, with the nearest target. */
    private static void distanceTransform(final int[] targets, final int x0, final int z0, final int x1, final int z1,
                                          final int[] squared, final int[] found) {
        // The line buffers are allocated per call and sized for the whole grid, so any box fits.
        final int width = x1 - x0 + 1;
        final int height = z1 - z0 + 1;
        final int[] line = new int[GRID];
        final int[] lineArg = new int[GRID];
        final int[] values = new int[GRID];
        final int[] args = new int[GRID];
        final int[] hull = new int[GRID];
        final float[] bounds = new float[GRID + 1];
        final int[] columnDistance = Scratch.ints();
        final int[] columnTarget = Scratch.ints();
        // Column pass: squared vertical distance to the nearest target in each column, with its
        // absolute row.
        for (int ix = x0; ix <= x1; ix++) {
            for (int z = 0; z < height; z++) {
                line[z] = targets[ix + (z0 + z) * GRID];
            }
            envelope(line, height, values, args, hull, bounds);
            for (int z = 0; z < height; z++) {
                columnDistance[ix + (z0 + z) * GRID] = values[z];
                columnTarget[ix + (z0 + z) * GRID] = args[z] < 0 ? -1 : z0 + args[z];
            }
        }
        // Row pass: combines the column results into squared Euclidean distances, and the target's
        // index from the chosen column and that column's row.
        for (int iz = z0; iz <= z1; iz++) {
            for (int x = 0; x < width; x++) {
                line[x] = columnDistance[x0 + x + iz * GRID];
                lineArg[x] = columnTarget[x0 + x + iz * GRID];
            }
            envelope(line, width, values, args, hull, bounds);
            for (int x = 0; x < width; x++) {
                final int at = x0 + x + iz * GRID;
                squared[at] = values[x];
                found[at] = args[x] < 0 ? -1 : x0 + args[x] + lineArg[args[x]] * GRID;
            }
        }
    }

    /** One-dimensional lower envelope of parabolas over {@code costs}; entries of {@link #FAR} are not targets. */
    private static void envelope(final int[] costs, final int count, final int[] distances, final int[] args, final int[] hull, final float[] bounds) {
        int top = -1;
        for (int q = 0; q < count; q++) {
            if (costs[q] >= FAR) {
                continue;
            }
            float crossing = 0.0F;
            for (; top >= 0; top--) {
                final int p = hull[top];
                // Where the parabolas of q and hull[top] meet; hull entries whose range starts at
                // or after that point can no longer be lowest and are popped.
                crossing = (costs[q] + q * q - (costs[p] + p * p)) / (2.0F * (q - p));
                if (!(crossing <= bounds[top])) {
                    break;
                }
            }
            top++;
            hull[top] = q;
            // The first parabola covers everything to the left, and the newest one everything to
            // the right.
            bounds[top] = top == 0 ? Float.NEGATIVE_INFINITY : crossing;
            bounds[top + 1] = Float.POSITIVE_INFINITY;
        }
        // A line without targets reports FAR and no target everywhere.
        if (top < 0) {
            Arrays.fill(distances, 0, count, FAR);
            Arrays.fill(args, 0, count, -1);
            return;
        }
        int j = 0;
        for (int q = 0; q < count; q++) {
            // Advances to the parabola whose range contains q; q only increases, so one forward
            // sweep suffices.
            while (bounds[j + 1] < q) {
                j++;
            }
            final int p = hull[j];
            distances[q] = (q - p) * (q - p) + costs[p];
            args[q] = p;
        }
    }

    /** The first target at exactly {@code squared} distance within the window, scanning rows from the top, or -1. */
    private static int firstAt(final int[] targets, final int x, final int z, final int window, final int squared) {
        // Matches the window search's tie-break: rows from the top, and within a row the left
        // target before the right one.
        for (int nz = Math.max(0, z - window); nz <= Math.min(LAST, z + window); nz++) {
            final int rest = squared - (nz - z) * (nz - z);
            if (rest < 0) {
                continue;
            }
            // Only rows where the remaining squared distance is a perfect square can hold a target
            // at exactly that distance.
            final int dx = (int) Math.round(Math.sqrt(rest));
            if (dx * dx == rest && dx <= window) {
                if (x - dx >= 0 && targets[x - dx + nz * GRID] == 0) {
                    return x - dx + nz * GRID;
                }
                if (dx != 0 && x + dx <= LAST && targets[x + dx + nz * GRID] == 0) {
                    return x + dx + nz * GRID;
                }
            }
        }
        return -1;
    }

    /**
     * Checks the (2 * window + 1)-wide square around (x, z) for the closest active sample of the
     * same group on the other side of mask; ties keep the first in row order, and -1 means none.
     */
    private static int nearestInWindow(final boolean[] active, final boolean[] mask, final int[] group, final int window, final int x, final int z) {
        final int at = x + z * GRID;
        int best = Integer.MAX_VALUE;
        int found = -1;
        for (int nz = Math.max(0, z - window); nz <= Math.min(LAST, z + window); nz++) {
            for (int nx = Math.max(0, x - window); nx <= Math.min(LAST, x + window); nx++) {
                final int other = nx + nz * GRID;
                if (active[other] && mask[other] != mask[at] && group[other] == group[at]) {
                    final int squared = (nx - x) * (nx - x) + (nz - z) * (nz - z);
                    if (squared < best) {
                        best = squared;
                        found = other;
                    }
                }
            }
        }
        return found;
    }

    /** Window search for every active sample, used instead of the transform when the debug toggle asks for it. */
    private static void signedDistanceByWindow(final boolean[] active, final boolean[] mask, final int[] group, final int window,
                                               final float[] out, final int @Nullable [] nearest) {
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                if (!active[at]) {
                    continue;
                }
                int best = Integer.MAX_VALUE;
                int found = -1;
                for (int nz = Math.max(0, iz - window); nz <= Math.min(LAST, iz + window); nz++) {
                    for (int nx = Math.max(0, ix - window); nx <= Math.min(LAST, ix + window); nx++) {
                        final int other = nx + nz * GRID;
                        if (active[other] && mask[other] != mask[at] && group[other] == group[at]) {
                            final int squared = (nx - ix) * (nx - ix) + (nz - iz) * (nz - iz);
                            if (squared < best) {
                                best = squared;
                                found = other;
                            }
                        }
                    }
                }
                // Same distance rule as setDistance.
                final float distance = found < 0 ? window : Mth.sqrt(best) - 0.5F;
                out[at] = mask[at] ? distance : -distance;
                if (nearest != null) {
                    nearest[at] = found;
                }
            }
        }
    }

    /**
     * Whether the sample and all its in-grid neighbours are marked; shapeRegion treats a sample
     * beside an unmarked one as far from the other side.
     */
    private static boolean allAround(final boolean[] marks, final int x, final int z) {
        for (int nz = Math.max(0, z - 1); nz <= Math.min(LAST, z + 1); nz++) {
            for (int nx = Math.max(0, x - 1); nx <= Math.min(LAST, x + 1); nx++) {
                if (!marks[nx + nz * GRID]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Smoothing settings count half samples, so 4 gives radius 2.0.
     */
    private static float smoothingRadius(final int smoothing) {
        return smoothing * 0.5F;
    }

    /**
     * Rings a zone grows by: radii 1.5 and 2.0 both give 4 rings, and radius 0 gives 2.
     */
    private static int zoneRings(final float radius) {
        return (int) Math.ceil(radius) + 2;
    }

    /** Blends each marked interior sample towards the weighted average of its marked neighbours. */
    private static void smooth(final float[] values, final boolean[] marked, final int passes) {
        float[] field = values;
        float[] next = values.clone();
        for (int pass = 0; pass < passes; pass++) {
            // The outer ring of the grid and unmarked samples keep their values.
            for (int iz = 1; iz < LAST; iz++) {
                for (int ix = 1; ix < LAST; ix++) {
                    final int at = ix + iz * GRID;
                    if (!marked[at]) {
                        continue;
                    }
                    float sum = 0.0F;
                    float weights = 0.0F;
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            final int neighbour = at + dx + dz * GRID;
                            if ((dx != 0 || dz != 0) && marked[neighbour]) {
                                // Orthogonal neighbours weigh 2 and diagonal ones 1, so a full
                                // neighbourhood sums to 12.
                                final float weight = dx != 0 && dz != 0 ? 1.0F : 2.0F;
                                sum += weight * field[neighbour];
                                weights += weight;
                            }
                        }
                    }
                    // A sample of 1 among eight marked neighbours of 0 becomes 0.6 * 1 + 0.4 * 0 =
                    // 0.6, and one with no marked neighbours keeps its value.
                    next[at] = weights == 0.0F ? field[at] : COAST_KEEP * field[at] + (1.0F - COAST_KEEP) * sum / weights;
                }
            }
            final float[] swap = field;
            field = next;
            next = swap;
        }
        // After an odd number of passes the result sits in the clone, so it is copied back into
        // values.
        if (field != values) {
            System.arraycopy(field, 0, values, 0, values.length);
        }
    }

    /**
     * Sum of the absolute channel differences, from 0 to 765; alpha is ignored.
     */
    private static int colorDistance(final int a, final int b) {
        return Math.abs(ARGB.red(a) - ARGB.red(b)) + Math.abs(ARGB.green(a) - ARGB.green(b))
                + Math.abs(ARGB.blue(a) - ARGB.blue(b));
    }

    /**
     * Cubic ease from 0 at from to 1 at to, clamped outside that range.
     */
    private static float smoothstep(final float from, final float to, final float value) {
        final float t = Mth.clamp((value - from) / (to - from), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /** Whether the sample or one of its eight neighbours is marked. */
    private static boolean near(final boolean[] marks, final int x, final int z) {
        for (int nz = Math.max(0, z - 1); nz <= Math.min(LAST, z + 1); nz++) {
            for (int nx = Math.max(0, x - 1); nx <= Math.min(LAST, x + 1); nx++) {
                if (marks[nx + nz * GRID]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * World block coordinate of a grid sample, clamped to the world limit.
     */
    private static int worldCoordinate(final long base, final int sample, final int step) {
        return (int) Mth.clamp(base + (long) sample * step, -FarPlaneConstants.WORLD_LIMIT, FarPlaneConstants.WORLD_LIMIT);
    }

    /** Shaded land colour, averaged over the dry sub-samples where the grid has them. */
    private static int landColor(final Grid data, final int at, final List<@Nullable Holder<Biome>> biomes,
                                 final @Nullable Holder<Biome> biome, final int x, final int y, final int z, final float slope,
                                 final float sides, final float shade, final int seaLevel, final boolean snowy) {
        // Coarse grids average the colours of the dry sub-samples.
        if (data.subBiomes != null && data.subWater != null) {
            int red = 0;
            int green = 0;
            int blue = 0;
            int count = 0;
            for (int cell = 0; cell < 9; cell++) {
                if ((data.subWater[at] & 1 << cell) == 0) {
                    final Holder<Biome> sub = biomes.get(data.subBiomes[at * 9 + cell] & 0xFF);
                    final int color = TileColors.landColor(sub, x, y, z, slope, sides, seaLevel, snowy);
                    red += ARGB.red(color);
                    green += ARGB.green(color);
                    blue += ARGB.blue(color);
                    count++;
                }
            }
            // With every sub-sample wet, the colour falls back to the sample's own biome.
            if (count == 0) {
                return ARGB.scaleRGB(TileColors.landColor(biome, x, y, z, slope, sides, seaLevel, snowy), shade);
            }
            return ARGB.scaleRGB(ARGB.color(255, red / count, green / count, blue / count), shade);
        }
        return ARGB.scaleRGB(TileColors.landColor(biome, x, y, z, slope, sides, seaLevel, snowy), shade);
    }

    /**
     * Restores the raw distances of connected groups of samples whose side the shaping flipped, unless every sample of
     * the group touches an unflipped sample of its own side. Returns the restored samples.
     */
    private static boolean[] keepNarrow(final boolean[] present, final boolean[] inside, final float[] raw, final float[] shaped) {
        final boolean[] restored = Scratch.booleans();
        final boolean[] moved = Scratch.booleans();
        for (int at = 0; at < GRID_VERTICES; at++) {
            // A sample moved when the sign of its shaped distance disagrees with its side.
            moved[at] = present[at] && shaped[at] > 0.0F != inside[at];
        }
        final boolean[] seen = Scratch.booleans();
        final int[] members = Scratch.ints();
        for (int first = 0; first < GRID_VERTICES; first++) {
            if (!moved[first] || seen[first]) {
                continue;
            }
            int size = 0;
            members[size++] = first;
            seen[first] = true;
            // fringe stays true only if every member of the group touches an unmoved sample of its
            // own side.
            boolean fringe = true;
            for (int i = 0; i < size; i++) {
                final int at = members[i];
                final int x = at % GRID;
                final int z = at / GRID;
                boolean along = false;
                for (int nz = Math.max(0, z - 1); nz <= Math.min(LAST, z + 1); nz++) {
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(LAST, x + 1); nx++) {
                        final int neighbour = nx + nz * GRID;
                        // The flood fill spreads only through moved samples of the same side.
                        if (present[neighbour] && inside[neighbour] == inside[at]) {
                            if (moved[neighbour]) {
                                if (!seen[neighbour]) {
                                    seen[neighbour] = true;
                                    members[size++] = neighbour;
                                }
                            } else {
                                along = true;
                            }
                        }
                    }
                }
                fringe &= along;
            }
            // A group that reaches away from its own unmoved side loses its shaping and keeps its
            // raw distances.
            if (!fringe) {
                for (int i = 0; i < size; i++) {
                    shaped[members[i]] = raw[members[i]];
                    restored[members[i]] = true;
                }
            }
        }
        return restored;
    }

    /** Smooths around restored samples while keeping each restored sample on its side. */
    private static void softenRestored(final float[] shaped, final boolean[] restored) {
        final boolean[] marked = Scratch.booleans();
        boolean any = false;
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                marked[ix + iz * GRID] = near(restored, ix, iz);
                any |= restored[ix + iz * GRID];
            }
        }
        if (!any) {
            return;
        }
        final float[] softened = shaped.clone();
        smooth(softened, marked, 2);
        for (int at = 0; at < GRID_VERTICES; at++) {
            if (restored[at]) {
                // Restored samples take the softened value but stay at least 0.1 on their own side
                // of zero.
                shaped[at] = shaped[at] > 0.0F ? Math.max(softened[at], 0.1F) : Math.min(softened[at], -0.1F);
            }
        }
    }

    /** Lowers land that the shaping moved towards the water to just above the neighbouring water level. */
    private static void cutCoasts(final float[] tops, final short[] heights, final boolean[] hasLand, final boolean[] present, final boolean[] narrow,
                                  final int step, final float[] raw, final float[] shaped) {
        // Water levels are read from a snapshot taken before any cut.
        final float[] before = tops.clone();
        for (int iz = 1; iz < LAST; iz++) {
            for (int ix = 1; ix < LAST; ix++) {
                final int at = ix + iz * GRID;
                // Only land that the shaping moved towards the water by more than 0.05 is cut, and
                // never restored narrow samples or the grid's outer ring.
                if (!present[at] || !hasLand[at] || narrow[at] || shaped[at] <= raw[at] + 0.05F) {
                    continue;
                }
                float level = -Float.MAX_VALUE;
                for (int nz = iz - 1; nz <= iz + 1; nz++) {
                    for (int nx = ix - 1; nx <= ix + 1; nx++) {
                        final int neighbour = nx + nz * GRID;
                        if (present[neighbour] && !hasLand[neighbour]) {
                            level = Math.max(level, before[neighbour]);
                        }
                    }
                }
                if (level != -Float.MAX_VALUE) {
                    // At step 4 a shaped distance of -0.5 allows 0.5 * 4 * 1.5 = 3 blocks above
                    // the water level, and a positive one allows the minimum 0.5.
                    final float cap = level + Math.max(Math.max(-shaped[at], 0.0F) * step * COAST_CUT_SLOPE, COAST_CUT_ABOVE);
                    if (tops[at] > cap) {
                        heights[at] = (short) Math.round(heights[at] + cap - tops[at]);
                        tops[at] = cap;
                    }
                }
            }
        }
    }

    /** Rescales the coast field next to the other side so its zero crossing follows the shaped distances. */
    private static void fitCoasts(final float[] field, final float[] low, final float[] high, final float[] levels, final boolean[] present,
                                  final boolean[] water, final float[] shaped) {
        // Three passes, over water, then land, then water again, so each side adjusts to the
        // other's new values.
        for (int pass = 0; pass < 3; pass++) {
            final boolean wet = pass != 1;
            final float[] current = field.clone();
            for (int iz = 1; iz < LAST; iz++) {
                for (int ix = 1; ix < LAST; ix++) {
                    final int at = ix + iz * GRID;
                    if (!present[at] || Float.isNaN(levels[at]) || water[at] != wet) {
                        continue;
                    }
                    float sum = 0.0F;
                    int count = 0;
                    for (int nz = iz - 1; nz <= iz + 1; nz++) {
                        for (int nx = ix - 1; nx <= ix + 1; nx++) {
                            final int neighbour = nx + nz * GRID;
                            if (present[neighbour] && !Float.isNaN(levels[neighbour]) && water[neighbour] != wet) {
                                // A land neighbour with field -0.6 and shaped -1.5 gives a ratio
                                // of 0.4; with its own shaped 0.5 the water sample gets 0.2,
                                // clamped into 0.1..1.
                                final float distance = wet ? Math.min(shaped[neighbour], -COAST_FIT_MIN) : Math.max(shaped[neighbour], COAST_FIT_MIN);
                                sum += current[neighbour] / distance;
                                count++;
                            }
                        }
                    }
                    if (count > 0) {
                        final float own = wet ? Math.max(shaped[at], COAST_FIT_MIN) : Math.min(shaped[at], -COAST_FIT_MIN);
                        field[at] = Mth.clamp(sum / count * own, low[at], high[at]);
                    }
                }
            }
        }
    }

    /** Coast field value of a coarse sample from its sub-sample water bits: positive for mostly water. */
    private static float subCoast(final short[] subWater, final int x, final int z) {
        // The sample counts as water when five or more of its nine sub-samples are water.
        final int waterCount = Integer.bitCount(subWater[x + z * GRID] & SUB_MASK);
        final boolean water = waterCount * 2 > 9;
        // Samples on the grid's outer ring look at their own sub-samples only.
        final int minX = x != 0 && x != LAST ? x - 1 : x;
        final int maxX = x != 0 && x != LAST ? x + 1 : x;
        final int minZ = z != 0 && z != LAST ? z - 1 : z;
        final int maxZ = z != 0 && z != LAST ? z + 1 : z;
        int nearest = Integer.MAX_VALUE;
        for (int nz = minZ; nz <= maxZ; nz++) {
            for (int nx = minX; nx <= maxX; nx++) {
                final int mask = subWater[nx + nz * GRID];
                for (int cell = 0; cell < 9; cell++) {
                    if ((mask & 1 << cell) != 0 != water) {
                        // Offsets are in sub-sample units from this sample's middle cell:
                        // neighbour samples lie three units away, and cells 0..2 of a row sit at
                        // -1..1.
                        final int dx = 3 * (nx - x) + cell % 3 - 1;
                        final int dz = 3 * (nz - z) + cell / 3 - 1;
                        nearest = Math.min(nearest, dx * dx + dz * dz);
                    }
                }
            }
        }
        // The distance is in samples, less a sixth, within 0.1..1. With six water cells and an
        // opposite cell one unit away, distance 1 / 3 - 1 / 6 = 0.167 and share 1.5 / 4.5 = 0.333
        // give +0.25. All water with no land around gives +1.
        final float distance = nearest == Integer.MAX_VALUE ? 1.0F
                : Mth.clamp(Mth.sqrt(nearest) / 3.0F - 0.16666667F, 0.1F, 1.0F);
        final float share = Math.abs(waterCount - 4.5F) / 4.5F;
        final float value = 0.5F * (distance + share);
        return water ? value : -value;
    }

    /**
     * Whether some but not all nine sub-samples are water.
     */
    private static boolean mixed(final short subWater) {
        final int bits = subWater & SUB_MASK;
        return bits != 0 && bits != SUB_MASK;
    }

    /** Gives water samples the average colour of their land neighbours, or their water colour without any. */
    private static void landBesideWater(final int[] colors, final int[] waterColors, final boolean[] hasLand) {
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                if (hasLand[at]) {
                    continue;
                }
                int red = 0;
                int green = 0;
                int blue = 0;
                int count = 0;
                for (int nz = Math.max(0, iz - 1); nz <= Math.min(LAST, iz + 1); nz++) {
                    for (int nx = Math.max(0, ix - 1); nx <= Math.min(LAST, ix + 1); nx++) {
                        final int neighbour = nx + nz * GRID;
                        if (hasLand[neighbour]) {
                            red += ARGB.red(colors[neighbour]);
                            green += ARGB.green(colors[neighbour]);
                            blue += ARGB.blue(colors[neighbour]);
                            count++;
                        }
                    }
                }
                // The average runs over dry neighbours only; without any, the water colour is
                // used.
                colors[at] = count == 0 ? waterColors[at] : ARGB.color(255, red / count, green / count, blue / count);
            }
        }
    }

    /** Edges: 0 north, 1 south, 2 west, 3 east. */
    private static int edgeX(final int edge, final int i) {
        return switch (edge) {
            case 0, 1 -> i;
            case 2 -> 0;
            default -> OUT_C;
        };
    }

    /**
     * Row of sample i on an edge, the counterpart of edgeX.
     */
    private static int edgeZ(final int edge, final int i) {
        return switch (edge) {
            case 0 -> 0;
            case 1 -> OUT_C;
            case 2, 3 -> i;
            default -> 0;
        };
    }

    /**
     * Position relative to base after clamping to the world limit, so samples beyond the limit
     * collapse onto it.
     */
    static float localCoordinate(final long base, final int sample, final int step) {
        final long world = Mth.clamp(base + (long) sample * step, -FarPlaneConstants.WORLD_LIMIT, FarPlaneConstants.WORLD_LIMIT);
        return world - base;
    }

    /** Gives every void sample the height of its nearest land sample. */
    private static void fillVoidHeights(final Grid data) {
        final boolean[] all = Scratch.booleans();
        final boolean[] land = Scratch.booleans();
        final int[] nearest = Scratch.ints();
        for (int at = 0; at < GRID_VERTICES; at++) {
            land[at] = (data.flags[at] & TileData.FLAG_VOID) == 0;
            all[at] = true;
        }
        // One group spanning the whole grid, with a window as wide as the grid; void samples with
        // no land anywhere in the grid keep their height.
        signedDistance(all, land, Scratch.ints(), GRID, Scratch.floats(), nearest);
        for (int at = 0; at < GRID_VERTICES; at++) {
            if (!land[at] && nearest[at] >= 0) {
                // Writes into the grid itself, so later reads see the filled heights.
                data.heights[at] = data.heights[nearest[at]];
            }
        }
    }

    /** Raises samples near a floating island's rim to at least the average of their neighbours. */
    private static void liftRims(final float[] tops, final int[] alphas, final float[] distances) {
        final float[] lifted = Scratch.floats();
        // Neighbours are read from the unlifted tops, so a lift never feeds into the next sample's
        // lift.
        System.arraycopy(tops, 0, lifted, 0, GRID_VERTICES);
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                if (alphas[at] == 0 || distances[at] >= RIM_CELLS) {
                    continue;
                }
                float sum = 0.0F;
                int count = 0;
                for (int nz = Math.max(0, iz - 1); nz <= Math.min(LAST, iz + 1); nz++) {
                    for (int nx = Math.max(0, ix - 1); nx <= Math.min(LAST, ix + 1); nx++) {
                        final int neighbour = nx + nz * GRID;
                        if (neighbour != at && alphas[neighbour] != 0) {
                            sum += tops[neighbour];
                            count++;
                        }
                    }
                }
                if (count > 0) {
                    // Only raises: at step 1, a top of 60 with neighbours averaging 63 becomes 63.
                    lifted[at] = Math.max(tops[at], sum / count);
                }
            }
        }
        System.arraycopy(lifted, 0, tops, 0, GRID_VERTICES);
    }

    /** Writes the floating island's underside, deeper towards the island's middle. Returns the deepest drop. */
    private static float underside(final ByteBuffer buffer, final long tileX, final long tileZ, final int step, final float[] tops, final int[] colors,
                                   final int[] alphas, final float[] distances) {
        float deepest = 0.0F;
        for (int iz = 0; iz < OUT; iz++) {
            for (int ix = 0; ix < OUT; ix++) {
                final int at = inGrid(ix, iz);
                // At step 4, a sample 5.5 samples inside the rim drops 5.5 * 4 * 0.6 = 13.2
                // blocks; void and rim samples do not drop.
                final float depth = Math.min(Math.max(0.0F, distances[at]) * step * UNDERSIDE_SLOPE, UNDERSIDE_MAX_DEPTH);
                deepest = Math.max(deepest, depth);
                final int color = ARGB.scaleRGB(colors[at], UNDERSIDE_SHADE);
                // Underside vertices follow the surface order ix + iz * OUT, so buildIndices can
                // reuse the surface indices offset by VERTEX_COUNT.
                putVertex(buffer, localCoordinate(tileX, ix, step), tops[at] - depth, localCoordinate(tileZ, iz, step),
                        color, alphas[at], 0, color, distances[at], color, -1.0F, color, -1.0F);
            }
        }
        return deepest;
    }

    /** Signed distances to the island rim, positive on land. */
    private static void floatingDistances(final int[] alphas, final float[] coast) {
        final boolean[] all = Scratch.booleans();
        final boolean[] land = Scratch.booleans();
        for (int at = 0; at < GRID_VERTICES; at++) {
            all[at] = true;
            land[at] = alphas[at] != 0;
        }
        // The result goes straight into the coast array and replaces the coast field.
        signedDistance(all, land, Scratch.ints(), GRID, coast, null);
    }

    /** Heights under a 3x3 box blur, clamped at the grid's edges. */
    private static float[] blurredHeights(final Grid data) {
        final float[] rows = Scratch.floats();
        final float[] blurred = Scratch.floats();
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                final int left = ix > 0 ? at - 1 : at;
                final int right = ix + 1 < GRID ? at + 1 : at;
                // Horizontal pass; the vertical pass below averages these row means.
                rows[at] = (data.heights[left] + data.heights[at] + data.heights[right]) / 3.0F;
            }
        }
        for (int iz = 0; iz < GRID; iz++) {
            for (int ix = 0; ix < GRID; ix++) {
                final int at = ix + iz * GRID;
                final int up = iz > 0 ? at - GRID : at;
                final int down = iz + 1 < GRID ? at + GRID : at;
                blurred[at] = (rows[up] + rows[at] + rows[down]) / 3.0F;
            }
        }
        return blurred;
    }

    /**
     * Height at a grid position clamped into the grid, so out-of-range lookups repeat the edge.
     */
    private static float sample(final Grid data, final int x, final int z) {
        return height(data, Mth.clamp(x, 0, LAST) + Mth.clamp(z, 0, LAST) * GRID);
    }

    /**
     * Stored height clamped into MIN_HEIGHT..MAX_HEIGHT.
     */
    private static float height(final Grid data, final int at) {
        return Mth.clamp(data.heights[at], MIN_HEIGHT, MAX_HEIGHT);
    }

    /**
     * Writes one vertex: position, land colour with a code for softness and alpha, water colour with the coast field,
     * and the land and water thirds with their splits.
     */
    private static void putVertex(final ByteBuffer buffer, final float x, final float y, final float z, final int argb, final int alpha, final int softness,
                                  final int water, final float coast, final int landThird, final float landSplit, final int waterThird, final float waterSplit) {
        // Softness 2 and alpha 207 (a canopy lift of 12) give 2 * 21 + round(48 / 6) = 50 and code
        // 51; any sample with alpha 0 gets code 0.
        final int steps = Mth.clamp(softness, 0, MAX_SOFTNESS) * 21 + Math.min(20, Math.round((255 - alpha) / 4.0F / 1.5F));
        final int code = alpha == 0 ? 0 : 1 + steps;
        buffer.putFloat(x).putFloat(y).putFloat(z);
        buffer.put((byte) ARGB.red(argb)).put((byte) ARGB.green(argb)).put((byte) ARGB.blue(argb)).put((byte) code);
        buffer.put((byte) ARGB.red(water)).put((byte) ARGB.green(water)).put((byte) ARGB.blue(water))
                .put((byte) Math.round((Mth.clamp(coast, -COAST_RANGE, 1.0F) + COAST_RANGE) / 16.0F * 255.0F));
        putThird(buffer, landThird, landSplit);
        putThird(buffer, waterThird, waterSplit);
    }

    private static void putThird(final ByteBuffer buffer, final int color, final float split) {
        // The split byte maps -1..1 onto 0..255: NO_SPLIT gives 0, 0 gives 128 and 1 gives 255.
        buffer.put((byte) ARGB.red(color)).put((byte) ARGB.green(color)).put((byte) ARGB.blue(color))
                .put((byte) Math.round((Mth.clamp(split, -1.0F, 1.0F) + 1.0F) * 127.5F));
    }

    /**
     * The shared index buffer: surface and skirts, the same triangles with reversed winding, then from
     * {@link #FLOATING_FIRST_INDEX} the surface again followed by the reversed underside.
     */
    public static ByteBuffer buildIndices() {
        // Room for 2 * 6912 + 2 * 6144 indices of two bytes each, 52224 bytes.
        final ByteBuffer buffer = ByteBuffer.allocateDirect((2 * INDEX_COUNT + 2 * SURFACE_INDEX_COUNT) * 2).order(ByteOrder.nativeOrder());
        for (int z = 0; z < OUT_C; z++) {
            for (int x = 0; x < OUT_C; x++) {
                final int v00 = x + z * OUT;
                // alternate the diagonal in a checkerboard
                if ((x + z & 1) == 0) {
                    quad(buffer, v00, v00 + 1, v00 + OUT, v00 + OUT + 1);
                } else {
                    quadOtherDiagonal(buffer, v00, v00 + 1, v00 + OUT, v00 + OUT + 1);
                }
            }
        }
        for (int edge = 0; edge < 4; edge++) {
            // Skirt vertex i of an edge sits at OUT * OUT + edge * OUT + i, as buildOnGrid writes
            // them.
            final int skirtBase = OUT * OUT + edge * OUT;
            for (int i = 0; i < OUT_C; i++) {
                final int top0 = edgeX(edge, i) + edgeZ(edge, i) * OUT;
                final int top1 = edgeX(edge, i + 1) + edgeZ(edge, i + 1) * OUT;
                // Opposite edges run the same way, so edges 0 and 3 reverse their vertex order to
                // give all four skirts a consistent winding around the tile.
                if (edge != 0 && edge != 3) {
                    quad(buffer, top0, top1, skirtBase + i, skirtBase + i + 1);
                } else {
                    quad(buffer, top1, top0, skirtBase + i + 1, skirtBase + i);
                }
            }
        }
        // Absolute reads leave the write position at the end, so this appends a copy of the first
        // INDEX_COUNT indices with the second and third index of each triangle swapped.
        for (int i = 0; i < INDEX_COUNT; i += 3) {
            final short first = buffer.getShort(i * 2);
            final short second = buffer.getShort((i + 1) * 2);
            final short third = buffer.getShort((i + 2) * 2);
            buffer.putShort(first).putShort(third).putShort(second);
        }
        // Starts the floating section at index 13824 with the surface triangles again.
        for (int i = 0; i < SURFACE_INDEX_COUNT; i++) {
            buffer.putShort(buffer.getShort(i * 2));
        }
        // underside vertices follow the surface and skirt vertices
        for (int i = 0; i < SURFACE_INDEX_COUNT; i += 3) {
            // Underside triangles reuse the surface triangles shifted by VERTEX_COUNT, with
            // reversed winding.
            buffer.putShort((short) (buffer.getShort(i * 2) + VERTEX_COUNT));
            buffer.putShort((short) (buffer.getShort((i + 2) * 2) + VERTEX_COUNT));
            buffer.putShort((short) (buffer.getShort((i + 1) * 2) + VERTEX_COUNT));
        }
        buffer.flip();
        return buffer;
    }

    /**
     * Splits the cell a, b, c, d along the a-d diagonal.
     */
    private static void quadOtherDiagonal(final ByteBuffer buffer, final int a, final int b, final int c, final int d) {
        buffer.putShort((short) a).putShort((short) c).putShort((short) d);
        buffer.putShort((short) a).putShort((short) d).putShort((short) b);
    }

    /**
     * Splits the cell along the b-c diagonal, crossing quadOtherDiagonal's diagonal.
     */
    private static void quad(final ByteBuffer buffer, final int a, final int b, final int c, final int d) {
        buffer.putShort((short) a).putShort((short) c).putShort((short) b);
        buffer.putShort((short) b).putShort((short) c).putShort((short) d);
    }

    /** Looks up each palette id in the biome registry; unknown ids resolve to {@code null}. */
    @SuppressWarnings("unchecked")
    public static Holder<Biome>[] resolveBiomes(final Registry<Biome> registry, final List<Identifier> palette) {
        final Holder<Biome>[] result = new Holder[palette.size()];
        for (int i = 0; i < result.length; i++) {
            // An id the registry lacks gives a null entry, which the colour and canopy code
            // receives as a null biome.
            result[i] = registry.get(ResourceKey.create(Registries.BIOME, palette.get(i))).orElse(null);
        }
        return result;
    }
}
