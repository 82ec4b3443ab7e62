/*
 * Wraps one already-built chunk in a generation holder that reports zero for both its ticket and
 * queue levels and drops any save dependency it is given.
 */
package com.Cyritia.farplanetwocontinuation.server.virtual;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/** A holder that always hands out one existing chunk, whatever status is asked for. */
final class VirtualHolder extends GenerationChunkHolder {
    private final ChunkAccess chunk;

    VirtualHolder(ChunkPos pos, ChunkAccess chunk) {
        super(pos);
        this.chunk = chunk;
    }

    @Override
    public @Nullable ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status) {
        // The requested status is not consulted, so a lookup for any status returns this same
        // chunk object.
        return chunk;
    }

    /** Save dependencies are ignored. */
    @Override
    protected void addSaveDependency(CompletableFuture<?> future) {
    }

    @Override
    public int getTicketLevel() {
        return 0;
    }

    @Override
    public int getQueueLevel() {
        return 0;
    }
}
