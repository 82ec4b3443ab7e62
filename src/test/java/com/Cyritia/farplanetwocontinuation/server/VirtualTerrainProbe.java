/*
 * Compares the mod's virtual terrain with regular generation. One test checks a detail tile built
 * from virtual chunks cell by cell against chunks made by VirtualTerrain. Another shows that
 * VirtualChunkStore writes a region file and a fresh store reads the same summaries back without
 * remaking them. A third shows that the surface pass on virtual chunks stops at fixed depths where
 * full chunks go deeper. find and all pick a chunk whose biome cells all match; deepest measures
 * how far a block reaches below the ground in both kinds of chunk.
 */
package com.Cyritia.farplanetwocontinuation.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Cyritia.farplanetwocontinuation.server.virtual.VirtualTerrain;
import com.Cyritia.farplanetwocontinuation.tile.DetailData;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** Runs inside the loader (see VirtualTerrainTest), where VirtualTerrain finds its accessor mixins. */
public final class VirtualTerrainProbe {
    private static final long SEED = 12345L;

    private VirtualTerrainProbe() {
    }

    public static void detailFromVirtualChunks(Path world) throws Exception {
        ServerLevel level = new MinecraftServer(world, SEED).overworld();
        TilePos pos = new TilePos(1, 4, -1);
        // Decoded from its encoded bytes, so the check sees the tile as it would travel.
        DetailData data = DetailData.decode(DetailGenerator.generate(level, pos, new Long2ObjectOpenHashMap<>(), null,
                new VirtualChunkStore(world, SEED)).encode());
        assertTrue(data.isComplete());
        // A level-1 tile at 4, -1 is compared against chunks x 16 to 19 and z -4 to -1, generated
        // as one 4 by 4 block. The lambda maps chunk 17, -3 to index 1 + 1 * 4 = 5.
        ProtoChunk[] chunks = VirtualTerrain.create(level).generate(16, -4, 4, 4);
        DetailCheck.assertCells(data, pos, (x, z) -> chunks[x - 16 + (z + 4) * 4]);
    }

