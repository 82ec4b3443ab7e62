/*
 * Checks TileGenerator.generate against the world's own chunk generator. Each test builds a
 * ServerLevel from a preset or a flat layer list and asks for one tile, decoded from its encoded
 * bytes. It then compares the tile's 33 by 33 samples (1089 entries, row by row, x changing
 * fastest) with base columns read straight from the generator. The helpers column and top turn a
 * block position into a reference ground height. The tests cover level 0 of the overworld sample
 * by sample, level 5 sub-samples, end islands against the void, and a flat world.
 */
package com.Cyritia.farplanetwocontinuation.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Cyritia.farplanetwocontinuation.tile.TileData;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;

import java.io.IOException;
import java.util.List;

import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.junit.jupiter.api.Test;

/** Tiles made by TileGenerator.generate, as the tile server asks for them, on stand-in worlds. */
class TileGeneratorTest {
    /**
     * Fixed seed so the same terrain comes back every run, and with it the same coast and island
     * positions that the searches and assertions depend on.
     */
    private static final long SEED = 12345L;
    /**
     * Sea level the overworld assertions expect: water columns must be filled exactly up to here.
     */
    private static final int SEA = 63;

    private static ServerLevel overworld() {
        return new ServerLevel(Level.OVERWORLD, DimensionType.OVERWORLD, WorldPresets.overworld(), SEED);
    }

