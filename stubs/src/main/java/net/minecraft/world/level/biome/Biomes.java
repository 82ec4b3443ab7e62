// Stand-in for Minecraft's Biomes: keys of the biomes the stand-in worlds use.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Holds only twelve biome keys; Minecraft's Biomes also defines keys such as desert, jungle and
 * taiga.
 */
public final class Biomes {
    public static final ResourceKey<Biome> OCEAN = key("ocean");
    public static final ResourceKey<Biome> FROZEN_OCEAN = key("frozen_ocean");
    public static final ResourceKey<Biome> DEEP_FROZEN_OCEAN = key("deep_frozen_ocean");
    public static final ResourceKey<Biome> BEACH = key("beach");
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> FOREST = key("forest");
    public static final ResourceKey<Biome> SNOWY_PLAINS = key("snowy_plains");
    public static final ResourceKey<Biome> BADLANDS = key("badlands");
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes");
    public static final ResourceKey<Biome> THE_END = key("the_end");
    public static final ResourceKey<Biome> END_HIGHLANDS = key("end_highlands");
    public static final ResourceKey<Biome> SMALL_END_ISLANDS = key("small_end_islands");

    private Biomes() {
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }
}
