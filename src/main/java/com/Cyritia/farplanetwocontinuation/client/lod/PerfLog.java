/*
 * Measures the LOD renderer's frames, ticks, uploads, draws, mesh builds and GPU time, and logs
 * frame spikes, a device line, settings changes and a summary line every five seconds. frameStart
 * drives the cycle: it closes the frame that just ended, checks it for a spike, clears the
 * per-frame counters that uploadTime, uploaded, draw and renderTime fill during the pass, and
 * calls summary when the window is over. summary reports the window sums and resets them. It then
 * hands the rest of the line to one background thread, which adds thread CPU and system state and
 * logs it. Most state is plain static fields. Only the mesh counters are atomic, because meshBuilt
 * may run on worker threads.
 */
package com.Cyritia.farplanetwocontinuation.client.lod;

import com.Cyritia.farplanetwocontinuation.FarPlaneDebug;
import com.Cyritia.farplanetwocontinuation.WorkThrottle;
import com.Cyritia.farplanetwocontinuation.client.ClientConfig;
import com.Cyritia.farplanetwocontinuation.client.FarplanetwocontinuationClient;
import com.Cyritia.farplanetwocontinuation.config.ConfigFiles;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.device.DeviceInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Performance logging.
 *
 * Every frame is timed from the top of the LOD pass (so it catches garbage collection, chunk work
 * on the main thread and anything else that stalls the game between frames). Frames that take
 * more than 45 ms and more than twice the usual frame time are recorded along with what the pass
 * spent its time on and whether the garbage collector ran. Once per summary interval the frame
 * time distribution is written, with percentiles.
 */
public final class PerfLog {

    /** True when FarPlane debugging is enabled. */
    public static final boolean ON = FarPlaneDebug.ENABLED;
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Length of one summary window in nanoseconds (5 s).
     */
    private static final long SUMMARY_NS = 5_000_000_000L;
    /**
     * Absolute floor for a spike, 45 ms. A frame must also exceed twice the running average.
     */
    private static final long SPIKE_MIN_NS = 45_000_000L;
    /**
     * Caps spike log lines per window. The spikes counter still counts every spike for the
     * summary.
     */
    private static final int MAX_SPIKES_PER_SUMMARY = 25;
    /**
     * Number of frames whose GPU timestamps can be in flight at once. Each slot uses two queries,
     * so slot s writes queries 2s (begin) and 2s+1 (end).
     */
    private static final int GPU_SLOTS = 8;

    /**
     * A single daemon thread at minimum priority keeps thread-CPU sampling and file reads off the
     * render thread and does not hold the JVM open. Because it is single, summary lines come out
     * in order and the threadCpu map is only touched from it.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FarPlane perf log");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /**
     * Zero means no frame has started yet, so the first frameStart records no frame time.
     */
    private static long lastFrame;
    /**
     * Exponential moving average of frame time in ns. It is seeded at 16 ms so spike detection has
     * a plausible baseline before real frames arrive.
     */
    private static double averageFrame = 16_000_000;

    /**
     * Frame times for the current window. frameCount is reset each summary, but the array is kept,
     * so it only grows.
     */
    private static long[] frames = new long[1024];
    private static int frameCount;
    private static int spikes;
    private static int spikesLogged;

    /**
     * Per-frame counters, cleared in frameStart. logSpike reads them before the clear, so they
     * describe the frame that just ended.
     */
    private static long uploadNs;
    private static int uploads;
    private static long uploadBytes;
    private static long renderNs;
    private static int draws;
    private static long triangles;
    private static long trianglesSum;

    /**
     * Window totals and maxima, cleared at the end of summary.
     */
    private static long uploadNsSum;
    private static long uploadNsMax;
    private static int uploadsSum;
    private static long uploadBytesSum;
    private static long renderNsSum;
    private static long renderNsMax;
    private static long drawsSum;
    private static int drawsMax;
    private static long summaryStart;

    /**
     * lastGc holds cumulative totals over all collectors, frameGc holds the deltas for the current
     * frame, and summaryGc holds the totals at window start, so window GC is lastGc minus
     * summaryGc.
     */
    private static long lastGcCount;
    private static long lastGcTime;
    private static long frameGcCount;
    private static long frameGcTime;
    private static long summaryGcCount;
    private static long summaryGcTime;