    /**
     * Builds the column from noise without loading a chunk, using the level's own random state so
     * it matches what the generator would place.
     */
    private static NoiseColumn column(ServerLevel level, int x, int z) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        return generator.getBaseColumn(x, z, level, level.getChunkSource().randomState());
    }

    /** One above the highest block that is neither air nor, with skipWater, water; minY for an empty column. */
    private static int top(ServerLevel level, NoiseColumn column, boolean skipWater) {
        // Scans from the top down so the first non-air hit is the surface; with skipWater the scan
        // goes through water to the floor. Example: water from 50 to 62 over stone at 49 gives 50
        // with skipWater and 63 without.
        for (int y = level.getMaxY(); y >= level.getMinY(); y--) {
            if (!column.getBlock(y).isAir() && !(skipWater && column.getBlock(y).is(Blocks.WATER))) {
                return y + 1;
            }
        }
        return level.getMinY();
    }

    private static TileData generate(ServerLevel level, TilePos pos) throws IOException {
        // Round-tripped through its bytes, as the tile server sends and caches it.
        return TileData.decode(TileGenerator.generate(level, pos).encode());
    }

    @Test
    void overworldLevel0FollowsTheSurface() throws IOException {
        ServerLevel level = overworld();
        // An uncached resolver over the same random state gives the reference biome for each quart
        // cell.
        BiomeResolver biomes = level.getChunkSource().getGenerator().getBiomeSource()
            .createUncachedResolver(level.getChunkSource().randomState());
        // The first tile east of the origin holding both land and water.
        TileData tile = null;
        TilePos pos = null;
        // Steps through level-0 tiles along x with z 0 and stops as soon as tile is set, so pos is
        // left at that tile. Flag 0 is land and 1 is plain water, so a tile must hold at least one
        // of each.
        for (int x = 0; x < 64 && tile == null; x++) {
            pos = new TilePos(0, x, 0);
            TileData candidate = generate(level, pos);
            boolean land = false;
            boolean water = false;
            for (byte flag : candidate.flags) {
                land |= flag == 0;
                water |= flag == 1;
            }
            // Resetting tile to null when land or water is missing keeps the search going.
            tile = land && water ? candidate : null;
        }
        assertNotNull(tile, "no coast within 64 tiles");
        // Samples are one block apart at level 0: index % 33 is the x offset and index / 33 the z
        // offset from the tile's minimum corner. For example, index 34 is minX + 1, minZ + 1.
        for (int index = 0; index < 1089; index++) {
            int x = (int) pos.minX() + index % 33;
            int z = (int) pos.minZ() + index / 33;
            NoiseColumn column = column(level, x, z);
            int ground = top(level, column, true);
            int flags = tile.flags[index];
            // A floor below sea level must be water up to 63. Such a column is flagged as plain
            // water, or as an iceberg, which reports a height above the sea instead of a depth.
            if (ground < SEA) {
                assertEquals(SEA, top(level, column, false), "water up to the sea level at " + x + ", " + z);
                assertTrue(flags == 1 || (flags & TileData.FLAG_ICEBERG) != 0, "water flag at " + x + ", " + z);
                if (flags == 1) {
                    assertEquals(SEA, tile.heights[index]);
                    // Depth is stored in a byte and read unsigned; for example, a floor at 40
                    // gives 23.
                    assertEquals(SEA - ground, tile.waterDepths[index] & 0xFF, "depth at " + x + ", " + z);
                } else {
                    assertTrue(tile.heights[index] > SEA, "iceberg above the sea");
                }
            } else {
                assertEquals(0, flags);
                assertEquals(ground, tile.heights[index], "height at " + x + ", " + z);
            }
            // The biome is sampled one block below the surface, or below sea level over water.
            // QuartPos.fromBlock maps blocks to the 4-block biome grid: ground 70 samples y 69,
            // quart 17.
            int biomeY = Math.max(ground, SEA) - 1;
            Identifier biome = biomes.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(biomeY), QuartPos.fromBlock(z))
                .unwrapKey().orElseThrow().identifier();
            // The biome byte is an unsigned index into the tile's palette.
            assertEquals(biome, tile.palette.get(tile.biomes[index] & 0xFF), "biome at " + x + ", " + z);
        }
    }

    @Test
    void overworldLevel5HasSubSamples() throws IOException {
        ServerLevel level = overworld();
        TilePos pos = new TilePos(5, 0, 0);
        TileData tile = generate(level, pos);
        // Level 5 tiles carry per-column sub-sample arrays; subBiomes holds SUB_SAMPLES squared
        // entries for each of the 1089 columns.
        assertNotNull(tile.subBiomes);
        assertNotNull(tile.subWater);
        assertEquals(1089 * TileData.SUB_SAMPLES * TileData.SUB_SAMPLES, tile.subBiomes.length);
        assertTrue(tile.palette.contains(Biomes.OCEAN.identifier()) && tile.palette.size() >= 3, tile.palette.toString());
        int land = 0;
        int water = 0;
        for (int index = 0; index < 1089; index++) {
            // Samples are 32 blocks apart here, so index 34 sits at minX + 32, minZ + 32.
            int x = (int) pos.minX() + index % 33 * 32;
            int z = (int) pos.minZ() + index / 33 * 32;
            // Water is tested by its bit. Columns with a nonzero flag but no water bit fall into
            // neither branch and are not counted.
            if ((tile.flags[index] & TileData.FLAG_WATER) != 0) {
                water++;
                assertEquals(SEA, tile.heights[index]);
                assertTrue((tile.waterDepths[index] & 0xFF) > 0);
            } else if (tile.flags[index] == 0) {
                land++;
                // The mean of nine samples 8 blocks apart stays near the column's own ground.
                int ground = top(level, column(level, x, z), true);
                assertTrue(Math.abs(tile.heights[index] - ground) <= 8, "height " + tile.heights[index] + " vs " + ground);
            }
        }
        // The tile at the origin has to contain both kinds for the height and depth checks above
        // to have run.
        assertTrue(land > 0 && water > 0, "land " + land + ", water " + water);
    }

    @Test
    void endTileHasIslandsAndVoid() throws IOException {
        ServerLevel level = new ServerLevel(Level.END, DimensionType.END, WorldPresets.end(), SEED);
        // Spacing 8 from -256 to 0 on both axes: the main island fills the corner at the origin.
        TilePos pos = new TilePos(3, -1, -1);
        TileData tile = generate(level, pos);
        assertEquals(List.of(Biomes.THE_END.identifier()), tile.palette);
        int land = 0;
        int edges = 0;
        for (int index = 0; index < 1089; index++) {
            int x = (int) pos.minX() + index % 33 * 8;
            int z = (int) pos.minZ() + index / 33 * 8;
            // Without skipWater any non-air block counts. A result of minY means the column has no
            // ground at all.
            int ground = top(level, column(level, x, z), false);
            // A sample counts as island when the tile did not mark it void.
            boolean island = (tile.flags[index] & TileData.FLAG_VOID) == 0;
            if (island && ground > level.getMinY()) {
                land++;
                assertTrue(Math.abs(tile.heights[index] - ground) <= 8, "height " + tile.heights[index] + " vs " + ground);
            } else if (island || ground > level.getMinY()) {
                // The estimate and the real terrain may disagree where the island thins out.
                edges++;
            }
        }
        // At least 21 agreeing island samples are needed, and disagreements must stay under a
        // fifth of them; 100 island samples allow at most 19 edges.
        assertTrue(land > 20 && edges * 5 < land, "island columns " + land + ", disagreeing " + edges);
        // Index 0 is the corner at -256, -256. Index 1088 is the last sample, at -256 + 32 * 8 = 0
        // on both axes.
        assertEquals(TileData.FLAG_VOID, tile.flags[0], "the far corner is void");
        assertEquals(0, tile.flags[1088], "the origin is on the island");
    }

    @Test
    void flatWorldUsesItsColumns() throws IOException {
        // Layers stack upward from the overworld's minimum height, bottom first, so the two water
        // blocks end up on top.
        ChunkGenerator flat = new FlatLevelSource(List.of(Blocks.BEDROCK.defaultBlockState(),
            Blocks.STONE.defaultBlockState(), Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(),
            Blocks.WATER.defaultBlockState()), WorldPresets.REGISTRIES.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS));
        ServerLevel level = new ServerLevel(Level.OVERWORLD, DimensionType.OVERWORLD, flat, SEED);
        // Every column of this flat world is the same, so any tile position gives the same
        // samples.
        TileData tile = generate(level, new TilePos(2, 3, -4));
        assertEquals(List.of(Biomes.PLAINS.identifier()), tile.palette);
        // Level 2 tiles carry no sub-samples.
        assertNull(tile.subBiomes);
        for (int index = 0; index < 1089; index++) {
            // Water at -61 and -60 over stone: the top is -59, two blocks deep.
            assertEquals(-59, tile.heights[index]);
            // The flag is exactly FLAG_WATER, with no iceberg or other bits set.
            assertEquals(TileData.FLAG_WATER, tile.flags[index]);
            assertEquals(2, tile.waterDepths[index]);
        }
    }
}
