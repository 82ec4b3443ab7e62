/*
 * Runs through Knotted so that the mixin on LevelChunk is applied. It edits a single surface block
 * of a generated chunk in several ways and reads what DirtyChunks.drain reports after each edit.
 * drain hands back the chunks marked since the previous call and forgets them, so each step starts
 * from an empty record.
 */
package com.Cyritia.farplanetwocontinuation.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** Runs inside the loader (see DirtyChunksTest): LevelChunkMixin marks block edits. */
public final class DirtyChunksProbe {
    private DirtyChunksProbe() {
    }

    public static void blockEditsMarkTheirChunk(Path world) {
        ServerLevel level = new MinecraftServer(world, 12345L).overworld();
        LevelChunk chunk = level.getChunk(-1, 2);
        // Drained once first, so marks left over from generating the chunk do not count.
        DirtyChunks.drain();
        // Block x -13 and z 37 fall in chunk -1, 2 (-13 >> 4 = -1, 37 >> 4 = 2) at local column 3,
        // 5 (-13 + 16 = 3, 37 - 32 = 5), so the heightmap lookup with those local coordinates
        // gives this same column's surface.
        BlockPos pos = new BlockPos(-13, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, 3, 5), 37);
        BlockState old = chunk.getBlockState(pos);

        // The same block replaces nothing, and nothing is marked.
        assertNull(chunk.setBlockState(pos, old, 3));
        assertTrue(DirtyChunks.drain().isEmpty());
        // With flag 0x10 the block changes, unrecorded.
        assertSame(old, chunk.setBlockState(pos, Blocks.DIRT.defaultBlockState(), 0x10 | 3));
        assertTrue(DirtyChunks.drain().isEmpty());
        // A change is marked under the level's own dimension key, once, and then forgotten.
        assertNotNull(chunk.setBlockState(pos, Blocks.SAND.defaultBlockState(), 3));
        // Two edits at different heights in the same chunk still produce a single packed entry.
        assertNotNull(chunk.setBlockState(new BlockPos(-13, pos.getY() + 1, 37), Blocks.STONE.defaultBlockState(), 3));
        Map<ResourceKey<Level>, long[]> dirty = DirtyChunks.drain();
        // The key is the very same object as level.dimension(), not just an equal key.
        assertSame(level.dimension(), dirty.keySet().iterator().next());
        assertArrayEquals(new long[]{ChunkPos.pack(-1, 2)}, dirty.get(level.dimension()));
        // A drain right after comes back empty, so each chunk is reported only once.
        assertTrue(DirtyChunks.drain().isEmpty());
    }
}
