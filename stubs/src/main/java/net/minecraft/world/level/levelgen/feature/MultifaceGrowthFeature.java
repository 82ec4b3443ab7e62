// Stand-in for Minecraft's MultifaceGrowthFeature: the kind of feature that places growths spreading over cave faces; no stand-in biome uses one.
package net.minecraft.world.level.levelgen.feature;

public abstract class MultifaceGrowthFeature extends Feature {
}
