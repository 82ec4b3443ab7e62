/*
 * Stores per-column run data for a 64×64 cell grid and converts it to and from a
 * deflate-compressed byte payload. The constructor checks array lengths, palette sizes, run
 * counts, palette indices and the layer heights of active runs. Decode routes everything it parses
 * through the constructor and rethrows its IllegalArgumentException as IOException. Encode writes
 * the two palettes, then run counts, biomes, plants, the missing bitmap and finally only the
 * active runs in cell order. Decode reads in that same order, using each cell's run count to know
 * how many run records follow.
 */
package com.Cyritia.farplanetwocontinuation.tile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A 64×64 grid of cells, each holding up to {@link #MAX_RUNS} column runs. One run is a top, a bottom,
 * a surface block, a side block and a 1..16 layer height, all as parallel arrays.
 */
public final class DetailData {
    /**
     * Side length of the grid; cell indices run 0..CELL_COUNT-1, that is 0..4095.
     */
    public static final int CELLS = 64;
    public static final int CELL_COUNT = CELLS * CELLS;
    /** Runs per column. */
    public static final int MAX_RUNS = 3;
    /**
     * Palette indices are stored in bytes and read with & 0xFF, so they reach 0..255 and at most
     * 256 entries are usable.
     */
    public static final int MAX_PALETTE = 256;
    /** Palette index of "no plant on this cell". */
    public static final int NO_PLANT = 0;
    /** Largest accepted compressed payload. */
    public static final int MAX_COMPRESSED_SIZE = 512 * 1024;
    /**
     * Cap on the inflated payload; decode reads one byte past it to tell an oversized stream apart
     * from one that fits exactly.
     */
    private static final int MAX_RAW_SIZE = 384 * 1024;
    private static final int MAX_ID_LENGTH = 256;

    public final byte[] runCounts;   // [CELL_COUNT]; 0..MAX_RUNS, the rest of each column's slots are ignored
    public final byte[] biomes;      // [CELL_COUNT], palette index
    /**
     * A run's slot index is cell * MAX_RUNS + run, so cell 10's third run (run 2) sits at slot 32.
     */
    public final short[] tops;       // [CELL_COUNT * MAX_RUNS], that run's top y
    public final short[] bottoms;    // [CELL_COUNT * MAX_RUNS], that run's bottom y
    public final byte[] blocks;      // [CELL_COUNT * MAX_RUNS], blockPalette index
    public final byte[] sides;       // [CELL_COUNT * MAX_RUNS], blockPalette index
    public final byte[] heights;     // [CELL_COUNT * MAX_RUNS], block layers (1..16)
    /**
     * Plant indices are checked against blockPalette, not the biome palette.
     */
    public final byte[] plants;      // [CELL_COUNT], plant per cell

    /** Bitmap of missing cells, bit {@code cell}. */
    public final long[] missing;
    public final List<Identifier> palette;

    /** The block palette. */
    public final List<Identifier> blockPalette;
    /** {@link #blockPalette} as an array, built lazily. */
    private Identifier @Nullable [] blockIds;

    /**
     * Throws IllegalArgumentException on any bad size or index; tops, bottoms and the missing
     * bitmap are taken as given.
     */
    public DetailData(
        byte[] runCounts,
        byte[] biomes,
        short[] tops,
        short[] bottoms,
        byte[] blocks,
        byte[] sides,
        byte[] heights,
        byte[] plants,
        long[] missing,
        List<Identifier> palette,
        List<Identifier> blockPalette
    ) {
        // missing must hold 4096 / 64 = 64 longs, one bit per cell.
        if (runCounts.length != CELL_COUNT || biomes.length != CELL_COUNT || plants.length != CELL_COUNT
            || tops.length != CELL_COUNT * MAX_RUNS || bottoms.length != CELL_COUNT * MAX_RUNS
            || blocks.length != CELL_COUNT * MAX_RUNS || sides.length != CELL_COUNT * MAX_RUNS
            || heights.length != CELL_COUNT * MAX_RUNS || missing.length != CELL_COUNT / 64) {
            throw new IllegalArgumentException("Bad detail array size");
        }
        // Both palettes need 1..256 entries; a non-empty block palette lets NO_PLANT, index 0,
        // resolve.
        if (palette.isEmpty() || palette.size() > MAX_PALETTE
            || blockPalette.isEmpty() || blockPalette.size() > MAX_PALETTE) {
            throw new IllegalArgumentException("Bad palette size");
        }
        for (int cell = 0; cell < CELL_COUNT; cell++) {
            // Run counts are signed bytes, so a negative value is rejected here as well as
            // anything above 3.
            if (runCounts[cell] < 0 || runCounts[cell] > MAX_RUNS || (biomes[cell] & 0xFF) >= palette.size()
                || (plants[cell] & 0xFF) >= blockPalette.size()) {
                throw new IllegalArgumentException("Bad detail cell");
            }
            // Only the first runCounts[cell] slots of a column are checked; slots beyond them may
            // hold any value because encode skips them.
            for (int run = 0; run < runCounts[cell]; run++) {
                int slot = cell * MAX_RUNS + run;
                if ((blocks[slot] & 0xFF) >= blockPalette.size()
                    || (sides[slot] & 0xFF) >= blockPalette.size()
                    || heights[slot] < 1 || heights[slot] > 16) {
                    throw new IllegalArgumentException("Bad detail run");
                }
            }
        }
        // Arrays are stored by reference, so later writes to the caller's arrays show through this
        // object.
        this.runCounts = runCounts;
        this.biomes = biomes;
        this.tops = tops;
        this.bottoms = bottoms;
        this.blocks = blocks;
        this.sides = sides;
        this.heights = heights;
        this.plants = plants;
        this.missing = missing;
        this.palette = List.copyOf(palette);
        this.blockPalette = List.copyOf(blockPalette);
    }

    /** Palette index → block id, indexed like {@code blockPalette}. */
    public Identifier[] blockIds() {
        // Lazy cache without locking: concurrent first calls may each build an array, all with the
        // same contents. The cached array itself is returned, so callers must not write into it.
        Identifier[] ids = blockIds;
        if (ids == null) {
            ids = blockPalette.toArray(Identifier[]::new);
            blockIds = ids;
        }
        return ids;
    }

    public boolean isMissing(int cell) {
        // cell >> 6 picks the long and cell & 63 the bit; cell 130 reads bit 2 of missing[2].
        return (missing[cell >> 6] & (1L << (cell & 63))) != 0L;
    }

    public boolean isComplete() {
        for (long word : missing) {
            if (word != 0L) {
                return false;
            }
        }
        return true;
    }

    public byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(32 * 1024);
            // Closing the data stream at the end of this block finishes the deflate output, which
            // must happen before toByteArray reads the buffer.
            try (DataOutputStream out = new DataOutputStream(Zip.compress(bytes))) {
                writePalette(out, palette);
                writePalette(out, blockPalette);
                out.write(runCounts);
                out.write(biomes);
                out.write(plants);
                for (long word : missing) {
                    out.writeLong(word);
                }
                // Only active runs are written, 7 bytes each, so a cell with two runs adds 14
                // bytes and an empty cell adds none.
                for (int cell = 0; cell < CELL_COUNT; cell++) {
                    for (int run = 0; run < runCounts[cell]; run++) {
                        int index = cell * MAX_RUNS + run;
                        out.writeShort(tops[index]);
                        out.writeShort(bottoms[index]);
                        out.writeByte(blocks[index]);
                        out.writeByte(sides[index]);
                        out.writeByte(heights[index]);
                    }
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the entry count as a short, then each id as a short byte length and its UTF-8 text;
     * readPalette rejects ids over 256 bytes.
     */
    private static void writePalette(DataOutputStream out, List<Identifier> palette) throws IOException {
        out.writeShort(palette.size());
        for (Identifier id : palette) {
            byte[] text = id.toString().getBytes(StandardCharsets.UTF_8);
            out.writeShort(text.length);
            out.write(text);
        }
    }

    private static List<Identifier> readPalette(DataInputStream in) throws IOException {
        int size = in.readUnsignedShort();
        if (size == 0 || size > MAX_PALETTE) {
            throw new IOException("Bad palette size " + size);
        }
        List<Identifier> palette = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int length = in.readUnsignedShort();
            if (length == 0 || length > MAX_ID_LENGTH) {
                throw new IOException("Bad identifier length");
            }
            byte[] text = new byte[length];
            in.readFully(text);
            // tryParse yields null for text that is not a valid identifier, which becomes an
            // IOException.
            Identifier id = Identifier.tryParse(new String(text, StandardCharsets.UTF_8));
            if (id == null) {
                throw new IOException("Bad identifier");
            }
            palette.add(id);
        }
        return palette;
    }

    public static DetailData decode(byte[] compressed) throws IOException {
        if (compressed.length > MAX_COMPRESSED_SIZE) {
            throw new IOException("Detail data too large");
        }
        byte[] raw;
        try (InputStream in = Zip.decompress(new ByteArrayInputStream(compressed))) {
            // Reading at most MAX_RAW_SIZE + 1 bytes bounds memory however far the stream would
            // expand; getting 393,217 bytes back means too large.
            raw = in.readNBytes(MAX_RAW_SIZE + 1);
        }
        if (raw.length > MAX_RAW_SIZE) {
            throw new IOException("Detail data unpacks too large");
        }
        // Parsing from the fully read buffer makes available() an exact count of unread bytes for
        // the trailing-data check.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
        List<Identifier> palette = readPalette(in);
        List<Identifier> blockPalette = readPalette(in);
        byte[] runCounts = new byte[CELL_COUNT];
        in.readFully(runCounts);
        byte[] biomes = new byte[CELL_COUNT];
        in.readFully(biomes);
        byte[] plants = new byte[CELL_COUNT];
        in.readFully(plants);
        long[] missing = new long[CELL_COUNT / 64];
        for (int i = 0; i < missing.length; i++) {
            missing[i] = in.readLong();
        }
        short[] tops = new short[CELL_COUNT * MAX_RUNS];
        short[] bottoms = new short[CELL_COUNT * MAX_RUNS];
        byte[] blocks = new byte[CELL_COUNT * MAX_RUNS];
        byte[] sides = new byte[CELL_COUNT * MAX_RUNS];
        byte[] heights = new byte[CELL_COUNT * MAX_RUNS];
        for (int cell = 0; cell < CELL_COUNT; cell++) {
            // This check has to come before the run loop, since the count decides how many 7-byte
            // records are read for the cell.
            int runs = runCounts[cell];
            if (runs < 0 || runs > MAX_RUNS) {
                throw new IOException("Bad run count");
            }
            for (int run = 0; run < runs; run++) {
                int index = cell * MAX_RUNS + run;
                tops[index] = in.readShort();
                bottoms[index] = in.readShort();
                blocks[index] = in.readByte();
                sides[index] = in.readByte();
                heights[index] = in.readByte();
            }
        }
        // Leftover bytes are rejected, so only the exact layout encode writes is accepted.
        if (in.available() != 0) {
            throw new IOException("Trailing detail data");
        }
        try {
            return new DetailData(runCounts, biomes, tops, bottoms, blocks, sides, heights, plants, missing, palette, blockPalette);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
