// Stand-in for Minecraft's SamplerContext: per-thread sampling state; with caches on, functions keep their last values here.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class SamplerContext {
    private final @Nullable Map<DensityFunction, Entry> caches;

    private record Entry(long key, float[] values) {
    }

    private SamplerContext(boolean caches) {
        this.caches = caches ? new IdentityHashMap<>() : null;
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

        private Builder() {
        }

        public Builder enableCaches() {
            caches = true;
            return this;
        }

        public SamplerContext build() {
            return new SamplerContext(caches);
        }
    }
}
