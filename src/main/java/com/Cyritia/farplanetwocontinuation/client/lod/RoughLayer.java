package com.Cyritia.farplanetwocontinuation.client.lod;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;
import com.Cyritia.farplanetwocontinuation.client.ClientConfig;
import com.Cyritia.farplanetwocontinuation.client.GpuMemory;
import com.Cyritia.farplanetwocontinuation.net.FarPlanePayloads;
import com.Cyritia.farplanetwocontinuation.tile.LoadOrder;
import com.Cyritia.farplanetwocontinuation.tile.TileData;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.Registry;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

/**
 * The coarse terrain layer of the LOD system. Holds decoded {@link TileData} for every resident
 * tile plus its neighbours, builds a {@link TileMesh} for each via {@link TileMeshBuilder}, and keeps itself fresh:
 * when a neighbour arrives later the affected tiles are rebuilt so seams resolve.
 */
final class RoughLayer extends LodLayer {

    /** How far (blocks) the camera may sit under a mesh's surface inside its footprint before the mesh is hidden. */
    private static final double UNDER_SURFACE_TOLERANCE = 4.0;
    private static final int DEFAULT_GPU_TILES = 2048;

    private final ClientConfig config;

    /** Split floor level. */
    private int minLevel;
    private double reach;
    private double splitFactor;
    private double startCell;
    private double edge;
    private double doubling;
    private @Nullable DetailCoverage detailCoverage;
    /** Set through {@link #setFloating}; passed to the mesh builder and used by {@link #standsInForChildren}. */
    private volatile boolean floating;

    /** One decoded heightmap per resident tile, kept so neighbours can be stitched on rebuild. */
    private final Map<Long, TileData> samples = new ConcurrentHashMap<>();
    /** Each mesh's neighbour mask at build time - detects when a resident neighbour's data showed up late. */
    private final Map<Long, Integer> builtWith = new ConcurrentHashMap<>();
    /** Resident tiles whose mesh no longer matches their neighbours, with the time that was first noticed. */
    private final Map<Long, Long> stale = new ConcurrentHashMap<>();
    private volatile @Nullable Registry<Biome> registry;
    private volatile int seaLevel;
    private long lastCleanup;

    /** How long a tile must stay stale before it rebuilds, so a burst of arrivals is one remesh. */
    private static final long REBUILD_DELAY_MS = 400L;
    private static final int REBUILDS_PER_TICK = 6;
    /** Stale rebuilds hold off while the builder is this busy. */
    private static final int MAX_BUILDING_FOR_REBUILDS = 8;
    private static final long CLEANUP_MS = 2000L;

    RoughLayer(ClientConfig config, Executor meshExecutor) {
        super("rough", meshExecutor);
        this.config = config;
    }

    /** Derives this layer's split curve and limits from the view, the config and the connection handshake. */
    void configure(FarPlanePayloads.Hello hello, LodView view, @Nullable DetailCoverage detailCoverage, double edge) {
        // With both client and server at the world-border distance, reach covers the whole world from the
        // camera; otherwise the smaller of the two distances applies.
        if (config.distant().lodDistance >= FarPlaneConstants.MAX_LOD_DISTANCE && hello.maxDistance() >= FarPlaneConstants.MAX_LOD_DISTANCE) {
            // This reaches the farthest world corner, border minus 16 plus the camera's offset on
            // each axis. For example, camX = 1000 gives dx = 29,999,984 + 1000.
            double dx = FarPlaneConstants.WORLD_LIMIT + Math.abs(view.camX);
            double dz = FarPlaneConstants.WORLD_LIMIT + Math.abs(view.camZ);
            this.reach = Math.sqrt(dx * dx + dz * dz);
        } else {
            this.reach = Math.min(config.distant().lodDistance, hello.maxDistance());
        }
        // Clamped to 0..19 to match maxLevel, so 1 << minLevel stays between 1 and 524,288.
        this.minLevel = Mth.clamp(Math.max(config.distant().startLevel, hello.minLevel()), 0, FarPlaneConstants.MAX_LEVEL);
        this.startCell = 1 << minLevel;
        this.edge = edge;
        // One quarter of the edge, kept within 64..512 blocks. For example, edge 1000 gives 250,
        // and edge 100 gives 64.
        this.doubling = Mth.clamp(edge / 4.0, 64.0, 512.0);
        double altitude = Math.max(0.0, view.camY - view.worldMaxY);
        // This is 1 + log2(1 + altitude/512)/4. At 512 blocks above the world top it gives 1.25,
        // at or below the top it gives 1.0, and the 2.5 cap is reached near 32,256 blocks up.
        double altitudeBoost = Mth.clamp(1.0 + (Math.log(1.0 + altitude / 512.0) / Math.log(2.0)) / 4.0, 1.0, 2.5);
        // More GPU room sharpens the tiles a bit.
        float memoryBoost = GpuMemory.qualityBoost(config.distant().maxGpuTiles, DEFAULT_GPU_TILES);
        this.splitFactor = config.distant().sharpnessFactor() * altitudeBoost * memoryBoost * view.screenScale;
        this.detailCoverage = detailCoverage;
    }

