// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension: its chunks, heights, sky light and biomes as the server sent them.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final int seaLevel;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, int seaLevel) {
        super(dimension, dimensionType);
        this.seaLevel = seaLevel;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    /** The first y above the column's top block of that kind; the world's bottom where the chunk is missing. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunkSource.getChunkNow(x >> 4, z >> 4);
        return chunk == null ? getMinY() : chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /** Sky light is full from the highest motion-blocking block up, none below it; there is no block light. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY && dimensionType().hasSkyLight()
                && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0;
    }

    /** The biome the chunk stores at {@code pos}; plains where the chunk is missing. */
    public Holder<Biome> getBiome(BlockPos pos) {
        LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? registryAccess().<Biome>lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS)
                : chunk.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }
}
