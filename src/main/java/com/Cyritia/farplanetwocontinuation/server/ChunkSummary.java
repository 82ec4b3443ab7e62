/*
 * Condenses each of a chunk's 256 columns into at most three vertical runs of surface blocks, plus
 * the plant resting on the highest run and the biome at the top. A summary comes from a live
 * chunk, where each column is scanned the first time it is queried, or from saved sections, where
 * every column is scanned at once and the source is then dropped; read restores one from a stream.
 * scan walks down from the column's world-surface height for at most 96 blocks, classifies each
 * state through a shared Look cache, groups neighbouring blocks that agree on clearness and
 * liquidness, and merges the cheapest neighbouring pair whenever a fourth run appears. write and
 * read share one per-column layout and translate block and biome ids through palettes the caller
 * supplies, which collectBlocks and collectBiomes help build.
 */
package com.Cyritia.farplanetwocontinuation.server;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class ChunkSummary {
    /**
     * How far below the column's surface top the scan reaches, e.g. a surface top of 100 gives a
     * lowest scanned y of 4 unless minY is higher.
     */
    static final int SCAN_DEPTH = 96;
    /**
     * Marks an unscanned column in counts, and also serves as "no block" in Look.block and in
     * secondTop.
     */
    private static final byte NOT_SCANNED = -1;

    /**
     * Most runs kept per column; the arrays are sized 256 * RUNS and read rejects larger counts.
     */
    private static final int RUNS = 3;
    /**
     * For a full-height top block, the block this far below the run's top becomes the run's side
     * block.
     */
    private static final int SIDE_DEPTH = 5;
    /**
     * Collision-free shapes no taller than 4/16 are not treated as plants.
     */
    private static final int PLANT_MIN_HEIGHT = 4;
    /**
     * Blocks without collision that are still never recorded as plants.
     */
    private static final Set<Block> NOT_PLANTS = Set.of(
            Blocks.SNOW, Blocks.POWDER_SNOW, Blocks.SUGAR_CANE,
            Blocks.TWISTING_VINES, Blocks.TWISTING_VINES_PLANT,
            Blocks.WEEPING_VINES, Blocks.WEEPING_VINES_PLANT,
            Blocks.CAVE_VINES, Blocks.CAVE_VINES_PLANT, Blocks.BIG_DRIPLEAF_STEM);
    // Thickness limits used when choosing which runs to merge.
    private static final int FLOATING_THICKNESS = 2;
    /**
     * Both limits are measured as top minus bottom, so a ground run spans at least 6 blocks.
     */
    private static final int GROUND_THICKNESS = 6;

    /**
     * One Scratch per thread, so concurrent scans never share the temporary run arrays.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    /**
     * Four slots hold RUNS runs plus the one just found, before a merge brings the count back to
     * three.
     */
    private static final class Scratch {
        final int[] tops = new int[4];
        final int[] bottoms = new int[4];
        final int[] blocks = new int[4];
        final int[] sides = new int[4];
        final int[] heights = new int[4];
        final boolean[] clear = new boolean[4];
        final boolean[] liquid = new boolean[4];
    }

    /**
     * Shared by every summary and thread, keyed by block state.
     */
    private static final Map<BlockState, Look> LOOKS = new ConcurrentHashMap<>();

    /**
     * NOT_SCANNED until the column is scanned, then 0 to RUNS.
     */
    private final byte[] counts = new byte[256];
    /**
     * Run arrays are indexed column * RUNS + run, with run 0 the highest; tops hold the y just
     * above a run's top block and bottoms its lowest y.
     */
    private final short[] tops = new short[256 * RUNS];
    private final short[] bottoms = new short[256 * RUNS];
    private final short[] blocks = new short[256 * RUNS];
    private final short[] sides = new short[256 * RUNS];
    /**
     * Height of each run's top block in sixteenths, from 1 to 16.
     */
    private final byte[] heights = new byte[256 * RUNS];
    /**
     * Registry id of the plant on the highest run, or 0 when there is none.
     */
    private final short[] plants = new short[256];
    private final @Nullable Holder<Biome>[] biomes = new Holder[256];

    private final int minY;
    private final int maxY;

    /**
     * Null once a saved summary is fully scanned or when it was read from a stream; scan then
     * records zero runs.
     */
    private @Nullable Source source;

    /**
     * Filling counts with NOT_SCANNED is what lets ensure and ensureCount scan columns lazily.
     */
    private ChunkSummary(final Source source, final int minY, final int maxY) {
        this.source = source;
        this.minY = minY;
        this.maxY = maxY;
        Arrays.fill(this.counts, NOT_SCANNED);
    }

    /**
     * Leaves counts at 0 because read overwrites every column.
     */
    private ChunkSummary(final int minY, final int maxY) {
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * Keeps the chunk, so surface heights come from its WORLD_SURFACE heightmap and columns are
     * scanned only as they are queried.
     */
    static ChunkSummary live(final LevelChunk chunk, final int minY, final int maxY) {
        return new ChunkSummary(new Source(chunk.getSections(), chunk.getMinSectionY(), null, chunk, minY), minY, maxY);
    }

    /**
     * worldSurface holds heights relative to minY; when it is null, the top non-air block of the
     * sections is used instead.
     */
    public static ChunkSummary saved(
            final LevelChunkSection[] sections,
            final int minSectionY,
            final @Nullable SimpleBitStorage worldSurface,
            final int minY,
            final int maxY) {
        final ChunkSummary summary = new ChunkSummary(new Source(sections, minSectionY, worldSurface, null, minY), minY, maxY);
        for (int index = 0; index < 256; ++index) {
            summary.scan(index);
        }
        // Every column now has a count, so scan is never reached again and the sections are no
        // longer referenced.
        summary.source = null;
        return summary;
    }

    /**
     * Unlike collectBlocks this scans nothing, so on a live summary only columns scanned earlier
     * add a biome; write maps any biome absent from the palette to -1.
     */
    void collectBiomes(final Consumer<Holder<Biome>> output) {
        for (final Holder<Biome> biome : this.biomes) {
            if (biome != null) {
                output.accept(biome);
            }
        }
    }

    /**
     * Scans any unscanned column, then emits the top and side ids of every run followed by the
     * plant id, which is 0 when there is no plant.
     */
    void collectBlocks(final IntConsumer output) {
        for (int column = 0; column < 256; ++column) {
            final int count = Math.max(0, this.ensureCount(column));
            for (int run = 0; run < count; ++run) {
                output.accept(Short.toUnsignedInt(this.blocks[column * RUNS + run]));
                output.accept(Short.toUnsignedInt(this.sides[column * RUNS + run]));
            }
            output.accept(Short.toUnsignedInt(this.plants[column]));
        }
    }

    /**
     * Per column: a count byte; for each run its top, bottom, palette indices of top and side
     * blocks, and height byte; then the plant's palette index and the biome's palette index.
     */
    void write(final DataOutputStream out, final Object2IntMap<Holder<Biome>> biomes, final Int2IntMap blocks) throws IOException {
        for (int column = 0; column < 256; ++column) {
            final int count = Math.max(0, this.ensureCount(column));
            out.writeByte(count);
            for (int run = 0; run < count; ++run) {
                final int index = column * RUNS + run;
                out.writeShort(this.tops[index]);
                out.writeShort(this.bottoms[index]);
                out.writeShort(blocks.get(Short.toUnsignedInt(this.blocks[index])));
                out.writeShort(blocks.get(Short.toUnsignedInt(this.sides[index])));
                out.writeByte(this.heights[index]);
            }
            out.writeShort(blocks.get(Short.toUnsignedInt(this.plants[column])));
            final Holder<Biome> biome = this.biomes[column];
            // A missing biome is written as -1, which read turns back into null.
            out.writeShort(biome == null ? -1 : biomes.getOrDefault(biome, -1));
        }
    }

    /**
     * blocks maps palette index to registry id, and biomes maps palette index to holder; any
     * out-of-range value fails with an IOException.
     */
    static ChunkSummary read(
            final DataInputStream in,
            final List<Holder<Biome>> biomes,
            final int[] blocks,
            final int minY,
            final int maxY) throws IOException {
        final ChunkSummary summary = new ChunkSummary(minY, maxY);
        for (int column = 0; column < 256; ++column) {
            final int count = in.readUnsignedByte();
            if (count > RUNS) {
                throw new IOException("Bad run count " + count);
            }
            summary.counts[column] = (byte) count;
            for (int run = 0; run < count; ++run) {
                final int index = column * RUNS + run;
                summary.tops[index] = in.readShort();
                summary.bottoms[index] = in.readShort();
                summary.blocks[index] = (short) block(blocks, in.readUnsignedShort());
                summary.sides[index] = (short) block(blocks, in.readUnsignedShort());
                // Read signed so that a corrupt byte above 127 falls outside the 1 to 16 check.
                final int height = in.readByte();
                if (height < 1 || height > 16) {
                    throw new IOException("Bad block height " + height);
                }
                summary.heights[index] = (byte) height;
            }
            summary.plants[column] = (short) block(blocks, in.readUnsignedShort());
            // Read signed, so the -1 written for a missing biome returns as -1 and becomes null.
            final int biome = in.readShort();
            if (biome >= biomes.size()) {
                throw new IOException("Bad biome index " + biome);
            }
            summary.biomes[column] = biome < 0 ? null : biomes.get(biome);
        }
        return summary;
    }

    /**
     * Indices come from readUnsignedShort and cannot be negative, so only the upper bound is
     * checked.
     */
    private static int block(final int[] blocks, final int index) throws IOException {
        if (index >= blocks.length) {
            throw new IOException("Bad block index " + index);
        }
        return blocks[index];
    }

    private int ensureCount(final int column) {
        if (this.counts[column] == NOT_SCANNED) {
            this.scan(column);
        }
        return this.counts[column];
    }

    /**
     * Returns the y just above the highest run's top block, or minY for a column without runs.
     */
    int top(final int x, final int z) {
        final int column = this.ensure(x, z);
        return this.counts[column] > 0 ? this.tops[column * RUNS] : this.minY;
    }

    /**
     * Copies the column's runs into the caller's arrays from offset on; each array needs room for
     * up to RUNS entries, and the return value is how many were written.
     */
    int runs(final int x, final int z, final short[] tops, final short[] bottoms, final short[] blocks, final short[] sides, final byte[] heights, final int offset) {
        final int column = this.ensure(x, z);
        final int count = this.counts[column];
        System.arraycopy(this.tops, column * RUNS, tops, offset, count);
        System.arraycopy(this.bottoms, column * RUNS, bottoms, offset, count);
        System.arraycopy(this.blocks, column * RUNS, blocks, offset, count);
        System.arraycopy(this.sides, column * RUNS, sides, offset, count);
        System.arraycopy(this.heights, column * RUNS, heights, offset, count);
        return count;
    }

    int plant(final int x, final int z) {
        return Short.toUnsignedInt(this.plants[this.ensure(x, z)]);
    }

    @Nullable Holder<Biome> biome(final int x, final int z) {
        return this.biomes[this.ensure(x, z)];
    }

    /**
     * x and z are 0 to 15 and the column index is x + z * 16, e.g. x 3, z 2 gives 35.
     */
    private int ensure(final int x, final int z) {
        final int index = x + z * 16;
        if (this.counts[index] == NOT_SCANNED) {
            this.scan(index);
        }
        return index;
    }

    /**
     * Fills one column's runs, plant and biome; the tops, bottoms, blocks and sides collected here
     * are what the renderer-facing getters and write read back.
     */
    private void scan(final int index) {
        final Source source = this.source;
        if (source == null) {
            this.counts[index] = 0;
            return;
        }

        // Inverts the column index: 35 gives x 3, z 2.
        final int x = index & 15;
        final int z = index >> 4;
        final int columnTop = source.top(x, z);
        final int low = Math.max(this.minY, columnTop - SCAN_DEPTH);

        // Starts at the block just below the surface top, but never above maxY.
        int y = Math.min(columnTop, this.maxY + 1) - 1;
        final int base = index * RUNS;
        final Scratch scratch = SCRATCH.get();
        final int[] runTops = scratch.tops;
        final int[] runBottoms = scratch.bottoms;
        final int[] runBlocks = scratch.blocks;
        final int[] runSides = scratch.sides;
        final int[] runHeights = scratch.heights;
        final boolean[] runClear = scratch.clear;
        final boolean[] runLiquid = scratch.liquid;
        int runCount = 0;
        int plant = 0;
        int plantY = Integer.MIN_VALUE;

        while (y >= low) {
            Look look = Look.NOTHING;
            // Skips air, plants and blocks with no map colour; plants seen before the first run
            // are remembered, the lowest one winning because y falls.
            while (true) {
                look = look(source.state(x, y, z));
                if (look.block >= 0) {
                    break;
                }
                if (runCount == 0 && look.plant != 0) {
                    plant = look.plant;
                    plantY = y;
                }
                if (--y < low) {
                    break;
                }
            }
            if (y < low) {
                break;
            }

            // The run's top block is at y, so runTop is one above it.
            final int runTop = y + 1;
            final int top = look.block;
            int side = top;
            int secondTop = NOT_SCANNED;
            int height = look.height;
            boolean runIsClear = look.clear;
            final boolean runIsLiquid = look.liquid;
            // The first pass examines the top block itself at depth 0, which always matches, so
            // the run is at least one block deep.
            for (; y >= low; y--) {
                // A partial-height top block joins the block right below it, taking over its clearness.
                final Look below = look(source.state(x, y, z));
                final int depth = runTop - 1 - y;
                final boolean stacked = depth == 1 && height < 16
                        && below.block >= 0 && below.liquid == runIsLiquid;
                if (below.block < 0
                        || (below.clear != runIsClear || below.liquid != runIsLiquid) && !stacked) {
                    break;
                }
                if (stacked) {
                    runIsClear = below.clear;
                }
                if (stacked || depth == SIDE_DEPTH && height == 16) {
                    side = below.block;
                }
                if (depth == 1) {
                    secondTop = below.block;
                }
            }
            // The plant is kept only when it sits directly on the highest run's top block.
            if (runCount == 0 && plantY != runTop) {
                plant = 0;
            }
            runTops[runCount] = runTop;
            runBottoms[runCount] = y + 1;
            runBlocks[runCount] = top;
            // If nothing replaced side, the block right below the top is used, e.g. grass over
            // three dirt blocks then air gives a dirt side, while grass with stone at depth 5
            // gives a stone side.
            runSides[runCount] = side == top && secondTop >= 0 ? secondTop : side;
            runHeights[runCount] = height;
            runClear[runCount] = runIsClear;
            runLiquid[runCount] = runIsLiquid;
            runCount++;

            // Ties keep the highest pair, since only a strictly lower cost replaces it; e.g. four
            // solid runs spanning 70–64, 60–58, 50–40 and 38–30 make the first the ground, so no
            // pair is penalised and the gaps 4, 8 and 2 pick the last pair, leaving a run from 50
            // down to 30.
            if (runCount > RUNS) {
                // Too many runs: merge the neighbouring pair with the cheapest cost. Higher bits avoid
                // merging a clear run into a solid one, thin floating layers over liquid, and runs at or
                // above the first thick solid run; the low bits hold the gap between the two runs.
                int groundIndex = runCount;
                for (int i = 0; i < runCount; ++i) {
                    if (!runLiquid[i] && !runClear[i] && runTops[i] - runBottoms[i] >= GROUND_THICKNESS) {
                        groundIndex = i;
                        break;
                    }
                }
                int boundary = 0;
                long cost = Long.MAX_VALUE;
                for (int i = 0; i < runCount - 1; ++i) {
                    final boolean floating = i == 0 && !runLiquid[i] && runLiquid[i + 1]
                            && runTops[i] - runBottoms[i] <= FLOATING_THICKNESS;
                    long candidate = runBottoms[i] - runTops[i + 1];
                    if (runClear[i] && !runClear[i + 1]) {
                        candidate += 1L << 32;
                    }
                    if (floating) {
                        candidate += 1L << 33;
                    }
                    if (i + 1 < groundIndex) {
                        candidate += 1L << 30;
                    } else if (i + 1 == groundIndex) {
                        candidate += 1L << 31;
                    }
                    if (candidate < cost) {
                        cost = candidate;
                        boundary = i;
                    }
                }
                // The upper run of the pair keeps its top, blocks, height and flags and takes over
                // the lower run's bottom; later runs shift up one slot.
                runBottoms[boundary] = runBottoms[boundary + 1];
                for (int i = boundary + 1; i < runCount - 1; ++i) {
                    runTops[i] = runTops[i + 1];
                    runBottoms[i] = runBottoms[i + 1];
                    runBlocks[i] = runBlocks[i + 1];
                    runSides[i] = runSides[i + 1];
                    runHeights[i] = runHeights[i + 1];
                    runClear[i] = runClear[i + 1];
                    runLiquid[i] = runLiquid[i + 1];
                }
                --runCount;
            }
        }

        // Only the scratch runs that survived merging are copied into this column's slots.
        for (int run = 0; run < runCount; ++run) {
            this.tops[base + run] = (short) runTops[run];
            this.bottoms[base + run] = (short) runBottoms[run];
            this.blocks[base + run] = (short) runBlocks[run];
            this.sides[base + run] = (short) runSides[run];
            this.heights[base + run] = (byte) runHeights[run];
        }
        this.counts[index] = (byte) runCount;
        this.plants[index] = (short) plant;
        // The biome is sampled at the highest run's top block, or just below the surface top when
        // there are no runs.
        this.biomes[index] = source.biome(x, runCount > 0 ? this.tops[base] - 1 : columnTop - 1, z);
    }

    /**
     * Once the cache holds 65536 states, new states are computed on each call without being
     * stored.
     */
    private static Look look(final BlockState state) {
        Look look = LOOKS.get(state);
        if (look == null) {
            look = computeLook(state);
            if (LOOKS.size() < 65536) {
                LOOKS.put(state, look);
            }
        }
        return look;
    }

    /**
     * block is -1 for anything the scan steps over; a non-zero plant id marks a plant, and clear
     * and liquid decide which blocks share a run.
     */
    private static Look computeLook(BlockState state) {
        if (state.isAir()) {
            return Look.NOTHING;
        }
        // An invisible state that carries a fluid is classified as that fluid's own block.
        if (state.getRenderShape() == RenderShape.INVISIBLE && !state.getFluidState().isEmpty()) {
            state = state.getFluidState().createLegacyBlock();
        }

        final int block = BuiltInRegistries.BLOCK.getId(state.getBlock());
        int height = 16;
        boolean plant = false;
        try {
            final VoxelShape shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (!shape.isEmpty()) {
                // E.g. a shape reaching y 0.5 gives 8.0 minus 1e-4, which rounds up to 8; the
                // small offset stops a value a hair above an exact sixteenth from rounding up to
                // the next one.
                height = Mth.clamp((int) Math.ceil(shape.max(Direction.Axis.Y) * 16d - 1e-4), 1, 16);
            }
            plant = !NOT_PLANTS.contains(state.getBlock())
                    && state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()
                    && !shape.isEmpty()
                    && height > PLANT_MIN_HEIGHT;
        } catch (final RuntimeException ignored) {
            height = 16;
        }

        final FluidState fluid = state.getFluidState();
        if (plant) {
            // A plant holding a fluid is reported as that fluid's block: full height, clear and
            // liquid.
            if (!fluid.isEmpty()) {
                return new Look(BuiltInRegistries.BLOCK.getId(fluid.createLegacyBlock().getBlock()), 16, 0, true, true);
            }
            // A dry plant is not a run block, but its id is kept for the plant slot.
            return new Look(NOT_SCANNED, 16, block, false, false);
        }
        // States with map colour id 0 are skipped like air.
        if (state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).id == 0) {
            return Look.NOTHING;
        }

        // Only a fluid's own block counts as liquid; a fluid held in another block can still be
        // clear when that block does not occlude.
        final boolean liquid = !fluid.isEmpty() && fluid.createLegacyBlock().getBlock() == state.getBlock();
        return new Look(block, height, 0, liquid || !state.canOcclude(), liquid);
    }

    private record Look(int block, int height, int plant, boolean clear, boolean liquid) {
        /**
         * The look for air and skipped states: no block and no plant.
         */
        static final Look NOTHING = new Look(NOT_SCANNED, 16, 0, false, false);
    }

    /**
     * Reads blocks, heights and biomes either from a live chunk or from raw sections, turning a
     * missing section or a failing lookup into air or a null biome.
     */
    private record Source(LevelChunkSection[] sections, int minSectionY, @Nullable SimpleBitStorage worldSurface, @Nullable LevelChunk chunk, int minY) {
        int top(final int x, final int z) {
            if (this.chunk != null) {
                try {
                    // The heightmap gives the top non-air block, so 1 is added to make the top
                    // exclusive; a failure yields an empty column.
                    return this.chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
                } catch (final RuntimeException ignored) {
                    return this.minY;
                }
            }
            if (this.worldSurface != null) {
                // Stored heights are relative to minY.
                return this.worldSurface.get(x + z * 16) + this.minY;
            }

            // Searches sections from the top down for the highest non-air block.
            for (int section = this.sections.length - 1; section >= 0; --section) {
                final LevelChunkSection candidate = this.sections[section];
                if (candidate == null || candidate.hasOnlyAir()) {
                    continue;
                }
                for (int y = 15; y >= 0; --y) {
                    if (!candidate.getBlockState(x, y, z).isAir()) {
                        return (section + this.minSectionY) * 16 + y + 1;
                    }
                }
            }
            return this.minY;
        }

        BlockState state(final int x, final int y, final int z) {
            final LevelChunkSection section = this.section(y);
            if (section == null) {
                return Blocks.AIR.defaultBlockState();
            }
            try {
                return section.getBlockState(x, y & 15, z);
            } catch (final RuntimeException ignored) {
                return Blocks.AIR.defaultBlockState();
            }
        }

        @Nullable Holder<Biome> biome(final int x, final int y, final int z) {
            final LevelChunkSection section = this.section(y);
            if (section == null) {
                return null;
            }
            try {
                // Biomes are stored per 4x4x4 cell, so each coordinate is divided by four inside
                // the section.
                return section.getNoiseBiome(x >> 2, (y & 15) >> 2, z >> 2);
            } catch (final RuntimeException ignored) {
                return null;
            }
        }

        private @Nullable LevelChunkSection section(final int y) {
            // The shift rounds negative y down, e.g. y -1 lies in section -1.
            final int index = (y >> 4) - this.minSectionY;
            return index >= 0 && index < this.sections.length ? this.sections[index] : null;
        }
    }
}
