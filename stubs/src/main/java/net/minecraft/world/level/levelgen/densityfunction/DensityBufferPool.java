// Stand-in for Minecraft's DensityBufferPool: density buffers handed back after use, to be reused by the next sampling.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.ArrayDeque;

public final class DensityBufferPool {
    private final ArrayDeque<DensityBuffer> free = new ArrayDeque<>();

    /** A buffer of at least {@code size} values (old values left in it). */
    public synchronized DensityBuffer acquire(int size) {
        for (DensityBuffer buffer : free) {
            if (buffer.size() >= size) {
                free.remove(buffer);
                return buffer;
            }
        }
        return DensityBuffer.createUnpooled(size);
    }

    public synchronized void release(DensityBuffer buffer) {
        free.push(buffer);
    }
}
