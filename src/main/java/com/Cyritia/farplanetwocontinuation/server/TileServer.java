/*
 * Serves two kinds of terrain tile to players: rough distant tiles and detail tiles built from
 * nearby chunks, generated on two background thread pools and sent back over the network. Requests
 * enter through onRequest and onDetailRequest and are filtered into per-player queues by accept.
 * pump then starts the highest-scoring jobs up to an in-flight limit, and a worker runs produce or
 * produceDetail. complete, posted back with server.execute, sends the payload and pumps again.
 * Rough tiles pass through an in-memory LRU and an optional disk cache, and detail tiles through a
 * time-limited LRU that tick invalidates from dirty chunks. Two command-driven pre-generations,
 * detailed and distant, are advanced on every tick.
 */
package com.Cyritia.farplanetwocontinuation.server;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;
import com.Cyritia.farplanetwocontinuation.WorkThrottle;
import com.Cyritia.farplanetwocontinuation.config.ConfigFiles;
import com.Cyritia.farplanetwocontinuation.config.ServerConfig;
import com.Cyritia.farplanetwocontinuation.net.FarPlanePayloads;
import com.Cyritia.farplanetwocontinuation.tile.DetailData;
import com.Cyritia.farplanetwocontinuation.tile.LoadOrder;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public final class TileServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Lifetime of a complete entry in detailCache; produceDetail regenerates a tile whose entry is
     * at least this old.
     */
    private static final long DETAIL_CACHE_MS = 60_000L;
    /** Incomplete detail tiles expire sooner than complete ones. */
    private static final long INCOMPLETE_DETAIL_CACHE_MS = 5_000L;
    /**
     * Maximum entries in detailCache; the access-ordered map then drops the least recently used
     * entry.
     */
    private static final int DETAIL_CACHE_TILES = 512;
    /**
     * tick drains and applies the dirty-chunk set only on every tenth call.
     */
    private static final int DIRTY_FLUSH_TICKS = 10;
    /**
     * Added to the score of every non-hole rough job, so a hole job wins unless its distance,
     * counted in its own tile sizes, exceeds a million.
     */
    private static final double REFINE_PENALTY = 1_000_000;
    /** Horizontal speed (blocks per tick) above which the movement direction decides the load order. */
    private static final double FAST_MOTION = 0.4;

    private final MinecraftServer server;
    private final ServerConfig config;
    /**
     * Runs rough tile jobs and distant pre-generation; startDistantPregen widens it temporarily
     * and endDistantPregen restores it.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Runs detail tile jobs and the one-area-at-a-time detailed pre-generation.
     */
    private final ThreadPoolExecutor detailExecutor;
    /**
     * Holds every live thread of both pools; a thread adds itself on creation and removes itself
     * when its run ends, and close cancels all of them.
     */
    private final Set<WorkThrottle.Worker> workers = ConcurrentHashMap.newKeySet();
    /**
     * Handed to DetailGenerator only when detailReadSavedChunks is on; tick drops the entry of
     * each dirty chunk.
     */
    private final ChunkSummaryCache chunkSummaries = new ChunkSummaryCache();
    private final VirtualChunkStore virtualChunks;
    /**
     * Null when the disk cache is off in the config; produce then skips disk reads and writes, and
     * distant pre-generation is refused.
     */
    private final @Nullable TileDiskCache diskCache;
    /**
     * Per-player request state keyed by UUID, created lazily on the first request and removed on
     * disconnect or when complete no longer finds the player.
     */
    private final Map<UUID, PlayerState> players = new HashMap<>();
    /**
     * Encoded rough tiles keyed by dimension and packed position, limited to memoryCacheTiles
     * entries by LRU; every access synchronizes on this map.
     */
    private final Map<CacheKey, byte[]> memoryCache;
    /**
     * True while a cache-clear thread runs; a second clear request is ignored, and no generated
     * tile is written to disk meanwhile.
     */
    private final AtomicBoolean clearing = new AtomicBoolean();
    /**
     * Incremented by each cache clear; a generation that reads it before and after can tell
     * whether a clear happened in between and then skips its disk write.
     */
    private final AtomicInteger cacheEpoch = new AtomicInteger();
    /** Moved by each flush of dirty chunks, so a detail tile generated across it is not cached. */
    private final AtomicInteger detailEpoch = new AtomicInteger();
    /**
     * Counts tick calls; the progress bars, the performance summary and the dirty flush run on
     * multiples of it.
     */
    private int ticks;
    /**
     * The running detailed pre-generation, or null; only one may run at a time.
     */
    private @Nullable Pregen pregen;
    /**
     * The running distant pre-generation, or null; while set, each player's detail limit drops to
     * one.
     */
    private @Nullable DistantPregen distantPregen;
    /**
     * The third constructor argument true makes the map keep access order, so removeEldestEntry
     * evicts the least recently used tile.
     */
    private final Map<CacheKey, DetailEntry> detailCache = new LinkedHashMap<>(256, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CacheKey, DetailEntry> eldest) {
            return size() > DETAIL_CACHE_TILES;
        }
    };
    /**
     * Applied to each executor in turn, so close can block for up to twice this long.
     */
    private static final long CLOSE_WAIT_SECONDS = 5L;

    /**
     * Builds both pools before the caches; an outdated disk cache is cleared before the
     * TileDiskCache is opened on the same world path.
     */
    public TileServer(MinecraftServer server, ServerConfig config) {
        this.server = server;
        this.config = config;
        int threads = config.resolvedThreads();
        this.executor = createExecutor("FarPlane tile generator #", threads, Thread.MIN_PRIORITY, workers);
        this.detailExecutor = createExecutor(
                "FarPlane detail reader #", config.resolvedDetailThreads(), Thread.NORM_PRIORITY - 1, workers);
        TileDiskCache.clearIfOutdated(server.getWorldPath(LevelResource.ROOT));
        this.diskCache = config.diskCache
                ? new TileDiskCache(server.getWorldPath(LevelResource.ROOT), server.overworld().getSeed())
                : null;
        this.virtualChunks = new VirtualChunkStore(server.getWorldPath(LevelResource.ROOT), server.overworld().getSeed());
        // Copied into a local that the eviction check of the anonymous map reads.
        int memoryLimit = config.memoryCacheTiles;
        this.memoryCache = new LinkedHashMap<>(256, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<CacheKey, byte[]> eldest) {
                return size() > memoryLimit;
            }
        };
        LOGGER.info("FarPlane tile server started with {} generator and {} detail thread(s)",
                threads, config.resolvedDetailThreads());
        if (ServerPerf.ON) LOGGER.info("[FarPlane settings] server: {}", ConfigFiles.toCompactJson(config));
    }

    /**
     * A fixed-size pool with an unbounded queue, so execute only rejects after shutdown;
     * allowCoreThreadTimeOut lets idle threads exit after 30 seconds and the pool starts new ones
     * when work arrives.
     */
    private static ThreadPoolExecutor createExecutor(String name, int threads, int priority, Set<WorkThrottle.Worker> workers) {
        AtomicInteger counter = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                runnable -> {
                    // The runnable is wrapped so the thread removes itself from workers however
                    // its run ends.
                    WorkThrottle.Worker thread = new WorkThrottle.Worker(() -> {
                        try {
                            runnable.run();
                        } finally {
                            workers.remove(Thread.currentThread());
                        }
                    }, name + counter.incrementAndGet());
                    workers.add(thread);
                    // Daemon threads do not keep the JVM alive if close is never called.
                    thread.setDaemon(true);
                    thread.setPriority(priority);
                    thread.setUncaughtExceptionHandler((t, e) ->
                            LOGGER.error("Uncaught error in {}", t.getName(), e));
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Sends the protocol version and the server limits, but only if the client has registered a
     * receiver for the Hello payload.
     */
    public void sendHello(ServerPlayer player) {
        if (ServerPlayNetworking.canSend(player, FarPlanePayloads.Hello.TYPE)) {
            ServerPlayNetworking.send(player, new FarPlanePayloads.Hello(
                    FarPlaneConstants.PROTOCOL_VERSION,
                    config.enabled,
                    config.maxDistance,
                    config.minLevel,
                    config.detailEnabled,
                    config.detailMaxRadiusChunks));
        }
    }

    /**
     * Only the single-player owner or an admin may clear; anyone else gets a CacheCleared(false)
     * reply and nothing changes.
     */
    public void onClearCache(ServerPlayer player) {
        boolean allowed = server.isSingleplayerOwner(player.nameAndId())
                || player.permissions().hasPermission(Permissions.COMMANDS_ADMIN);
        if (!allowed) {
            ServerPlayNetworking.send(player, new FarPlanePayloads.CacheCleared(false));
            return;
        }
        UUID playerId = player.getUUID();
        Identifier dimension = player.level().dimension().identifier();
        // A request while another clear runs returns without any reply.
        if (!clearing.compareAndSet(false, true)) return;
        // The epoch moves before anything is forgotten, so a generation already under way does not
        // write its tile to the disk cache afterwards.
        cacheEpoch.incrementAndGet();
        forget(dimension);
        // Disk and virtual-chunk clearing run off the server thread; the reply and the reset of
        // clearing are posted back with server.execute in finally, so clearing is reset even if a
        // clear throws.
        Thread cleaner = new Thread(() -> {
            try {
                if (diskCache != null) diskCache.clear(dimension);
                virtualChunks.clear(dimension);
            } finally {
                server.execute(() -> {
                    // Forgetting again drops the tiles workers put into memory while the disk was
                    // being cleared, because produce fills memoryCache whatever clearing says.
                    forget(dimension);
                    clearing.set(false);
                    // Looked up again by UUID because the player may have left while the clear
                    // ran.
                    ServerPlayer target = server.getPlayerList().getPlayer(playerId);
                    if (target != null && ServerPlayNetworking.canSend(target, FarPlanePayloads.CacheCleared.TYPE)) {
                        ServerPlayNetworking.send(target, new FarPlanePayloads.CacheCleared(true));
                    }
                });
            }
        }, "FarPlane cache cleaner");
        cleaner.setDaemon(true);
        cleaner.setPriority(Thread.MIN_PRIORITY);
        cleaner.start();
        LOGGER.info("{} cleared the FarPlane LOD tile cache of {}", player.getName().getString(), dimension);
    }

    /**
     * Drops this dimension's entries from the memory, detail and summary caches and leaves other
     * dimensions' entries alone.
     */
    private void forget(Identifier dimension) {
        synchronized (memoryCache) { memoryCache.keySet().removeIf(key -> key.dimension().equals(dimension)); }
        synchronized (detailCache) { detailCache.keySet().removeIf(key -> key.dimension().equals(dimension)); }
        chunkSummaries.clear(dimension);
    }

    /**
     * Called each server tick: advances both pre-generations, logs a queue summary every 100 ticks
     * when ServerPerf is on, and every DIRTY_FLUSH_TICKS applies the chunks DirtyChunks has
     * collected.
     */
    public void tick() {
        pumpPregen();
        pumpDistantPregen();
        if (ServerPerf.ON && ticks % 100 == 0) {
            int rough = 0, detail = 0;
            for (PlayerState state : players.values()) {
                rough += state.roughQueue.size() + state.roughInFlight;
                detail += state.detailQueue.size() + state.detailInFlight;
            }
            ServerPerf.summary(server.getAverageTickTimeNanos() / 1_000_000.0, rough, detail);
        }
        if (++ticks % DIRTY_FLUSH_TICKS != 0) return;
        Map<ResourceKey<Level>, long[]> dirty = DirtyChunks.drain();
        if (dirty.isEmpty()) return;
        for (var entry : dirty.entrySet()) {
            Identifier dimension = entry.getKey().identifier();
            long[] chunks = entry.getValue();
            // The epoch increment and the removals share the detailCache lock, so a produceDetail
            // that started before this flush finds a changed epoch when it tries to store its
            // tile.
            synchronized (detailCache) {
                detailEpoch.incrementAndGet();
                for (long chunk : chunks) {
                    int chunkX = ChunkPos.getX(chunk), chunkZ = ChunkPos.getZ(chunk);
                    // Removes the tile containing the chunk at every detail level; with a tile
                    // size of 64 blocks, chunk (5, -3) starts at block (80, -48) and maps to tile
                    // (1, -1).
                    for (int level = FarPlaneConstants.DETAIL_MIN_LEVEL; level <= FarPlaneConstants.DETAIL_MAX_LEVEL; level++) {
                        long size = FarPlaneConstants.tileSize(level);
                        TilePos tile = new TilePos(level,
                                (int) Math.floorDiv(chunkX * 16L, size), (int) Math.floorDiv(chunkZ * 16L, size));
                        detailCache.remove(new CacheKey(dimension, tile.pack()));
                    }
                }
            }
            // Saved-chunk summaries of changed chunks are dropped and the chunks are reported to
            // RegionFiles.markReal.
            for (long chunk : chunks) {
                chunkSummaries.remove(dimension, chunk);
                RegionFiles.markReal(entry.getKey(), ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
            }
            // Only players in the same dimension with a chunk centre within detailMaxRadiusChunks
            // * 16 + 64 blocks are told; with 8 chunks that is 192 blocks.
            double radius = config.detailMaxRadiusChunks * 16.0 + 64.0;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.level().dimension() == entry.getKey()
                        && ServerPlayNetworking.canSend(player, FarPlanePayloads.DetailDirty.TYPE)) {
                    long[] near = Arrays.stream(chunks).filter(chunk -> {
                        double dx = ChunkPos.getX(chunk) * 16.0 + 8.0 - player.getX();
                        double dz = ChunkPos.getZ(chunk) * 16.0 + 8.0 - player.getZ();
                        return dx * dx + dz * dz <= radius * radius;
                    }).toArray();
                    // Splits the list into payloads of at most MAX_DIRTY_CHUNKS; with a limit of
                    // 100, 250 chunks go out as 100, 100 and 50.
                    for (int start = 0; start < near.length; start += FarPlanePayloads.MAX_DIRTY_CHUNKS) {
                        long[] part = Arrays.copyOfRange(near, start,
                                Math.min(near.length, start + FarPlanePayloads.MAX_DIRTY_CHUNKS));
                        ServerPlayNetworking.send(player, new FarPlanePayloads.DetailDirty(dimension, part));
                    }
                }
            }
        }
    }

    /**
     * Starts generating detailed tiles for the chunk area around a spot, nearest
     * first, one area at a time.
     */
    boolean startPregen(CommandSourceStack source, ServerLevel level, int centerX, int centerZ, int radius) {
        // Refused unless detail and unexplored generation are enabled and the dimension supports
        // virtual chunks.
        if (!config.detailEnabled || !config.detailGenerateUnexplored || !virtualChunks.supports(level)) {
            source.sendFailure(FarPlaneCommand.message("disabled",
                    "Detailed terrain for unexplored places is turned off in the server config or not possible in this dimension"));
            return false;
        }
        if (pregen != null) {
            source.sendFailure(FarPlaneCommand.message("busy",
                    "Detailed terrain is already being generated (%s%%). Stop it first with /farplane pregen detail stop", pregen.percent()));
            return false;
        }
        // Width of a level-3 tile in chunks; the area grid and radius are in chunk units, and
        // distanceTo works on block coordinates.
        int size = FarPlaneConstants.tileSize(3) / 16;
        List<TilePos> tiles = new ArrayList<>();
        int minTileX = Math.floorDiv(centerX - radius, size);
        int maxTileX = Math.floorDiv(centerX + radius, size);
        int minTileZ = Math.floorDiv(centerZ - radius, size);
        int maxTileZ = Math.floorDiv(centerZ + radius, size);
        // Block centre of the centre chunk; an area is kept only if its distance from there is
        // within radius chunks converted to blocks.
        double centerBlockX = centerX * 16.0 + 8.0, centerBlockZ = centerZ * 16.0 + 8.0;
        for (int z = minTileZ; z <= maxTileZ; z++) {
            for (int x = minTileX; x <= maxTileX; x++) {
                TilePos tile = new TilePos(3, x, z);
                if (tile.isInsideWorld() && tile.distanceTo(centerBlockX, centerBlockZ) <= radius * 16.0) tiles.add(tile);
            }
        }
        // Nearest areas come first, and pumpPregen takes them in this order.
        tiles.sort(Comparator.comparingDouble(tile -> tile.distanceTo(centerBlockX, centerBlockZ)));
        // Areas that already hold generated ground are timed separately from new ones for the estimate.
        boolean[] ready = new boolean[tiles.size()];
        int half = size / 2;
        for (int i = 0; i < tiles.size(); i++) {
            TilePos tile = tiles.get(i);
            // Counted as ready when virtual chunks are stored for the area or a region file may
            // hold the chunk at the area's middle.
            ready[i] = virtualChunks.hasStored(level, tile.x(), tile.z())
                    || RegionFiles.mayContain(level, tile.x() * size + half, tile.z() * size + half);
        }
        // The start time seeds both the per-area timer and the report timer of the Pregen.
        pregen = new Pregen(source, level, tiles, ready, Util.getMillis());
        pregen.showProgressBar(server);
        source.sendSuccess(() -> FarPlaneCommand.message("started",
                "Generating detailed terrain within %s chunks around chunk %s %s: %s areas", radius, centerX, centerZ, tiles.size()), true);
        return true;
    }

    /** Stops detailed generation. */
    void stopPregen(CommandSourceStack source) {
        // Clearing the field is enough: an area already running still finishes, but its callback
        // sees that pregen changed and does not report.
        Pregen running = pregen;
        if (running == null) {
            source.sendFailure(FarPlaneCommand.message("none", "No detailed terrain is being generated"));
            return;
        }
        pregen = null;
        source.sendSuccess(() -> FarPlaneCommand.message("stopped", "Detailed terrain generation stopped at %s%%", running.percent()), true);
    }

    /** Reports whether detailed generation is running. */
    void pregenStatus(CommandSourceStack source) {
        Pregen running = pregen;
        if (running == null) {
            source.sendSuccess(() -> FarPlaneCommand.message("none", "No detailed terrain is being generated"), false);
            return;
        }
        source.sendSuccess(() -> running.progressMessage(), false);
    }

    /**
     * Runs every tick and starts at most one area, only after the previous one has reported back.
     */
    private void pumpPregen() {
        Pregen running = pregen;
        if (running == null) return;
        if (ticks % 20 == 0) running.showProgressBar(server);
        if (running.busy) return; // one area at a time
        // Finished only when the last area has completed, because busy was checked first.
        if (running.next >= running.tiles.size()) {
            pregen = null;
            running.showProgressBar(server);
            long seconds = (Util.getMillis() - running.started) / 1000L;
            running.tell(FarPlaneCommand.message("done", "Detailed terrain generated: %s areas in %s min %s s",
                    running.tiles.size(), seconds / 60L, seconds % 60L));
            return;
        }
        TilePos tile = running.tiles.get(running.next++);
        // Chunks in memory are collected here, before the work leaves the server thread.
        Long2ObjectMap<LevelChunk> loaded = loadedChunks(running.level, tile);
        running.busy = true;
        try {
            // On the worker, a failed area is logged and still counted as done, so one bad area
            // does not stall the run.
            detailExecutor.execute(() -> {
                try {
                    produceDetail(running.level, tile, loaded, virtualChunks);
                } catch (WorkThrottle.Cancelled ignored) {
                    return;
                } catch (Exception e) {
                    LOGGER.warn("Failed to pre-generate detailed tile {}", tile, e);
                }
                // busy and the timing averages change only on the server thread, through this
                // posted task.
                server.execute(() -> {
                    running.busy = false;
                    running.finishedOne();
                    if (pregen == running && running.shouldReport()) running.tell(running.progressMessage());
                });
            });
        } catch (RejectedExecutionException ignored) {
            // Rejection means the executor is shut down, so the run is dropped.
            pregen = null;
        }
    }

    /**
     * Starts pre-generating distant tiles from level 19 down, nearest first within
     * each level. Every tile is written to the disk cache and not sent.
     */
    boolean startDistantPregen(CommandSourceStack source, ServerLevel level, double centerX, double centerZ, int radius) {
        // Needs the disk cache, because each tile is only written there and not sent.
        if (diskCache == null || !TileGenerator.supports(level)) {
            source.sendFailure(FarPlaneCommand.message("distant_disabled",
                    "Distant terrain can only be generated ahead of time with the tile cache on disk turned on, in dimensions it is drawn in"));
            return false;
        }
        if (distantPregen != null) {
            source.sendFailure(FarPlaneCommand.message("distant_busy",
                    "Distant terrain is already being generated (%s%%). Stop it first with /farplane pregen distant stop",
                    distantPregen.percent()));
            return false;
        }
        // Each level reaches at most TILES_PER_REACH of its own tiles from the center.
        List<TilePos> tiles = new ArrayList<>();
        // Levels run from MAX_LEVEL down to the larger of the configured minimum and MIN_LEVEL,
        // coarsest first.
        int minLevel = Math.max(config.minLevel, DistantPregen.MIN_LEVEL);
        for (int tileLevel = FarPlaneConstants.MAX_LEVEL; tileLevel >= minLevel; tileLevel--) {
            long size = FarPlaneConstants.tileSize(tileLevel);
            // With a tile size of 512 and a radius of 100000 blocks, the reach is min(100000, 12 *
            // 512) = 6144 blocks.
            double reach = Math.min(radius, (double) DistantPregen.TILES_PER_REACH * size);
            // floorDiv on the floored block bounds gives the correct tile index for negative
            // coordinates.
            int minX = (int) Math.floorDiv((long) Math.floor(centerX - reach), size);
            int maxX = (int) Math.floorDiv((long) Math.floor(centerX + reach), size);
            int minZ = (int) Math.floorDiv((long) Math.floor(centerZ - reach), size);
            int maxZ = (int) Math.floorDiv((long) Math.floor(centerZ + reach), size);
            List<TilePos> ring = new ArrayList<>();
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    TilePos tile = new TilePos(tileLevel, x, z);
                    if (tile.isInsideWorld() && tile.distanceTo(centerX, centerZ) <= reach) ring.add(tile);
                }
            }
            // Sorting per level keeps the coarse-to-fine order across levels and nearest-first
            // within each level.
            ring.sort(Comparator.comparingDouble(tile -> tile.distanceTo(centerX, centerZ)));
            tiles.addAll(ring);
        }
        // Use all but one core while pre-generating, at least the configured thread count.
        int threads = Math.max(config.resolvedThreads(), Runtime.getRuntime().availableProcessors() - 1);
        // Raise the maximum first: a core size above the maximum is rejected.
        executor.setMaximumPoolSize(Math.max(threads, executor.getMaximumPoolSize()));
        executor.setCorePoolSize(threads);
        // threads is also the cap on distant tiles in flight at once.
        distantPregen = new DistantPregen(source, level, tiles, threads, Util.getMillis());
        distantPregen.showProgressBar(server);
        source.sendSuccess(() -> FarPlaneCommand.message("distant_started",
                "Generating distant terrain within %s blocks: %s tiles", radius, tiles.size()), true);
        return true;
    }

    /** Stops distant generation. */
    void stopDistantPregen(CommandSourceStack source) {
        // The done count is read from the captured object after the field is cleared.
        DistantPregen running = distantPregen;
        if (running == null) {
            source.sendFailure(FarPlaneCommand.message("distant_none", "No distant terrain is being generated"));
            return;
        }
        endDistantPregen();
        source.sendSuccess(() -> FarPlaneCommand.message("distant_stopped",
                "Distant terrain generation stopped: %s of %s tiles done",
                running.done.get(), running.tiles.size()), true);
    }

    /** Reports whether distant generation is running. */
    void distantPregenStatus(CommandSourceStack source) {
        DistantPregen running = distantPregen;
        if (running == null) {
            source.sendSuccess(() -> FarPlaneCommand.message("distant_none", "No distant terrain is being generated"), false);
            return;
        }
        source.sendSuccess(running::progressMessage, false);
    }

    /**
     * Core is set before maximum: lowering the maximum below the current core size would throw.
     */
    private void endDistantPregen() {
        distantPregen = null;
        int threads = config.resolvedThreads();
        executor.setCorePoolSize(threads);
        executor.setMaximumPoolSize(threads);
    }

    /**
     * Called every tick; refills the executor up to running.threads tasks.
     */
    private void pumpDistantPregen() {
        DistantPregen running = distantPregen;
        if (running == null) return;
        if (ticks % 20 == 0) running.showProgressBar(server);
        if (running.shouldReport()) running.tell(running.progressMessage());
        TileDiskCache cache = diskCache;
        Identifier dimension = running.level.dimension().identifier();
        // Because new tiles are submitted only while the queue is empty, rough jobs queued by
        // players wait behind at most the tasks already taken by threads.
        while (cache != null && running.next < running.tiles.size()
                && running.inFlight.get() < running.threads
                // Submit only while nothing else waits in the executor's queue.
                && executor.getQueue().isEmpty()) {
            TilePos tile = running.tiles.get(running.next++);
            running.inFlight.incrementAndGet();
            try {
                executor.execute(() -> {
                    try {
                        // Already cached: nothing to generate.
                        if (!cache.has(dimension, tile)) {
                            // The epoch is read before generating so a clear during generation
                            // prevents the write.
                            int epoch = cacheEpoch.get();
                            byte[] encoded = TileGenerator.generate(running.level, tile).encode();
                            // Not written back if the cache was cleared meanwhile.
                            if (!clearing.get() && cacheEpoch.get() == epoch) cache.write(dimension, tile, encoded);
                        }
                    } catch (WorkThrottle.Cancelled ignored) {
                    } catch (Exception e) {
                        LOGGER.warn("Failed to pre-generate distant tile {}", tile, e);
                    } finally {
                        // done and inFlight move in finally, so a failed or cancelled tile still
                        // counts and the run can finish.
                        running.done.incrementAndGet();
                        running.inFlight.decrementAndGet();
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // The executor is shut down: stop and restore the pool size.
                running.inFlight.decrementAndGet();
                endDistantPregen();
                return;
            }
        }
        // Ends only when every tile was submitted and none is still running; the pool size is
        // restored before the final message.
        if (running.next >= running.tiles.size() && running.inFlight.get() == 0) {
            endDistantPregen();
            running.showProgressBar(server);
            long seconds = (Util.getMillis() - running.started) / 1000L;
            running.source.sendSuccess(() -> FarPlaneCommand.message("distant_done",
                    "Distant terrain generated: %s tiles in %s min %s s",
                    running.tiles.size(), seconds / 60L, seconds % 60L), true);
        }
    }

    /** State of a running distant pre-generation. */
    private static final class DistantPregen {
        /**
         * Lowest tile level the distant pre-generation produces.
         */
        static final int MIN_LEVEL = 2;
        /** Reach of each level, in tiles of that level. */
        static final int TILES_PER_REACH = 12;

        final CommandSourceStack source;
        final ServerLevel level;
        final List<TilePos> tiles;
        /**
         * Pool size used for this run and the most tiles it keeps in flight.
         */
        final int threads;
        final long started;
        /**
         * Changed by worker threads, hence atomic; next and the report fields are touched only by
         * the tick loop.
         */
        final AtomicInteger inFlight = new AtomicInteger();
        final AtomicInteger done = new AtomicInteger();
        /**
         * UUID of the player who issued the command, or null when it came from elsewhere; only
         * that player gets the progress bar.
         */
        private final @Nullable UUID player;
        int next;
        private int lastReportedTenth;
        private long lastReport;
        /**
         * Smoothed estimate in seconds; below zero until the first estimate.
         */
        private double shownSeconds = -1;
        private long shownAt;

        private static final long REPORT_MS = 30_000L;
        /** Below this share no time left is estimated. */
        private static final int ESTIMATE_FROM_PERCENT = 3;

        DistantPregen(CommandSourceStack source, ServerLevel level, List<TilePos> tiles, int threads, long started) {
            this.source = source;
            this.level = level;
            this.tiles = tiles;
            this.threads = threads;
            this.started = started;
            this.lastReport = started;
            ServerPlayer player = source.getPlayer();
            this.player = player == null ? null : player.getUUID();
        }

        /**
         * Integer percentage; an empty tile list counts as 100 so the progress display never
         * divides by zero.
         */
        int percent() {
            return tiles.isEmpty() ? 100 : done.get() * 100 / tiles.size();
        }

        /**
         * Remaining seconds, smoothed so the shown number moves toward the estimate
         * gradually. {@code -1} while too early to guess.
         */
        private long secondsLeft() {
            // The estimate is elapsed time per done tile times tiles left: 120 s for 40 of 1000
            // tiles gives 120 / 40 * 960 = 2880 s.
            int done = this.done.get();
            if (done >= tiles.size()) return 0;
            if (percent() < ESTIMATE_FROM_PERCENT) return -1;
            long now = Util.getMillis();
            double estimate = (now - started) / 1000.0 / done * (tiles.size() - done);
            if (shownSeconds < 0) {
                shownSeconds = estimate;
            } else {
                // The real time since the last call is counted down first; then the number moves
                // 15% of the gap toward a lower estimate but only 2% toward a higher one.
                shownSeconds = Math.max(0, shownSeconds - (now - shownAt) / 1000.0);
                double follow = estimate < shownSeconds ? 0.15 : 0.02;
                shownSeconds += (estimate - shownSeconds) * follow;
            }
            shownAt = now;
            return Math.round(shownSeconds);
        }

        /** Current situation in the action bar, re-sent by the tick loop. */
        void showProgressBar(MinecraftServer server) {
            // The estimate is advanced before the player check, so smoothing continues while the
            // issuer is offline.
            long left = secondsLeft();
            ServerPlayer target = player == null ? null : server.getPlayerList().getPlayer(player);
            if (target == null) return;
            if (left < 0) {
                // Word + advancing dots instead of a frozen number, as for detailed generation.
                String dots = ".".repeat((int) (Util.getMillis() / 1000 % 3) + 1);
                target.sendOverlayMessage(FarPlaneCommand.message("distant_bar_estimating",
                        "Distant terrain: %s%% (%s of %s), estimating the time left%s",
                        percent(), done.get(), tiles.size(), dots));
                return;
            }
            // Minutes and zero-padded seconds, so 125 s shows as 2:05.
            String time = String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60);
            target.sendOverlayMessage(FarPlaneCommand.message("distant_bar",
                    "Distant terrain: %s%% (%s of %s), %s minutes left", percent(), done.get(), tiles.size(), time));
        }

        /** Reports on each new tenth of the tiles, or at least every 30 seconds. */
        boolean shouldReport() {
            // Reports when the percentage crosses into a new tenth, 23% being tenth 2, or when
            // more than REPORT_MS has passed since the last report.
            int tenth = percent() / 10;
            long now = Util.getMillis();
            if (tenth <= lastReportedTenth && now - lastReport <= REPORT_MS) return false;
            lastReportedTenth = tenth;
            lastReport = now;
            // When everything is done the completion message reports instead.
            return done.get() < tiles.size();
        }

        Component progressMessage() {
            long left = secondsLeft();
            if (left < 0) {
                return FarPlaneCommand.message("distant_progress_estimating",
                        "Distant terrain: %s%% (%s of %s tiles), estimating the time left", percent(), done.get(), tiles.size());
            }
            return FarPlaneCommand.message("distant_progress",
                    "Distant terrain: %s%% (%s of %s tiles), about %s min %s s left",
                    percent(), done.get(), tiles.size(), left / 60, left % 60);
        }

        /**
         * Any RuntimeException from sending is logged at debug level and not rethrown, so a
         * progress message cannot stop the tick loop.
         */
        void tell(Component message) {
            try {
                source.sendSuccess(() -> message, false);
            } catch (RuntimeException e) {
                LOGGER.debug("Could not report pre-generation progress", e);
            }
        }
    }

    public void onDisconnect(UUID player) {
        players.remove(player);
    }

    public void onRequest(ServerPlayer player, int[] requests) {
        accept(player, requests, false);
    }

    /**
     * Generate and urgency are stored per player before the tiles are queued; they keep applying
     * to later pumps until the next detail request.
     */
    public void onDetailRequest(ServerPlayer player, int[] requests, boolean generate, float urgency) {
        PlayerState state = players.computeIfAbsent(player.getUUID(), ignored -> new PlayerState());
        state.generateVirtual = generate;
        state.urgency = urgency;
        accept(player, requests, true);
    }

    /**
     * Requests are triples of level, x and z; nothing is queued while tiles are disabled, an
     * executor is shut down or the dimension is not supported.
     */
    private void accept(ServerPlayer player, int[] requests, boolean detail) {
        if (!config.enabled || (detail && !config.detailEnabled)
                || executor.isShutdown() || detailExecutor.isShutdown()) return;
        ServerLevel level = player.level();
        if (!TileGenerator.supports(level)) return;
        PlayerState state = players.computeIfAbsent(player.getUUID(), ignored -> new PlayerState());
        // After a dimension change, the queued jobs and the dedup set are dropped; jobs already in
        // flight still finish and are counted down in complete.
        if (state.dimension != level.dimension()) {
            state.dimension = level.dimension();
            state.roughQueue.clear();
            state.detailQueue.clear();
            state.queued.clear();
        }
        int minLevel = detail ? FarPlaneConstants.DETAIL_MIN_LEVEL : config.minLevel;
        int maxLevel = detail ? FarPlaneConstants.DETAIL_MAX_LEVEL : FarPlaneConstants.MAX_LEVEL;
        double detailRadius = config.detailMaxRadiusChunks * 16.0;
        // A maximum distance at the world border means unlimited.
        boolean wholeWorld = config.maxDistance >= 30_000_000;
        // Reading stops once the queue reaches maxQueuedRequestsPerPlayer, and the rest of the
        // array is ignored; a trailing incomplete triple is skipped.
        for (int i = 0; i + 2 < requests.length
                && state.queue(detail).size() < config.maxQueuedRequestsPerPlayer; i += 3) {
            // Bit 0x40 of the level marks a hole.
            boolean hole = (requests[i] & 0x40) != 0;
            // A level word of 0x45 means level 5 with the hole flag set.
            int tileLevel = requests[i] & ~0x40;
            if (tileLevel < minLevel || tileLevel > maxLevel) continue;
            TilePos pos = new TilePos(tileLevel, requests[i + 1], requests[i + 2]);
            if (!pos.isInsideWorld()) continue;
            double distance = pos.distanceTo(player.getX(), player.getZ());
            // Detail tiles are limited by the detail radius; rough tiles by maxDistance, unless it
            // is at the world border.
            if (detail ? distance > detailRadius : !wholeWorld && distance > config.maxDistance) continue;
            // Only rough tiles are treated as holes.
            Job job = new Job(pos, detail, hole && !detail);
            // The queued set keeps one job per key, so a repeated request does not queue a second
            // copy.
            if (state.queued.add(job.key())) state.queue(detail).add(job);
        }
        pump(player, state);
    }

    /**
     * Runs the rough pump and then the detail pump for one player, each under its own limit.
     */
    private void pump(ServerPlayer player, PlayerState state) {
        boolean detailBusy = false;
        // Detail work counts as busy when any player has queued or running detail jobs.
        for (PlayerState other : players.values()) {
            detailBusy |= !other.detailQueue.isEmpty() || other.detailInFlight > 0;
        }
        // While any detail work is pending, rough refinement is slowed down.
        pump(player, state, false, config.maxInFlightPerPlayer, detailBusy);
        int calm = config.resolvedCalmDetailThreads();
        int all = config.resolvedDetailThreads();
        // The detail limit grows from the calm count toward all detail threads with the
        // player's urgency; distant pre-generation leaves a single slot.
        int detailLimit = distantPregen != null
                ? 1
                : calm + Math.round((all - calm) * state.urgency);
        pump(player, state, true, detailLimit, false);
    }

    /**
     * Starts jobs until limit is in flight or nothing startable is left; each started job is
     * counted down again in complete.
     */
    private void pump(ServerPlayer player, PlayerState state, boolean detail, int limit, boolean refineSlowly) {
        UUID playerId = player.getUUID();
        List<Job> queue = state.queue(detail);
        double detailRadius = config.detailMaxRadiusChunks * 16.0 + 64.0;
        while (state.inFlight(detail) < limit && !queue.isEmpty()) {
                Identifier dimensionId = state.dimension == null ? null : state.dimension.identifier();
                int best = mostImportant(queue, player, detail, detail && dimensionId != null
                        // Skip detail tiles whose virtual chunks are busy.
                        ? pos -> virtualChunks.busy(dimensionId, pos)
                        : pos -> false);
                if (best < 0) return; // nothing startable
                // When refining slowly, a non-hole tile starts only while nothing else is in flight.
                if (refineSlowly && !queue.get(best).hole() && state.inFlight(detail) > 0) return;
                Job job = queue.get(best);
                // Swap-remove: the last job fills the gap, which is fine since mostImportant scans
                // the whole list.
                queue.set(best, queue.get(queue.size() - 1));
                queue.remove(queue.size() - 1);
                state.queued.remove(job.key());
                // A job the player has moved too far from is dropped without starting, and the
                // loop tries the next one.
                if (detail && job.pos().distanceTo(player.getX(), player.getZ()) > detailRadius) continue;
                ResourceKey<Level> dimension = state.dimension;
                ServerLevel level = dimension == null ? null : server.getLevel(dimension);
                if (level == null) continue;
                // Loaded chunks are collected here on the calling thread; the worker only reads
                // the map.
                Long2ObjectMap<LevelChunk> loaded = job.detail() ? loadedChunks(level, job.pos()) : null;
                // Virtual chunks are passed only when both the player's request and the config
                // allow unexplored generation.
                VirtualChunkStore virtual = job.detail()
                        && state.generateVirtual && config.detailGenerateUnexplored ? virtualChunks : null;
                // The slot is taken before execute and given back if the executor rejects the job.
                state.changeInFlight(detail, 1);
                try {
                    (job.detail() ? detailExecutor : executor).execute(() -> {
                        byte[] result = null;
                        try {
                            long start = ServerPerf.ON ? System.nanoTime() : 0;
                            result = job.detail()
                                    ? produceDetail(level, job.pos(), loaded, virtual)
                                    : produce(level, job.pos());
                            if (ServerPerf.ON) (job.detail() ? ServerPerf.DETAIL : ServerPerf.ROUGH)
                                    .add(System.nanoTime() - start);
                        } catch (WorkThrottle.Cancelled ignored) {
                            return;
                        } catch (Exception e) {
                            LOGGER.warn("Failed to generate tile {} in {}", job.pos(), dimension.identifier(), e);
                        }
                        byte[] finalResult = result;
                        server.execute(() -> complete(playerId, dimension, job, finalResult));
                    });
                } catch (RejectedExecutionException ignored) {
                    state.changeInFlight(detail, -1);
                    return;
                }
        }
    }

    /** Index of the job to start next, or -1 if all are blocked. */
    private static int mostImportant(List<Job> queue, ServerPlayer player, boolean detail, Predicate<TilePos> blocked) {
        // Scores every unblocked job and returns the lowest-scoring one; lower means more
        // important.
        double x = player.getX(), z = player.getZ();
        Vec3 motion = player.getDeltaMovement();
        // Moving faster than FAST_MOTION: the movement direction decides; otherwise the look direction.
        Vec3 look = motion.x * motion.x + motion.z * motion.z > FAST_MOTION * FAST_MOTION
                ? motion : player.getLookAngle();
        // The direction is reduced to a horizontal unit vector; below 0.05 horizontal length, as
        // when looking straight up or down, no direction is used.
        double horizontal = Math.sqrt(look.x * look.x + look.z * look.z);
        double lookX = horizontal > 0.05 ? look.x / horizontal : 0;
        double lookZ = horizontal > 0.05 ? look.z / horizontal : 0;
        int best = -1;
        double bestScore = Double.MAX_VALUE;
        for (int i = 0; i < queue.size(); i++) {
            Job job = queue.get(i);
            TilePos pos = job.pos();
            if (!blocked.test(pos)) {
                // Rough score: a hole 2048 blocks away in 512-block tiles scores 4, while a
                // non-hole at the same spot scores 1,000,004.
                double score = detail
                        ? LoadOrder.score(pos, x, z, lookX, lookZ)
                        : pos.distanceTo(x, z) / pos.size() + (job.hole() ? 0 : REFINE_PENALTY);
                if (score < bestScore) {
                    bestScore = score;
                    best = i;
                }
            }
        }
        return best;
    }

    /**
     * Returns a full chunk if the chunk source has one; otherwise the chunk holder's latest chunk,
     * unwrapped if it is an ImposterProtoChunk; otherwise null.
     */
    private static @Nullable LevelChunk inMemory(ServerLevel level, int chunkX, int chunkZ, long key) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (chunk != null) return chunk;
        ChunkHolder holder = level.getChunkSource().chunkMap.getUpdatingChunkIfPresent(key);
        ChunkAccess latest = holder == null ? null : holder.getLatestChunk();
        if (latest instanceof LevelChunk levelChunk) return levelChunk;
        return latest instanceof ImposterProtoChunk imposter ? imposter.getWrapped() : null;
    }

    /**
     * Collects the in-memory chunks covering a tile, keyed by packed chunk position; chunks not in
     * memory are simply absent.
     */
    private Long2ObjectMap<LevelChunk> loadedChunks(ServerLevel level, TilePos pos) {
        Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
        int minChunkX = (int) Math.floorDiv(pos.minX(), 16L);
        int minChunkZ = (int) Math.floorDiv(pos.minZ(), 16L);
        // A 64-block tile covers 4 x 4 chunks; a tile narrower than a chunk still reads the one
        // chunk it lies in.
        int count = Math.max(1, pos.size() / 16);
        for (int dz = 0; dz < count; dz++) {
            for (int dx = 0; dx < count; dx++) {
                long key = ChunkPos.pack(minChunkX + dx, minChunkZ + dz);
                LevelChunk chunk = inMemory(level, minChunkX + dx, minChunkZ + dz, key);
                if (chunk != null) chunks.put(key, chunk);
            }
        }
        return chunks;
    }

    /**
     * Returns a cached encoding while it is younger than the limit for its completeness, 60 s if
     * complete and 5 s if not; otherwise it regenerates.
     */
    private byte[] produceDetail(ServerLevel level, TilePos pos,
                                 Long2ObjectMap<LevelChunk> loaded, @Nullable VirtualChunkStore virtual) {
        CacheKey key = new CacheKey(level.dimension().identifier(), pos.pack());
        long now = Util.getMillis();
        synchronized (detailCache) {
            DetailEntry cached = detailCache.get(key);
            if (cached != null && now - cached.created() < (cached.complete() ? DETAIL_CACHE_MS : INCOMPLETE_DETAIL_CACHE_MS)) {
                return cached.data();
            }
        }

        // Generation runs outside the lock. Two workers may build the same tile, and the later put
        // wins. A tile whose chunks may have changed meanwhile is returned but not cached.
        int epoch = detailEpoch.get();
        // Saved-chunk summaries are used only when the config allows reading saved chunks; virtual
        // may be null, which happens when unexplored generation is off for this job.
        DetailData data = DetailGenerator.generate(level, pos, loaded,
                config.detailReadSavedChunks ? chunkSummaries : null, virtual);
        // The encoding is returned even when the epoch changed and it is not cached.
        byte[] encoded = data.encode();
        synchronized (detailCache) {
            if (detailEpoch.get() == epoch) detailCache.put(key, new DetailEntry(encoded, now, data.isComplete()));
        }
        return encoded;
    }

    /**
     * Looks in memory, then on disk, then generates; none of these holds the memoryCache lock
     * during reads or generation.
     */
    private byte[] produce(ServerLevel level, TilePos pos) {
        Identifier dimension = level.dimension().identifier();
        CacheKey key = new CacheKey(dimension, pos.pack());
        synchronized (memoryCache) {
            byte[] cached = memoryCache.get(key);
            if (cached != null) return cached;
        }
        byte[] encoded = null;
        if (diskCache != null) {
            encoded = diskCache.read(dimension, pos);
        }
        if (encoded == null) {
            // Remember the epoch so a cache clear during generation is not written over.
            int epoch = cacheEpoch.get();
            encoded = TileGenerator.generate(level, pos).encode();
            // The disk write is skipped while a clear runs or after one happened during
            // generation.
            if (diskCache != null && !clearing.get() && cacheEpoch.get() == epoch) {
                diskCache.write(dimension, pos, encoded);
            }
        }
        // Every result, including one read from disk, goes into memory, so the next request for it
        // skips the disk.
        synchronized (memoryCache) {
            memoryCache.put(key, encoded);
        }
        return encoded;
    }

    /**
     * Runs on the server thread. A missing state means the player disconnected, and the result is
     * dropped.
     */
    private void complete(UUID playerId, ResourceKey<Level> dimension, Job job, byte @Nullable [] data) {
        PlayerState state = players.get(playerId);
        if (state == null) return;
        // Given back before the player check so the count stays right even if the player is gone.
        state.changeInFlight(job.detail(), -1);
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            players.remove(playerId);
            return;
        }

        TilePos pos = job.pos();
        // Sends nothing if generation failed or the player has changed dimension since the
        // request.
        if (data != null && player.level().dimension() == dimension) {
            if (job.detail()) {
                if (ServerPlayNetworking.canSend(player, FarPlanePayloads.DetailDataPayload.TYPE)) {
                    ServerPlayNetworking.send(player, new FarPlanePayloads.DetailDataPayload(
                            dimension.identifier(), pos.level(), pos.x(), pos.z(), data));
                }
            } else if (ServerPlayNetworking.canSend(player, FarPlanePayloads.TileDataPayload.TYPE)) {
                ServerPlayNetworking.send(player, new FarPlanePayloads.TileDataPayload(
                        dimension.identifier(), pos.level(), pos.x(), pos.z(), data));
            }
        }

        // Refills the freed slot from the player's queues.
        pump(player, state);
    }

    /**
     * Order matters: the distant run is dropped so tick stops submitting, workers are cancelled,
     * queued tasks are discarded, and only then are the pools shut down and awaited.
     */
    public void close() {
        distantPregen = null;
        workers.forEach(WorkThrottle.Worker::cancel);
        executor.getQueue().clear();
        detailExecutor.getQueue().clear();
        executor.shutdown();
        detailExecutor.shutdown();
        try {
            if (!executor.awaitTermination(CLOSE_WAIT_SECONDS, TimeUnit.SECONDS)
                    || !detailExecutor.awaitTermination(CLOSE_WAIT_SECONDS, TimeUnit.SECONDS)) {
                LOGGER.warn("FarPlane background work did not stop in time");
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag and goes on to clear the state.
            Thread.currentThread().interrupt();
        }
        // State and caches are cleared even when the workers did not stop in time.
        this.players.clear();
        this.chunkSummaries.clear();
        this.virtualChunks.clear();
        synchronized (memoryCache) {
            memoryCache.clear();
        }
        synchronized (detailCache) {
            detailCache.clear();
        }
    }

    /**
     * Progress of a detailed pre-generation. Areas that were already generated and
     * new ones are timed separately, so the estimate follows the mix still ahead.
     */
    private static final class Pregen {
        /** Weight of the newest time in the running averages. */
        private static final double AVERAGE_WEIGHT = 0.2;
        /** Assumed ratio of new to ready area time while only one kind was measured. */
        private static final double NEW_PER_READY = 15.0;
        /** Below this share no time left is shown. */
        private static final int ESTIMATE_FROM_PERCENT = 15;

        /**
         * Used for progress messages through tell.
         */
        private final CommandSourceStack source;
        private final ServerLevel level;
        private final List<TilePos> tiles;
        /** Whether an area was already generated when pregeneration started. */
        private final boolean[] ready;
        /** New areas at and after each index. */
        private final int[] newFrom;
        private final long started;
        private final @Nullable UUID player;
        /**
         * Index of the next area to start; advanced only in pumpPregen.
         */
        private int next;
        /** Advanced on the server thread. */
        private int done;
        /** Whether an area is being generated; only one runs at a time. */
        private boolean busy;

        private int lastReportedTenth;
        private long lastReport;
        /**
         * Time the previous area finished, or the start time; finishedOne measures each area from
         * it.
         */
        private long lastFinished;
        /** Averages in seconds, <0 as long as unknown. */
        private double readySeconds = -1;
        private double newSeconds = -1;
        /** The shown estimate; it only moves toward a new number step by step. */
        private double shownSeconds = -1;
        private long shownAt;

        private static final long REPORT_MS = 30_000L;
        /** Fraction of the gap covered per update while the estimate is BELOW the shown number. */
        private static final double FOLLOW_DOWN = 0.15;
        /** Fraction of the gap covered per update while the estimate is ABOVE the shown number. */
        private static final double FOLLOW_UP = 0.02;

        Pregen(CommandSourceStack source, ServerLevel level, List<TilePos> tiles, boolean[] ready, long started) {
            this.source = source;
            this.level = level;
            this.tiles = tiles;
            this.ready = ready;
            this.newFrom = new int[tiles.size() + 1];
            for (int i = tiles.size() - 1; i >= 0; i--) this.newFrom[i] = this.newFrom[i + 1] + (ready[i] ? 0 : 1);
            this.started = started;
            this.lastFinished = started;
            this.lastReport = started;
            ServerPlayer player = source.getPlayer();
            this.player = player == null ? null : player.getUUID();
        }

        /** Feeds the matching average with the time since the previous area finished. */
        void finishedOne() {
            // Areas finish in list order because only one runs at a time, so done indexes the area
            // that just ended; with an average of 10 s and a new time of 20 s the average becomes
            // 12 s.
            long now = Util.getMillis();
            double seconds = (now - lastFinished) / 1000.0;
            lastFinished = now;
            if (done < ready.length) {
                if (ready[done]) {
                    readySeconds = readySeconds < 0 ? seconds : readySeconds + (seconds - readySeconds) * AVERAGE_WEIGHT;
                } else {
                    newSeconds = newSeconds < 0 ? seconds : newSeconds + (seconds - newSeconds) * AVERAGE_WEIGHT;
                }
            }
            done++;
        }

        /** Updates the estimate and re-sends the current situation to the action bar. */
        void showProgressBar(MinecraftServer server) {
            // The estimate is refreshed before the player check, so it keeps gliding while the
            // issuer is offline.
            updateEstimate();
            ServerPlayer target = player == null ? null : server.getPlayerList().getPlayer(player);
            if (target == null) return;
            long left = secondsLeft();
            // Below ESTIMATE_FROM_PERCENT the dots are shown even if a number exists.
            if (left < 0 || percent() < ESTIMATE_FROM_PERCENT) {
                // Advancing dots instead of a frozen number.
                String dots = ".".repeat((int) (Util.getMillis() / 1000 % 3) + 1);
                target.sendOverlayMessage(FarPlaneCommand.message("bar_estimating",
                        "Detailed terrain: %s%% (%s of %s), estimating the time left%s", percent(), done, tiles.size(), dots));
                return;
            }
            String time = String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60);
            target.sendOverlayMessage(FarPlaneCommand.message("bar",
                    "Detailed terrain: %s%% (%s of %s), %s minutes left", percent(), done, tiles.size(), time));
        }

        private long secondsLeft() {
            if (done >= tiles.size()) return 0;
            // -1 until updateEstimate has produced a first number.
            return shownSeconds < 0 ? -1 : Math.round(shownSeconds);
        }

        /**
         * Recomputes the estimate on every call but glides the shown number toward
         * it instead of adopting it.
         */
        private void updateEstimate() {
            // Nothing is estimated before the first area finishes, or after the last.
            int total = tiles.size();
            if (done >= total || readySeconds < 0 && newSeconds < 0) return;
            // A kind with no measurement yet is derived from the other: 30 s per new area implies
            // 2 s per ready area.
            double gen = newSeconds >= 0 ? newSeconds : readySeconds * NEW_PER_READY;
            double read = readySeconds >= 0 ? readySeconds : newSeconds / NEW_PER_READY;
            int newLeft = newFrom[done];
            int readyLeft = total - done - newLeft;
            // With 5 new areas at 30 s and 10 ready at 2 s, the estimate is 150 + 20 = 170 s.
            double estimate = newLeft * gen + readyLeft * read;
            // The area being prepared now may already take longer than its average.
            double running = (Util.getMillis() - lastFinished) / 1000.0;
            // done is below total here, so ready[done] is the area now running; if a new area has
            // run 40 s against a 30 s average, 10 s are added.
            double current = ready[done] ? read : gen;
            estimate += Math.max(0, running - current);
            long now = Util.getMillis();
            if (shownSeconds < 0) {
                shownSeconds = estimate;
            } else {
                // Count down the real time between two updates, then move toward the estimate.
                shownSeconds = Math.max(0, shownSeconds - (now - shownAt) / 1000.0);
                double follow = estimate < shownSeconds ? FOLLOW_DOWN : FOLLOW_UP;
                shownSeconds += (estimate - shownSeconds) * follow;
            }
            shownAt = now;
        }

        int percent() {
            // Integer division: 7 of 30 areas is 23%.
            return tiles.isEmpty() ? 100 : done * 100 / tiles.size();
        }

        /**
         * Same rule as the distant run: a new tenth or more than REPORT_MS since the last report,
         * but never once all areas are done.
         */
        boolean shouldReport() {
            int tenth = percent() / 10;
            long now = Util.getMillis();
            if (tenth <= lastReportedTenth && now - lastReport <= REPORT_MS) return false;
            lastReportedTenth = tenth;
            lastReport = now;
            return done < tiles.size();
        }

        Component progressMessage() {
            long left = secondsLeft();
            if (left < 0 || percent() < ESTIMATE_FROM_PERCENT) {
                return FarPlaneCommand.message("progress_estimating",
                        "Detailed terrain: %s%% (%s of %s areas), estimating the time left", percent(), done, tiles.size());
            }
            return FarPlaneCommand.message("progress",
                    "Detailed terrain: %s%% (%s of %s areas), about %s min %s s left",
                    percent(), done, tiles.size(), left / 60, left % 60);
        }

        void tell(Component message) {
            try {
                source.sendSuccess(() -> message, false);
            } catch (RuntimeException e) {
                // Reporting must not stop generation.
                LOGGER.debug("Could not report pre-generation progress", e);
            }
        }
    }

    /**
     * A queued request; hole is only ever true for rough jobs.
     */
    private record Job(TilePos pos, boolean detail, boolean hole) {
        long key() {
            // Flipping the sign bit gives rough and detail jobs at one position different keys in
            // the shared queued set.
            return pos.pack() ^ (detail ? Long.MIN_VALUE : 0);
        }
    }

    /**
     * An encoded detail tile with its creation time in milliseconds; complete selects which
     * lifetime applies.
     */
    private record DetailEntry(byte[] data, long created, boolean complete) {
    }

    /**
     * Per-player request state; its queues, counts and dedup set are changed in the request
     * handlers and in complete.
     */
    private static final class PlayerState {
        private @Nullable ResourceKey<Level> dimension;
        private final List<Job> roughQueue = new ArrayList<>();
        private final List<Job> detailQueue = new ArrayList<>();
        /**
         * Keys of queued jobs, removed when pump takes a job or a dimension change clears the
         * queues.
         */
        private final LongOpenHashSet queued = new LongOpenHashSet();
        /**
         * Last generate flag from a detail request; it decides whether virtual chunks may be used.
         */
        private boolean generateVirtual;
        private int roughInFlight;
        private int detailInFlight;
        /**
         * Last urgency from a detail request; pump scales the detail limit between the calm and
         * full thread counts with it.
         */
        private float urgency;

        List<Job> queue(boolean detail) {
            return detail ? detailQueue : roughQueue;
        }

        int inFlight(boolean detail) {
            return detail ? detailInFlight : roughInFlight;
        }

        /**
         * Clamped at zero, so a completion arriving after a reset cannot push a count negative.
         */
        void changeInFlight(boolean detail, int delta) {
            if (detail) detailInFlight = Math.max(0, detailInFlight + delta);
            else roughInFlight = Math.max(0, roughInFlight + delta);
        }
    }

    /**
     * Cache key of both tile caches: the dimension plus the packed tile position.
     */
    private record CacheKey(Identifier dimension, long pos) {
    }
}
