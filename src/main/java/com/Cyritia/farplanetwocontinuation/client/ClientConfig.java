/*
 * Holds the client settings that are read from and written to a JSON file through ConfigFiles.
 * Both load and save call sanitize, which moves the old flat fields into the overworld entries and
 * clamps every value into range. Settings are split per dimension into two maps keyed by
 * DimensionKind id, and the accessors create a missing entry on demand. tileSignature folds every
 * tile-affecting value into one string, so a caller can compare two snapshots to decide whether
 * cached tiles must be rebuilt.
 */
package com.Cyritia.farplanetwocontinuation.client;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;
import com.Cyritia.farplanetwocontinuation.client.lod.TileMeshBuilder;
import com.Cyritia.farplanetwocontinuation.config.ConfigFiles;
import com.Cyritia.farplanetwocontinuation.dimension.DimensionKind;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

public class ClientConfig {
    /**
     * File name handed to ConfigFiles for both load and save.
     */
    private static final String FILE = "farplanetwocontinuation-client.json";
    public boolean enabled = true;
    // When on, the mod stays active while a shader pack is applied.
    public boolean forceLodWithShaders = false;
    // Push vanilla's cloud layer out to the LOD render distance.
    public boolean extendCloudFarPlane = false;
    /**
     * Clamped to 1..128 by sanitize.
     */
    public int maxUploadsPerFrame = 12;
    // Background mesh builders. 0 = auto: a slice of the cores.
    public int meshThreads;
    /**
     * Migration marker for meshThreads. Once it is 1, a stored meshThreads of 1 means one thread
     * and is no longer converted to auto.
     */
    public int meshThreadsVersion;
    // See LoadSpeed.
    public int loadSpeed = LoadSpeed.AUTO.ordinal();
    /**
     * Keyed by DimensionKind.id(). Insertion order is kept, so tileSignature walks the entries in
     * the same order each time and equal settings give equal strings.
     */
    public Map<String, DistantSettings> distant = new LinkedHashMap<>();
    public Map<String, DetailSettings> detailed = new LinkedHashMap<>();

    // Session-only: which dimension the options screens are editing. Not persisted.
    public transient DimensionKind dimension = DimensionKind.OVERWORLD;

    // Legacy flat fields, migrated into the maps by sanitize() and then cleared.
    private @Nullable Integer lodDistance;
    /**
     * detailLevel, quality and detailQuality are read by nothing; migrate only clears them.
     */
    private @Nullable Integer detailLevel;
    private @Nullable Float quality;
    private @Nullable Integer maxGpuTiles;
    private @Nullable Float fogStart;
    private @Nullable Boolean disableFog;
    private @Nullable Boolean detailEnabled;
    private @Nullable Integer detailRadiusChunks;
    private @Nullable Float detailQuality;
    private @Nullable Integer detailGpuMegabytes;
    private @Nullable Boolean detailGenerate;
    private @Nullable DetailSettings overworldDetail;
    private @Nullable DetailSettings endDetail;

    /**
     * Far-terrain settings for one dimension. sanitize clamps each field, and signature covers the
     * fields that change tiles.
     */
    public static class DistantSettings {
        public int lodDistance = FarPlaneConstants.MAX_LOD_DISTANCE;
        // Coarsest sampled level, 0..MAX_START_LEVEL.
        public int startLevel = 2;
        // Index into SHARPNESS.
        public int sharpness = 1;
        public int maxGpuTiles = 2048;
        public float fogStart = 0.75f; // Fraction of the fog end where the fade begins.
        public boolean disableFog = false;
        public Smoothing smoothing = new Smoothing();

        void sanitize() {
            // For example, a stored 100 becomes 256.
            lodDistance = Mth.clamp(lodDistance, FarPlaneConstants.MIN_LOD_DISTANCE, FarPlaneConstants.MAX_LOD_DISTANCE);
            // Gives 0..4 with MAX_MIN_LEVEL at 5, the same bound as MAX_START_LEVEL.
            startLevel = Mth.clamp(startLevel, 0, FarPlaneConstants.MAX_MIN_LEVEL - 1);
            sharpness = Mth.clamp(sharpness, 0, SHARPNESS.length - 1);
            // Clamped to 256..524288 tiles.
            maxGpuTiles = Mth.clamp(maxGpuTiles, 256, 512 * 1024);
            // NaN or infinity falls back to the default instead of being clamped.
            fogStart = Float.isFinite(fogStart) ? Mth.clamp(fogStart, 0.1f, 0.98f) : 0.75f;
            if (smoothing == null) {
                smoothing = new Smoothing();
            }
            smoothing.sanitize();
        }

        /**
         * fogStart and disableFog are left out, so changing fog does not change the tile
         * signature.
         */
        String signature() {
            return lodDistance + "|" + startLevel + "|" + sharpness + "|" + maxGpuTiles + "|" + smoothing.signature();
        }

