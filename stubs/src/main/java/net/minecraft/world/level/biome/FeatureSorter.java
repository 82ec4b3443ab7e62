// Stand-in for Minecraft's FeatureSorter: the features of a set of biomes grouped by decoration step, each with an index within its step.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class FeatureSorter {
    private FeatureSorter() {
    }

    /** Per step, every feature of the biomes in first-seen order; indexMapping gives a feature's position. */
    public static List<StepFeatureData> buildFeaturesPerStep(List<Holder<Biome>> biomes,
            Function<Holder<Biome>, List<HolderSet<PlacedFeature>>> toFeatures) {
        int steps = biomes.stream().mapToInt(biome -> toFeatures.apply(biome).size()).max().orElse(0);
        List<StepFeatureData> result = new ArrayList<>(steps);
        for (int step = 0; step < steps; step++) {
            Map<PlacedFeature, Integer> indices = new IdentityHashMap<>();
            List<PlacedFeature> features = new ArrayList<>();
            for (Holder<Biome> biome : biomes) {
                List<HolderSet<PlacedFeature>> lists = toFeatures.apply(biome);
                if (step < lists.size()) {
                    for (Holder<PlacedFeature> feature : lists.get(step)) {
                        if (indices.putIfAbsent(feature.value(), features.size()) == null) {
                            features.add(feature.value());
                        }
                    }
                }
            }
            result.add(new StepFeatureData(List.copyOf(features), feature -> indices.getOrDefault(feature, -1)));
        }
        return result;
    }

    public record StepFeatureData(List<PlacedFeature> features, ToIntFunction<PlacedFeature> indexMapping) {
    }
}
