package com.Cyritia.farplanetwocontinuation.server;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Chunks whose blocks changed since the tile server last asked, per dimension. The
 * LevelChunkMixin marks them on the server thread and the tile server drains them.
 */
public final class DirtyChunks {
    /**
     * Keyed by the dimension keys as given, so drain hands back the same key objects and callers
     * may compare them with ==. Every access holds the monitor on this map.
     */
    private static final Map<ResourceKey<Level>, LongOpenHashSet> MARKED = new HashMap<>();

    private DirtyChunks() {
    }

    /** Marks a chunk as changed; marking it again before the next drain changes nothing. */
    public static void mark(final ResourceKey<Level> dimension, final int chunkX, final int chunkZ) {
        synchronized (MARKED) {
            MARKED.computeIfAbsent(dimension, key -> new LongOpenHashSet()).add(ChunkPos.pack(chunkX, chunkZ));
        }
    }

    /**
     * Returns the ChunkPos-packed chunks marked since the last drain, per dimension, and forgets
     * them. An empty map means nothing changed.
     */
    static Map<ResourceKey<Level>, long[]> drain() {
        synchronized (MARKED) {
            if (MARKED.isEmpty()) {
                return Map.of();
            }
            final Map<ResourceKey<Level>, long[]> drained = new HashMap<>();
            MARKED.forEach((dimension, chunks) -> drained.put(dimension, chunks.toLongArray()));
            MARKED.clear();
            return drained;
        }
    }
}