    private static boolean deviceLogged;
    /**
     * Created on the first gpuMark. gpuFailed latches on any exception and disables GPU timing for
     * the rest of the session.
     */
    private static @Nullable GpuQueryPool gpuPool;
    private static boolean gpuFailed;
    private static int gpuSlot;
    /**
     * True for a slot whose begin and end timestamps are both written but not yet read back.
     */
    private static final boolean[] gpuPending = new boolean[GPU_SLOTS];
    private static long gpuNsSum;
    private static long gpuNsMax;
    private static int gpuSamples;

    private static long tickNsSum;
    private static long tickNsMax;
    /** The occlusion pass, measured separately. */
    private static long horizonNsSum;
    private static long horizonNsMax;
    /** File switch, read once per second: skip the terrain occlusion culling. */
    private static boolean occlusionOff;
    /**
     * nanoTime of the last file check, so the file system is queried at most once per second.
     */
    private static long occlusionCheckedAt;

    private static int ticks;

    /**
     * Settings snapshot from the previous checkSettings call. Null until the first call, which
     * makes that call log everything.
     */
    private static @Nullable Map<String, String> lastSettings;

    /**
     * Atomic because meshBuilt may be called concurrently from workers. summary drains each
     * counter with getAndSet.
     */
    private static final java.util.concurrent.atomic.AtomicLong meshNs = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong meshes = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong meshNsMax = new java.util.concurrent.atomic.AtomicLong();

    /**
     * CPU time per thread id from the previous summary. Only read and replaced inside threadCpu on
     * the background thread.
     */
    private static final Map<Long, Long> threadCpu = new HashMap<>();

    private PerfLog() {
    }

    /** Called once per LOD pass, before anything else. */
    public static void frameStart() {
        long now = System.nanoTime();
        // First call opens the window. readGc would otherwise count every collection since JVM
        // start as happening in this frame, so the frame deltas are cleared after reading and the
        // totals become the window baseline.
        if (summaryStart == 0L) {
            summaryStart = now;
            readGc();
            frameGcCount = 0L;
            frameGcTime = 0L;
            summaryGcCount = lastGcCount;
            summaryGcTime = lastGcTime;
        }
        if (!deviceLogged) {
            deviceLogged = true;
            logDevice();
        }
        // Frame time is the gap between consecutive calls, so stalls outside the pass (GC,
        // main-thread chunk work) are included.
        if (lastFrame != 0L) {
            long frame = now - lastFrame;
            // Adds the collections since the previous frameStart to the frame deltas, which were
            // zeroed there, so logSpike sees only this frame's GC.
            readGc();
            // Doubles when full. For example, more than 1024 frames in a 5 s window (over about
            // 205 fps) grows the array to 2048.
            if (frameCount == frames.length) {
                frames = Arrays.copyOf(frames, frames.length * 2);
            }
            frames[frameCount++] = frame;
            // Compared against the average before this frame updates it. At a 16 ms average a
            // frame needs more than 45 ms; at a 40 ms average it needs more than 80 ms.
            if (frame > SPIKE_MIN_NS && frame > averageFrame * 2) {
                spikes++;
                if (spikesLogged < MAX_SPIKES_PER_SUMMARY) {
                    spikesLogged++;
                    logSpike(frame);
                }
            }
            // Each frame moves the average 5% toward itself, with input capped at 200 ms so one
            // long stall cannot dominate. For example, from 16 ms a 2 s hitch gives 0.95×16 +
            // 0.05×200 = 25.2 ms, not 115.2 ms.
            averageFrame = averageFrame * 0.95 + Math.min(frame, 200_000_000L) * 0.05;
        }
        lastFrame = now;
        // Cleared only after logSpike has used them. The pass that follows this call fills them
        // again.
        uploadNs = 0L;
        uploads = 0;
        uploadBytes = 0L;
        renderNs = 0L;
        draws = 0;
        triangles = 0L;
        frameGcCount = 0L;
        frameGcTime = 0L;

        // Checked after the frame is recorded, so the frame that closes the window is included in
        // it.
        if (now - summaryStart >= SUMMARY_NS) {
            summary(now);
        }
    }

