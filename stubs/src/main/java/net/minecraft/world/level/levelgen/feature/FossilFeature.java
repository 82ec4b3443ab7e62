// Stand-in for Minecraft's FossilFeature: the kind of feature that places fossils buried in the ground; no stand-in biome uses one.
package net.minecraft.world.level.levelgen.feature;

public abstract class FossilFeature extends Feature {
}