        /** Sharpening intensity for the configured step. */
        public double sharpnessFactor() {
            // Safe to index after sanitize has clamped sharpness to 0..3; for example, step 1
            // gives 1.5.
            return SHARPNESS[sharpness];
        }
    }

    // Smoothing passes and blur radii per terrain feature, handed to the tile mesh builder.
    public static class Smoothing {
        public static final int MAX = 8; // passes range 1..MAX
        private static final TileMeshBuilder.Smoothing DEFAULT = TileMeshBuilder.Smoothing.DEFAULT;
        public int coasts = DEFAULT.coasts();
        public int snow = DEFAULT.snow();
        public int forests = DEFAULT.forests();
        public int biomes = DEFAULT.biomes();
        public int water = DEFAULT.water();
        public int coastsBlur = DEFAULT.coastsBlur();
        public int snowBlur = DEFAULT.snowBlur();
        public int forestsBlur = DEFAULT.forestsBlur();
        public int biomesBlur = DEFAULT.biomesBlur();
        public int waterBlur = DEFAULT.waterBlur();
        public int shading = DEFAULT.shading();
        public static final int MAX_BLUR = 5;
        /**
         * Compared with VERSION in sanitize.
         */
        public int version; // older versions get waterBlur reset to the default once
        private static final int VERSION = 3;

        void sanitize() {
            // Runs once: waterBlur goes back to the default and the stamp is raised to 3, so a
            // waterBlur chosen later survives every following load.
            if (version < VERSION) {
                waterBlur = DEFAULT.waterBlur();
                version = VERSION;
            }
            coasts = Mth.clamp(coasts, 1, MAX);
            snow = Mth.clamp(snow, 1, MAX);
            forests = Mth.clamp(forests, 1, MAX);
            biomes = Mth.clamp(biomes, 1, MAX);
            water = Mth.clamp(water, 1, MAX);
            coastsBlur = Mth.clamp(coastsBlur, 0, MAX_BLUR);
            snowBlur = Mth.clamp(snowBlur, 0, MAX_BLUR);
            forestsBlur = Mth.clamp(forestsBlur, 0, MAX_BLUR);
            biomesBlur = Mth.clamp(biomesBlur, 0, MAX_BLUR);
            waterBlur = Mth.clamp(waterBlur, 0, MAX_BLUR);
            // Only 0 or 1 survives.
            shading = Mth.clamp(shading, 0, 1);
        }

        /**
         * Appended to DistantSettings.signature, so any smoothing change alters the tile
         * signature.
         */
        String signature() {
            return coasts + "," + snow + "," + forests + "," + biomes + "," + water
                    + "," + coastsBlur + "," + snowBlur + "," + forestsBlur + "," + biomesBlur + "," + waterBlur
                    + "," + shading;
        }

        /**
         * Arguments follow the builder record's component order; swapping two would silently mix
         * up features.
         */
        public TileMeshBuilder.Smoothing forBuilder() {
            return new TileMeshBuilder.Smoothing(coasts, snow, forests, biomes, water,
                    coastsBlur, snowBlur, forestsBlur, biomesBlur, waterBlur, shading);
        }
    }

    // The sharpening intensities the Sharpness slider steps through (index 0..3).
    public static final double[] SHARPNESS = {1.0, 1.5, 2.25, 8.0};
    public static final int MAX_START_LEVEL = 4;

    public static class DetailSettings {
        public boolean enabled = true;
        public int radiusChunks = 32;
        public int gpuMegabytes = 128;
        public boolean generate = true;
        // Which block layers the distant terrain carries (see BlockDetail).
        public int blockDetail = BlockDetail.MEDIUM.ordinal();

        public BlockDetail blocks() {
            return BlockDetail.of(blockDetail);
        }

        void sanitize() {
            // Out-of-range values go through BlockDetail.of's clamp: 7 becomes ULTRA (4) and -1
            // becomes OFF (0).
            blockDetail = blocks().ordinal();
            radiusChunks = Mth.clamp(radiusChunks, 0, FarPlaneConstants.MAX_DETAIL_RADIUS_CHUNKS);
            // At least 16 MB; the ceiling comes from GpuMemory.MAX_MB.
            gpuMegabytes = Mth.clamp(gpuMegabytes, 16, GpuMemory.MAX_MB);
        }

        String signature() {
            // Every field of this class is included, so any detail change alters tileSignature.
            return enabled + "|" + radiusChunks + "|" + gpuMegabytes + "|" + generate + "|" + blockDetail;
        }
    }

    // Always-resolving accessors for the editing dimension (and an explicit one).
    public DistantSettings distant() {
        return distant(dimension);
    }

    public DistantSettings distant(DimensionKind kind) {
        // computeIfAbsent stores a new default entry, so a lookup can grow the map and change
        // tileSignature for a dimension that had no entry.
        return distant.computeIfAbsent(kind.id(), id -> new DistantSettings());
    }

    public DetailSettings detail() {
        return detail(dimension);
    }

    public DetailSettings detail(DimensionKind kind) {
        return detailed.computeIfAbsent(kind.id(), id -> new DetailSettings());
    }

