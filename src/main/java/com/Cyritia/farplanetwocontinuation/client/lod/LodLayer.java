package com.Cyritia.farplanetwocontinuation.client.lod;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.core.Registry;
import net.minecraft.util.Util;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * One self-contained level-of-detail system: its own mesh storage, request queue, and selection.
 * Subclasses only supply the policy hooks below.
 */
abstract class LodLayer {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Give up on a request the server never answered. */
    private static final long REQUEST_TIMEOUT_MS = 20_000;
    /** Max received tiles waiting for meshing; further data is dropped and requested again later. */
    private static final int MAX_BUILD_BACKLOG = 384;
    /** Above every distance priority, so periodic refreshes sort after missing tiles. */
    private static final double REFRESH_PRIORITY = 1.0e9;
    /**
     * At most this many periodic refreshes are sent per call of {@link #sendRequests(long)},
     * beyond the candidates that are missing or changed.
     */
    private static final int MAX_REFRESHES_PER_TICK = 8;
    /** Delay after receiving a tile before an edited tile is requested again. */
    private static final long CHANGED_REFRESH_MS = 3_000;
    /**
     * Share of the mesh budget the visible leaves may use. The rest is left for parents and
     * children kept while tiles load.
     */
    static final double LEAF_SHARE = 0.6;
    /** Even with a tiny cap something must be drawn. */
    private static final int MIN_LEAVES = 16;
    /** Largest part of a mesh written to the GPU at once; bigger meshes are uploaded in parts. */
    private static final int UPLOAD_PART_BYTES = 256 * 1024;

    /** Short handle in log messages. */
    private final String name;
    /** Runs the mesh builds off the render thread. */
    private final Executor meshExecutor;

    /**
     * Packed tile pos → uploaded mesh. Entries are added and replaced only on the render thread.
     */
    final Long2ObjectOpenHashMap<TileMesh> meshes = new Long2ObjectOpenHashMap<>();
    /** Tile pos → request time, in flight to the server. */
    private final Long2LongOpenHashMap pending = new Long2LongOpenHashMap();
    /** Tiles whose data is currently being meshed on the executor. */
    private final LongOpenHashSet building = new LongOpenHashSet();
    /** Requested tiles that had no terrain, with their time: re-request after a while. */
    private final Long2LongOpenHashMap empty = new Long2LongOpenHashMap();
    /** Completed meshes from other threads, uploaded on the render thread in upload(). */
    private final ConcurrentLinkedQueue<TileMeshBuilder.Built> built = new ConcurrentLinkedQueue<>();
    /** Uploaded-but-replaced meshes, closed only after no frame in flight can still bind them. */
    private final List<TileMesh> retired = new ArrayList<>();
    /** Meshes chosen by the last selection walk. Empty until the first one. */
    private List<TileMesh> drawList = List.of();
    /**
     * Generation for this layer's asynchronous meshing. [#reset] increments it, so builds that
     * were started before the reset are ignored when they complete.
     */
    private int epoch;
    /** Render-thread-owned writer for a large completed mesh being uploaded in parts. */
    private @Nullable PartialUpload partial;

    private long requested;
    private long evicted;

    /** Reused buffers lower selection garbage. */
    private final ArrayList<TileMesh> nextDrawList = new ArrayList<>();
    /** Nodes selected for splitting this walk. */
    private final LongOpenHashSet allowedSplits = new LongOpenHashSet();
    /** Per-walk memos of isReady and isRelevant. */
    private final Long2ByteOpenHashMap readyStates = new Long2ByteOpenHashMap();
    private final Long2ByteOpenHashMap relevantStates = new Long2ByteOpenHashMap();
    /** Reused request candidate buffer. */
    private final ArrayList<Candidate> candidates = new ArrayList<>();

    /** Captured once per select; every tile choice below is relative to it. */
    protected LodView view;
    protected long tick;
    /**
     * Milliseconds captured per select; refresh timing in draw is measured against it.
     */
    private long now;

    LodLayer(String name, Executor meshExecutor) {
        this.name = name;
        this.meshExecutor = meshExecutor;
    }

    //--- The per-layer policy. Implementations differ only in these. ---

    /** Finest level this layer ever uses. */
    abstract int minLevel();

    /** Coarsest level this layer ever uses. */
    abstract int maxLevel();

    /** Largest horizontal camera distance at which tiles are relevant. */
    abstract double reach();

