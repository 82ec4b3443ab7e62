// Stand-in for the GPU command encoder: buffer writes and texture clears happen at once, render passes record their draws on the device.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

public final class CommandEncoder {
    private final GpuDevice device;

    public CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    /** Opens a pass on the colour (and optional depth) target, clearing each one whose clear value is given. */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4f> clearColor,
                                       @Nullable GpuTextureView depth, OptionalDouble clearDepth) {
        clearColor.ifPresent(c -> color.texture().clearColor(c));
        if (depth != null) {
            clearDepth.ifPresent(d -> depth.texture().clearDepth(d));
        }
        return new RenderPass(device, label.get());
    }

    /** Copies {@code data}'s remaining bytes into the start of {@code target}. */
    public void writeToBuffer(GpuBufferSlice target, ByteBuffer data) {
        if (data.remaining() > target.length()) {
            throw new IndexOutOfBoundsException(data.remaining() + " bytes do not fit in " + target.length());
        }
        try (GpuBufferSlice.MappedView view = target.map(false, true)) {
            view.data().put(data.duplicate());
        }
    }

    public void clearDepthTexture(GpuTexture texture, double depth) {
        texture.clearDepth(depth);
    }

    /** Writes the current time in nanoseconds into the pool's slot. */
    public void writeTimestamp(GpuQueryPool pool, int index) {
        pool.write(index, System.nanoTime());
    }
}
