/*
 * Gives code outside SpriteContents read access to its originalImage field.
 */
package com.Cyritia.farplanetwocontinuation.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a sprite's original image. */
@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {
    /**
     * Generated getter; the prefix keeps its name apart from other accessor methods.
     */
    @Accessor("originalImage")
    NativeImage farplane$originalImage();
}
