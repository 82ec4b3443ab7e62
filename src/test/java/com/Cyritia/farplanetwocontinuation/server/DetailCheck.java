package com.Cyritia.farplanetwocontinuation.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Cyritia.farplanetwocontinuation.tile.DetailData;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** Checks a detail tile's cells against the chunks they were made from. */
final class DetailCheck {
    private DetailCheck() {
    }

    interface Chunks {
        /** The chunk the cells should show, or null where they should be missing. */
        ChunkAccess at(int chunkX, int chunkZ);
    }

    /**
     * Each cell shows its highest column (first in z, then x order on ties): the top run starts at
     * that column's surface, every run's block is the block at its top, and the biome is the one
     * at the surface. Returns the number of cells checked.
     */
    static int assertCells(DetailData data, TilePos pos, Chunks chunks) {
        int width = pos.size() / DetailData.CELLS;
        int checked = 0;
        for (int cell = 0; cell < DetailData.CELL_COUNT; cell++) {
            int x0 = (int) pos.minX() + cell % DetailData.CELLS * width;
            int z0 = (int) pos.minZ() + cell / DetailData.CELLS * width;
            ChunkAccess chunk = chunks.at(x0 >> 4, z0 >> 4);
            assertEquals(chunk == null, data.isMissing(cell), "missing cell " + cell);
            if (chunk == null) {
                assertEquals(0, data.runCounts[cell]);
                continue;
            }
            int bestX = x0;
            int bestZ = z0;
            int top = Integer.MIN_VALUE;
            for (int z = z0; z < z0 + width; z++) {
                for (int x = x0; x < x0 + width; x++) {
                    int height = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
                    if (height > top) {
                        top = height;
                        bestX = x;
                        bestZ = z;
                    }
                }
            }
            int slot = cell * DetailData.MAX_RUNS;
            assertTrue(data.runCounts[cell] > 0, "runs of cell " + cell);
            assertEquals(top, data.tops[slot], "top of cell " + cell);
            for (int run = 0; run < data.runCounts[cell]; run++) {
                BlockPos block = new BlockPos(bestX, data.tops[slot + run] - 1, bestZ);
                assertEquals(BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(block).getBlock()),
                        data.blockPalette.get(data.blocks[slot + run] & 0xFF), "block of run " + run + " in cell " + cell);
                assertTrue(data.bottoms[slot + run] < data.tops[slot + run]);
            }
            assertEquals(chunk.getNoiseBiome(bestX >> 2, (top - 1) >> 2, bestZ >> 2).unwrapKey().orElseThrow().identifier(),
                    data.palette.get(data.biomes[cell] & 0xFF), "biome of cell " + cell);
            assertEquals(DetailData.NO_PLANT, data.plants[cell]);
            checked++;
        }
        assertEquals(checked == DetailData.CELL_COUNT, data.isComplete());
        assertFalse(data.blockPalette.isEmpty());
        return checked;
    }
}
