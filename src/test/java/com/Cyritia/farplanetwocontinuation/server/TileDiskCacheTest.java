/*
 * Checks TileDiskCache in a temporary world folder, using the encoded bytes of a tile generated
 * from a seeded overworld. The tile is written, found and read back under its seed's cache but not
 * under another seed. It survives clearIfOutdated while the recorded version matches, and is
 * dropped once the version file names an older tile format.
 */
package com.Cyritia.farplanetwocontinuation.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Cyritia.farplanetwocontinuation.tile.TilePos;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TileDiskCacheTest {
    private static final Identifier OVERWORLD = Level.OVERWORLD.identifier();

    @Test
    void writesReadsAndClearsOtherVersions(@TempDir Path world) throws Exception {
        ServerLevel level = new ServerLevel(Level.OVERWORLD, DimensionType.OVERWORLD, WorldPresets.overworld(), 99L);
        TilePos pos = new TilePos(3, -2, 5);
        // clearIfOutdated runs before the cache is opened, the same order used when the tile
        // server starts.
        byte[] encoded = TileGenerator.generate(level, pos).encode();
        // As the tile server starts: drop outdated caches, then open the cache for the world's seed.
        TileDiskCache.clearIfOutdated(world);
        TileDiskCache cache = new TileDiskCache(world, level.getSeed());
        cache.write(OVERWORLD, pos, encoded);
        assertTrue(cache.has(OVERWORLD, pos));
        assertArrayEquals(encoded, cache.read(OVERWORLD, pos));
        // A cache opened for seed 100 does not see the tile written under seed 99, so tiles are
        // kept apart by seed.
        assertNull(new TileDiskCache(world, 100L).read(OVERWORLD, pos), "another seed's tile");

        // A restart with the same version keeps the tile; one after another version's cache drops it.
        TileDiskCache.clearIfOutdated(world);
        assertTrue(cache.has(OVERWORLD, pos));
        Path version = world.resolve("farplanetwocontinuation").resolve("cache-version.txt");
        // The tile format is set one below FORMAT while the virtual chunks part stays 22; after
        // clearing, only the tiles part is rewritten, and the virtual chunks number is kept as it
        // was.
        Files.writeString(version, "tiles " + (TileDiskCache.FORMAT - 1) + ", virtual chunks 22");
        TileDiskCache.clearIfOutdated(world);
        assertFalse(cache.has(OVERWORLD, pos));
        assertNull(cache.read(OVERWORLD, pos));
        assertEquals("tiles " + TileDiskCache.FORMAT + ", virtual chunks 22", Files.readString(version));
    }
}
