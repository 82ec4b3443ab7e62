/*
 * Builds detail tiles with DetailGenerator from a test server's overworld and checks every cell
 * with DetailCheck.assertCells against the chunks the tile covers. Three cases are covered: chunks
 * handed in as loaded, chunks read back from saved region files, and chunks with no source at all.
 * Every tile is encoded and decoded before checking, so the checks see the data in the form it is
 * sent and cached in. load returns a map keyed by ChunkPos.pack, holding either all of a tile's
 * chunks or only its first columns, and that map is what the generator gets as its loaded chunks.
 */
package com.Cyritia.farplanetwocontinuation.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Cyritia.farplanetwocontinuation.tile.DetailData;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Detail tiles from loaded and saved chunks of a stand-in world (no mixins needed). */
class DetailGeneratorTest {
    /**
     * One fixed seed lets the two servers opened on the same folder in cellsShowSavedChunks build
     * identical terrain.
     */
    private static final long SEED = 12345L;
    @TempDir
    Path world;

    /** The tile's chunks whose x offset (in chunks) is below {@code columns}, generated and loaded. */
    private static Long2ObjectMap<LevelChunk> load(ServerLevel level, TilePos pos, int columns) {
        Long2ObjectMap<LevelChunk> loaded = new Long2ObjectOpenHashMap<>();
        // The tile's size in blocks divided by 16 gives its width in chunks; minX >> 4
        // floor-divides, so negative block positions still map to the right chunk.
        int chunks = pos.size() / 16;
        for (int dz = 0; dz < chunks; dz++) {
            // Math.min caps the requested columns at the tile width, so Integer.MAX_VALUE means
            // every column.
            for (int dx = 0; dx < Math.min(columns, chunks); dx++) {
                int x = (int) (pos.minX() >> 4) + dx;
                int z = (int) (pos.minZ() >> 4) + dz;
                loaded.put(ChunkPos.pack(x, z), level.getChunk(x, z));
            }
        }
        return loaded;
    }

    /** As the tile server sends and caches it. */
    private static DetailData roundTrip(DetailData data) throws IOException {
        return DetailData.decode(data.encode());
    }

    @Test
    void cellsShowLoadedChunks() throws IOException {
        ServerLevel level = new MinecraftServer(world, SEED).overworld();
        TilePos pos = new TilePos(2, 0, -1);
        Long2ObjectMap<LevelChunk> loaded = load(level, pos, Integer.MAX_VALUE);
        // Every chunk of the tile is passed in as loaded, so the tile is expected to be complete
        // without a summary cache.
        DetailData data = roundTrip(DetailGenerator.generate(level, pos, loaded, null, null));
        assertTrue(data.isComplete());
        DetailCheck.assertCells(data, pos, (x, z) -> loaded.get(ChunkPos.pack(x, z)));
    }

    @Test
    void cellsShowSavedChunks() throws IOException {
        TilePos pos = new TilePos(1, 40, 3);
        MinecraftServer before = new MinecraftServer(world, SEED);
        Long2ObjectMap<LevelChunk> made = load(before.overworld(), pos, Integer.MAX_VALUE);
        // Saving writes the generated chunks to region files in the world folder before the second
        // server opens that folder.
        before.overworld().getChunkSource().save();

        // A fresh server on the same world has nothing loaded: the chunks come from its region files.
        ServerLevel level = new MinecraftServer(world, SEED).overworld();
        ChunkSummaryCache cache = new ChunkSummaryCache();
        DetailData data = roundTrip(DetailGenerator.generate(level, pos, new Long2ObjectOpenHashMap<>(), cache, null));
        assertTrue(data.isComplete());
        DetailCheck.assertCells(data, pos, (x, z) -> made.get(ChunkPos.pack(x, z)));
        // Any chunk of the tile will do: it must now have a summary in the cache, yet no entry in
        // the chunk map, so it was read from disk without being loaded.
        long chunk = made.keySet().iterator().nextLong();
        assertNotNull(cache.get(level.dimension().identifier(), chunk).summary());
        assertNull(level.getChunkSource().chunkMap.getUpdatingChunkIfPresent(chunk));
    }

    @Test
    void chunksWithoutSourceLeaveCellsMissing() throws IOException {
        ServerLevel level = new MinecraftServer(world, SEED).overworld();
        TilePos pos = new TilePos(1, -3, 2);
        // Only chunk columns dx 0 and 1 are loaded; the assertion below expects them to cover
        // exactly half of the tile's cells.
        Long2ObjectMap<LevelChunk> loaded = load(level, pos, 2);
        // Nothing saved there, and no virtual terrain: the other half of the tile has no source.
        DetailData data = roundTrip(DetailGenerator.generate(level, pos, loaded, new ChunkSummaryCache(), null));
        assertFalse(data.isComplete());
        // assertCells returns the number of cells it found present, which must be half of
        // CELL_COUNT.
        assertEquals(DetailData.CELL_COUNT / 2, DetailCheck.assertCells(data, pos, (x, z) -> loaded.get(ChunkPos.pack(x, z))));
    }
}
