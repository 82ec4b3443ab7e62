package com.Cyritia.farplanetwocontinuation.config;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;

import net.minecraft.util.Mth;

public class ServerConfig {
    private static final String FILE = "farplanetwocontinuation-server.json";

    /** Master switch for the LOD stream. */
    public boolean enabled = true;
    /**
     * sanitize() clamps this to 256..30,000,000.
     */
    public int maxDistance = 30_000_000;
    /** Lowest tile level served. */
    public int minLevel = 0;
    /** Terrain generation+meshing threads; 0 = auto. */
    public int generatorThreads = 0;
    /** Cap on tile requests a player may have queued at once. */
    public int maxQueuedRequestsPerPlayer = 512;
    /** Cap on tile requests one player may have generating at once. */
    public int maxInFlightPerPlayer = 6;
    public boolean diskCache = true;
    public int memoryCacheTiles = 2048;

    // --- Detail tiles ---
    /** Enables detail tiles. */
    public boolean detailEnabled = true;
    /** Outer radius of detail tiles, in whole chunks. */
    public int detailMaxRadiusChunks = 256;
    /** Build detail from chunks saved in the region files. */
    public boolean detailReadSavedChunks = true;
    /** Generate detail for chunks that have no saved data. */
    public boolean detailGenerateUnexplored = true;
    /** Detail-generation worker threads; 0 = auto. */
    public int detailThreads = 0;

    /**
     * Out-of-range values are pulled to the nearest bound, not rejected. Every load passes through
     * here.
     */
    public void sanitize() {
        maxDistance = Mth.clamp(maxDistance, FarPlaneConstants.MIN_LOD_DISTANCE, FarPlaneConstants.MAX_LOD_DISTANCE);
        minLevel = Mth.clamp(minLevel, 0, FarPlaneConstants.MAX_MIN_LEVEL);
        generatorThreads = Mth.clamp(generatorThreads, 0, 16);
        detailThreads = Mth.clamp(detailThreads, 0, 8);
        maxQueuedRequestsPerPlayer = Mth.clamp(maxQueuedRequestsPerPlayer, 16, 4096);
        maxInFlightPerPlayer = Mth.clamp(maxInFlightPerPlayer, 1, 64);
        memoryCacheTiles = Mth.clamp(memoryCacheTiles, 0, 65536);
        detailMaxRadiusChunks = Mth.clamp(detailMaxRadiusChunks, 0, FarPlaneConstants.MAX_DETAIL_RADIUS_CHUNKS);
    }

    /**
     * An explicit setting wins. Otherwise desktop uses cores-3, bounded to 1..8: 12 cores give 8
     * (9 clamped) and 4 cores give 1.
     */
    public int resolvedThreads() {
        if (generatorThreads > 0) return generatorThreads;
        final int cores = Runtime.getRuntime().availableProcessors();
        // Android runs a single generator worker.
        return FarPlaneConstants.ANDROID ? 1 : Mth.clamp(cores - 3, 1, 8);
    }

    /** The maximum number of detail worker threads. */
    public int resolvedDetailThreads() {
        if (detailThreads > 0) return detailThreads;
        final int cores = Runtime.getRuntime().availableProcessors();
        // Desktop uses 3/8 of the cores, Android half, both capped at 4. For example, 8 desktop
        // cores give 3 and 16 give 4 (6 clamped).
        return FarPlaneConstants.ANDROID ? Mth.clamp(cores / 2, 1, 4) : Mth.clamp(cores * 3 / 8, 1, 4);
    }

    /** The detail pool's opening size: a fraction of the maximum. */
    public int resolvedCalmDetailThreads() {
        final int max = resolvedDetailThreads();
        // Half the maximum, never below 1: a maximum of 4 opens with 2, a maximum of 1 with 1.
        return FarPlaneConstants.ANDROID ? 1 : Math.max(1, max / 2);
    }

    public static ServerConfig load() {
        final ServerConfig config = ConfigFiles.load(FILE, ServerConfig.class, ServerConfig::new);
        // Values read from the file are clamped only here, after ConfigFiles.load has already
        // returned them.
        config.sanitize();
        return config;
    }
}
