package com.Cyritia.farplanetwocontinuation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Shared limits and tile geometry for client and server; tileSize(level) gives the block width a
 * tile covers at a given level.
 */
public final class FarPlaneConstants {
    // Android detection: either the system build properties exist or the kernel version names Android.
    public static final boolean ANDROID = Files.exists(Path.of("/system/build.prop"))
            || System.getProperty("os.version", "").toLowerCase(Locale.ROOT).contains("android");
    public static final String MOD_ID = "farplanetwocontinuation";
    public static final int PROTOCOL_VERSION = 12;

    // A tile covers TILE_CELLS x TILE_CELLS cells with one extra sample row and column for the
    // shared edge. Each level doubles the covered size: 32 << level blocks.
    public static final int TILE_CELLS = 32;
    /**
     * Adjacent tiles share their edge samples, so 32 cells need 33 samples per side, or 1089
     * samples per tile.
     */
    public static final int TILE_SAMPLES = TILE_CELLS + 1;
    public static final int TILE_SAMPLE_COUNT = TILE_SAMPLES * TILE_SAMPLES;

    public static final int MAX_LEVEL = 19;
    /**
     * ClientConfig clamps the start level to 0..MAX_MIN_LEVEL - 1, which is 0..4.
     */
    public static final int MAX_MIN_LEVEL = 5;
    public static final int WORLD_LIMIT = 29_999_984;
    // LOD distance slider bounds in blocks.
    public static final int MAX_LOD_DISTANCE = 30_000_000;
    public static final int MIN_LOD_DISTANCE = 256;

    // High-detail terrain tiles: DETAIL_CELLS x DETAIL_CELLS cells, used at these levels only.
    public static final int DETAIL_CELLS = 64;
    public static final int DETAIL_MIN_LEVEL = 1;
    public static final int DETAIL_MAX_LEVEL = 3;
    // Detail slider ceiling in chunks.
    public static final int MAX_DETAIL_RADIUS_CHUNKS = 256;

    private FarPlaneConstants() {
    }

    /**
     * Level 0 covers 32 blocks and level 5 covers 1024; MAX_LEVEL 19 gives 16,777,216, which still
     * fits in an int.
     */
    public static int tileSize(int level) {
        return TILE_CELLS << level;
    }
}
