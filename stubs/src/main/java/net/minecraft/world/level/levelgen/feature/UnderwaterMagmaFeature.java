// Stand-in for Minecraft's UnderwaterMagmaFeature: the kind of feature that places magma on ocean floors; no stand-in biome uses one.
package net.minecraft.world.level.levelgen.feature;

public abstract class UnderwaterMagmaFeature extends Feature {
}