    public static void virtualChunksStoredAndReadBack(Path world) throws Exception {
        ServerLevel level = new MinecraftServer(world, SEED).overworld();
        // Three neighbouring chunks, all in the same region file.
        LongArrayList wanted = LongArrayList.of(ChunkPos.pack(-40, 8), ChunkPos.pack(-39, 8), ChunkPos.pack(-40, 9));
        Long2ObjectMap<ChunkSummary> made = new VirtualChunkStore(world, SEED).chunks(level, wanted);
        // Chunk -40 lies in virtual region -3 (16 chunks to a region).
        Path file = world.resolve("farplanetwocontinuation/virtual/minecraft_overworld/-3_0.bin");
        assertTrue(Files.isRegularFile(file));
        // The file's modification time is kept to show that the second store does not rewrite it.
        FileTime written = Files.getLastModifiedTime(file);

        // A fresh store instance, so nothing held in memory carries over from the first.
        Long2ObjectMap<ChunkSummary> read = new VirtualChunkStore(world, SEED).chunks(level, wanted);
        assertEquals(written, Files.getLastModifiedTime(file), "read back, not made again");
        assertEquals(wanted.size(), read.size());
        for (long chunk : wanted) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    assertArrayEquals(runs(made.get(chunk), x, z), runs(read.get(chunk), x, z));
                    assertEquals(made.get(chunk).biome(x, z), read.get(chunk).biome(x, z));
                }
            }
        }
    }

    /**
     * Flattens one column into ints, the plant first and then five values per run, so columns
     * compare with a single assertArrayEquals. The buffers hold three runs, filled from offset 0,
     * and runs returns how many were used.
     */
    private static int[] runs(ChunkSummary summary, int x, int z) {
        short[] tops = new short[3];
        short[] bottoms = new short[3];
        short[] blocks = new short[3];
        short[] sides = new short[3];
        byte[] heights = new byte[3];
        int count = summary.runs(x, z, tops, bottoms, blocks, sides, heights, 0);
        int[] all = new int[1 + count * 5];
        all[0] = summary.plant(x, z);
        for (int run = 0; run < count; run++) {
            System.arraycopy(new int[]{tops[run], bottoms[run], blocks[run], sides[run], heights[run]}, 0, all, 1 + run * 5, 5);
        }
        return all;
    }

    /**
     * The surface pass reaches 8 blocks into virtual ground (sandstone under ocean sand stops
     * there) and 40 in badlands (terracotta goes deeper than 8), while full chunks go further.
     */
    public static void shallowVirtualSurface(Path world) {
        ServerLevel level = new MinecraftServer(world, SEED).overworld();
        BiomeResolver biomes = level.getChunkSource().getGenerator().getBiomeSource()
                .createUncachedResolver(level.getChunkSource().randomState());
        VirtualTerrain terrain = VirtualTerrain.create(level);

        int[] ocean = deepest(level, terrain, find(biomes, biome -> biome.is(Biomes.OCEAN)), Blocks.SANDSTONE);
        // Depth counts the ground block as 0, so a limit of SURFACE_RULE_DEPTH blocks shows up as
        // one less; a block at ground - 7 gives 7 for a depth of 8.
        assertEquals(VirtualTerrain.SURFACE_RULE_DEPTH - 1, ocean[0]);
        // The full chunk must reach deeper, which shows the limit comes from the virtual surface
        // pass.
        assertTrue(ocean[1] > ocean[0]);

        int[] badlands = deepest(level, terrain, find(biomes, biome -> biome.is(BiomeTags.IS_BADLANDS)), Blocks.TERRACOTTA);
        assertEquals(VirtualTerrain.BADLANDS_SURFACE_RULE_DEPTH - 1, badlands[0]);
        assertTrue(badlands[1] > badlands[0]);
    }

    /** The nearest chunk (rings of 4 chunks out from the origin) whose biome cells all pass. */
    private static ChunkPos find(BiomeResolver biomes, Predicate<Holder<Biome>> wanted) {
        // Rings are square: ring r visits every position with max(|x|, |z|) equal to r, and
        // coordinates are scaled by 4 so candidates are chunks 4 apart. The search gives up after
        // ring 63, about chunk 252 out.
        for (int ring = 0; ring < 64; ring++) {
            for (int z = -ring; z <= ring; z++) {
                for (int x = -ring; x <= ring; x++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) == ring && all(biomes, wanted, x * 4, z * 4)) {
                        return new ChunkPos(x * 4, z * 4);
                    }
                }
            }
        }
        throw new AssertionError("No such chunk near the origin");
    }

    private static boolean all(BiomeResolver biomes, Predicate<Holder<Biome>> wanted, int chunkX, int chunkZ) {
        for (int cell = 0; cell < 16; cell++) {
            // The 16 cells are the 4 by 4 quart grid covering the chunk, since chunk * 4 is its
            // first quart, all at quart y 16.
            if (!wanted.test(biomes.getNoiseBiome(chunkX * 4 + cell % 4, 16, chunkZ * 4 + cell / 4))) {
                return false;
            }
        }
        return true;
    }

    /** How deep below the top of the ground {@code block} reaches: in the virtual chunk, in the full chunk. */
    private static int[] deepest(ServerLevel level, VirtualTerrain terrain, ChunkPos pos, Block block) {
        ChunkAccess virtual = terrain.generate(pos.x(), pos.z(), 1, 1)[0];
        ChunkAccess full = level.getChunk(pos.x(), pos.z());
        int[] deepest = {-1, -1};
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Both chunks must agree on the OCEAN_FLOOR height, so that depths in each are
                // measured from the same top.
                int ground = full.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
                assertEquals(ground, virtual.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z));
                ChunkAccess[] chunks = {virtual, full};
                for (int i = 0; i < 2; i++) {
                    // Scans from the ground down to minY and keeps the largest distance; -1 means
                    // the block never appears.
                    for (int y = ground; y >= level.getMinY(); y--) {
                        if (chunks[i].getBlockState(new BlockPos(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z)).is(block)) {
                            deepest[i] = Math.max(deepest[i], ground - y);
                        }
                    }
                }
            }
        }
        return deepest;
    }
}
