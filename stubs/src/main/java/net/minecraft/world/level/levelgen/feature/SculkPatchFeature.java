// Stand-in for Minecraft's SculkPatchFeature: the kind of feature that places sculk patches deep underground; no stand-in biome uses one.
package net.minecraft.world.level.levelgen.feature;

public abstract class SculkPatchFeature extends Feature {
}
