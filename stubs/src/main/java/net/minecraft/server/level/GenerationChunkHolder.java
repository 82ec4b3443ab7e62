// Stand-in for Minecraft's GenerationChunkHolder: holds one chunk position's chunk and the generation status it has reached.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

public abstract class GenerationChunkHolder {
    protected final ChunkPos pos;
    private volatile @Nullable ChunkAccess chunk;
    private volatile @Nullable ChunkStatus status;
    private volatile @Nullable ImposterProtoChunk imposter;

    public GenerationChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /**
     * The chunk if it has reached {@code status}, else null. A full chunk asked for at an earlier
     * status comes wrapped as a proto chunk that does not take writes.
     */
    public @Nullable ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status) {
        ChunkAccess current = chunk;
        ChunkStatus reached = this.status;
        if (current == null || reached == null || !reached.isOrAfter(status)) {
            return null;
        }
        if (current instanceof LevelChunk full && status != ChunkStatus.FULL) {
            ImposterProtoChunk wrapped = imposter;
            if (wrapped == null) {
                imposter = wrapped = new ImposterProtoChunk(full, false);
            }
            return wrapped;
        }
        return current;
    }

    /** The chunk at the furthest status reached, or null before any. */
    public @Nullable ChunkAccess getLatestChunk() {
        return chunk;
    }

    public @Nullable ChunkStatus getPersistedStatus() {
        return status;
    }

    /** Records that generation took the position to {@code status}, as {@code chunk}. */
    protected void replaceChunk(ChunkAccess chunk, ChunkStatus status) {
        this.chunk = chunk;
        this.status = status;
    }

    /** Saving the chunk is to wait for {@code future}. */
    protected abstract void addSaveDependency(CompletableFuture<?> future);

    public abstract int getTicketLevel();

    public abstract int getQueueLevel();
}
