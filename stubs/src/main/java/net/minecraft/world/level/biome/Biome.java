// Stand-in for Minecraft's Biome: its temperature, which decides where frozen-ocean icebergs melt.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

public final class Biome {
    /** A fixed noise, the same in every world, for the warmer patches of frozen biomes. */
    private static final SimplexNoise FROZEN_PATCHES = new SimplexNoise(new LegacyRandomSource(3456L), false);
    private final float temperature;
    private final TemperatureModifier modifier;
    /** The stand-in biomes place no features. */
    private final BiomeGenerationSettings generationSettings = BiomeGenerationSettings.EMPTY;

    public Biome(float temperature, TemperatureModifier modifier) {
        this.temperature = temperature;
        this.modifier = modifier;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    /** Frozen biomes are 0.2 warmer in patches; it cools by 0.00125 a block above 17 over the sea. */
    public float getTemperature(BlockPos pos, int seaLevel) {
        float base = modifier == TemperatureModifier.FROZEN
            && FROZEN_PATCHES.get(pos.getX() * 0.05, pos.getZ() * 0.05) > 0.4 ? temperature + 0.2F : temperature;
        return base - Math.max(0, pos.getY() - seaLevel - 17) * 0.00125F;
    }

    public boolean shouldMeltFrozenOceanIcebergSlightly(BlockPos pos, int seaLevel) {
        return getTemperature(pos, seaLevel) > 0.1F;
    }

    public enum TemperatureModifier {
        NONE,
        FROZEN
    }
}
