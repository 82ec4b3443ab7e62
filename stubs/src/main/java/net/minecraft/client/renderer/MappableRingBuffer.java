// Stand-in for the game's ring of mappable buffers: three device buffers of one size, used in turn frame after frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.function.Supplier;

public final class MappableRingBuffer implements AutoCloseable {
    private static final int BUFFERS = 3;
    private final GpuBuffer[] buffers = new GpuBuffer[BUFFERS];
    private final int size;
    private int current;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        this.size = size;
        for (int i = 0; i < BUFFERS; i++) {
            int index = i;
            buffers[i] = RenderSystem.getDevice().createBuffer(() -> label.get() + " #" + index, usage, size);
        }
    }

    public int size() {
        return size;
    }

    public GpuBuffer currentBuffer() {
        return buffers[current];
    }

    /** Moves on to the next buffer of the ring. */
    public void rotate() {
        current = (current + 1) % BUFFERS;
    }

    @Override
    public void close() {
        for (GpuBuffer buffer : buffers) {
            buffer.close();
        }
    }
}
