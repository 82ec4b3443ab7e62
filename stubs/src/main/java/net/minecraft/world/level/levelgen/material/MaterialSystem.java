// Stand-in for Minecraft's surface system: walks each column down from the top of the ground and applies the world's material rule.
package net.minecraft.world.level.levelgen.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

public final class MaterialSystem {
    private final BlockState defaultBlock;

    public MaterialSystem(BlockState defaultBlock) {
        this.defaultBlock = defaultBlock;
    }

    /**
     * For each column, from the top of the ground (the OCEAN_FLOOR_WG heightmap) down to the
     * chunk's lowest y, counts the default blocks of each stretch of ground and asks the rule
     * what each becomes, in the biome at the top of the ground.
     */
    public void buildSurface(BiomeManager biomeManager, ChunkAccess chunk, MaterialRule rule) {
        ChunkPos pos = chunk.getPos();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int blockX = pos.getMinBlockX() + x;
                int blockZ = pos.getMinBlockZ() + z;
                int height = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) + 1;
                Holder<Biome> surfaceBiome = biomeManager.getBiome(cursor.set(blockX, height, blockZ));
                int floor = chunk.getMinY();
                int depth = -1;
                for (int y = height - 1; y >= floor; y--) {
                    BlockState state = chunk.getBlockState(cursor.set(blockX, y, blockZ));
                    if (state != defaultBlock) {
                        // Open space ends a stretch of ground; the next one starts counting anew.
                        depth = state.blocksMotion() ? depth : -1;
                        continue;
                    }
                    depth++;
                    BlockState material = rule.apply(surfaceBiome, depth, y);
                    if (material != null) {
                        chunk.setBlockState(cursor, material, 0);
                    }
                }
            }
        }
    }
}
