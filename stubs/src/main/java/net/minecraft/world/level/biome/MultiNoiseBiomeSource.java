// Stand-in for Minecraft's MultiNoiseBiomeSource: the biome whose climate ranges best fit the sampled climate.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

public final class MultiNoiseBiomeSource extends BiomeSource {
    private final Climate.ParameterList<Holder<Biome>> parameters;

    public MultiNoiseBiomeSource(Climate.ParameterList<Holder<Biome>> parameters) {
        this.parameters = parameters;
    }

    public Holder<Biome> getNoiseBiome(Climate.TargetPoint target) {
        return parameters.findValue(target);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return getNoiseBiome(sampler.sample(QuartPos.toBlock(quartX), QuartPos.toBlock(quartY), QuartPos.toBlock(quartZ)));
    }

    /**
     * Builds a fresh mutable set on each call; Minecraft's BiomeSource builds an immutable set
     * once and reuses it.
     */
    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        for (Map.Entry<Climate.ParameterPoint, Holder<Biome>> entry : parameters.values()) {
            biomes.add(entry.getValue());
        }
        return biomes;
    }
}
