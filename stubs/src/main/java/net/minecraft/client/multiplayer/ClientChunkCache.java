// Stand-in for Minecraft's ClientChunkCache: the chunks the client has been sent, by position.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

public class ClientChunkCache {
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    /** The chunk if the client has it at {@code status} (the client only has full chunks), else null. */
    public @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return getChunkNow(x, z);
    }

    public @Nullable LevelChunk getChunkNow(int x, int z) {
        return chunks.get(ChunkPos.pack(x, z));
    }

    /** A chunk arrived (or changed). */
    public void replaceWithPacketData(LevelChunk chunk) {
        chunks.put(ChunkPos.pack(chunk.getPos().x(), chunk.getPos().z()), chunk);
    }

    /** The chunk left the client's view. */
    public void drop(int x, int z) {
        chunks.remove(ChunkPos.pack(x, z));
    }
}
