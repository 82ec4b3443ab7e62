// Stand-in for the game's RenderSystem: the one stand-in GPU device, its render thread, default uniforms, dynamic transforms and compiled pipelines.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.DynamicGpuData;
import org.jspecify.annotations.Nullable;

public final class RenderSystem {
    private static @Nullable GpuDevice device;
    private static @Nullable Thread renderThread;
    private static @Nullable DynamicGpuData dynamicUniforms;
    private static final Map<String, GpuBufferSlice> DEFAULT_UNIFORMS = new LinkedHashMap<>();

    private RenderSystem() {
    }

    /** The device, made on first use; the thread that first asks for it is the render thread. */
    public static synchronized GpuDevice getDevice() {
        if (device == null) {
            device = new GpuDevice();
            renderThread = Thread.currentThread();
        }
        return device;
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    /** Sets a uniform that {@link #bindDefaultUniforms} binds on every pass. */
    public static void setDefaultUniform(String name, GpuBufferSlice value) {
        DEFAULT_UNIFORMS.put(name, value);
    }

    public static void bindDefaultUniforms(RenderPass pass) {
        DEFAULT_UNIFORMS.forEach(pass::setUniform);
    }

    public static DynamicGpuData getDynamicUniforms() {
        if (dynamicUniforms == null) {
            dynamicUniforms = new DynamicGpuData();
        }
        return dynamicUniforms;
    }

    /** The compiled pipeline, or null when it did not compile (its shader sources are missing). */
    public static @Nullable CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        CompiledRenderPipeline compiled = getDevice().compilePipeline(pipeline);
        return compiled.isValid() ? compiled : null;
    }
}
