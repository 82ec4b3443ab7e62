package com.Cyritia.farplanetwocontinuation.mixin.client;

import com.Cyritia.farplanetwocontinuation.client.FarplanetwocontinuationClient;
import com.Cyritia.farplanetwocontinuation.client.lod.LodManager;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stretches the camera's far plane so clouds within the cloud-range option stay inside it,
 * when enabled in the config.
 */
@Mixin(Camera.class)
abstract class CameraMixin {
    @Shadow
    private float depthFar;

    /**
     * Runs right after update() first writes depthFar, so it adjusts the freshly computed value.
     */
    @Inject(
            method = "update",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/Camera;depthFar:F", ordinal = 0, shift = At.Shift.AFTER))
    private void farplane$extendCloudFarPlane(final CallbackInfo ci) {
        final LodManager manager = FarplanetwocontinuationClient.manager();
        if (manager == null || !manager.config().extendCloudFarPlane) {
            return;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        // The cloud-range option is in chunks, so it is multiplied by 16 to get blocks.
        final double cloudRange = minecraft.options.cloudRange().get() * 16.0;
        final double camY = minecraft.gameRenderer.mainCamera().position().y;
        // Camera height plus headroom for cloud altitude, with a safety margin on the result.
        final double dy = Math.abs(camY) + 192.0;
        // For example, a range of 128 chunks (2048) with camY 64 (dy 256) needs about 2063.9 ×
        // 1.02 + 32 ≈ 2137 blocks.
        final double need = Math.sqrt(cloudRange * cloudRange + dy * dy) * 1.02 + 32.0;
        // The far plane only ever grows here and is never pulled closer.
        if (need > this.depthFar) {
            this.depthFar = (float) need;
        }
    }
}
