// Stand-in for Minecraft's TheEndBiomeSource: the_end around the centre, beyond it highlands on big islands and small islands elsewhere.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

public final class TheEndBiomeSource extends BiomeSource {
    private final Holder<Biome> end;
    private final Holder<Biome> highlands;
    private final Holder<Biome> smallIslands;

    public TheEndBiomeSource(Holder<Biome> end, Holder<Biome> highlands, Holder<Biome> smallIslands) {
        this.end = end;
        this.highlands = highlands;
        this.smallIslands = smallIslands;
    }

    /** Within 64 chunks of the origin the_end; elsewhere by the island field, which the End's erosion holds. */
    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        int x = QuartPos.toBlock(quartX);
        int z = QuartPos.toBlock(quartZ);
        long chunkX = x >> 4;
        long chunkZ = z >> 4;
        if (chunkX * chunkX + chunkZ * chunkZ <= 4096L) {
            return end;
        }
        return sampler.erosion().sampleValue(x, QuartPos.toBlock(quartY), z) > 0.25F ? highlands : smallIslands;
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        return Set.of(end, highlands, smallIslands);
    }
}
