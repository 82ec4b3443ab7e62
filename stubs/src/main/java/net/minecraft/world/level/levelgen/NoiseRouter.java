// Stand-in for Minecraft's NoiseRouter: the density functions of a world, for its terrain and its climate.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/**
 * finalDensity is positive where the terrain is solid; chunkSurfaceLevel estimates the ground
 * height of a column; the six others are the climate parameters biomes are chosen by.
 */
public record NoiseRouter(
    DensityFunction finalDensity,
    DensityFunction chunkSurfaceLevel,
    DensityFunction temperature,
    DensityFunction vegetation,
    DensityFunction continents,
    DensityFunction erosion,
    DensityFunction depth,
    DensityFunction ridges
) {
}
