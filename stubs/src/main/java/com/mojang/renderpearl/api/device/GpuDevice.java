// Stand-in for the GPU device: makes buffers, textures, samplers, query pools and encoders in memory, compiles pipelines whose shaders exist, and records the draws of each frame.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class GpuDevice {
    private final DeviceInfo info = new DeviceInfo("Stand-in device", "Stand-in", "none", "Stand-in", false, 1.0F);
    private final Map<RenderPipeline, CompiledRenderPipeline> compiled = new ConcurrentHashMap<>();
    private final List<RenderPass.Draw> draws = new ArrayList<>();

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label, usage, size);
    }

    /** A buffer holding a copy of {@code data}'s remaining bytes. */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label, usage, data.remaining());
        createCommandEncoder().writeToBuffer(buffer.slice(), data);
        return buffer;
    }

    public GpuTexture createTexture(String label, GpuFormat format, int width, int height) {
        return new GpuTexture(label, format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public GpuSampler createSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter,
                                    int maxAnisotropy, OptionalDouble maxLod) {
        return new GpuSampler(addressU, addressV, minFilter, magFilter, maxAnisotropy, maxLod);
    }

    public GpuQueryPool createTimestampQueryPool(int size) {
        return new GpuQueryPool(size);
    }

    /** The pipeline compiled once; invalid when its shader sources are missing. */
    public CompiledRenderPipeline compilePipeline(RenderPipeline pipeline) {
        return compiled.computeIfAbsent(pipeline, CompiledRenderPipeline::compile);
    }

    /** Called by render passes for each draw. */
    public void record(RenderPass.Draw draw) {
        draws.add(draw);
    }

    /** The draws recorded since the last {@link #beginFrame()}, in order. */
    public List<RenderPass.Draw> draws() {
        return List.copyOf(draws);
    }

    /** Starts a new frame: forgets the draws recorded so far. */
    public void beginFrame() {
        draws.clear();
    }
}