    /**
     * A tile splits into its children when its effective distance is below
     * {@code splitFactor} tile sizes. Large values therefore split farther away.
     */
    abstract double splitFactor();

    // ---- Split-selection capacity ----

    /** The mesh cache budget of this layer. */
    abstract int maxMeshes();

    /**
     * Whether this layer wants a given tile split at its distance. By default it splits when the
     * distance is below {@link #splitFactor} tile sizes.
     */
    boolean wantsSplit(TilePos pos, double distance) {
        return distance < splitFactor() * pos.size();
    }

    /** Extra relevance gate for subclasses. */
    boolean extraRelevant(TilePos pos) {
        return true;
    }

    /** A layer-owned draw gate. */
    boolean drawable(TileMesh mesh) {
        return true;
    }

    /** Simultaneously unanswered requests allowed by this layer. */
    int maxOutstandingRequests() {
        return 96;
    }

    /** Whether a split tile without a mesh is requested itself while its children load. */
    boolean loadsFallbackParents() {
        return true;
    }

    /** Whether a tile may be drawn in place of its children while they load. */
    boolean standsInForChildren(TilePos pos, double distance) {
        return true;
    }

    /** Request priority. Smaller is sooner. */
    double priority(TilePos pos, double distance) {
        return distance / pos.size();
    }

    /** Delay before a server no-data response is asked again. */
    long emptyRetryMs() {
        return REQUEST_TIMEOUT_MS;
    }

    /** Poll interval for visible tiles after they have loaded. Never by default. */
    long refreshIntervalMs(TileMesh mesh) {
        return Long.MAX_VALUE;
    }

    //--- Hooks for the sending side. ---

    /**
     * Whether requests may be sent now; if not, the candidates are gathered again by the next walk.
     */
    abstract boolean canSendRequests();

    /** Sends a batch of (level, x, z) triples to the server. */
    abstract void sendRequests(int[] requests);

    /**
     * Decodes one received blob and builds one tile -- pure CPU, runs off the render thread.
     *
     * @throws Exception if the blob cannot be decoded or built; the tile is then dropped
     */
    abstract TileMeshBuilder.Built build(byte[] data, long key, int epoch, Registry<Biome> biomes, int seaLevel) throws Exception;

    //--- Queries for the renderer, pipeline and overlay. ---

    List<TileMesh> drawList() {
        return drawList;
    }

    int meshCount() {
        return meshes.size();
    }

    int pendingCount() {
        // Tiles being meshed count as pending too.
        return pending.size() + building.size();
    }

    String stats() {
        long bytes = 0;
        for (TileMesh m : meshes.values()) {
            bytes += m.bytes;
        }
        // Integer shift, so sizes below 1 MB show as 0.
        return name + ": tiles=" + meshes.size() + " (" + (bytes >> 20) + " MB)"
                + " drawn=" + drawList.size() + " pending=" + pending.size()
                + " building=" + building.size() + " empty=" + empty.size()
                + " wanted=" + candidates.size()
                + " requested=" + requested + " evicted=" + evicted;
    }

    /** False once nothing is cached and nothing is in flight. */
    boolean hasWork() {
        // Empty entries count as work, because they expire and lead to new requests.
        return !meshes.isEmpty() || !pending.isEmpty() || !building.isEmpty() || !empty.isEmpty();
    }

    /** Forget everything. Data may be re-requested. */
    void reset() {
        epoch++;
        // Halved so that `tick - planTick` cannot overflow. This forces a fresh split plan on the
        // next select.
        planTick = Long.MIN_VALUE / 2;
        // Forces a full walk on the next select instead of a quiet tick.
        changed = true;
        keptParents.clear();
        keptChildren.clear();
        // A partial upload was never published to `meshes`, so its buffer is closed directly.
        if (partial != null) {
            partial.buffer.close();
            partial = null;
        }
        for (TileMesh m : meshes.values()) {
            m.close();
        }
        closeRetired();
        meshes.clear();
        pending.clear();
        building.clear();
        empty.clear();
        built.clear();
        drawList = List.of();
        candidates.clear();
    }

    private void closeRetired() {
        for (TileMesh m : retired) {
            m.close();
        }
        retired.clear();
    }

