package com.Cyritia.farplanetwocontinuation.tile;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Everything one tile holds, downsampled to a fixed grid of 1089 columns.
 */
public final class TileData {
    /** The column's top is water. */
    public static final int FLAG_WATER = 0x01;
    /** The column's top is lava. */
    public static final int FLAG_LAVA = 0x02;
    /** The column is void. */
    public static final int FLAG_VOID = 0x04;
    /** The column is an iceberg. */
    public static final int FLAG_ICEBERG = 0x08;
    /** The iceberg is capped with snow. */
    public static final int FLAG_ICEBERG_SNOW = 0x10;
    /** The iceberg contains blue ice. */
    public static final int FLAG_BLUE_ICE = 0x20;

    /**
     * Palette indices are stored as single bytes read unsigned, so 256 entries is the most they
     * can address.
     */
    public static final int MAX_PALETTE = 256;
    /** Longest accepted identifier, in UTF-8 bytes. */
    private static final int MAX_ID_LENGTH = 256;
    /**
     * Inputs larger than this are rejected before any parsing.
     */
    public static final int MAX_ENCODED_SIZE = 64 * 1024;

    /** Side of the per-column {@link #subBiomes} sub-grid: {@value #SUB_SAMPLES}² samples per column. */
    public static final int SUB_SAMPLES = 3;

    public final short[] heights;   // top surface y per column
    public final byte[] biomes;     // palette index
    public final byte[] flags;
    public final List<Identifier> palette;

    /**
     * Per-column {@link #SUB_SAMPLES}² biome sub-grid as palette indices, or null. Present exactly when
     * {@link #subWater} is.
     */
    public final byte @Nullable [] subBiomes;

    /** Per-column water mask, or null. */
    public final short @Nullable [] subWater;

    /** Per-column water depth, or null. */
    public final byte @Nullable [] waterDepths;

    public TileData(short[] heights, byte[] biomes, byte[] flags, List<Identifier> palette) {
        this(heights, biomes, flags, palette, null, null);
    }

    /** Biome sub-samples come bundled with their {@link #subWater} mask (both or neither). */
    public TileData(short[] heights, byte[] biomes, byte[] flags, List<Identifier> palette, byte @Nullable [] subBiomes, short @Nullable [] subWater) {
        this(heights, biomes, flags, palette, subBiomes, subWater, null);
    }

    /**
     * Arrays are kept as passed, not copied; only the palette is copied. Every grid array must
     * hold 1089 entries, and subBiomes must hold 1089 × SUB_SAMPLES², which is 9801. Only biome
     * indices are range-checked. Heights, flags, the water mask and depths are taken as given.
     */
    public TileData(
        short[] heights,
        byte[] biomes,
        byte[] flags,
        List<Identifier> palette,
        byte @Nullable [] subBiomes,
        short @Nullable [] subWater,
        byte @Nullable [] waterDepths
    ) {
        if (waterDepths != null && waterDepths.length != FarPlaneConstants.TILE_SAMPLE_COUNT) {
            throw new IllegalArgumentException("Bad water depth array");
        }
        this.waterDepths = waterDepths;
        if (heights.length != FarPlaneConstants.TILE_SAMPLE_COUNT
            || biomes.length != FarPlaneConstants.TILE_SAMPLE_COUNT
            || flags.length != FarPlaneConstants.TILE_SAMPLE_COUNT) {
            throw new IllegalArgumentException("Bad tile array size");
        }
        // Exactly one of the pair being null fails, as does either one having the wrong length.
        if ((subBiomes == null) != (subWater == null)
            || subBiomes != null && (subBiomes.length != FarPlaneConstants.TILE_SAMPLE_COUNT * SUB_SAMPLES * SUB_SAMPLES
            || subWater.length != FarPlaneConstants.TILE_SAMPLE_COUNT)) {
            throw new IllegalArgumentException("Bad sub-sample arrays");
        }
        if (subBiomes != null) {
            for (byte value : subBiomes) {
                if ((value & 0xFF) >= palette.size()) {
                    throw new IllegalArgumentException("Biome index out of palette");
                }
            }
        }
        this.subBiomes = subBiomes;
        this.subWater = subWater;
        if (palette.isEmpty() || palette.size() > MAX_PALETTE) {
            throw new IllegalArgumentException("Bad palette size " + palette.size());
        }
        for (byte value : biomes) {
            if ((value & 0xFF) >= palette.size()) {
                throw new IllegalArgumentException("Biome index out of palette");
            }
        }
        this.heights = heights;
        this.biomes = biomes;
        this.flags = flags;
        this.palette = List.copyOf(palette);
    }

