package com.Cyritia.farplanetwocontinuation.server;

import com.Cyritia.farplanetwocontinuation.tile.DetailData;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.RegionStorage;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Builds detail tiles (levels 1 to 3) from chunk summaries. A tile covers 32 << level blocks in
 * 64 x 64 cells, so a cell is 1, 2 or 4 blocks wide and always lies inside one chunk. Each cell
 * shows the runs of the highest column inside it. Runs on the detail worker threads.
 */
final class DetailGenerator {
    private static final Logger LOGGER = LogUtils.getLogger();

    private DetailGenerator() {
    }

    /**
     * Chunks are taken from the loaded chunks first, then from the world's region files when a
     * summary cache is given, then from virtual terrain when a store is given. Cells of chunks no
     * source covers are marked missing, which leaves the tile incomplete.
     */
    static DetailData generate(final ServerLevel level, final TilePos pos, final Long2ObjectMap<LevelChunk> loaded,
            final @Nullable ChunkSummaryCache saved, final @Nullable VirtualChunkStore virtual) {
        final int cellWidth = pos.size() / DetailData.CELLS;
        // floorDiv keeps negative tiles on the right chunk: block -64 is chunk -4.
        final int minChunkX = (int) Math.floorDiv(pos.minX(), 16L);
        final int minChunkZ = (int) Math.floorDiv(pos.minZ(), 16L);
        final int chunks = Math.max(1, pos.size() / 16);
        final Identifier dimension = level.dimension().identifier();

        final Long2ObjectOpenHashMap<ChunkSummary> summaries = new Long2ObjectOpenHashMap<>();
        final LongArrayList unresolved = new LongArrayList();
        for (int dz = 0; dz < chunks; dz++) {
            for (int dx = 0; dx < chunks; dx++) {
                final int chunkX = minChunkX + dx;
                final int chunkZ = minChunkZ + dz;
                final long key = ChunkPos.pack(chunkX, chunkZ);
                final LevelChunk chunk = loaded.get(key);
                final ChunkSummary summary = chunk != null
                        ? ChunkSummary.live(chunk, level.getMinY(), level.getMaxY())
                        : saved != null ? savedSummary(level, saved, dimension, chunkX, chunkZ, key) : null;
                if (summary != null) {
                    summaries.put(key, summary);
                } else {
                    unresolved.add(key);
                }
            }
        }
        if (virtual != null && !unresolved.isEmpty()) {
            summaries.putAll(virtual.chunks(level, unresolved));
        }

        // Palettes hold every block and biome the summaries name. Raw block id 0 is air, which
        // also stands for "no plant", so it takes index 0 (NO_PLANT).
        final Int2IntOpenHashMap blockIndex = new Int2IntOpenHashMap();
        final List<Identifier> blockPalette = new ArrayList<>();
        blockIndex.put(0, DetailData.NO_PLANT);
        blockPalette.add(BuiltInRegistries.BLOCK.getKey(Blocks.AIR));
        final Object2IntOpenHashMap<Identifier> biomeIndex = new Object2IntOpenHashMap<>();
        final List<Identifier> biomePalette = new ArrayList<>();
        for (final ChunkSummary summary : summaries.values()) {
            summary.collectBlocks(block -> {
                // A full palette leaves further blocks at index 0.
                if (!blockIndex.containsKey(block) && blockPalette.size() < DetailData.MAX_PALETTE) {
                    blockIndex.put(block, blockPalette.size());
                    blockPalette.add(BuiltInRegistries.BLOCK.getKey(BuiltInRegistries.BLOCK.byId(block)));
                }
            });
            summary.collectBiomes(biome -> biomeIndex(biomeIndex, biomePalette, biome));
        }

        final byte[] runCounts = new byte[DetailData.CELL_COUNT];
        final byte[] biomes = new byte[DetailData.CELL_COUNT];
        final byte[] plants = new byte[DetailData.CELL_COUNT];
        final short[] tops = new short[DetailData.CELL_COUNT * DetailData.MAX_RUNS];
        final short[] bottoms = new short[DetailData.CELL_COUNT * DetailData.MAX_RUNS];
        final byte[] blocks = new byte[DetailData.CELL_COUNT * DetailData.MAX_RUNS];
        final byte[] sides = new byte[DetailData.CELL_COUNT * DetailData.MAX_RUNS];
        final byte[] heights = new byte[DetailData.CELL_COUNT * DetailData.MAX_RUNS];
        final long[] missing = new long[DetailData.CELL_COUNT / 64];
        // Raw block ids of the runs, in the same slots, before they become palette indices.
        final short[] runBlocks = new short[DetailData.CELL_COUNT * DetailData.MAX_RUNS];
        final short[] runSides = new short[DetailData.CELL_COUNT * DetailData.MAX_RUNS];
        for (int cz = 0; cz < DetailData.CELLS; cz++) {
            for (int cx = 0; cx < DetailData.CELLS; cx++) {
                final int cell = cx + cz * DetailData.CELLS;
                final long x0 = pos.minX() + (long) cx * cellWidth;
                final long z0 = pos.minZ() + (long) cz * cellWidth;
                final ChunkSummary summary = summaries.get(ChunkPos.pack((int) (x0 >> 4), (int) (z0 >> 4)));
                if (summary == null) {
                    missing[cell >> 6] |= 1L << (cell & 63);
                    continue;
                }
                // The highest column of the cell stands for it; the first one wins a tie.
                int bestX = (int) (x0 & 15);
                int bestZ = (int) (z0 & 15);
                int bestTop = Integer.MIN_VALUE;
                for (int z = (int) (z0 & 15); z < (z0 & 15) + cellWidth; z++) {
                    for (int x = (int) (x0 & 15); x < (x0 & 15) + cellWidth; x++) {
                        final int top = summary.top(x, z);
                        if (top > bestTop) {
                            bestTop = top;
                            bestX = x;
                            bestZ = z;
                        }
                    }
                }
                final int offset = cell * DetailData.MAX_RUNS;
                final int count = summary.runs(bestX, bestZ, tops, bottoms, runBlocks, runSides, heights, offset);
                runCounts[cell] = (byte) count;
                for (int slot = offset; slot < offset + count; slot++) {
                    blocks[slot] = (byte) blockIndex.getOrDefault(Short.toUnsignedInt(runBlocks[slot]), 0);
                    sides[slot] = (byte) blockIndex.getOrDefault(Short.toUnsignedInt(runSides[slot]), 0);
                }
                plants[cell] = (byte) blockIndex.getOrDefault(summary.plant(bestX, bestZ), DetailData.NO_PLANT);
                biomes[cell] = (byte) biomeIndex(biomeIndex, biomePalette, summary.biome(bestX, bestZ));
            }
        }
        if (biomePalette.isEmpty()) {
            // Every cell is missing; DetailData still needs one biome.
            biomePalette.add(TileGenerator.FALLBACK_BIOME);
        }
        return new DetailData(runCounts, biomes, tops, bottoms, blocks, sides, heights, plants, missing,
                biomePalette, blockPalette);
    }

