/*
 * Hooks the start of WorldGenRegion's out-of-write-zone warning and returns early when the region
 * is a VirtualRegion; every other region still warns.
 */
package com.Cyritia.farplanetwocontinuation.mixin.common;

import com.Cyritia.farplanetwocontinuation.server.virtual.VirtualRegion;

import net.minecraft.server.level.WorldGenRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Silences {@code warnIfReadOutsideWriteZone} for {@link VirtualRegion} instances.
 */
@Mixin(WorldGenRegion.class)
public abstract class WorldGenRegionMixin {
    @Inject(method = "warnIfReadOutsideWriteZone", at = @At("HEAD"), cancellable = true)
    private void farplane$quietVirtualChunks(int chunkX, int chunkZ, CallbackInfo ci) {
        // Casting through Object lets instanceof compile against an unrelated type.
        if ((Object) this instanceof VirtualRegion) {
            ci.cancel();
        }
    }
}