    /**
     * Adds to the frame and window totals. Because the max compares the running frame total,
     * uploadNsMax ends up as the largest per-frame upload time in the window.
     */
    public static void uploadTime(long nanos) {
        uploadNs += nanos;
        uploadNsSum += nanos;
        uploadNsMax = Math.max(uploadNsMax, uploadNs);
    }

    public static void uploaded(long bytes) {
        uploads++;
        uploadsSum++;
        uploadBytes += bytes;
        uploadBytesSum += bytes;
    }

    /**
     * Also folds the draw and triangle counts gathered by draw so far into the window sums. That
     * is why draws must be reported before this call in each pass.
     */
    public static void renderTime(long nanos) {
        renderNs += nanos;
        renderNsSum += nanos;
        renderNsMax = Math.max(renderNsMax, renderNs);
        drawsSum += draws;
        trianglesSum += triangles;
        drawsMax = Math.max(drawsMax, draws);
    }

    /**
     * Integer division drops any remainder. For example, 36 indices count as 12 triangles and 37
     * also as 12.
     */
    public static void draw(int indices) {
        draws++;
        triangles += indices / 3;
    }

    /** Per client tick: total tick time. */
    public static void tickTime(long nanos) {
        ticks++;
        tickNsSum += nanos;
        tickNsMax = Math.max(tickNsMax, nanos);
    }

    /** Internal split of one tick into named parts. */
    public static final String[] TICK_PHASES = {
            "view", "detail", "rough", "mask", "cull", "ranges", "rest",
            // the last two entries are counts, not nanoseconds
            "(rough: plan", "walk", "tiles checked", "quiet ticks"
    };
    /**
     * One accumulator per TICK_PHASES entry at the same index. Cleared while summary prints them.
     */
    private static final long[] tickPhaseNs = new long[TICK_PHASES.length];

    /**
     * phase must be a valid TICK_PHASES index or the array access throws. For the count entries,
     * nanos carries a count rather than a duration.
     */
    public static void tickPhase(int phase, long nanos) {
        tickPhaseNs[phase] += nanos;
    }

    /** Switch for terrain occlusion culling: a system property, or a file in the config directory
     *  read once per second so it can toggle while the game runs. */
    public static boolean occlusionOff() {
        // The system property applies even with debugging off. Without debugging the file is never
        // checked and the method returns false.
        if (Boolean.getBoolean("farplane.noOcclusion")) return true;
        if (!ON) return false;
        long now = System.nanoTime();
        // Re-reads the file existence at most once per second and logs only when the state flips.
        if (now - occlusionCheckedAt > 1_000_000_000L) {
            occlusionCheckedAt = now;
            boolean off = Files.exists(FabricLoader.getInstance().getConfigDir().resolve("farplane-no-occlusion"));
            if (off != occlusionOff) {
                occlusionOff = off;
                LOGGER.info("[FarPlane perf] terrain occlusion culling {}", off ? "OFF" : "ON");
            }
        }
        return occlusionOff;
    }

    /**
     * Sums per call, while summary divides by ticks, so the reported average is per client tick.
     */
    public static void horizonTime(long nanos) {
        horizonNsSum += nanos;
        horizonNsMax = Math.max(horizonNsMax, nanos);
    }

    /** Called each time one tile's mesh has been built; may run on worker threads. */
    public static void meshBuilt(long nanos) {
        meshes.incrementAndGet();
        meshNs.addAndGet(nanos);
        // accumulateAndGet with Math::max keeps the maximum correct when several workers report at
        // once.
        meshNsMax.accumulateAndGet(nanos, Math::max);
    }

    /** Stamps a timestamp at the given encoder position, read back at the start of a later frame. */
    public static void gpuMark(CommandEncoder encoder, boolean end) {
        if (gpuFailed) {
            return;
        }
        try {
            if (gpuPool == null) {
                // Sixteen queries: a begin and an end for each of the eight slots.
                gpuPool = RenderSystem.getDevice().createTimestampQueryPool(GPU_SLOTS * 2);
            }
            // A begin mark advances the ring, for example from slot 7 to slot 0. If that slot
            // still holds an unread pair from eight passes ago, it is read before being
            // overwritten.
            if (!end) {
                gpuSlot = (gpuSlot + 1) % GPU_SLOTS;
                if (gpuPending[gpuSlot]) {
                    readGpu(gpuSlot);
                    gpuPending[gpuSlot] = false;
                }
            }
            // Begin goes to the even query and end to the odd one. For example, slot 3 writes
            // queries 6 and 7.
            encoder.writeTimestamp(gpuPool, gpuSlot * 2 + (end ? 1 : 0));
            // A slot is marked pending only after its end stamp is written, so a slot with just a
            // begin stamp is never read.
            if (end) {
                gpuPending[gpuSlot] = true;
            }
        } catch (Throwable e) {
            gpuFailed = true;
            LOGGER.info("[FarPlane perf] GPU timestamps are not available on this device: {}", e.toString());
        }
    }

