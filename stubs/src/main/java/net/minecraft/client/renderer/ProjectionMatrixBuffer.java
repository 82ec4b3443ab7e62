// Stand-in for the game's projection uniform buffer: a 64-byte device buffer holding the last projection matrix given.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteOrder;

import org.joml.Matrix4fc;

public final class ProjectionMatrixBuffer implements AutoCloseable {
    private final GpuBuffer buffer;

    public ProjectionMatrixBuffer(String name) {
        buffer = RenderSystem.getDevice().createBuffer(() -> name + " projection", 136, 64);
    }

    /** Writes {@code projection} into the buffer and returns the slice holding it. */
    public GpuBufferSlice getBuffer(Matrix4fc projection) {
        GpuBufferSlice slice = buffer.slice();
        try (GpuBufferSlice.MappedView view = slice.map(false, true)) {
            projection.get(0, view.data().order(ByteOrder.nativeOrder()));
        }
        return slice;
    }

    @Override
    public void close() {
        buffer.close();
    }
}
