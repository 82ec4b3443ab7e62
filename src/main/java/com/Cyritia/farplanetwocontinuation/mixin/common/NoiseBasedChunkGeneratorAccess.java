/*
 * Exposes three private members of NoiseBasedChunkGenerator through a Mixin interface applied to
 * that class: a getter for the global fluid-picker supplier and two invokers that run its fill and
 * surface steps on a given chunk.
 */
package com.Cyritia.farplanetwocontinuation.mixin.common;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accesses the {@link NoiseBasedChunkGenerator} internals: the generator's global fluid picker,
 * the noise fill pass and the surface pass.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public interface NoiseBasedChunkGeneratorAccess {
    /**
     * Returns the Supplier itself, not a picker; call get() on it to obtain the
     * Aquifer.FluidPicker.
     */
    @Accessor("globalFluidPicker")
    Supplier<Aquifer.FluidPicker> farplane$globalFluidPicker();

    @Invoker("doFill")
    void farplane$doFill(NoiseChunk noiseChunk, ChunkAccess chunk);

    /**
     * Parameters must keep the target method's order and types, since the Invoker binds by name
     * and descriptor.
     */
    @Invoker("buildSurface")
    void farplane$buildSurface(ChunkAccess chunk, NoiseChunk noiseChunk, RandomState randomState,
            BiomeManager biomeManager, Set<Holder<Biome>> surfaceBiomes, MaterialRule surfaceRule);
}
