/*
 * Checks the encoding of TileData and DetailData. Hand-built tiles round-trip field by field.
 * Decode rejects data that is too large, has a trailing byte or is truncated, points past the
 * palette, is not deflate data, unpacks too large, or has a layer taller than 16. levelFiveTile
 * and detail fill every field with a different repeating pattern, so fields that are misaligned or
 * swapped show up as mismatches.
 */
package com.Cyritia.farplanetwocontinuation.tile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class TileDataTest {
    /**
     * A two-entry palette: indexes 0 and 1 are valid, and 2 is one past the end.
     */
    private static final List<Identifier> BIOMES = List.of(Identifier.withDefaultNamespace("plains"), Identifier.withDefaultNamespace("ocean"));

    /** A level-5 overworld tile as OverworldTileGenerator makes it: 3x3 sub-biomes per column, water mask and depths. */
    private static TileData levelFiveTile() {
        short[] heights = new short[1089];
        byte[] biomes = new byte[1089];
        byte[] flags = new byte[1089];
        byte[] subBiomes = new byte[1089 * 9];
        short[] subWater = new short[1089];
        byte[] depths = new byte[1089];
        for (int i = 0; i < 1089; i++) {
            // Heights cycle from 40 to 99. Those below 63 are flagged water with depth 63 - h; for
            // example, 40 gives a depth of 23.
            heights[i] = (short) (40 + i % 60);
            biomes[i] = (byte) (i % 2);
            flags[i] = (byte) (heights[i] < 63 ? TileData.FLAG_WATER : 0);
            // Masked to nine bits, so values run from 0 to 511.
            subWater[i] = (short) (i & 0x1FF);
            depths[i] = (byte) Math.max(0, 63 - heights[i]);
        }
        for (int i = 0; i < subBiomes.length; i++) {
            // Sub-biomes alternate every 7 entries, out of step with the 9 entries per column.
            subBiomes[i] = (byte) (i / 7 % 2);
        }
        return new TileData(heights, biomes, flags, BIOMES, subBiomes, subWater, depths);
    }

    @Test
    void levelFiveTileRoundTripsWithNineSubSamplesPerColumn() throws IOException {
        TileData tile = levelFiveTile();
        byte[] encoded = tile.encode();
        // The encoded size must stay under the cap that decode enforces.
        assertTrue(encoded.length < TileData.MAX_ENCODED_SIZE, "fits the payload cap");
        TileData decoded = TileData.decode(encoded);
        assertArrayEquals(tile.heights, decoded.heights);
        assertArrayEquals(tile.biomes, decoded.biomes);
        assertArrayEquals(tile.flags, decoded.flags);
        assertArrayEquals(tile.subBiomes, decoded.subBiomes);
        assertArrayEquals(tile.subWater, decoded.subWater);
        assertArrayEquals(tile.waterDepths, decoded.waterDepths);
        assertEquals(BIOMES, decoded.palette);
    }

    @Test
    void tileDecodeRefusesOversizedOrMalformedData() {
        byte[] encoded = levelFiveTile().encode();
        // Data one byte over the cap is refused outright.
        assertThrows(IOException.class, () -> TileData.decode(new byte[TileData.MAX_ENCODED_SIZE + 1]));
        assertThrows(IOException.class, () -> TileData.decode(Arrays.copyOf(encoded, encoded.length + 1)), "trailing byte");
        assertThrows(IOException.class, () -> TileData.decode(Arrays.copyOf(encoded, encoded.length - 5)), "truncated");
        byte[] outOfPalette = encoded.clone();
        // Palette: short count, then two ids of short length + text; heights follow, then the biomes.
        int biomesAt = 2 + 2 + "minecraft:plains".length() + 2 + "minecraft:ocean".length() + 1089 * 2;
        outOfPalette[biomesAt] = 2;
        assertThrows(IOException.class, () -> TileData.decode(outOfPalette));
        // 81 sub-biomes per column instead of 9 is rejected by the constructor itself.
        assertThrows(IllegalArgumentException.class,
                () -> new TileData(new short[1089], new byte[1089], new byte[1089], BIOMES, new byte[1089 * 81], new short[1089]));
    }

    private static DetailData detail() {
        int cells = DetailData.CELL_COUNT;
        int slots = cells * DetailData.MAX_RUNS;
        byte[] runCounts = new byte[cells];
        byte[] biomes = new byte[cells];
        short[] tops = new short[slots];
        short[] bottoms = new short[slots];
        byte[] blocks = new byte[slots];
        byte[] sides = new byte[slots];
        byte[] heights = new byte[slots];
        byte[] plants = new byte[cells];
        // One missing bit per cell, 64 cells to a long.
        long[] missing = new long[cells / 64];
        for (int cell = 0; cell < cells; cell++) {
            // Run counts from 0 to 3, so both empty cells and cells with several runs are encoded.
            runCounts[cell] = (byte) (cell % 4);
            biomes[cell] = (byte) (cell % 2);
            plants[cell] = (byte) (cell % 3 == 0 ? 2 : DetailData.NO_PLANT);
            for (int run = 0; run < runCounts[cell]; run++) {
                int slot = cell * DetailData.MAX_RUNS + run;
                tops[slot] = (short) (70 - run * 10);
                bottoms[slot] = (short) (62 - run * 10);
                blocks[slot] = (byte) (run % 2);
                sides[slot] = 1;
                heights[slot] = (byte) (16 - run);
            }
        }
        // Bits 1 and 3 of word 3 mark cells 193 and 195 as missing.
        missing[3] = 0b1010L;
        List<Identifier> blockPalette = List.of(Identifier.withDefaultNamespace("grass_block"),
                Identifier.withDefaultNamespace("stone"), Identifier.withDefaultNamespace("short_grass"));
        return new DetailData(runCounts, biomes, tops, bottoms, blocks, sides, heights, plants, missing, BIOMES, blockPalette);
    }

    @Test
    void detailDataRoundTrips() throws IOException {
        DetailData data = detail();
        DetailData decoded = DetailData.decode(data.encode());
        assertArrayEquals(data.runCounts, decoded.runCounts);
        assertArrayEquals(data.tops, decoded.tops);
        assertArrayEquals(data.bottoms, decoded.bottoms);
        assertArrayEquals(data.blocks, decoded.blocks);
        assertArrayEquals(data.sides, decoded.sides);
        assertArrayEquals(data.heights, decoded.heights);
        assertArrayEquals(data.plants, decoded.plants);
        assertArrayEquals(data.missing, decoded.missing);
        assertEquals(data.blockPalette, decoded.blockPalette);
        // Cell 193 is missing and 194 is not; one missing cell is enough to make the data
        // incomplete.
        assertTrue(decoded.isMissing(3 * 64 + 1) && !decoded.isMissing(3 * 64 + 2) && !decoded.isComplete());
    }

    @Test
    void detailDecodeRefusesOversizedOrMalformedData() {
        assertThrows(IOException.class, () -> DetailData.decode(new byte[DetailData.MAX_COMPRESSED_SIZE + 1]));
        assertThrows(IOException.class, () -> DetailData.decode(new byte[] {1, 2, 3}), "not deflate data");
        // 400 KiB of zeros compresses to very little but expands past what decode accepts.
        java.io.ByteArrayOutputStream bomb = new java.io.ByteArrayOutputStream();
        try (java.io.OutputStream out = Zip.compress(bomb)) {
            out.write(new byte[400 * 1024]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        assertThrows(IOException.class, () -> DetailData.decode(bomb.toByteArray()), "unpacks too large");
        DetailData data = detail();
        // Cell 1's first run gets a height of 17; encode writes it, and decode must refuse it.
        data.heights[1 * DetailData.MAX_RUNS] = 17;
        assertThrows(IOException.class, () -> DetailData.decode(data.encode()), "layer height over 16");
    }
}
