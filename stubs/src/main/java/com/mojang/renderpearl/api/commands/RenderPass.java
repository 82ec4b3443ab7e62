// Stand-in for a GPU render pass: keeps the bound pipeline, buffers, uniforms and samplers, and records each draw on the device.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Nothing is drawn: each drawIndexed only appends a Draw to the device's list, holding the
 * pipeline, a copy of the bindings at that moment and the counts, whereas a GPU render pass sends
 * its draws to the GPU. A pipeline that failed to compile is refused when it is set, and after
 * close every call throws IllegalStateException.
 */
public final class RenderPass implements AutoCloseable {
    private final GpuDevice device;
    private final String label;
    private @Nullable CompiledRenderPipeline pipeline;
    private @Nullable GpuBuffer indexBuffer;
    private IndexType indexType = IndexType.SHORT;
    private final Map<Integer, GpuBufferSlice> vertexBuffers = new HashMap<>();
    private final Map<String, Object> uniforms = new LinkedHashMap<>();
    private boolean closed;

    RenderPass(GpuDevice device, String label) {
        this.device = device;
        this.label = label;
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        open();
        if (!pipeline.isValid()) {
            throw new IllegalStateException("Pipeline " + pipeline.pipeline().getLocation() + " did not compile");
        }
        this.pipeline = pipeline;
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        open();
        this.indexBuffer = buffer;
        this.indexType = type;
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        open();
        vertexBuffers.put(slot, slice);
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        open();
        uniforms.put(name, slice);
    }

    public void setUniform(String name, GpuBuffer buffer) {
        setUniform(name, buffer.slice());
    }

    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
        open();
        uniforms.put(name, new Sampled(view, sampler));
    }

    /** Records a draw of {@code indexCount} indices from {@code firstIndex} of the bound index buffer. */
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        open();
        if (pipeline == null || indexBuffer == null) {
            throw new IllegalStateException("Draw in pass " + label + " without " + (pipeline == null ? "pipeline" : "index buffer"));
        }
        device.record(new Draw(label, pipeline.pipeline(), Collections.unmodifiableMap(new LinkedHashMap<>(uniforms)), Map.copyOf(vertexBuffers),
                indexBuffer, indexType, indexCount, instanceCount, firstIndex, baseVertex, firstInstance));
    }

    private void open() {
        if (closed) {
            throw new IllegalStateException("Render pass " + label + " is closed");
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    /** A texture bound with its sampler. */
    public record Sampled(GpuTextureView view, GpuSampler sampler) {
    }

    /** One recorded draw: the pass, pipeline, bindings (uniform values are GpuBufferSlice or Sampled) and counts. */
    public record Draw(String pass, RenderPipeline pipeline, Map<String, Object> uniforms,
                       Map<Integer, GpuBufferSlice> vertexBuffers, GpuBuffer indexBuffer, IndexType indexType,
                       int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        @Override
        public String toString() {
            GpuBufferSlice vertices = vertexBuffers.get(0);
            return pass + ": " + pipeline.getLocation() + " indices=" + indexCount + " from " + firstIndex
                    + " instances=" + instanceCount + " vertices=" + (vertices == null ? "none" : vertices.buffer().label())
                    + " uniforms=" + uniforms.keySet();
        }
    }
}
