// Stand-in for Minecraft's GeodeFeature: the kind of feature that places hollow crystal geodes underground; no stand-in biome uses one.
package net.minecraft.world.level.levelgen.feature;

public abstract class GeodeFeature extends Feature {
}
