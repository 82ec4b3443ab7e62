// Stand-in for Minecraft's Feature: something placed into generating chunks (a plant, a rock...); the stand-in worlds' biomes place none.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;

public abstract class Feature {
    /** Places the feature at {@code origin}; true when something was placed. */
    public abstract boolean place(WorldGenRegion region, RandomSource random, BlockPos origin);
}
