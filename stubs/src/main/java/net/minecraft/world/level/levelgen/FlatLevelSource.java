// Stand-in for Minecraft's FlatLevelSource: the same layers of blocks in every column, from the bottom of the world up, under one biome.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class FlatLevelSource extends ChunkGenerator {
    private final List<BlockState> layers;

    public FlatLevelSource(List<BlockState> layers, Holder<Biome> biome) {
        super(new FixedBiomeSource(biome));
        this.layers = List.copyOf(layers);
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState) {
        BlockState[] states = new BlockState[height.getHeight()];
        for (int i = 0; i < states.length; i++) {
            states[i] = i < layers.size() ? layers.get(i) : Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(height.getMinY(), states);
    }

    @Override
    public void fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // This only sets the layer blocks. The game's flat generator also updates the
        // OCEAN_FLOOR_WG and WORLD_SURFACE_WG heightmaps as it places each layer.
        for (int i = 0; i < Math.min(layers.size(), chunk.getHeight()); i++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    chunk.setBlockState(pos.set(chunk.getPos().getMinBlockX() + x, chunk.getMinY() + i, chunk.getPos().getMinBlockZ() + z), layers.get(i), 0);
                }
            }
        }
    }

    /** The layers are the surface. */
    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
    }
}
