package com.Cyritia.farplanetwocontinuation.server;

import com.Cyritia.farplanetwocontinuation.FarPlaneDebug;
import com.mojang.logging.LogUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Counters for the work done on server threads: building tiles, reading saved
 * chunks, making virtual areas, and the server tick. Turned off unless
 * {@link FarPlaneDebug#ENABLED FarPlaneDebug.ENABLED} is on. Counting happens on
 * several threads, so every kind is atomic for writes; only the reader takes and
 * resets them.
 */
final class ServerPerf {

    /** Set once at class init from {@link FarPlaneDebug#ENABLED}. */
    static final boolean ON = FarPlaneDebug.ENABLED;

    private static final Logger LOGGER = LogUtils.getLogger();

    static final Kind ROUGH = new Kind("rough tiles");
    static final Kind DETAIL = new Kind("detail tiles");
    static final Kind SAVED_CHUNKS = new Kind("saved chunks read");
    static final Kind VIRTUAL_REGIONS = new Kind("virtual areas made");
    static final AtomicLong VIRTUAL_CHUNKS = new AtomicLong();
    static final Kind ROUGH_NEAR = new Kind("cpu near");
    static final Kind ROUGH_ESTIMATED = new Kind("cpu coarse estimated");
    static final Kind ROUGH_EXACT = new Kind("cpu coarse exact");
    static final Kind ICEBERGS = new Kind("cpu icebergs");
    static final AtomicLong SURFACE_SEARCHES = new AtomicLong();

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    /** Current thread CPU time, or 0 when disabled so callers can avoid the JMX call. */
    static long cpu() {
        return ON ? THREADS.getCurrentThreadCpuTime() : 0L;
    }

    private ServerPerf() {
    }

    /**
     * Takes and resets every counter on each call, even when nothing is logged. A line is written
     * only if some kind counted work or a queue is non-empty. Surface searches or virtual chunks
     * alone never produce a line.
     */
    static void summary(double serverTickMs, int roughQueued, int detailQueued) {
        StringBuilder line = new StringBuilder(256);
        boolean any = false;
        for (Kind kind : new Kind[]{ROUGH, ROUGH_NEAR, ROUGH_ESTIMATED, ROUGH_EXACT, ICEBERGS, DETAIL, SAVED_CHUNKS, VIRTUAL_REGIONS}) {
            any |= kind.append(line);
        }
        // Reset before the early return, so counts from a quiet period are dropped, not carried
        // into the next line.
        long surfaceSearches = SURFACE_SEARCHES.getAndSet(0L);
        line.append(" | surface searches ").append(surfaceSearches);
        long virtualChunks = VIRTUAL_CHUNKS.getAndSet(0L);
        if (!any && roughQueued == 0 && detailQueued == 0) {
            return;
        }
        LOGGER.info(String.format(Locale.ROOT,
                "[FarPlane perf] server: tick %.1f ms, queued rough %d detail %d%s, virtual chunks made %d",
                serverTickMs, roughQueued, detailQueued, line, virtualChunks));
    }

    /** Accumulator for one kind of work: count and total/max time. */
    static final class Kind {
        private final String name;
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong nanos = new AtomicLong();
        private final AtomicLong max = new AtomicLong();

        Kind(String name) {
            this.name = name;
        }

        void add(long nanos) {
            this.count.incrementAndGet();
            this.nanos.addAndGet(nanos);
            // Count, total and max are separate atomics. A summary running between these updates
            // can see a count without its time, or the reverse.
            this.max.accumulateAndGet(nanos, Math::max);
        }

        /** Takes and resets the count, total and max; adds a part to the debug line. */
        boolean append(StringBuilder line) {
            // Three separate swaps, so an add landing between them can be split across two
            // summaries.
            long count = this.count.getAndSet(0L);
            long nanos = this.nanos.getAndSet(0L);
            long max = this.max.getAndSet(0L);
            // Also keeps the average from dividing by zero.
            if (count == 0) {
                return false;
            }
            // Example: 3 calls totalling 12_000_000 ns, max 6_000_000 ns, give "avg 4 max 6 ms".
            line.append(String.format(Locale.ROOT, " | %s %d, avg %.0f max %.0f ms",
                    this.name, count, nanos / 1_000_000.0 / count, max / 1_000_000.0));
            return true;
        }
    }
}
