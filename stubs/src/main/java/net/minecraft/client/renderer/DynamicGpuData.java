// Stand-in for the game's per-draw transform uniforms: each batch of transforms is written into a fresh device buffer, one 160-byte block each.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public final class DynamicGpuData {
    /** Bytes per transform: ModelViewMat (64), ColorModulator (16), ModelOffset (12, padded to 16), TextureMat (64). */
    public static final int TRANSFORM_SIZE = 160;

    /** Writes each transform in order and returns one slice per transform, in the same order. */
    public GpuBufferSlice[] writeTransforms(Transform... transforms) {
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Dynamic transforms", 128, (long) Math.max(1, transforms.length) * TRANSFORM_SIZE);
        GpuBufferSlice[] slices = new GpuBufferSlice[transforms.length];
        for (int i = 0; i < transforms.length; i++) {
            slices[i] = buffer.slice((long) i * TRANSFORM_SIZE, TRANSFORM_SIZE);
            try (GpuBufferSlice.MappedView view = slices[i].map(false, true)) {
                ByteBuffer data = view.data().order(ByteOrder.nativeOrder());
                Transform t = transforms[i];
                t.modelView().get(0, data);
                t.colorModulator().get(64, data);
                t.modelOffset().get(80, data);
                t.textureMatrix().get(96, data);
            }
        }
        return slices;
    }

    public record Transform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
    }
}
