/*
 * Injects at the start of RenderSection.getVisibility and, whenever a LOD manager exists and
 * reports visible terrain, cancels it with 1.0 so sections draw fully opaque; otherwise vanilla's
 * fade runs.
 */
package com.Cyritia.farplanetwocontinuation.mixin.client;

import com.Cyritia.farplanetwocontinuation.client.FarplanetwocontinuationClient;
import com.Cyritia.farplanetwocontinuation.client.lod.LodManager;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Suppresses the chunk-appearance fade while LOD terrain is visible: section visibility is forced
 * to a constant 1.0.
 */
@Mixin(SectionRenderDispatcher.RenderSection.class)
abstract class RenderSectionMixin {
    @Inject(method = "getVisibility", at = @At("HEAD"), cancellable = true)
    private void farplane$skipFadeInFrontOfLod(final long now, final long fadeDuration,
                                               final CallbackInfoReturnable<Float> cir) {
        final LodManager manager = FarplanetwocontinuationClient.manager();
        if (manager != null && manager.hasVisibleTerrain()) {
            // Setting a return value on this cancellable callback skips the vanilla body, so now
            // and fadeDuration go unused.
            cir.setReturnValue(1.0F);
        }
    }
}