    @Override
    boolean wantsSplit(TilePos pos, double distance) {
        double cell = pos.size() / 32.0;
        // For example, distance 4096 with splitFactor 2 gives a screenCell of 4096 / 64 = 64.
        double screenCell = distance / (splitFactor * 32.0);
        // Past the edge of the detail area, the allowed cell size doubles every `doubling` blocks.
        double past = Math.max(0.0, pos.distanceTo(view.camX, view.camZ) - edge);
        double transitionCell = startCell * Math.pow(2.0, past / doubling);
        // Split when the tile's cell is coarser than both the distance-based cell, floored at
        // startCell, and the transition cell. Whichever of those two is smaller wins.
        return cell > Math.min(transitionCell, Math.max(startCell, screenCell));
    }

    @Override
    double priority(TilePos pos, double distance) {
        // Dividing by size ranks a smaller tile ahead of a larger one with the same load score.
        return LoadOrder.score(pos, view.camX, view.camZ, view.lookX, view.lookZ) / pos.size();
    }

    void setFloating(boolean floating) {
        this.floating = floating;
    }

    @Override
    boolean standsInForChildren(TilePos pos, double distance) {
        // When not floating a tile always stands in; when floating, only at a quarter of the split distance or farther.
        return !floating || distance >= pos.size() * splitFactor / 4.0;
    }

    @Override
    int minLevel() {
        return minLevel;
    }

    @Override
    int maxLevel() {
        return FarPlaneConstants.MAX_LEVEL;
    }

    @Override
    double reach() {
        return reach;
    }

    @Override
    double splitFactor() {
        return splitFactor;
    }

    @Override
    int maxMeshes() {
        return config.distant().maxGpuTiles;
    }

    @Override
    boolean extraRelevant(TilePos pos) {
        // With no detail coverage, every tile counts as relevant.
        return detailCoverage == null || !detailCoverage.coversTile(pos);
    }

    @Override
    boolean drawable(TileMesh mesh) {
        // Above the mesh's top or outside its footprint: draw. Inside the footprint, hide it when the camera
        // is more than the tolerance below its surface.
        if (view.camY >= mesh.maxY) return true;
        if (mesh.pos.distanceTo(view.camX, view.camZ) > 0) return true;
        return view.camY >= mesh.heightAt(view.camX, view.camZ) - UNDER_SURFACE_TOLERANCE;
    }

    @Override
    boolean canSendRequests() {
        return ClientPlayNetworking.canSend(FarPlanePayloads.TileRequest.TYPE);
    }

    @Override
    void sendRequests(int[] requests) {
        ClientPlayNetworking.send(new FarPlanePayloads.TileRequest(requests));
    }

    @Override
    TileMeshBuilder.Built build(byte[] bytes, long key, int epoch, Registry<Biome> biomes, int seaLevel) throws Exception {
        TileData data = TileData.decode(bytes);
        // The biome registry and sea level from the latest decode are kept so rebuildStale can
        // remesh without a fresh payload. Until the first build, rebuildStale does nothing.
        this.registry = biomes;
        this.seaLevel = seaLevel;
        samples.put(key, data);
        // Resolve seams against the neighbours already here - and mark the neighbours built WITHOUT this
        // tile as stale so they rebuild later.
        TilePos pos = TilePos.unpack(key);
        for (int d = 0; d < 9; d++) {
            long nk = neighbourKey(pos, d);
            // Slot 4 resolves to the tile itself, so it is skipped to keep a tile from marking
            // itself stale.
            Integer seen = nk == key ? null : builtWith.get(nk);
            // Each neighbour records its own 3x3 mask, and in that mask this tile sits at the
            // mirrored slot 8 - d. For example, d = 0 is this tile's (-1,-1) neighbour, which sees
            // this tile at its slot 8, (+1,+1). A clear bit means that neighbour was meshed
            // without this tile, so it is queued for a rebuild.
            if (seen != null && (seen & (1 << (8 - d))) == 0) stale.putIfAbsent(nk, Util.getMillis());
        }
        return buildWithNeighbours(key, epoch, data, biomes, seaLevel);
    }

