package com.Cyritia.farplanetwocontinuation.mixin.client;

import com.Cyritia.farplanetwocontinuation.client.FarplanetwocontinuationClient;
import com.Cyritia.farplanetwocontinuation.client.lod.LodManager;
import com.Cyritia.farplanetwocontinuation.client.lod.LodRenderer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The per-frame hook: uploads the meshes built since the last frame, captures the level
 * projection and, when the renderer says so, draws the LOD terrain into the frame's target with
 * the frame's fog, after the clear and before the level's own terrain.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererLodMixin {
    @Shadow
    @Final
    private Minecraft minecraft;

    @Shadow
    @Final
    private LevelRenderState levelRenderState;

    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;updateSections(Lnet/minecraft/client/multiplayer/ClientLevel;Lnet/minecraft/client/Camera;Lorg/joml/Matrix4f;)V"))
    private void farplane$renderLod(final DeltaTracker deltaTracker, final Camera camera, final Matrix4f projection,
            final GpuBufferSlice terrainFog, final Vector4f fogColor, final boolean renderSky, final CallbackInfo ci) {
        final LodManager manager = FarplanetwocontinuationClient.manager();
        final LodRenderer renderer = FarplanetwocontinuationClient.renderer();
        // Null until the client entrypoint has run.
        if (manager == null || renderer == null) {
            return;
        }
        manager.uploadBuiltMeshes();
        renderer.captureLevelProjection(projection);
        final CameraRenderState cameraState = this.levelRenderState.cameraRenderState;
        if (renderer.shouldRender(cameraState)) {
            renderer.render(this.minecraft.getMainRenderTarget(), cameraState, terrainFog);
        }
    }
}