    private static void readGpu(int slot) {
        if (gpuPool == null) {
            return;
        }
        // The two stamps are subtracted and the difference is scaled by the device's
        // timestampPeriod to get nanoseconds.
        OptionalLong[] values = gpuPool.getValues(slot * 2, 2);
        if (values[0].isPresent() && values[1].isPresent()) {
            long nanos = (long) ((values[1].getAsLong() - values[0].getAsLong())
                    * RenderSystem.getDevice().getDeviceInfo().timestampPeriod());
            // Negative results or results of 10 s or more are discarded as implausible and add no
            // sample.
            if (nanos >= 0 && nanos < 10_000_000_000L) {
                gpuNsSum += nanos;
                gpuNsMax = Math.max(gpuNsMax, nanos);
                gpuSamples++;
            }
        }
    }

    /**
     * Harvests pending slots at summary time so the window reports GPU samples without waiting for
     * the ring to wrap.
     */
    private static void collectGpu() {
        if (gpuPool == null || gpuFailed) {
            return;
        }
        try {
            for (int slot = 0; slot < GPU_SLOTS; slot++) {
                // The current slot is skipped, and slots whose values are not yet present stay
                // pending for a later read.
                if (gpuPending[slot] && slot != gpuSlot) {
                    OptionalLong[] values = gpuPool.getValues(slot * 2, 2);
                    if (values[0].isPresent() && values[1].isPresent()) {
                        readGpu(slot);
                        gpuPending[slot] = false;
                    }
                }
            }
        } catch (Throwable e) {
            gpuFailed = true;
        }
    }

