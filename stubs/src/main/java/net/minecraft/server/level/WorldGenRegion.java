// Stand-in for Minecraft's WorldGenRegion: the chunks around a generating chunk, as one generation step may read and write them.
package net.minecraft.server.level;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkDependencies;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;

import org.slf4j.Logger;

/**
 * Reads block states and noise biomes from the chunks around a generating chunk, each taken at the
 * status the step's dependencies require for its chessboard distance from the centre, throwing
 * outside that range and logging a warning on block reads beyond the write radius; unlike
 * Minecraft's WorldGenRegion, which can also set blocks, this stub only reads.
 */
public class WorldGenRegion implements LevelHeightAccessor, BlockGetter {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final ServerLevel level;
    private final StaticCache2D<GenerationChunkHolder> cache;
    private final ChunkStep generatingStep;
    private final ChunkAccess center;
    private final BiomeManager biomeManager = new BiomeManager(this::getNoiseBiome);

    public WorldGenRegion(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkStep generatingStep, ChunkAccess center) {
        this.level = level;
        this.cache = cache;
        this.generatingStep = generatingStep;
        this.center = center;
    }

    public long getSeed() {
        return level.getSeed();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    /** Whether the chunk is in the region at the status the step needs at its distance. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        ChunkDependencies dependencies = generatingStep.directDependencies();
        int distance = center.getPos().getChessboardDistance(chunkX, chunkZ);
        return distance < dependencies.size() && cache.contains(chunkX, chunkZ)
                && cache.get(chunkX, chunkZ).getChunkIfPresentUnchecked(dependencies.get(distance)) != null;
    }

    /** The chunk at the status the step needs at its distance; throws outside the region. */
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        if (!hasChunk(chunkX, chunkZ)) {
            throw new IllegalStateException("Chunk " + chunkX + ", " + chunkZ + " is not in the region around " + center.getPos());
        }
        ChunkStatus status = generatingStep.directDependencies().get(center.getPos().getChessboardDistance(chunkX, chunkZ));
        return cache.get(chunkX, chunkZ).getChunkIfPresentUnchecked(status);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        warnIfReadOutsideWriteZone(chunkX, chunkZ);
        return getChunk(chunkX, chunkZ).getBlockState(pos);
    }

    /** Reads beyond the step's write radius see chunks other steps may still change. */
    private void warnIfReadOutsideWriteZone(int chunkX, int chunkZ) {
        if (center.getPos().getChessboardDistance(chunkX, chunkZ) > generatingStep.blockStateWriteRadius()) {
            LOGGER.warn("Reading chunk {}, {} outside the write zone of {} around {}", chunkX, chunkZ,
                    generatingStep.targetStatus(), center.getPos());
        }
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return getChunk(quartX >> 2, quartZ >> 2).getNoiseBiome(quartX, quartY, quartZ);
    }
}
