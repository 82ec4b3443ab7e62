// Stand-in for Minecraft's Climate: the six climate parameters, biome ranges over them and the best fit.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;

import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

public final class Climate {
    private Climate() {
    }

    public static TargetPoint target(float temperature, float humidity, float continentalness, float erosion,
            float depth, float weirdness) {
        return new TargetPoint(temperature, humidity, continentalness, erosion, depth, weirdness);
    }

    /** The climate at one position. */
    public record TargetPoint(float temperature, float humidity, float continentalness, float erosion, float depth,
            float weirdness) {
    }

    /** A range of one parameter. */
    public record Parameter(float min, float max) {
        public static Parameter span(float min, float max) {
            return new Parameter(min, max);
        }

        /** 0 inside the range, else how far outside. */
        public float distance(float value) {
            return value < min ? min - value : value > max ? value - max : 0.0F;
        }
    }

    /** The climate ranges of one biome. */
    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness,
            Parameter erosion, Parameter depth, Parameter weirdness) {
        /** The squared distance from the target to these ranges, 0 inside them all. */
        public float fitness(TargetPoint target) {
            float t = temperature.distance(target.temperature());
            float h = humidity.distance(target.humidity());
            float c = continentalness.distance(target.continentalness());
            float e = erosion.distance(target.erosion());
            float d = depth.distance(target.depth());
            float w = weirdness.distance(target.weirdness());
            return t * t + h * h + c * c + e * e + d * d + w * w;
        }
    }

    /** Values by climate ranges; the first best fitting range wins. */
    public record ParameterList<T>(List<Map.Entry<ParameterPoint, T>> values) {
        public T findValue(TargetPoint target) {
            T best = values.get(0).getValue();
            float bestFitness = Float.MAX_VALUE;
            for (Map.Entry<ParameterPoint, T> entry : values) {
                float fitness = entry.getKey().fitness(target);
                if (fitness < bestFitness) {
                    best = entry.getValue();
                    bestFitness = fitness;
                }
            }
            return best;
        }
    }

    /** The six climate parameters of a random state, in target order. */
    public record Sampler(DensitySampler.Bound temperature, DensitySampler.Bound humidity,
            DensitySampler.Bound continentalness, DensitySampler.Bound erosion, DensitySampler.Bound depth,
            DensitySampler.Bound weirdness) {
        public TargetPoint sample(int x, int y, int z) {
            return target(temperature.sampleValue(x, y, z), humidity.sampleValue(x, y, z),
                continentalness.sampleValue(x, y, z), erosion.sampleValue(x, y, z), depth.sampleValue(x, y, z),
                weirdness.sampleValue(x, y, z));
        }
    }
}