    /**
     * Sums count and time over all collectors. Math.max(0, …) turns the -1 that the MXBean returns
     * for an undefined value into 0.
     */
    private static void readGc() {
        long count = 0;
        long time = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            count += Math.max(0, bean.getCollectionCount());
            time += Math.max(0, bean.getCollectionTime());
        }
        // Adds the change since the previous read. For example, a total moving from 40 to 42
        // collections adds 2. Time is in milliseconds.
        frameGcCount += count - lastGcCount;
        frameGcTime += time - lastGcTime;
        lastGcCount = count;
        lastGcTime = time;
    }

    private static void logSpike(long frame) {
        LodManager manager = FarplanetwocontinuationClient.manager();
        Runtime runtime = Runtime.getRuntime();
        // Heap used is total minus free memory, shifted right by 20 to get MB. The manager stats
        // are left empty when no manager exists.
        LOGGER.info(String.format(Locale.ROOT,
                "[FarPlane perf] spike %.1f ms (usual %.1f): upload %d tiles %.2f MB in %.1f ms, lod pass cpu %.1f ms"
                        + " with %d draws, gc %d (%d ms), heap %d/%d MB, %s",
                frame / 1_000_000.0, averageFrame / 1_000_000.0,
                uploads, uploadBytes / (1024.0 * 1024.0), uploadNs / 1_000_000.0,
                renderNs / 1_000_000.0, draws,
                frameGcCount, frameGcTime,
                (runtime.totalMemory() - runtime.freeMemory()) >> 20, runtime.maxMemory() >> 20,
                manager == null ? "" : manager.debugStats()));
    }

    private static void summary(long now) {
        // Runs first so that GPU samples completed since the last pass count in this window.
        collectGpu();
        double seconds = (now - summaryStart) / 1_000_000_000.0;
        // Copies only the filled part of the buffer before sorting.
        long[] sorted = Arrays.copyOf(frames, frameCount);
        Arrays.sort(sorted);
        // Counts frames slower than 33.3 ms, that is, below 30 fps.
        int over33 = 0;
        for (long frame : sorted) {
            if (frame > 33_333_333L) {
                over33++;
            }
        }
        StringBuilder line = new StringBuilder(512);
        line.append(String.format(Locale.ROOT,
                "[FarPlane perf] %.1f s: %d frames, %.1f fps, frame p50 %.1f p95 %.1f p99 %.1f max %.1f ms,"
                        + " %d over 33 ms, %d spikes",
                seconds, frameCount, frameCount / seconds,
                percentile(sorted, 0.5), percentile(sorted, 0.95), percentile(sorted, 0.99),
                sorted.length == 0 ? 0.0 : sorted[sorted.length - 1] / 1_000_000.0,
                over33, spikes));
        // Local copy floored at 1 to avoid dividing by zero in an empty window. Draw and triangle
        // averages use integer division.
        int frames = Math.max(1, frameCount);
        line.append(String.format(Locale.ROOT,
                " | lod pass cpu avg %.2f max %.1f ms, draws avg %d max %d, triangles avg %dk",
                renderNsSum / 1_000_000.0 / frames, renderNsMax / 1_000_000.0,
                drawsSum / frames, drawsMax, trianglesSum / frames / 1000));
        // With samples present, the GPU average is printed. With none and timing still working it
        // prints "n/a". After a failure the GPU part is omitted entirely.
        if (gpuSamples > 0) {
            line.append(String.format(Locale.ROOT, ", gpu avg %.2f max %.1f ms",
                    gpuNsSum / 1_000_000.0 / gpuSamples, gpuNsMax / 1_000_000.0));
        } else if (!gpuFailed) {
            line.append(", gpu n/a");
        }
        line.append(String.format(Locale.ROOT,
                " | upload %d tiles %.1f MB, max %.1f ms/frame | client tick avg %.2f max %.1f ms",
                uploadsSum, uploadBytesSum / (1024.0 * 1024.0), uploadNsMax / 1_000_000.0,
                ticks == 0 ? 0.0 : tickNsSum / 1_000_000.0 / ticks,
                tickNsMax / 1_000_000.0));
        line.append(String.format(Locale.ROOT, " (occlusion %s avg %.2f max %.1f ms)",
                occlusionOff ? "OFF" : "on",
                ticks == 0 ? 0.0 : horizonNsSum / 1_000_000.0 / ticks,
                horizonNsMax / 1_000_000.0));
        line.append(" tick parts avg");
        for (int phase = 0; phase < TICK_PHASES.length; phase++) {
            // All phases are averaged per tick. Time phases are converted to ms, while the last
            // two are counts and are left unscaled. For example, 50,000,000 ns over 100 ticks
            // prints 0.50. The accumulator is cleared in the same loop.
            double value = ticks == 0 ? 0.0 : tickPhaseNs[phase] / (phase >= TICK_PHASES.length - 2 ? 1.0 : 1_000_000.0) / ticks;
            line.append(String.format(Locale.ROOT, " %s %.2f", TICK_PHASES[phase], value));
            tickPhaseNs[phase] = 0L;
        }
        line.append(")");
        // Each atomic is drained separately, so the mesh totals are read as separate counters
        // rather than as one snapshot.
        long built = meshes.getAndSet(0L);
        line.append(String.format(Locale.ROOT, " | meshes built %d, avg %.1f max %.1f ms",
                built, built == 0 ? 0 : meshNs.getAndSet(0L) / 1_000_000.0 / built,
                meshNsMax.getAndSet(0L) / 1_000_000.0));
        Runtime runtime = Runtime.getRuntime();
        // Window GC is the current cumulative total, last updated by readGc in frameStart, minus
        // the baseline taken when the window opened.
        line.append(String.format(Locale.ROOT, " | gc %d (%d ms), heap %d/%d MB",
                lastGcCount - summaryGcCount, lastGcTime - summaryGcTime,
                (runtime.totalMemory() - runtime.freeMemory()) >> 20, runtime.maxMemory() >> 20));
        LodManager manager = FarplanetwocontinuationClient.manager();
        line.append(String.format(Locale.ROOT, " | load urgency %.2f", WorkThrottle.urgency()));
        if (manager != null) {
            line.append(" | ").append(manager.debugStats());
        }
        // The builder is handed to the background thread and not used again here. threadCpu
        // receives the window length so it can turn CPU nanoseconds into a percentage.
        BACKGROUND.execute(() -> {
            line.append(" | threads ").append(threadCpu(seconds));
            String system = systemState();
            if (!system.isEmpty()) {
                line.append(" | ").append(system);
            }
            LOGGER.info(line.toString());
        });
        // The next window starts at this frame. The frames array is kept at its size and only
        // frameCount is reset.
        summaryStart = now;
        summaryGcCount = lastGcCount;
        summaryGcTime = lastGcTime;
        frameCount = 0;
        spikes = 0;
        spikesLogged = 0;
        uploadNsSum = 0L;
        uploadNsMax = 0L;
        uploadsSum = 0;
        uploadBytesSum = 0L;
        renderNsSum = 0L;
        renderNsMax = 0L;
        drawsSum = 0L;
        trianglesSum = 0L;
        drawsMax = 0;
        gpuNsSum = 0L;
        gpuNsMax = 0L;
        gpuSamples = 0;
        tickNsSum = 0L;
        tickNsMax = 0L;
        horizonNsSum = 0L;
        horizonNsMax = 0L;
        ticks = 0;
    }

    private static double percentile(long[] sorted, double share) {
        if (sorted.length == 0) {
            return 0.0;
        }
        // Uses the element at floor(n × share), clamped to the last element. For example, with 300
        // frames p95 is sorted[285] and p99 is sorted[297]. An empty window gives 0.
        return sorted[Math.min(sorted.length - 1, (int) (sorted.length * share))] / 1_000_000.0;
    }

    /**
     * CPU time per thread over this summary window, grouped by cleaned thread name.
     */
    private static String threadCpu(double seconds) {
        try {
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            if (!bean.isThreadCpuTimeSupported()) {
                return "cpu time not supported";
            }
            // Turns on per-thread CPU measurement if the JVM has it off.
            if (!bean.isThreadCpuTimeEnabled()) {
                bean.setThreadCpuTimeEnabled(true);
            }
            long[] ids = bean.getAllThreadIds();
            ThreadInfo[] infos = bean.getThreadInfo(ids);
            Map<String, double[]> groups = new java.util.TreeMap<>();
            Map<Long, Long> seen = new HashMap<>();
            for (int i = 0; i < ids.length; i++) {
                if (infos[i] == null) {
                    continue;
                }
                // Threads that ended or report no CPU time (a negative value) are skipped.
                long cpu = bean.getThreadCpuTime(ids[i]);
                if (cpu < 0) {
                    continue;
                }
                seen.put(ids[i], cpu);
                Long before = threadCpu.get(ids[i]);
                // A thread seen for the first time counts 0 used, since there is no earlier
                // reading to subtract. In the first summary, every thread therefore shows 0.
                long used = before == null ? 0 : cpu - before;
                // Strips a trailing number with an optional # or - so pool threads share a group.
                // For example, "Worker-3" and "Worker-12" both become "Worker".
                String group = infos[i].getThreadName().replaceAll("[#-]?\\d+$", "").trim();
                // sum[0] holds the group's CPU nanoseconds and sum[1] its thread count.
                double[] sum = groups.computeIfAbsent(group, key -> new double[2]);
                sum[0] += used;
                sum[1] += 1;
            }
            // The snapshot is replaced by this sampling, so threads that have ended drop out.
            threadCpu.clear();
            threadCpu.putAll(seen);
            java.util.List<Map.Entry<String, double[]>> busiest = new java.util.ArrayList<>(groups.entrySet());
            busiest.sort((a, b) -> Double.compare(b.getValue()[0], a.getValue()[0]));
            StringBuilder text = new StringBuilder();
            // Lists at most ten groups, busiest first, and stops at the first group under 1%.
            // Because the list is sorted, none after it would qualify. For example, 2.5e9 ns over
            // 5 s is 50%, and a group of threads can exceed 100%. A thread count is shown when the
            // group has more than one thread.
            for (int i = 0; i < Math.min(10, busiest.size()); i++) {
                Map.Entry<String, double[]> entry = busiest.get(i);
                double percent = entry.getValue()[0] / 1_000_000_000.0 / seconds * 100.0;
                if (percent < 1.0) {
                    break;
                }
                text.append(String.format(Locale.ROOT, "%s%s %.0f%%%s",
                        i == 0 ? "" : ", ", entry.getKey(), percent,
                        entry.getValue()[1] > 1 ? " (" + (int) entry.getValue()[1] + ")" : ""));
            }
            return text.toString();
        } catch (Throwable e) {
            return "cpu time failed: " + e;
        }
    }

    /** System state at summary time: core frequencies, the hottest temperature and the
     *  current per-core frequency limits, where the system exposes them. */
    private static String systemState() {
        // Reads Linux sysfs files. Any part whose files are absent is left out, and the result may
        // be empty.
        StringBuilder text = new StringBuilder();
        try {
            int cores = Runtime.getRuntime().availableProcessors();
            StringBuilder frequencies = new StringBuilder();
            // Probes at least eight core indexes even when fewer processors are reported.
            // Unreadable files are skipped. Values are kHz, so 2,400,000 prints as 2400 MHz.
            for (int core = 0; core < Math.max(cores, 8); core++) {
                Path file = Path.of("/sys/devices/system/cpu/cpu" + core + "/cpufreq/scaling_cur_freq");
                if (Files.isReadable(file)) {
                    long khz = Long.parseLong(Files.readString(file).trim());
                    frequencies.append(frequencies.isEmpty() ? "" : " ").append(khz / 1000);
                }
            }
            if (!frequencies.isEmpty()) {
                text.append("cpu MHz [").append(frequencies).append(']');
            }
            Path thermal = Path.of("/sys/class/thermal");
            if (Files.isDirectory(thermal)) {
                double hottest = Double.NaN;
                double skin = Double.NaN;
                String hottestType = "";
                try (Stream<Path> zones = Files.list(thermal)) {
                    for (Path zone : zones.filter(path -> path.getFileName().toString().startsWith("thermal_zone")).toList()) {
                        Path temp = zone.resolve("temp");
                        if (!Files.isReadable(temp)) {
                            continue;
                        }
                        // Readings above 1000 are taken as millidegrees. For example, 45000
                        // becomes 45 C.
                        double value = Long.parseLong(Files.readString(temp).trim());
                        if (value > 1000) {
                            value /= 1000;
                        }
                        String zoneType = Files.isReadable(zone.resolve("type"))
                                ? Files.readString(zone.resolve("type")).trim() : "";
                        if (zoneType.contains("skin")) {
                            skin = value;
                        }
                        // The hottest pick ignores zones whose type contains "ibat" and readings
                        // above 150 C. It is labelled with the zone's type, or with the directory
                        // name when the type is unreadable.
                        if (!zoneType.contains("ibat") && !(value > 150)
                                && (Double.isNaN(hottest) || value > hottest)) {
                            hottest = value;
                            Path type = zone.resolve("type");
                            hottestType = Files.isReadable(type) ? Files.readString(type).trim() : zone.getFileName().toString();
                        }
                    }
                }
                if (!Double.isNaN(hottest)) {
                    text.append(String.format(Locale.ROOT, "%shottest sensor %.0f C (%s)",
                            text.isEmpty() ? "" : ", ", hottest, hottestType));
                }
                if (!Double.isNaN(skin)) {
                    text.append(String.format(Locale.ROOT, ", skin %.0f C", skin));
                }
                // Current maximum frequency allowed per core.
                StringBuilder limits = new StringBuilder();
                // This block sits inside the thermal-directory branch, so frequency limits are
                // only reported when /sys/class/thermal exists.
                for (int core = 0; core < Math.max(Runtime.getRuntime().availableProcessors(), 8); core++) {
                    Path file = Path.of("/sys/devices/system/cpu/cpu" + core + "/cpufreq/scaling_max_freq");
                    if (Files.isReadable(file)) {
                        limits.append(limits.isEmpty() ? "" : " ").append(Long.parseLong(Files.readString(file).trim()) / 1000);
                    }
                }
                if (!limits.isEmpty()) {
                    text.append(", cpu limit MHz [").append(limits).append(']');
                }
            }
        } catch (Throwable e) {
            // no extra state information
        }
        // After an exception, whatever was appended before it is still returned.
        return text.toString();
    }

    private static void logDevice() {
        StringBuilder text = new StringBuilder("[FarPlane settings] device: ");
        text.append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"))
                .append(' ').append(System.getProperty("os.arch"));
        text.append(", java ").append(System.getProperty("java.vendor")).append(' ')
                .append(System.getProperty("java.version"));
        text.append(", ").append(Runtime.getRuntime().availableProcessors()).append(" cores, heap max ")
                .append(Runtime.getRuntime().maxMemory() >> 20).append(" MB");
        // Any exception while querying the device records "gpu unknown" instead of stopping the
        // line.
        try {
            DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
            text.append(", gpu ").append(info.name()).append(" / ").append(info.vendorName())
                    .append(", driver ").append(info.driverInfo())
                    .append(", backend ").append(info.backendName());
        } catch (Throwable e) {
            text.append(", gpu unknown");
        }
        text.append(", sodium ").append(FabricLoader.getInstance().isModLoaded("sodium"))
                .append(", mods ").append(FabricLoader.getInstance().getAllMods().size());
        LOGGER.info(text.toString());
    }

    /** Logs all settings on the first call, then every settings value that changed since the last call. */
    public static void checkSettings(ClientConfig config, Minecraft minecraft) {
        // Insertion order is kept, so log lines list the mod's config keys first and then the
        // vanilla options.
        Map<String, String> settings = new LinkedHashMap<>();
        try {
            // The config is serialized to compact JSON and flattened into dotted keys, so nested
            // options compare value by value.
            flatten("", JsonParser.parseString(ConfigFiles.toCompactJson(config)), settings);
            Options options = minecraft.options;
            settings.put("vanilla.renderDistance", String.valueOf(options.renderDistance().get()));
            settings.put("vanilla.simulationDistance", String.valueOf(options.simulationDistance().get()));
            settings.put("vanilla.maxFps", String.valueOf(options.framerateLimit().get()));
            settings.put("vanilla.vsync", String.valueOf(options.enableVsync().get()));
            settings.put("vanilla.graphics", String.valueOf(options.graphicsPreset().get()));
            settings.put("vanilla.clouds", options.cloudStatus().get() + " " + options.cloudRange().get());
            settings.put("vanilla.mipmaps", String.valueOf(options.mipmapLevels().get()));
            settings.put("vanilla.filtering", options.textureFiltering().get() + " "
                    + options.maxAnisotropyBit().get());
            settings.put("vanilla.biomeBlend", String.valueOf(options.biomeBlendRadius().get()));
            settings.put("window", minecraft.getWindow().getWidth() + "x" + minecraft.getWindow().getHeight());
        } catch (Throwable e) {
            // On failure, the entries added so far are kept and an "error" entry records the
            // exception text.
            settings.put("error", e.toString());
        }
        // The new snapshot is stored before comparing, so the next call diffs against this one.
        Map<String, String> before = lastSettings;
        lastSettings = settings;
        if (before == null) {
            StringBuilder text = new StringBuilder("[FarPlane settings] all:");
            settings.forEach((key, value) -> text.append(' ').append(key).append('=').append(value));
            LOGGER.info(text.toString());
            return;
        }
        if (before.equals(settings)) {
            return;
        }
        StringBuilder text = new StringBuilder("[FarPlane settings] changed:");
        // Keys that are new since the last call show their old value as null.
        settings.forEach((key, value) -> {
            String old = before.get(key);
            if (!value.equals(old)) {
                text.append(' ').append(key).append(": ").append(old).append(" -> ").append(value).append(';');
            }
        });
        // Keys present before but missing now are reported as removed.
        before.keySet().stream().filter(key -> !settings.containsKey(key))
                .forEach(key -> text.append(' ').append(key).append(" removed;"));
        LOGGER.info(text.toString());
    }

    /**
     * Nested objects become dotted keys. For example, {"a":{"b":1}} yields a.b=1. Arrays and
     * primitives are stored as their JSON text, so string values keep their quotes.
     */
    private static void flatten(String prefix, com.google.gson.JsonElement element, Map<String, String> out) {
        if (element instanceof JsonObject object) {
            for (Map.Entry<String, com.google.gson.JsonElement> entry : object.entrySet()) {
                flatten(prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey(), entry.getValue(), out);
            }
        } else {
            out.put(prefix, element.toString());
        }
    }
}
