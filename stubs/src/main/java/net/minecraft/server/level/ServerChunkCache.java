// Stand-in for Minecraft's ServerChunkCache: a level's chunk generator, its random state and structure state, and the chunks it keeps.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.generator = generator;
        NoiseGeneratorSettings settings = generator instanceof NoiseBasedChunkGenerator noise
            ? noise.generatorSettings().value() : NoiseGeneratorSettings.dummy();
        this.randomState = RandomState.create(settings, level.registryAccess().lookupOrThrow(Registries.NOISE), level.getSeed());
        // The stand-in worlds have no structure sets.
        this.generatorState = new ChunkGeneratorStructureState(randomState, level.getSeed(), List.of());
        Path worldFolder = level.getServer() == null ? null : level.getServer().getWorldPath(LevelResource.ROOT);
        this.chunkMap = new ChunkMap(level, worldFolder);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    /** The full chunk if it is loaded, without loading or generating anything. */
    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        ChunkHolder holder = chunkMap.getUpdatingChunkIfPresent(ChunkPos.pack(chunkX, chunkZ));
        return holder == null ? null : holder.getFullChunk();
    }

    /** The chunk at {@code status} or later; with {@code load} loaded or generated as needed, else null when not there yet. */
    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        if (load) {
            return chunkMap.getChunk(chunkX, chunkZ, status);
        }
        ChunkHolder holder = chunkMap.getUpdatingChunkIfPresent(ChunkPos.pack(chunkX, chunkZ));
        return holder == null ? null : holder.getChunkIfPresentUnchecked(status);
    }

    /** Saves the changed full chunks into the world's region files (the server does at stop). */
    public void save() {
        chunkMap.saveAllChunks();
    }
}
