// Stand-in for Minecraft's ChunkMap: a level's chunk holders; generates chunks step by step through the pyramid, loads and saves them.
package net.minecraft.server.level;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkDependencies;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.storage.RegionStorage;
import net.minecraft.world.level.dimension.DimensionType;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** Chunks once made stay loaded. Generation runs on the calling thread, one chunk request at a time. */
public class ChunkMap {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final ServerLevel level;
    private final Map<Long, ChunkHolder> holders = new ConcurrentHashMap<>();
    private final @Nullable RegionStorage storage;

    /** Chunks are saved under the dimension's folder in {@code worldFolder}; with none they are not saved. */
    public ChunkMap(ServerLevel level, @Nullable Path worldFolder) {
        this.level = level;
        this.storage = worldFolder == null ? null : new RegionStorage(
                DimensionType.getStorageFolder(level.dimension(), worldFolder).resolve("region"),
                level.registryAccess().lookupOrThrow(Registries.BIOME));
    }

    /** The holder of a chunk position (packed) the map has, or null. */
    public @Nullable ChunkHolder getUpdatingChunkIfPresent(long pos) {
        return holders.get(pos);
    }

    /**
     * The chunk at {@code status} or later: loaded from the region files if saved there, else
     * generated, first bringing the chunks around to what each step needs.
     */
    public synchronized ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status) {
        ChunkHolder holder = holder(chunkX, chunkZ);
        for (ChunkStatus reached = holder.getPersistedStatus(); !reached.isOrAfter(status); reached = holder.getPersistedStatus()) {
            ChunkStep step = ChunkPyramid.GENERATION_PYRAMID.getStepTo(reached.getNext());
            ChunkDependencies needs = step.directDependencies();
            for (int distance = 1; distance < needs.size(); distance++) {
                for (int dz = -distance; dz <= distance; dz++) {
                    for (int dx = -distance; dx <= distance; dx++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) == distance) {
                            getChunk(chunkX + dx, chunkZ + dz, needs.get(distance));
                        }
                    }
                }
            }
            StaticCache2D<GenerationChunkHolder> cache = StaticCache2D.create(chunkX, chunkZ, needs.getRadius(), this::holder);
            holder.replaceChunk(step.task().doWork(level, step, cache, holder.getLatestChunk()), step.targetStatus());
        }
        return holder.getChunkIfPresentUnchecked(status);
    }

    private ChunkHolder holder(int chunkX, int chunkZ) {
        return holders.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), key -> {
            ChunkPos pos = new ChunkPos(chunkX, chunkZ);
            ChunkHolder holder = new ChunkHolder(pos);
            LevelChunk saved = load(pos);
            if (saved != null) {
                holder.replaceChunk(saved, ChunkStatus.FULL);
            } else {
                holder.replaceChunk(new ProtoChunk(pos, UpgradeData.EMPTY, level, level.palettedContainerFactory(), null), ChunkStatus.EMPTY);
            }
            return holder;
        });
    }

    private @Nullable LevelChunk load(ChunkPos pos) {
        try {
            RegionStorage.SavedChunk saved = readSavedChunk(pos.x(), pos.z());
            if (saved == null) {
                return null;
            }
            LevelChunk chunk = new LevelChunk(level, pos, level.palettedContainerFactory(), saved.sections());
            chunk.tryMarkSaved();
            return chunk;
        } catch (IOException e) {
            LOGGER.error("Could not load chunk {} of {}, generating it anew", pos, level.dimension().identifier(), e);
            return null;
        }
    }

    /**
     * The chunk as last saved in the world's region files: its sections and WORLD_SURFACE
     * heightmap, read from disk on the calling thread; null when it was never saved (or there is no
     * world folder).
     */
    public RegionStorage.@Nullable SavedChunk readSavedChunk(int chunkX, int chunkZ) throws IOException {
        return storage == null ? null : storage.read(new ChunkPos(chunkX, chunkZ));
    }

    /** Writes every full chunk changed since it was last saved (or loaded) into the region files. */
    public synchronized void saveAllChunks() {
        if (storage == null) {
            return;
        }
        List<LevelChunk> unsaved = new ArrayList<>();
        for (ChunkHolder holder : holders.values()) {
            LevelChunk chunk = holder.getFullChunk();
            if (chunk != null && chunk.isUnsaved()) {
                holder.awaitSaveDependencies();
                unsaved.add(chunk);
            }
        }
        try {
            storage.write(unsaved);
            unsaved.forEach(LevelChunk::tryMarkSaved);
        } catch (IOException e) {
            LOGGER.error("Could not save the chunks of {}", level.dimension().identifier(), e);
        }
    }
}
