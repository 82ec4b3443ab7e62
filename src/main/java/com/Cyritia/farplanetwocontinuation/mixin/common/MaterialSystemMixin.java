package com.Cyritia.farplanetwocontinuation.mixin.common;

import com.Cyritia.farplanetwocontinuation.server.virtual.VirtualTerrain;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.material.MaterialSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Cuts the under-surface fill depth of baked terrain columns.
 *
 * <p>While {@link VirtualTerrain#isBuildingSurface()} is set, this raises the surface pass's
 * lower bound so only the top strata are written: 40 blocks in badlands, 8 elsewhere.
 */
@Mixin(MaterialSystem.class)
public abstract class MaterialSystemMixin {
    /**
     * Replaces the getMinY() value that buildSurface reads. The surface pass then treats the
     * returned value as its lower bound.
     */
    @ModifyExpressionValue(
        method = "buildSurface",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getMinY()I"))
    private int farplane$shallowSurface(int minY, @Local(name = "height") int height,
            @Local(name = "surfaceBiome") Holder<Biome> surfaceBiome) {
        if (!VirtualTerrain.isBuildingSurface()) {
            return minY;
        }
        // Math.max keeps the bound at or above the chunk minimum. Height 70 outside badlands gives
        // 62. Height -60 with minY -64 stays at -64.
        int depth = surfaceBiome.is(BiomeTags.IS_BADLANDS)
                ? VirtualTerrain.BADLANDS_SURFACE_RULE_DEPTH : VirtualTerrain.SURFACE_RULE_DEPTH;
        return Math.max(minY, height - depth);
    }
}
