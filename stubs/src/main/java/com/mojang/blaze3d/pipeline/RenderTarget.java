// Stand-in for a render target: a colour texture and an optional depth texture on the stand-in device, with their views.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

public class RenderTarget {
    public final int width;
    public final int height;
    private final GpuTexture colorTexture;
    private final GpuTextureView colorTextureView;
    private final @Nullable GpuTexture depthTexture;
    private final @Nullable GpuTextureView depthTextureView;

    /**
     * Unlike the game's RenderTarget, which can resize and destroy its buffers, this stub makes
     * its textures once, at this fixed size.
     */
    public RenderTarget(String label, int width, int height, boolean useDepth) {
        this.width = width;
        this.height = height;
        colorTexture = RenderSystem.getDevice().createTexture(label + " colour", GpuFormat.RGBA8_UNORM, width, height);
        colorTextureView = RenderSystem.getDevice().createTextureView(colorTexture);
        depthTexture = useDepth ? RenderSystem.getDevice().createTexture(label + " depth", GpuFormat.D32_FLOAT, width, height) : null;
        depthTextureView = depthTexture == null ? null : RenderSystem.getDevice().createTextureView(depthTexture);
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public @Nullable GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public @Nullable GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
