package com.Cyritia.farplanetwocontinuation.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.jspecify.annotations.Nullable;

/**
 * Where the world's iceberg feature stands: at most one iceberg per chunk, placed from the seed
 * and the chunk position, kept only where the biome at its foot is a frozen ocean.
 */
final class VanillaIcebergs {
    /** One chunk in this many rolls an iceberg. */
    private static final int CHANCE = 16;
    /** One iceberg in this many is of blue ice. */
    private static final int BLUE_CHANCE = 12;
    /** An iceberg reaches at most this far from its centre, so chunks this far outside the area still count. */
    private static final int MAX_RADIUS = 12;
    /** Packed ice more than this many blocks above the sea is capped with snow. */
    private static final int SNOW_ABOVE = 8;
    private static final long SALT = 0x1CEBE26L;

    private VanillaIcebergs() {
    }

    /**
     * Gathers the icebergs reaching into the square from (minX, minZ) with side size, or null when
     * there are none. The biome is looked up at the placement origin, whose y is the world's
     * minimum. Only noise-based generators whose biome source has frozen oceans have icebergs.
     */
    static @Nullable Field collect(
        long seed,
        int minY,
        ChunkGenerator generator,
        TileGenerator.BiomeLookup biomes,
        long minX,
        long minZ,
        int size
    ) {
        if (!(generator instanceof NoiseBasedChunkGenerator)
            || generator.getBiomeSource().possibleBiomes().stream().noneMatch(VanillaIcebergs::frozen)) {
            return null;
        }
        // Two odd multipliers from the seed turn a chunk position into its own feature seed.
        LegacyRandomSource seeds = new LegacyRandomSource(seed);
        long multiplierX = seeds.nextLong() | 1L;
        long multiplierZ = seeds.nextLong() | 1L;
        List<int[]> icebergs = new ArrayList<>();
        long minChunkX = (minX - MAX_RADIUS) >> 4;
        long minChunkZ = (minZ - MAX_RADIUS) >> 4;
        long maxChunkX = (minX + size + MAX_RADIUS) >> 4;
        long maxChunkZ = (minZ + size + MAX_RADIUS) >> 4;
        for (long chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (long chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                LegacyRandomSource random = new LegacyRandomSource((chunkX * multiplierX + chunkZ * multiplierZ) ^ seed ^ SALT);
                if (random.nextInt(CHANCE) != 0) {
                    continue;
                }
                int x = TileGenerator.clampToWorld(chunkX * 16 + random.nextInt(16));
                int z = TileGenerator.clampToWorld(chunkZ * 16 + random.nextInt(16));
                boolean blue = random.nextInt(BLUE_CHANCE) == 0;
                // Peaks of 4 to 19 blocks above the sea; radii grow with the peak, up to MAX_RADIUS.
                int peak = 4 + random.nextInt(16);
                int radius = 3 + random.nextInt(4) + peak / 3;
                if (frozen(biomes.get(x, minY, z))) {
                    icebergs.add(new int[]{x, z, radius, peak, blue ? 1 : 0});
                }
            }
        }
        return icebergs.isEmpty() ? null : new Field(icebergs);
    }

    private static boolean frozen(Holder<Biome> biome) {
        return biome.is(Biomes.FROZEN_OCEAN) || biome.is(Biomes.DEEP_FROZEN_OCEAN);
    }

    /** The icebergs of one area, each {x, z, radius, peak, blue}. */
    static final class Field {
        private final List<int[]> icebergs;

        private Field(List<int[]> icebergs) {
            this.icebergs = icebergs;
        }

        /**
         * The highest iceberg point in the square from (x, z) with side size: its height above
         * the sea times four plus its top kind (3 snow, 2 blue ice, 1 ice), or 0 without one. An
         * iceberg's height falls off with the square of the distance from its centre.
         */
        int highest(int x, int z, int size) {
            int best = 0;
            for (int[] iceberg : icebergs) {
                // Distance from the centre to the nearest block of the square.
                long dx = Math.max(0L, Math.max((long) x - iceberg[0], iceberg[0] - ((long) x + size - 1)));
                long dz = Math.max(0L, Math.max((long) z - iceberg[1], iceberg[1] - ((long) z + size - 1)));
                double distance = Math.sqrt(dx * dx + dz * dz) / iceberg[2];
                int height = (int) (iceberg[3] * (1.0 - distance * distance));
                if (height <= 0) {
                    continue;
                }
                int kind = iceberg[4] == 1 ? 2 : height > SNOW_ABOVE ? 3 : 1;
                best = Math.max(best, height * 4 + kind);
            }
            return best;
        }
    }
}
