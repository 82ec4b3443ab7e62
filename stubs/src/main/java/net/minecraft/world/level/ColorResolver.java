// Stand-in for Minecraft's ColorResolver: a biome's colour of one kind (grass, foliage, water) at a column.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

@FunctionalInterface
public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}
