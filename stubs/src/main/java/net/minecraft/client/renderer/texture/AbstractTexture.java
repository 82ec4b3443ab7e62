// Stand-in for Minecraft's AbstractTexture: a texture on the stand-in device with its view.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/**
 * Always makes an RGBA8 texture and its view at construction, where in Minecraft the subclasses
 * create their textures themselves.
 */
public abstract class AbstractTexture {
    private final GpuTexture texture;
    private final GpuTextureView textureView;

    protected AbstractTexture(String label, int width, int height) {
        texture = RenderSystem.getDevice().createTexture(label, GpuFormat.RGBA8_UNORM, width, height);
        textureView = RenderSystem.getDevice().createTextureView(texture);
    }

    public GpuTexture getTexture() {
        return texture;
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }
}
