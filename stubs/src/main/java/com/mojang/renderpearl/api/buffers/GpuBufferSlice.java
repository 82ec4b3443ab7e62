// Stand-in for a range of a GPU buffer; a mapped view of it writes straight through into the buffer's bytes.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {

    /** Maps the range; reads see the buffer's bytes and writes land in them at once. */
    public MappedView map(boolean read, boolean write) {
        return new MappedView(buffer.bytes(offset, length));
    }

    public static final class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        MappedView(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer data() {
            return data;
        }

        @Override
        public void close() {
        }
    }
}
