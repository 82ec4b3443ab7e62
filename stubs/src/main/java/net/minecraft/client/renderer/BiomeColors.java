// Stand-in for Minecraft's BiomeColors: the colour resolvers reading a biome's grass, foliage and water colours.
package net.minecraft.client.renderer;

import net.minecraft.world.level.ColorResolver;

public final class BiomeColors {
    public static final ColorResolver GRASS_COLOR_RESOLVER = (biome, x, z) -> biome.getGrassColor(x, z);
    public static final ColorResolver FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> biome.getFoliageColor();
    public static final ColorResolver WATER_COLOR_RESOLVER = (biome, x, z) -> biome.getWaterColor();

    private BiomeColors() {
    }
}
