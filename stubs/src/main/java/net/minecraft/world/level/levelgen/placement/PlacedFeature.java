// Stand-in for Minecraft's PlacedFeature: a feature as a biome places it.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(Holder<ConfiguredFeature> feature) {
    public boolean place(WorldGenRegion region, RandomSource random, BlockPos origin) {
        return feature.value().place(region, random, origin);
    }
}