    private TileMeshBuilder.Built buildWithNeighbours(long key, int epoch, TileData data, Registry<Biome> biomes, int seaLevel) {
        TilePos pos = TilePos.unpack(key);
        TileData[] around = new TileData[9];
        for (int d = 0; d < 9; d++) {
            // The centre slot stays null because the tile's own data is passed to the grid
            // separately.
            around[d] = d == 4 ? null : samples.get(neighbourKey(pos, d));
        }
        TileMeshBuilder.Grid grid = TileMeshBuilder.grid(data, around, biomes);
        // The mask is recorded before the recheck so that a neighbour decoded from now on sees
        // this build as lacking it and marks this tile stale.
        builtWith.put(key, grid.neighbours);
        // A neighbour that arrived after the lookup above is missing from this build - mark the tile stale
        // so it rebuilds with it.
        for (int d = 0; d < 9; d++) {
            // This catches a neighbour that the lookup above missed but that reached samples while
            // the grid was being built. Without this check the tile would keep a seam until some
            // later arrival marked it stale.
            if (d != 4 && (grid.neighbours & (1 << d)) == 0 && around[d] == null
                    && samples.containsKey(neighbourKey(pos, d))) {
                stale.putIfAbsent(key, Util.getMillis());
                break;
            }
        }
        return TileMeshBuilder.build(key, epoch, grid, seaLevel, floating, config.distant().smoothing.forBuilder());
    }

    /** The key of position {@code d} (row-major 3x3) relative to {@code pos} - centre maps to itself. */
    private static long neighbourKey(TilePos pos, int d) {
        // The slot maps row-major, with d % 3 - 1 as the x offset and d / 3 - 1 as the z offset.
        // So d = 0 gives (-1,-1), d = 4 gives (0,0) and d = 8 gives (+1,+1), always at the same
        // level.
        return new TilePos(pos.level(), pos.x() + d % 3 - 1, pos.z() + d / 3 - 1).pack();
    }

    /**
     * Rebuilds tiles whose neighbourhood changed since their last build. Rebuilds wait a brief delay after
     * a tile is first marked stale, so a burst of neighbour arrivals becomes one remesh instead of one per
     * arrival. Tiles without data or a mesh are dropped from the stale set.
     */
    private void rebuildStale() {
        Registry<Biome> biomes = registry;
        if (biomes == null || stale.isEmpty()) return;
        long now = Util.getMillis();
        int started = 0;
        for (Map.Entry<Long, Long> entry : stale.entrySet()) {
            // Per-tick and builder-load caps stop a burst of stale tiles from flooding the mesh
            // executor.
            if (started >= REBUILDS_PER_TICK || buildingCount() >= MAX_BUILDING_FOR_REBUILDS) break;
            long key = entry.getKey();
            TileData data = samples.get(key);
            // A tile with no data or no mesh has nothing to rebuild, so its entry is simply
            // dropped.
            if (data == null || !meshes.containsKey(key)) {
                stale.remove(key);
                continue;
            }
            // A tile still inside the delay, or already being built, keeps its entry and is
            // retried on a later tick.
            if (now - entry.getValue() < REBUILD_DELAY_MS || isBuilding(key)) continue;
            // The entry is removed before submitting, so a neighbour arriving mid-build re-adds it
            // with a fresh timestamp.
            stale.remove(key);
            // The volatile fields are read once here so that the queued build uses one consistent
            // registry and sea level.
            int seaLevel = this.seaLevel;
            submit(key, ep -> buildWithNeighbours(key, ep, data, biomes, seaLevel));
            started++;
        }
    }

    @Override
    void evict() {
        super.evict();
        rebuildStale();
        long now = Util.getMillis();
        if (now - lastCleanup >= CLEANUP_MS) {
            lastCleanup = now;
            // Drop decoded data for tiles with neither a mesh nor a build in flight.
            samples.keySet().removeIf(key -> !meshes.containsKey(key) && !isBuilding(key));
            builtWith.keySet().removeIf(key -> !samples.containsKey(key));
        }
    }

    @Override
    void reset() {
        super.reset();
        samples.clear();
        builtWith.clear();
        stale.clear();
    }

    /**
     * Marks the drawn meshes closer than {@code ringRadius - fade} for a fragment-level discard at the
     * detail coverage's cutout radius.
     */
    void applyDetailCutout(double ringRadius, double fade) {
        // Without detail coverage there is no cutout radius, so meshes are left untouched.
        if (detailCoverage == null) return;
        for (TileMesh mesh : drawList()) {
            if (mesh.pos.distanceTo(view.camX, view.camZ) < ringRadius - fade) {
                mesh.discardRadius = detailCoverage.cutoutRadius(mesh.pos);
            }
        }
    }
}
