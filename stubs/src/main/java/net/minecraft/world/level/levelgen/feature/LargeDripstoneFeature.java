// Stand-in for Minecraft's LargeDripstoneFeature: the kind of feature that places large dripstone columns in caves; no stand-in biome uses one.
package net.minecraft.world.level.levelgen.feature;

public abstract class LargeDripstoneFeature extends Feature {
}
