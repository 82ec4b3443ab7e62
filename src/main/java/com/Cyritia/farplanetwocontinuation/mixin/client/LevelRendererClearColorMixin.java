/*
 * Swaps the fog-color argument of LevelRenderer.render at entry for the sky color, keeping the fog
 * alpha, using the renderer's own level render state to decide.
 */
package com.Cyritia.farplanetwocontinuation.mixin.client;

import com.Cyritia.farplanetwocontinuation.client.FarplanetwocontinuationClient;
import com.Cyritia.farplanetwocontinuation.client.lod.LodManager;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * When fog is disabled, clears the frame with the sky color instead of the fog color, in the
 * overworld skybox and with no fluid in the camera.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererClearColorMixin {
    /**
     * Shadowed render state: its sky and camera sub-states drive every check below.
     */
    @Shadow
    @Final
    private LevelRenderState levelRenderState;

    /**
     * Because this runs at HEAD with argsOnly, the returned vector becomes the fogColor parameter
     * for the whole render call.
     */
    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true)
    private Vector4f farplane$skyColoredClear(final Vector4f fogColor) {
        final LodManager manager = FarplanetwocontinuationClient.manager();
        final SkyRenderState sky = this.levelRenderState.skyRenderState;
        // Any one failed condition returns the incoming color unchanged: no manager, fog enabled,
        // a non-overworld skybox, or fluid in the camera.
        if (manager == null
                || !manager.config().distant().disableFog
                || sky.skybox != DimensionType.Skybox.OVERWORLD
                || this.levelRenderState.cameraRenderState.fogType != FogType.NONE) {
            return fogColor;
        }
        // Keep the original alpha.
        final Vector3fc skyColor = sky.skyColor;
        // A null sky color also falls back to the fog color; otherwise a new vector is built
        // instead of mutating the incoming one.
        return skyColor == null
            ? fogColor
            : new Vector4f(skyColor.x(), skyColor.y(), skyColor.z(), fogColor.w);
    }
}
