package com.Cyritia.farplanetwocontinuation.server.virtual;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStep;

/**
 * The generation region around one virtual chunk. Its outer chunks are often the shared empty
 * stand-in of {@link VirtualTerrain}, so reads beyond the write zone are expected here; the
 * WorldGenRegionMixin keeps them from being logged.
 */
public final class VirtualRegion extends WorldGenRegion {
    /**
     * The cache must cover as many rings around the centre as the step has direct dependencies
     * beyond the centre itself.
     */
    public VirtualRegion(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkStep step, ProtoChunk center) {
        super(level, cache, step, center);
    }
}
