/*
 * Picks the tile generator for a server level and supplies two helpers that tile generation uses:
 * a biome lookup and a per-tile biome palette. generate() takes the level's chunk generator and
 * random state and builds a BiomeLookup that caches only for tile levels 0 and 1. It then hands
 * off to EndTileGenerator for an End with a noise-based generator and to OverworldTileGenerator
 * otherwise. Palette gives each distinct biome holder a small index and keeps their ids in the
 * order first seen.
 */
package com.Cyritia.farplanetwocontinuation.server;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;
import com.Cyritia.farplanetwocontinuation.dimension.DimensionKind;
import com.Cyritia.farplanetwocontinuation.tile.TileData;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.jspecify.annotations.Nullable;

public final class TileGenerator {

    /**
     * Stored in a palette for a biome holder that has no registry key.
     */
    static final Identifier FALLBACK_BIOME = Identifier.withDefaultNamespace("plains");

    private TileGenerator() {
    }

    /** True for dimensions that have LOD tiles. */
    public static boolean supports(ServerLevel level) {
        return DimensionKind.of(level).hasLod();
    }

    /** Generates one tile with the End or the overworld tile generator. */
    public static TileData generate(ServerLevel level, TilePos pos) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        // Caching is on only for tile levels 0 and 1; at level 2 and above every query goes
        // straight to the resolver.
        BiomeLookup biomes = new BiomeLookup(generator.getBiomeSource().createUncachedResolver(randomState),
                pos.level() < 2);

        // The End uses its own tile generator when its generator is noise based.
        if (DimensionKind.of(level) == DimensionKind.END && generator instanceof NoiseBasedChunkGenerator noise) {
            return EndTileGenerator.generate(level, noise, randomState, biomes, pos);
        }
        return OverworldTileGenerator.generate(level, pos, generator, randomState, biomes);
    }

    static int clampToWorld(long coordinate) {
        // Clamps while still a long and casts afterwards, so a coordinate beyond the int range
        // becomes the world limit instead of wrapping.
        return (int) Mth.clamp(coordinate, -FarPlaneConstants.WORLD_LIMIT, FarPlaneConstants.WORLD_LIMIT);
    }

    /**
     * Resolves noise biomes through the generator's own resolver, optionally
     * caching the results by quart coordinates.
     */
    static final class BiomeLookup {
        private final BiomeResolver resolver;
        private final @Nullable Long2ObjectOpenHashMap<Holder<Biome>> cache;

        BiomeLookup(BiomeResolver resolver, boolean cache) {
            this.resolver = resolver;
            this.cache = cache ? new Long2ObjectOpenHashMap<>() : null;
        }

        Holder<Biome> get(int x, int y, int z) {
            // QuartPos.fromBlock shifts right by 2, so block 37 maps to quart 9 and block -1 to
            // quart -1, and 4×4×4 blocks share one result.
            int quartX = QuartPos.fromBlock(x);
            int quartY = QuartPos.fromBlock(y);
            int quartZ = QuartPos.fromBlock(z);
            if (cache == null) {
                return resolver.getNoiseBiome(quartX, quartY, quartZ);
            }
            // Keys pack the three quart coordinates with BlockPos.asLong, so each quart cell gets
            // one cache entry.
            long key = BlockPos.asLong(quartX, quartY, quartZ);
            Holder<Biome> biome = cache.get(key);
            if (biome == null) {
                biome = resolver.getNoiseBiome(quartX, quartY, quartZ);
                cache.put(key, biome);
            }
            return biome;
        }
    }

    /** Per tile biome palette giving each biome a byte sized index. */
    static final class Palette {
        final List<Identifier> ids = new ArrayList<>();
        private final Object2IntOpenHashMap<Holder<Biome>> indices = new Object2IntOpenHashMap<>();

        Palette() {
            // A missing holder returns -1, which keeps it apart from a biome already stored at
            // index 0.
            indices.defaultReturnValue(-1);
        }

        int index(Holder<Biome> biome) {
            int index = indices.getInt(biome);
            if (index >= 0) {
                return index;
            }
            // Once the palette holds TileData.MAX_PALETTE entries, each new biome maps to index 0,
            // the first biome seen in this tile.
            if (ids.size() >= TileData.MAX_PALETTE) {
                return 0; // palette full, fall back to the first entry
            }
            // The index is the list size before adding, so ids.get(index) is this biome; the third
            // distinct biome gets 2.
            index = ids.size();
            // Indices are keyed by holder, so two holders without keys get separate entries, both
            // storing the plains id.
            ids.add(biome.unwrapKey().map(ResourceKey::identifier).orElse(FALLBACK_BIOME));
            indices.put(biome, index);
            return index;
        }
    }
}
