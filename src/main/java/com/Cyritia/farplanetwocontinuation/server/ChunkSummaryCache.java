/*
 * Keeps chunk summaries per dimension and position in an access-ordered LinkedHashMap that drops
 * the least recently used entry beyond MAX_ENTRIES. A null summary is also cached, recording that
 * no summary exists, and it expires after ten seconds instead of fifteen minutes. Every method is
 * synchronized because even a get reorders an access-ordered map.
 */
package com.Cyritia.farplanetwocontinuation.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

final class ChunkSummaryCache {
    /**
     * Maximum heap in MiB, clamped to 1024–6144, e.g. a 4096 MiB heap allows 4096 entries.
     */
    private static final int MAX_ENTRIES = (int) Math.clamp(Runtime.getRuntime().maxMemory() >> 20, 1024L, 6144L);
    private static final long SAVED_TTL_MS = 15L * 60_000L;
    private static final long MISSING_TTL_MS = 10_000L;

    private final Map<Key, Cached> entries = new LinkedHashMap<>(512, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Key, Cached> eldest) {
            return this.size() > MAX_ENTRIES;
        }
    };

    /**
     * Returns null when nothing is cached or the entry has expired, and a Lookup with a null
     * summary when the chunk is cached as having none.
     */
    synchronized @Nullable Lookup get(final Identifier dimension, final long position) {
        final Cached entry = this.entries.get(new Key(dimension, position));
        if (entry == null) {
            return null;
        }
        final long age = Util.getMillis() - entry.created;
        if (age > (entry.summary == null ? MISSING_TTL_MS : SAVED_TTL_MS)) {
            this.entries.remove(new Key(dimension, position));
            return null;
        }
        return new Lookup(entry.summary);
    }

    synchronized void put(final Identifier dimension, final long position, final @Nullable ChunkSummary summary) {
        this.entries.put(new Key(dimension, position), new Cached(summary, Util.getMillis()));
    }

    synchronized void remove(final Identifier dimension, final long position) {
        this.entries.remove(new Key(dimension, position));
    }

    synchronized void clear() {
        this.entries.clear();
    }

    synchronized void clear(final Identifier dimension) {
        this.entries.keySet().removeIf(key -> key.dimension().equals(dimension));
    }

    record Lookup(@Nullable ChunkSummary summary) {
    }

    private record Key(Identifier dimension, long position) {
    }

    private record Cached(@Nullable ChunkSummary summary, long created) {
    }
}