    /// The server changed one chunk. Uploaded meshes covering it get their change time set;
    /// empty entries are forgotten so the next selection walk asks again.
    void markChanged(int chunkX, int chunkZ) {
        for (int level = lowestLevel(); level <= maxLevel(); level++) {
            long size = FarPlaneConstants.tileSize(level);
            // Chunk coordinates become block coordinates, and floorDiv rounds negatives down. For
            // example, chunkX -1 is block -16, which lies in tile -1 for a size of 64.
            long key = new TilePos(level,
                    (int) Math.floorDiv(chunkX * 16L, size),
                    (int) Math.floorDiv(chunkZ * 16L, size)).pack();
            TileMesh mesh = meshes.get(key);
            if (mesh != null) {
                mesh.changedAt = Util.getMillis();
            }
            // Forgetting the empty entry lets the next walk request this tile again.
            empty.remove(key);
        }
        changed = true;
    }

    /** Finest level the edit refresh must inspect. */
    int lowestLevel() {
        return 0;
    }

    //--- Receiving side: called on the render thread. ---

    /** Number of tiles currently being meshed. */
    int buildingCount() {
        return building.size();
    }

    void onData(int level, int x, int z, byte[] data, Registry<Biome> biomes, int seaLevel) {
        if (level < 0 || level > maxLevel()) {
            return;
        }
        TilePos pos = new TilePos(level, x, z);
        if (!pos.isInsideWorld()) {
            return;
        }
        long key = pos.pack();
        // Data that was never requested, or whose request already timed out, is ignored.
        if (!pending.containsKey(key)) {
            return;
        }
        pending.remove(key);
        // Don't hold more received terrain than the executor can work through; a dropped tile
        // is requested again by a later selection walk.
        if (building.contains(key) || building.size() >= MAX_BUILD_BACKLOG) {
            return;
        }
        // Decoding and meshing happen off the render thread.
        submit(key, epoch -> build(data, key, epoch, biomes, seaLevel));
    }

    /** A build task, run on the mesh executor with the epoch it was submitted under. */
    interface Work { TileMeshBuilder.Built run(int epoch) throws Exception; }

    final void submit(long key, Work work) {
        // The epoch is captured on the calling thread. The task reports this value, so the result
        // can later be matched against the epoch current at upload.
        int buildEpoch = epoch;
        building.add(key);
        try {
            meshExecutor.execute(() -> {
                try {
                    long start = PerfLog.ON ? System.nanoTime() : 0;
                    built.add(work.run(buildEpoch));
                    if (PerfLog.ON) {
                        PerfLog.meshBuilt(System.nanoTime() - start);
                    }
                } catch (Exception e) {
                    // Leaving it out of `built` would strand the key in `building` forever. A
                    // failed result without vertices releases it and marks the tile empty.
                    LOGGER.debug("Dropping bad {} tile {}", name, TilePos.unpack(key), e);
                    built.add(TileMeshBuilder.Built.failed(key, buildEpoch));
                }
            });
        } catch (RejectedExecutionException e) {
            // Without this the key would stay in `building` and the tile would never be requested
            // again.
            building.remove(key); // shutting down
        }
    }

    /** True when this tile is currently being meshed. */
    final boolean isBuilding(long key) {
        return building.contains(key);
    }