    /**
     * The order matters. Null maps and null entries are removed first so that migrate and the
     * loops below can dereference safely. migrate runs before the clamps so that legacy values are
     * clamped too.
     */
    public void sanitize() {
        if (distant == null) {
            distant = new java.util.LinkedHashMap<>();
        }
        if (detailed == null) {
            detailed = new java.util.LinkedHashMap<>();
        }
        // removeIf on the values view removes the whole map entry.
        distant.values().removeIf(settings -> settings == null);
        detailed.values().removeIf(settings -> settings == null);

        migrate();

        // Only populate the dimensions that have a far plane.
        for (DimensionKind kind : DimensionKind.values()) {
            // Creating entries for every LOD dimension here means later accessor calls for those
            // dimensions find entries and do not alter the signature.
            if (kind.hasLod()) {
                distant(kind);
                detail(kind);
            }
        }
        maxUploadsPerFrame = Mth.clamp(maxUploadsPerFrame, 1, 128);
        // Runs once per config: an old explicit 1 becomes auto (0) and the marker is raised.
        if (meshThreadsVersion < 1) {
            if (meshThreads == 1) {
                meshThreads = 0; // old single-thread setting becomes "auto"
            }
            meshThreadsVersion = 1;
        }
        meshThreads = Mth.clamp(meshThreads, 0, 4);
        // Round-trips through LoadSpeed.of so the stored index matches a LoadSpeed constant.
        loadSpeed = LoadSpeed.of(loadSpeed).ordinal();
        distant.values().forEach(DistantSettings::sanitize);
        detailed.values().forEach(DetailSettings::sanitize);
    }

    // The old flat settings become the overworld entries.
    private void migrate() {
        // Creates the overworld entry if it is missing.
        DistantSettings overworld = distant(DimensionKind.OVERWORLD);
        if (lodDistance != null) {
            overworld.lodDistance = lodDistance;
        }
        if (maxGpuTiles != null) {
            overworld.maxGpuTiles = maxGpuTiles;
        }
        if (fogStart != null) {
            overworld.fogStart = fogStart;
        }
        if (disableFog != null) {
            overworld.disableFog = disableFog;
        }
        // Legacy per-dimension detail objects replace the whole entry. The flat detail fields
        // below are applied afterwards, so they override values from overworldDetail.
        if (overworldDetail != null) {
            detailed.put(DimensionKind.OVERWORLD.id(), overworldDetail);
        }
        if (endDetail != null) {
            detailed.put(DimensionKind.END.id(), endDetail);
        }
        DetailSettings detailOverworld = detail(DimensionKind.OVERWORLD);
        if (detailEnabled != null) {
            detailOverworld.enabled = detailEnabled;
        }
        if (detailRadiusChunks != null) {
            detailOverworld.radiusChunks = detailRadiusChunks;
        }
        if (detailGpuMegabytes != null) {
            detailOverworld.gpuMegabytes = detailGpuMegabytes;
        }
        if (detailGenerate != null) {
            detailOverworld.generate = detailGenerate;
        }

        // Clearing makes migrate a no-op on every later sanitize (each save runs one), so edits
        // made in the maps are not overwritten by the old fields.
        lodDistance = detailLevel = null;
        quality = null;
        maxGpuTiles = null;
        fogStart = null;
        disableFog = null;
        detailEnabled = null;
        detailRadiusChunks = null;
        detailQuality = null;
        detailGpuMegabytes = null;
        detailGenerate = null;
        overworldDetail = endDetail = null;
    }

    /** Mesh-pool width: the explicit setting, or an auto slice of the cores. */
    public int resolvedMeshThreads() {
        if (meshThreads > 0) {
            return meshThreads;
        }
        int cores = Runtime.getRuntime().availableProcessors();
        // For example, 8 cores give 4 threads on Android and 8*3/8 = 3 elsewhere. 2 cores give 1
        // on Android, and 6/8 = 0 elsewhere, which is raised to 1.
        return FarPlaneConstants.ANDROID ? Mth.clamp(cores / 2, 1, 4) : Mth.clamp(cores * 3 / 8, 1, 4);
    }

    // Everything that changes tiles for every dimension; a change rebuilds the tile cache.
    public String tileSignature() {
        // Starts with the global enabled flag, then adds each distant and each detailed entry as
        // id:signature in map order.
        StringBuilder signature = new StringBuilder().append(enabled);
        distant.forEach((id, settings) -> signature.append('|').append(id).append(':').append(settings.signature()));
        detailed.forEach((id, settings) -> signature.append('|').append(id).append(':').append(settings.signature()));
        return signature.toString();
    }

    public void save() {
        // Sanitizes first so the file only ever receives clamped, migrated values.
        sanitize();
        ConfigFiles.save(FILE, this);
    }

    public static ClientConfig load() {
        // ClientConfig::new is passed as the factory for the fallback instance.
        ClientConfig config = ConfigFiles.load(FILE, ClientConfig.class, ClientConfig::new);
        config.sanitize();
        return config;
    }
}
