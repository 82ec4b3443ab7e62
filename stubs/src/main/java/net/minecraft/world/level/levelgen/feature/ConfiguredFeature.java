// Stand-in for Minecraft's ConfiguredFeature: a feature with its settings, as a placed feature holds it.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;

public record ConfiguredFeature(Feature feature) {
    public boolean place(WorldGenRegion region, RandomSource random, BlockPos origin) {
        return feature.place(region, random, origin);
    }
}
