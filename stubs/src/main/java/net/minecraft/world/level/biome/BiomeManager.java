// Stand-in for Minecraft's BiomeManager: the biome at a block, from the 4x4x4 biome cell it lies in.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

public final class BiomeManager {
    private final NoiseBiomeSource source;

    public BiomeManager(NoiseBiomeSource source) {
        this.source = source;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return source.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    @FunctionalInterface
    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }
}
