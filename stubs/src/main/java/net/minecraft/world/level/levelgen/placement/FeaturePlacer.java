// Stand-in for Minecraft's feature placement: places a feature where the biome there lists it.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class FeaturePlacer {
    private final WorldGenRegion region;
    private final ChunkGenerator generator;

    public FeaturePlacer(WorldGenRegion region, ChunkGenerator generator) {
        this.region = region;
        this.generator = generator;
    }

    /** Places the feature at {@code origin} if the biome there has it; true when something was placed. */
    public boolean placeWithBiomeCheck(PlacedFeature feature, RandomSource random, BlockPos origin) {
        Holder<Biome> biome = region.getBiomeManager().getBiome(origin);
        for (HolderSet<PlacedFeature> step : generator.getBiomeGenerationSettings(biome).features()) {
            for (Holder<PlacedFeature> listed : step) {
                if (listed.value() == feature) {
                    return feature.place(region, random, origin);
                }
            }
        }
        return false;
    }
}
