// Stand-in for a GPU buffer: a labelled block of bytes in memory that keeps what is written to it.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public final class GpuBuffer implements AutoCloseable {
    private final Supplier<String> label;
    private final ByteBuffer data;
    private boolean closed;

    /** Made by the device's createBuffer; {@code usage} (the game's usage bits) changes nothing here. */
    public GpuBuffer(Supplier<String> label, int usage, long size) {
        this.label = label;
        this.data = ByteBuffer.allocateDirect(Math.toIntExact(size));
    }

    public long size() {
        return data.capacity();
    }

    public GpuBufferSlice slice() {
        return slice(0, size());
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size()) {
            throw new IndexOutOfBoundsException("Slice " + offset + "+" + length + " outside buffer " + label() + " of " + size() + " bytes");
        }
        return new GpuBufferSlice(this, offset, length);
    }

    /** The bytes of [offset, offset + length), sharing this buffer's storage. */
    ByteBuffer bytes(long offset, long length) {
        if (closed) {
            throw new IllegalStateException("Buffer " + label() + " is closed");
        }
        return data.slice((int) offset, (int) length);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    public String label() {
        return label.get();
    }

    @Override
    public String toString() {
        return label() + " (" + size() + " bytes)";
    }
}
