package com.Cyritia.farplanetwocontinuation.mixin.common;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the chunk generator's per-step feature data and per-biome generation settings.
 */
@Mixin(ChunkGenerator.class)
public interface ChunkGeneratorAccess {
    /** {@code featuresPerStep}: features grouped by generation step. */
    @Accessor("featuresPerStep")
    Supplier<List<FeatureSorter.StepFeatureData>> farplane$featuresPerStep();

    /** Per-biome generation-settings lookup. */
    @Accessor("generationSettingsGetter")
    Function<Holder<Biome>, BiomeGenerationSettings> farplane$generationSettingsGetter();
}
