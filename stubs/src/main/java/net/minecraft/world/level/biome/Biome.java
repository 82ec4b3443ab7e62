// Stand-in for Minecraft's Biome: its climate (temperature, which decides snow and where frozen-ocean icebergs melt) and the colours that follow from it.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

public final class Biome {
    /** A fixed noise, the same in every world, for the warmer patches of frozen biomes. */
    private static final SimplexNoise FROZEN_PATCHES = new SimplexNoise(new LegacyRandomSource(3456L), false);
    private final ClimateSettings climateSettings;
    /** The stand-in biomes place no features. */
    private final BiomeGenerationSettings generationSettings = BiomeGenerationSettings.EMPTY;

    public Biome(float temperature, TemperatureModifier modifier) {
        this.climateSettings = new ClimateSettings(temperature, modifier);
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    public float getBaseTemperature() {
        return climateSettings.temperature();
    }

    /** Frozen biomes are 0.2 warmer in patches; it cools by 0.00125 a block above 17 over the sea. */
    public float getTemperature(BlockPos pos, int seaLevel) {
        float temperature = climateSettings.temperature();
        float base = climateSettings.temperatureModifier() == TemperatureModifier.FROZEN
            && FROZEN_PATCHES.get(pos.getX() * 0.05, pos.getZ() * 0.05) > 0.4 ? temperature + 0.2F : temperature;
        return base - Math.max(0, pos.getY() - seaLevel - 17) * 0.00125F;
    }

    public boolean shouldMeltFrozenOceanIcebergSlightly(BlockPos pos, int seaLevel) {
        return getTemperature(pos, seaLevel) > 0.1F;
    }

    /** Snow falls (and water freezes) below 0.15. */
    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return getTemperature(pos, seaLevel) < 0.15F;
    }

    /** From a cold blue-green through green at 0.8 to a dry olive at 2. */
    public int getGrassColor(double x, double z) {
        return byTemperature(0xFF80B497, 0xFF91BD59, 0xFFBFB755);
    }

    public int getFoliageColor() {
        return byTemperature(0xFF60A17B, 0xFF77AB2F, 0xFFAEA42A);
    }

    public int getWaterColor() {
        return climateSettings.temperatureModifier() == TemperatureModifier.FROZEN ? 0xFF3938C9 : 0xFF3F76E4;
    }

    public int getSkyColor() {
        return byTemperature(0xFF7FA1FF, 0xFF78A7FF, 0xFF6EB1FF);
    }

    private int byTemperature(int cold, int mild, int hot) {
        float t = climateSettings.temperature();
        return t < 0.8F ? lerp(Math.clamp(t / 0.8F, 0.0F, 1.0F), cold, mild) : lerp(Math.clamp((t - 0.8F) / 1.2F, 0.0F, 1.0F), mild, hot);
    }

    private static int lerp(float delta, int from, int to) {
        int color = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >> shift & 0xFF;
            int b = to >> shift & 0xFF;
            color |= Math.round(a + (b - a) * delta) << shift;
        }
        return color;
    }

    public enum TemperatureModifier {
        NONE,
        FROZEN
    }

    private record ClimateSettings(float temperature, TemperatureModifier temperatureModifier) {
    }
}