    /**
     * Layout, in the order decode reads it: palette size and ids, 1089 short heights, biomes,
     * flags, then a boolean and the sub-sample arrays, then a boolean and the depths.
     */
    public byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096 + 772);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(palette.size());
            for (Identifier id : palette) {
                byte[] text = id.toString().getBytes(StandardCharsets.UTF_8);
                out.writeShort(text.length);
                out.write(text);
            }
            for (short height : heights) {
                out.writeShort(height);
            }
            out.write(biomes);
            out.write(flags);
            out.writeBoolean(subBiomes != null);
            if (subBiomes != null) {
                out.write(subBiomes);
                for (short water : subWater) {
                    out.writeShort(water);
                }
            }
            // Optional water depths, flagged by a boolean.
            out.writeBoolean(waterDepths != null);
            if (waterDepths != null) {
                out.write(waterDepths);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            // Unreachable: the sink is an in-memory array.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Truncated input ends in EOFException from the reads. Constructor validation failures become
     * IOException, so callers see one exception type.
     */
    public static TileData decode(byte[] data) throws IOException {
        if (data.length > MAX_ENCODED_SIZE) {
            throw new IOException("Tile data too large");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int paletteSize = in.readUnsignedShort();
        if (paletteSize == 0 || paletteSize > MAX_PALETTE) {
            throw new IOException("Bad palette size " + paletteSize);
        }
        List<Identifier> palette = new ArrayList<>(paletteSize);
        for (int i = 0; i < paletteSize; i++) {
            int length = in.readUnsignedShort();
            if (length == 0 || length > MAX_ID_LENGTH) {
                throw new IOException("Bad identifier length");
            }
            byte[] text = new byte[length];
            in.readFully(text);
            Identifier id = Identifier.tryParse(new String(text, StandardCharsets.UTF_8));
            if (id == null) {
                throw new IOException("Bad identifier");
            }
            palette.add(id);
        }
        short[] heights = new short[FarPlaneConstants.TILE_SAMPLE_COUNT];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = in.readShort();
        }
        byte[] biomes = new byte[FarPlaneConstants.TILE_SAMPLE_COUNT];
        in.readFully(biomes);
        byte[] flags = new byte[FarPlaneConstants.TILE_SAMPLE_COUNT];
        in.readFully(flags);
        byte[] subBiomes = null;
        short[] subWater = null;
        if (in.readBoolean()) {
            subBiomes = new byte[FarPlaneConstants.TILE_SAMPLE_COUNT * SUB_SAMPLES * SUB_SAMPLES];
            in.readFully(subBiomes);
            subWater = new short[FarPlaneConstants.TILE_SAMPLE_COUNT];
            for (int i = 0; i < subWater.length; i++) {
                subWater[i] = in.readShort();
            }
        }
        // Optional water depths, flagged by a boolean — see encode().
        byte[] waterDepths = null;
        if (in.readBoolean()) {
            waterDepths = new byte[FarPlaneConstants.TILE_SAMPLE_COUNT];
            in.readFully(waterDepths);
        }
        // Leftover bytes are rejected.
        if (in.available() != 0) {
            throw new IOException("Trailing tile data");
        }
        try {
            return new TileData(heights, biomes, flags, palette, subBiomes, subWater, waterDepths);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
