package com.Cyritia.farplanetwocontinuation.mixin.client;

import com.Cyritia.farplanetwocontinuation.client.FarplanetwocontinuationClient;
import com.Cyritia.farplanetwocontinuation.client.lod.LodManager;
import com.Cyritia.farplanetwocontinuation.dimension.DimensionKind;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stretches distance fog to the LOD horizon.
 *
 * <p>With fog disabled in the config, all fog ranges are pushed out of reach unless the camera entity
 * has blindness or darkness. Otherwise, while LOD terrain is visible and the camera is not in a fluid,
 * the fog ranges are widened to the active LOD distance.
 */
@Mixin(value = FogRenderer.class, priority = 500)
abstract class FogRendererMixin {
    // Large finite distance that effectively disables fog.
    private static final float NO_FOG = 1.0e9F;

    private static boolean hasVisionEffect(final Camera camera) {
        return camera.entity() instanceof final LivingEntity living
            && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS));
    }

    /**
     * Runs at RETURN so it edits the FogData that setupFog has just built.
     */
    @Inject(method = "setupFog", at = @At("RETURN"))
    private void farplane$extendFog(
            final Camera camera,
            final int renderDistanceInChunks,
            final DeltaTracker deltaTracker,
            final float darkenWorldAmount,
            final ClientLevel level,
            final CallbackInfoReturnable<FogData> cir) {
        final LodManager manager = FarplanetwocontinuationClient.manager();
        if (manager == null) {
            return;
        }
        final FogData fog = cir.getReturnValue();
        // Blindness and darkness keep their vanilla fog even when fog is disabled.
        if (manager.config().distant().disableFog && !hasVisionEffect(camera)) {
            fog.environmentalStart = NO_FOG;
            fog.environmentalEnd = NO_FOG;
            fog.renderDistanceStart = NO_FOG;
            fog.renderDistanceEnd = NO_FOG;
            fog.skyEnd = NO_FOG;
            fog.cloudEnd = NO_FOG;
            return;
        }
        // Without visible LOD terrain, or with the camera inside a fluid, vanilla fog is left
        // unchanged.
        if (!manager.hasVisibleTerrain() || camera.getFluidInCamera() != FogType.NONE) {
            return;
        }
        final float end = manager.activeLodDistance();
        // fogStart is a fraction of the LOD distance: an end of 4096 with fogStart 0.8 starts fog
        // at 3276.8.
        final float start = end * manager.config().distant().fogStart;
        // Render distance in blocks: 12 chunks give 192.
        final float vanillaRange = renderDistanceInChunks * 16.0F;
        // Max only pushes fog outward and never brings it closer than vanilla.
        fog.renderDistanceStart = Math.max(fog.renderDistanceStart, start);
        fog.renderDistanceEnd = Math.max(fog.renderDistanceEnd, end);
        // Environmental fog is only widened when it already reaches the vanilla range, or in the End.
        if (fog.environmentalEnd >= vanillaRange || DimensionKind.of(level) == DimensionKind.END) {
            fog.environmentalStart = Math.max(fog.environmentalStart, start);
            fog.environmentalEnd = Math.max(fog.environmentalEnd, end);
        }
    }
}
