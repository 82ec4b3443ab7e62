package com.Cyritia.farplanetwocontinuation.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Which regions actually have an .mca file.
 * <p>
 * The {@code Files.exists} queries are cached for a few seconds, so a region
 * file that appears later is also noticed. Regions marked by this server's own
 * pregeneration count as existing without a disk check.
 */
final class RegionFiles {
    /** For how long an answer that the region file exists is trusted. */
    private static final long TTL_MS = 30_000L;

    /** Missing files are checked again sooner, so that region files that
     *  appear later are noticed. */
    private static final long MISSING_TTL_MS = 3_000L;

    /** Regions marked as containing real chunks; they need no disk check. */
    private static final Set<Key> REAL = ConcurrentHashMap.newKeySet();

    /** Time of the last check per region: positive if the file existed,
     *  negative if it was missing. */
    private static final ConcurrentHashMap<Key, Long> CHECKED = new ConcurrentHashMap<>();

    private RegionFiles() {
    }

    /** {@code true}, if the region has an .mca file and could therefore
     *  contain real chunks at the position. */
    static boolean mayContain(final ServerLevel level, final int chunkX, final int chunkZ) {
        // A region covers 32 x 32 chunks. The arithmetic shift floors, so chunk -1 falls in region
        // -1.
        final Key key = new Key(level.dimension(), chunkX >> 5, chunkZ >> 5);
        final long now = Util.getMillis();
        final Long checked = CHECKED.get(key);
        if (REAL.contains(key)) {
            return true;
        }
        // The sign of the stored time tells whether the file existed, e.g. a hit is reused for 30
        // seconds and a miss for 3 seconds.
        if (checked != null && now - Math.abs(checked) < (checked > 0 ? TTL_MS : MISSING_TTL_MS)) {
            return checked > 0L;
        }

        final Path folder = DimensionType.getStorageFolder(
                level.dimension(),
                level.getServer().getWorldPath(LevelResource.ROOT)
        );
        // The file name is built from region coordinates, e.g. r.-1.0.mca.
        final boolean exists = Files.exists(folder.resolve("region").resolve("r." + key.x + "." + key.z + ".mca"));
        // The check time is stored negated for missing files.
        CHECKED.put(key, exists ? now : -now);
        // Once the cache exceeds 4096 entries, it is emptied entirely and later queries check the
        // disk again.
        if (CHECKED.size() > 4096) {
            CHECKED.clear();
        }
        return exists;
    }

    /** Marks the region of the chunk as containing real chunks. */
    static void markReal(final ResourceKey<Level> dimension, final int chunkX, final int chunkZ) {
        // Clearing at 65,536 entries sends those regions back to the cached disk check.
        if (REAL.size() > 65_536) {
            REAL.clear();
        }
        REAL.add(new Key(dimension, chunkX >> 5, chunkZ >> 5));
    }

    private record Key(ResourceKey<Level> dimension, int x, int z) {
    }
}