    /**
     * The biome's palette index, adding it while there is room. A biome without a key, or no biome,
     * counts as the tile generator's fallback biome; a full palette gives index 0.
     */
    private static int biomeIndex(final Object2IntOpenHashMap<Identifier> indices, final List<Identifier> palette,
            final @Nullable Holder<Biome> biome) {
        final Identifier id = biome == null ? TileGenerator.FALLBACK_BIOME
                : biome.unwrapKey().map(ResourceKey::identifier).orElse(TileGenerator.FALLBACK_BIOME);
        if (indices.containsKey(id)) {
            return indices.getInt(id);
        }
        if (palette.size() >= DetailData.MAX_PALETTE) {
            return 0;
        }
        indices.put(id, palette.size());
        palette.add(id);
        return palette.size() - 1;
    }

    /**
     * The summary of a chunk saved in the world's region files, through the cache. A chunk that is
     * not saved (or cannot be read) is cached as missing and gives null, as does a region without a
     * file.
     */
    private static @Nullable ChunkSummary savedSummary(final ServerLevel level, final ChunkSummaryCache cache,
            final Identifier dimension, final int chunkX, final int chunkZ, final long key) {
        if (!RegionFiles.mayContain(level, chunkX, chunkZ)) {
            return null;
        }
        final ChunkSummaryCache.Lookup cached = cache.get(dimension, key);
        if (cached != null) {
            return cached.summary();
        }
        final long start = ServerPerf.ON ? System.nanoTime() : 0L;
        ChunkSummary summary = null;
        try {
            final RegionStorage.SavedChunk chunk = level.getChunkSource().chunkMap.readSavedChunk(chunkX, chunkZ);
            if (chunk != null) {
                summary = ChunkSummary.saved(chunk.sections(), chunk.minSectionY(), chunk.worldSurface(),
                        level.getMinY(), level.getMaxY());
            }
        } catch (final IOException | RuntimeException e) {
            LOGGER.debug("Could not read saved chunk {} {} of {}", chunkX, chunkZ, dimension, e);
        }
        if (ServerPerf.ON) {
            ServerPerf.SAVED_CHUNKS.add(System.nanoTime() - start);
        }
        cache.put(dimension, key, summary);
        return summary;
    }
}
