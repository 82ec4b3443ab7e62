// Stand-in for Minecraft's SamplerContext: per-thread sampling state; with caches on, functions keep their last values here.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class SamplerContext {
    private final @Nullable Map<DensityFunction, Entry> caches;

    private record Entry(long key, float[] values) {
    }

    private final @Nullable DensityBufferPool bufferArena;

    private SamplerContext(boolean caches, @Nullable DensityBufferPool bufferArena) {
        this.caches = caches ? new IdentityHashMap<>() : null;
        this.bufferArena = bufferArena;
    }

    /** A buffer for sampling a volume, from the context's pool when it has one. */
    public DensityBuffer allocate(int size) {
        return bufferArena != null ? bufferArena.acquire(size) : DensityBuffer.createUnpooled(size);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The values {@code function} stored under {@code key}, or null when caching is off or it stored another key since. */
    public float @Nullable [] lookup(DensityFunction function, long key) {
        Entry entry = caches == null ? null : caches.get(function);
        return entry != null && entry.key == key ? entry.values : null;
    }

    public void store(DensityFunction function, long key, float[] values) {
        if (caches != null) {
            caches.put(function, new Entry(key, values));
        }
    }

    public static final class Builder {
        private boolean caches;
        private @Nullable DensityBufferPool bufferArena;

        private Builder() {
        }

        public Builder enableCaches() {
            caches = true;
            return this;
        }

        /** Volume buffers come from (and go back to) the pool. */
        public Builder useBufferArena(DensityBufferPool pool) {
            bufferArena = pool;
            return this;
        }

        public SamplerContext build() {
            return new SamplerContext(caches, bufferArena);
        }
    }
}
