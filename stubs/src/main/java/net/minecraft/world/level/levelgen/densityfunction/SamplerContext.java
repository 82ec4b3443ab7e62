// Stand-in for Minecraft's SamplerContext: per-thread sampling state; with caches on, functions keep their recent values here.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class SamplerContext {
    /** Per function, recent values in slots picked by their key's hash (a newer key takes over its slot). */
    private static final int SLOTS = 64;
    private final @Nullable Map<DensityFunction, Entry[]> caches;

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

    private static int slot(long key) {
        return (int) (key * 0x9E3779B97F4A7C15L >>> 58);
    }

    /** The values {@code function} stored under {@code key}, or null when caching is off or another key took its slot since. */
    public float @Nullable [] lookup(DensityFunction function, long key) {
        Entry[] entries = caches == null ? null : caches.get(function);
        Entry entry = entries == null ? null : entries[slot(key)];
        return entry != null && entry.key == key ? entry.values : null;
    }

    public void store(DensityFunction function, long key, float[] values) {
        if (caches != null) {
            caches.computeIfAbsent(function, f -> new Entry[SLOTS])[slot(key)] = new Entry(key, values);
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
