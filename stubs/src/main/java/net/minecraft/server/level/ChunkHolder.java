// Stand-in for Minecraft's ChunkHolder: a chunk position the server keeps loaded, with its chunk at the status reached.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

public class ChunkHolder extends GenerationChunkHolder {
    /** The ticket level of a loaded chunk; the stand-in keeps every chunk it made at it. */
    public static final int FULL_CHUNK_LEVEL = 33;
    private CompletableFuture<?> saveSync = CompletableFuture.completedFuture(null);

    public ChunkHolder(ChunkPos pos) {
        super(pos);
    }

    /** The full chunk, or null while it is still generating. */
    public @Nullable LevelChunk getFullChunk() {
        return getLatestChunk() instanceof LevelChunk chunk ? chunk : null;
    }

    @Override
    protected synchronized void addSaveDependency(CompletableFuture<?> future) {
        saveSync = CompletableFuture.allOf(saveSync, future);
    }

    /** Waits for everything saving depends on. */
    synchronized void awaitSaveDependencies() {
        saveSync.join();
    }

    @Override
    public int getTicketLevel() {
        return FULL_CHUNK_LEVEL;
    }

    @Override
    public int getQueueLevel() {
        return FULL_CHUNK_LEVEL;
    }
}