    /**
     * Pushes finished meshes to the GPU: at most {@code budget} meshes, and none started after
     * {@code deadline} once one is done. Large meshes are written in parts and resume on the next
     * call. Returns the unused budget.
     */
    int upload(int budget, long deadline) {
        int start = budget;
        while (budget > 0) {
            if (partial == null) {
                // The deadline is checked only after one mesh has been finished, so every call
                // with budget makes some progress.
                if (budget < start && System.nanoTime() >= deadline) {
                    break;
                }
                TileMeshBuilder.Built result = built.poll();
                if (result == null) {
                    break;
                }
                // Results from before a reset are dropped without touching `building`, because the
                // reset already cleared it. They also cost no budget.
                if (result.epoch() != epoch) {
                    continue;
                }
                building.remove(result.key());
                // A tile without vertices replaces any earlier mesh with nothing. The old mesh is
                // retired rather than closed, since frames may still bind it.
                if (result.vertices() == null || result.indexCount() == 0) {
                    TileMesh old = meshes.remove(result.key());
                    if (old != null) {
                        retired.add(old);
                    }
                    empty.put(result.key(), Util.getMillis());
                    changed = true;
                    continue;
                }
                empty.remove(result.key());
                TilePos pos = TilePos.unpack(result.key());
                int bytes = result.vertices().remaining();
                GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
                        () -> "FarPlane " + name + " tile " + pos, 40, bytes);
                partial = new PartialUpload(result, buffer);
            }
            PartialUpload upload = partial;
            ByteBuffer data = upload.result.vertices();
            // Each part is cut from the same offset in both buffers. The offset is relative to the
            // vertex data's position, not to zero. A 600 KiB mesh goes up as 256, 256 and 88 KiB
            // parts, which may span several calls.
            int base = data.position();
            int total = data.remaining();
            int length = Math.min(UPLOAD_PART_BYTES, total - upload.written);
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(
                    upload.buffer.slice(upload.written, length),
                    data.slice(base + upload.written, length));
            upload.written += length;
            // An unfinished mesh keeps `partial` and does not use up budget. The next call resumes
            // writing at `written` before it polls anything new.
            if (upload.written < total) {
                if (System.nanoTime() >= deadline) {
                    break;
                }
                continue;
            }
            // Cleared before publishing, so the next loop pass polls a new result.
            partial = null;
            finishUpload(upload.result, upload.buffer);
            budget--;
            if (System.nanoTime() >= deadline) {
                break;
            }
        }
        return budget;
    }

    private static final class PartialUpload {
        final TileMeshBuilder.Built result;
        final GpuBuffer buffer;
        int written;

        PartialUpload(TileMeshBuilder.Built result, GpuBuffer buffer) {
            this.result = result;
            this.buffer = buffer;
        }
    }

    /** Publishes a completely written buffer as this layer's mesh for its tile. */
    private void finishUpload(TileMeshBuilder.Built result, GpuBuffer buffer) {
        if (PerfLog.ON) {
            PerfLog.uploaded(result.vertices().remaining());
        }
        TileMesh mesh = new TileMesh(TilePos.unpack(result.key()), buffer, result, Util.getMillis());
        // A new mesh starts as used this tick, so eviction does not drop it before the next walk.
        mesh.lastUsedTick = tick;
        TileMesh old = meshes.put(result.key(), mesh);
        if (old != null) {
            // Not closed here: frames already recorded may still reference its GPU buffer.
            // It is swapped out of the draw list and closed by the next selection.
            old.replacedBy = mesh;
            retired.add(old);
        } else {
            changed = true; // a new tile appeared: walk again
        }
        onUploaded(mesh);
    }

    /** Additional per-layer accounting after [#meshes] is updated with a new mesh. */
    void onUploaded(TileMesh mesh) {
    }

    //--- Selection. ---

    /** Forget in-flight requests that the server is not going to answer, and stale empty entries. */
    void expirePending(long now) {
        // Expired requests free their slot in the outstanding budget; the next walk requests the
        // tile again if still wanted.
        pending.long2LongEntrySet().removeIf(entry -> now - entry.getLongValue() > REQUEST_TIMEOUT_MS);
        long retry = emptyRetryMs();
        // A walk is forced when empty entries expire, so those tiles are requested again.
        changed |= empty.long2LongEntrySet().removeIf(entry -> now - entry.getLongValue() > retry);
    }

    /**
     * Picks this tick's tiles and queues whatever is missing. Everything is relative to the live
     * camera. Without changes or camera movement, the previous walk is reused for a few ticks.
     */
    void select(LodView view, long tick, long now) {
        this.view = view;
        this.tick = tick;
        this.now = now;
        double walkDx = view.camX - walkX;
        double walkDy = view.camY - walkY;
        double walkDz = view.camZ - walkZ;
        // Squared lengths avoid a sqrt. The camera must move more than 4 blocks.
        boolean walkMoved = walkDx * walkDx + walkDy * walkDy + walkDz * walkDz > QUIET_MOVE * QUIET_MOVE;
        // `tick < walkTick` catches ticks that go backwards. The initial walkTick makes the first
        // call always walk.
        if (changed || walkMoved || tick < walkTick || tick - walkTick >= WALK_TICKS) {
            walkTick = tick;
            walkX = view.camX;
            walkY = view.camY;
            walkZ = view.camZ;
        } else {
            // The previous draw list is kept; only its timestamps and replaced meshes are
            // refreshed.
            quietTick();
            return;
        }
        changed = false;
        keptParents.clear();
        keptChildren.clear();
        nextDrawList.clear();
        candidates.clear();
        readyStates.clear();
        relevantStates.clear();
        distances.clear();
        // Root level: the first level whose tiles are at least half the reach, capped at maxLevel.
        double reach = reach();
        int rootLevel = minLevel();
        // Stops at the first level whose tile size is at least half the reach. For example, with a
        // reach of 1000 the root tiles are 500 blocks or larger.
        while (rootLevel < maxLevel() && FarPlaneConstants.tileSize(rootLevel) * 2 < reach) {
            rootLevel++;
        }

        long rootSize = FarPlaneConstants.tileSize(rootLevel);
        // Clamp the reach square to the world border before converting to tile indexes.
        double minX = Math.max(view.camX - reach, -FarPlaneConstants.WORLD_LIMIT);
        double maxX = Math.min(view.camX + reach, FarPlaneConstants.WORLD_LIMIT);
        double minZ = Math.max(view.camZ - reach, -FarPlaneConstants.WORLD_LIMIT);
        double maxZ = Math.min(view.camZ + reach, FarPlaneConstants.WORLD_LIMIT);
        // floor before floorDiv so that negative coordinates round toward negative infinity, not
        // toward zero.
        int tx0 = (int) Math.floorDiv((long) Math.floor(minX), rootSize);
        int tx1 = (int) Math.floorDiv((long) Math.floor(maxX), rootSize);
        int tz0 = (int) Math.floorDiv((long) Math.floor(minZ), rootSize);
        int tz1 = (int) Math.floorDiv((long) Math.floor(maxZ), rootSize);
        List<TilePos> roots = new ArrayList<>();
        for (int tz = tz0; tz <= tz1; tz++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                roots.add(new TilePos(rootLevel, tx, tz));
            }
        }

        boolean timed = PerfLog.ON && this instanceof RoughLayer;
        long t0 = timed ? System.nanoTime() : 0;
        double planMoveX = view.camX - planX;
        double planMoveZ = view.camZ - planZ;
        boolean movedEnough = planMoveX * planMoveX + planMoveZ * planMoveZ > PLAN_MOVE * PLAN_MOVE;
        // Splits are planned again after 5 ticks, after a horizontal move of more than 16 blocks,
        // or when the tick goes backwards.
        if (tick - planTick >= PLAN_TICKS || tick < planTick || movedEnough) {
            planSplits(roots);
            planTick = tick;
            planX = view.camX;
            planZ = view.camZ;
        }
        long t1 = timed ? System.nanoTime() : 0;
        for (TilePos root : roots) {
            visit(root);
        }
        if (timed) {
            PerfLog.tickPhase(7, t1 - t0);
            PerfLog.tickPhase(8, System.nanoTime() - t1);
            PerfLog.tickPhase(9, relevantStates.size());
        }

        // The version changes only when the selection differs, so consumers can skip rebuilding
        // for an identical list.
        if (!nextDrawList.equals(drawList)) {
            drawListVersion++;
        }
        // An immutable snapshot, so that `nextDrawList` can be reused by the next walk.
        drawList = List.copyOf(nextDrawList);
        closeRetired();
    }

    private void quietTick() {
        if (!retired.isEmpty()) {
            // Replaced meshes are swapped out of every list before `closeRetired` runs. Otherwise
            // a closed buffer could stay in the draw list.
            putReplacements();
        }
        for (TileMesh mesh : drawList) {
            mesh.lastUsedTick = tick;
            mesh.discardRadius = 0;
            mesh.keepRadius = 0;
            mesh.fadeWidth = 0;
        }
        for (TileMesh mesh : keptParents) {
            // Parents are stamped one tick back. Eviction drops meshes older than the current
            // tick, so a parent kept only as cover can go before anything drawn, but only after
            // staler meshes.
            mesh.lastUsedTick = Math.max(mesh.lastUsedTick, tick - 1);
        }
        for (TileMesh mesh : keptChildren) {
            mesh.lastUsedTick = tick;
        }
        if (PerfLog.ON && this instanceof RoughLayer) {
            PerfLog.tickPhase(10, 1);
        }
    }

    private void putReplacements() {
        boolean drawReplacement = false;
        for (TileMesh mesh : drawList) {
            if (mesh.replacedBy != null) {
                drawReplacement = true;
                break;
            }
        }
        if (drawReplacement) {
            nextDrawList.clear();
            for (TileMesh mesh : drawList) {
                nextDrawList.add(latest(mesh));
            }
            drawList = List.copyOf(nextDrawList);
            drawListVersion++;
        }
        keptParents.replaceAll(LodLayer::latest);
        keptChildren.replaceAll(LodLayer::latest);
        closeRetired();
    }

    private static TileMesh latest(TileMesh mesh) {
        // A tile can be replaced several times between walks, so the chain is followed to its
        // newest mesh.
        while (mesh.replacedBy != null) {
            mesh = mesh.replacedBy;
        }
        return mesh;
    }

    int drawListVersion() {
        return drawListVersion;
    }

    void walkAgain() {
        changed = true;
    }

    /**
     * True forces the next select to walk fully rather than reuse the last draw list.
     */
    private boolean changed = true;
    private long walkTick = Long.MIN_VALUE / 2;
    private double walkX;
    private double walkY;
    private double walkZ;
    private int drawListVersion;
    private final ArrayList<TileMesh> keptParents = new ArrayList<>();
    private final ArrayList<TileMesh> keptChildren = new ArrayList<>();
    private long planTick = Long.MIN_VALUE / 2;
    private double planX;
    private double planZ;
    private static final int PLAN_TICKS = 5;
    private static final double PLAN_MOVE = 16;

    private static final double QUIET_MOVE = 4;

    private static final int WALK_TICKS = 10;

    /**
     * Splits the most important relevant nodes (largest size over distance first) until the leaf
     * count would exceed [#maxMeshes] times `LEAF_SHARE`, but at least `MIN_LEAVES`.
     */
    private void planSplits(List<TilePos> roots) {
        allowedSplits.clear();
        // At least MIN_LEAVES, even for a very small maxMeshes.
        int maxLeaves = Math.max(MIN_LEAVES, (int) (maxMeshes() * LEAF_SHARE));
        // Reversed, so the largest size-over-distance score is polled first.
        PriorityQueue<SplitCandidate> high = new PriorityQueue<>(Comparator.comparingDouble(SplitCandidate::score).reversed());
        int leaves = 0;
        for (TilePos root : roots) {
            if (isRelevant(root)) {
                leaves++;
                offerSplit(high, root);
            }
        }
        while (!high.isEmpty()) {
            TilePos node = high.poll().pos();
            int relevantChildren = 0;
            for (int i = 0; i < 4; i++) {
                if (isRelevant(node.child(i))) {
                    relevantChildren++;
                }
            }
            // Splitting turns one leaf into its relevant children. The loop stops at the first
            // split that would overflow and does not try cheaper later ones. With maxMeshes 1000
            // the cap is 600 leaves; with maxMeshes 20 it is 16.
            if (leaves - 1 + relevantChildren > maxLeaves) {
                break;
            }
            leaves += relevantChildren - 1;
            allowedSplits.add(node.pack());
            for (int i = 0; i < 4; i++) {
                TilePos child = node.child(i);
                if (isRelevant(child)) {
                    offerSplit(high, child);
                }
            }
        }
    }

    private void offerSplit(PriorityQueue<SplitCandidate> high, TilePos pos) {
        double distance = effectiveDistance(pos);
        if (pos.level() > minLevel() && wantsSplit(pos, distance)) {
            // A floor of 1 keeps the score finite when the camera is on or inside the tile.
            high.add(new SplitCandidate(pos, pos.size() / Math.max(distance, 1)));
        }
    }

    /**
     * Whether a tile is inside the world, within reach, passes [#extraRelevant] and is not fully
     * covered by vanilla terrain. Memoized per walk.
     */
    boolean isRelevant(TilePos pos) {
        long key = pos.pack();
        byte cached = relevantStates.get(key);
        // 0 is the map's default and means not yet memoized. 1 means relevant and -1 means not.
        if (cached != 0) {
            return cached > 0;
        }
        // The vanilla coverage test runs only when the whole tile lies inside the vanilla radius.
        boolean relevant =pos.isInsideWorld() && pos.distanceTo(view.camX, view.camZ) <= reach()
                && extraRelevant(pos)
                && (pos.farthestDistanceTo(view.camX, view.camZ) >= view.vanillaRadius
                        || !view.coveredByVanilla(pos, verticalDistance(pos, true)));
        relevantStates.put(key, relevant ? (byte) 1 : (byte) -1);
        return relevant;
    }

    /**
     * Vertical distance from the camera to the terrain of the nearest cached mesh at this tile or
     * one of its ancestors. With `farthest` the farthest extent is used, otherwise the
     * nearest; without any cached mesh the view's fallback applies.
     */
    double verticalDistance(TilePos pos, boolean farthest) {
        int level = pos.level();
        int x = pos.x();
        int z = pos.z();
        double camY = view.camY;
        while (level <= maxLevel()) {
            TileMesh mesh = meshes.get(TilePos.pack(level, x, z));
            if (mesh != null) {
                return farthest
                        ? Math.max(Math.abs(camY - mesh.terrainMinY), Math.abs(camY - mesh.maxY))
                        : Math.max(0, Math.max(camY - mesh.maxY, mesh.terrainMinY - camY));
            }
            level++;
            // floorDiv maps negative indexes to the right parent; for example, x -3 has parent -2.
            x = Math.floorDiv(x, 2);
            z = Math.floorDiv(z, 2);
        }
        return view.fallbackVertical(farthest);
    }

    /** Memoized 3D distance from the camera, per walk. */
    double effectiveDistance(TilePos pos) {
        long key = pos.pack();
        // -1 marks a missing entry, since real distances are never negative.
        double cached = distances.getOrDefault(key, -1.0D);
        if (cached >= 0) {
            return cached;
        }
        double horizontal = pos.distanceTo(view.camX, view.camZ);
        double vertical = verticalDistance(pos, false);
        double value = Math.sqrt(horizontal * horizontal + vertical * vertical);
        distances.put(key, value);
        return value;
    }

    /**
     * Per-walk memo of effectiveDistance, cleared at the start of each full walk.
     */
    private final Long2DoubleOpenHashMap distances = new Long2DoubleOpenHashMap();

    private void visit(TilePos pos) {
        if (!isRelevant(pos)) {
            return;
        }
        double distance = effectiveDistance(pos);
        TileMesh own = meshes.get(pos.pack());
        if (own != null) {
            // Its own mesh counts as cover for the subtree, with the same one-tick-back stamp as
            // other kept parents.
            own.lastUsedTick = Math.max(own.lastUsedTick, tick - 1);
            keptParents.add(own);
        }
        if (!allowedSplits.contains(pos.pack())) {
            if (own != null && drawable(own)) {
                draw(own, distance);
            } else {
                request(pos, distance, true);
            }
            return;
        }
        boolean complete = true;
        for (int i = 0; i < 4; i++) {
            TilePos child = pos.child(i);
            // Irrelevant children do not block completeness.
            if (isRelevant(child) && !isReady(child)) {
                complete = false;
            }
        }
        boolean standsIn = standsInForChildren(pos, distance);
        if (!complete && own != null && drawable(own) && standsIn) {
            // Children are not ready yet: keep drawing this tile, keep the loaded children and
            // request the missing ones.
            draw(own, distance);
            for (int i = 0; i < 4; i++) {
                TilePos child = pos.child(i);
                if (isRelevant(child)) {
                    TileMesh childMesh = meshes.get(child.pack());
                    if (childMesh != null) {
                        childMesh.lastUsedTick = tick;
                        keptChildren.add(childMesh);
                    } else if (!empty.containsKey(child.pack())) {
                        request(child, effectiveDistance(child), false);
                    }
                }
            }
        } else {
            // With no own mesh to stand in, the parent itself is requested as a coarser fallback
            // while the subtree loads.
            if (own == null && !complete && loadsFallbackParents() && standsIn) {
                request(pos, distance, true);
            }
            for (int i = 0; i < 4; i++) {
                visit(pos.child(i));
            }
        }
    }

    /**
     * A node is ready when it has arrived (with or without terrain), or is chosen for splitting
     * and all relevant children are recursively ready. Memoized per walk.
     */
    private boolean isReady(TilePos pos) {
        long key = pos.pack();
        byte cached = readyStates.get(key);
        if (cached != 0) {
            return cached > 0;
        }
        boolean ready = meshes.containsKey(key) || empty.containsKey(key);
        if (!ready && allowedSplits.contains(key)) {
            ready = true;
            for (int i = 0; i < 4; i++) {
                TilePos child = pos.child(i);
                if (isRelevant(child) && !isReady(child)) {
                    ready = false;
                    break;
                }
            }
        }
        readyStates.put(key, ready ? (byte) 1 : (byte) -1);
        return ready;
    }

    private void draw(TileMesh mesh, double distance) {
        mesh.lastUsedTick = tick;
        mesh.discardRadius = 0;
        mesh.keepRadius = 0;
        mesh.fadeWidth = 0;
        nextDrawList.add(mesh);
        // An edited tile is requested again once it has changed since receipt and at least 3 s
        // have passed since it was received.
        if (mesh.changedAt > mesh.receivedAt && now - mesh.receivedAt > CHANGED_REFRESH_MS) {
            enqueue(mesh.pos, priority(mesh.pos, distance), false);
        } else if (now - mesh.receivedAt > refreshIntervalMs(mesh)) {
            // Periodic refreshes get a priority above every missing or changed tile.
            enqueue(mesh.pos, REFRESH_PRIORITY + distance / mesh.pos.size(), false);
        }
    }

    private void request(TilePos pos, double distance, boolean hole) {
        long key = pos.pack();
        if (!meshes.containsKey(key) && !empty.containsKey(key)) {
            enqueue(pos, priority(pos, distance), hole);
        }
    }

    private void enqueue(TilePos pos, double priority, boolean hole) {
        long key = pos.pack();
        // Tiles already in flight or being meshed are not queued twice.
        if (!pending.containsKey(key) && !building.contains(key)) {
            candidates.add(new Candidate(key, priority, hole));
        }
    }

    /** Sends the best candidates, lowest priority value first, in batches of up to 64. */
    void sendRequests(long now) {
        int budget = maxOutstandingRequests() - pending.size();
        if (budget <= 0 || candidates.isEmpty() || !canSendRequests()) {
            return; // unanswered requests occupy the budget, so new ones wait until it clears
        }
        // The candidates come from the last walk, and some may have been requested or received
        // since.
        candidates.removeIf(candidate -> pending.containsKey(candidate.key()) || building.contains(candidate.key()));
        if (candidates.isEmpty()) {
            return;
        }
        candidates.sort(Comparator.comparingDouble(Candidate::priority));
        // Candidates below REFRESH_PRIORITY are missing or changed tiles; periodic refreshes
        // beyond them are limited to MAX_REFRESHES_PER_TICK.
        int holes = 0;
        // The list is sorted, so the missing and changed tiles form a prefix of length `holes`.
        while (holes < candidates.size() && candidates.get(holes).priority() < REFRESH_PRIORITY) {
            holes++;
        }
        // For example, with a budget of 96 - 80 = 16 and 30 candidates of which 5 are holes,
        // min(16, min(30, 13)) = 13 are sent.
        int count = Math.min(budget, Math.min(candidates.size(), holes + MAX_REFRESHES_PER_TICK));
        for (int i = 0; i < count; ) {
            int batch = Math.min(64, count - i);
            int[] out = new int[batch * 3];
            for (int j = 0; j < batch; j++) {
                Candidate requestedTile = candidates.get(i + j);
                long key = requestedTile.key();
                TilePos pos = TilePos.unpack(key);
                // The hole flag is bit 0x40 of the level field.
                out[j * 3] = pos.level() | (requestedTile.hole() ? 0x40 : 0);
                out[j * 3 + 1] = pos.x();
                out[j * 3 + 2] = pos.z();
                // The send time starts the timeout in `expirePending`.
                pending.put(key, now);
                requested++;
            }
            sendRequests(out);
            i += batch;
        }
    }

    /**
     * Trims the cache once it holds more than {@link #maxMeshes}, down to 90% of it. Only meshes
     * not used this tick are dropped, least recently used first.
     */
    void evict() {
        int limit = maxMeshes();
        if (meshes.size() <= limit) {
            return;
        }
        List<TileMesh> untouched = new ArrayList<>();
        for (TileMesh m : meshes.values()) {
            // Meshes used this tick are never evicted, even when the cache stays above the limit.
            if (m.lastUsedTick < tick) {
                untouched.add(m);
            }
        }
        untouched.sort(Comparator.comparingLong(m -> m.lastUsedTick));
        // Trims to 90% of the limit so the trim does not run again on every upload. For example, a
        // limit of 1000 trims to 900.
        int target = limit - limit / 10;
        for (TileMesh m : untouched) {
            if (meshes.size() <= target) {
                break;
            }
            // Evicted meshes are closed at once, unlike replaced ones, which wait in `retired`.
            meshes.remove(m.pos.pack());
            m.close();
            evicted++;
            changed = true; // a retained child may have just lost its parent cover
        }
    }

    private record Candidate(long key, double priority, boolean hole) {
    }

    private record SplitCandidate(TilePos pos, double score) {}
}
