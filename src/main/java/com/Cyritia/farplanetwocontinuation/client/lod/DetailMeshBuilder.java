package com.Cyritia.farplanetwocontinuation.client.lod;

import com.Cyritia.farplanetwocontinuation.client.BlockDetail;
import com.Cyritia.farplanetwocontinuation.tile.DetailData;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Meshes a detail tile from its {@link DetailData} cells: the visible faces of every column run as quads of four
 * vertices, drawn with the shared quad index buffer. Quads are ordered by face group, then by chunk, so the renderer
 * can skip groups facing away and chunks vanilla already draws; plants close each chunk's {@link TileMesh#GROUP_OTHER}
 * segment.
 *
 * <p>Flat meshes write POSITION_COLOR vertices: tile-local x, absolute y and tile-local z as floats, then RGBA.
 * Textured meshes write {@link LodRenderer#TEXTURED_FORMAT}: x, y and z in sixteenths of a block as shorts plus a
 * flags short, RGBA (the tint, or the whole colour for {@link #FLAG_FLAT}), and the atlas UV times 65536.
 */
final class DetailMeshBuilder {
    /** Textured vertex flags: alpha-tested texture, drawn by the water passes only, vertex colour without texture. */
    static final int FLAG_CUTOUT = 1, FLAG_WATER = 2, FLAG_FLAT = 4;
    private static final int CELLS = DetailData.CELLS;
    private static final int RUNS = DetailData.MAX_RUNS;
    /** Light per face group: up, other, north, west, south, east, down. */
    private static final float[] SHADES = {1.0F, 0.9F, 0.8F, 0.6F, 0.8F, 0.6F, 0.5F};
    /**
     * For the sides north, west, south and east: the neighbour's offset and the face's left and right ends as seen
     * from outside, in cell corners. The north face runs from corner (1, 0) to (0, 0).
     */
    private static final int[] DX = {0, -1, 0, 1}, DZ = {-1, 0, 1, 0};
    private static final int[] LEFT_X = {1, 0, 0, 1}, LEFT_Z = {0, 0, 1, 1}, RIGHT_X = {0, 0, 1, 1}, RIGHT_Z = {0, 1, 1, 0};
    /** Corners of an up face in counter-clockwise order seen from above; down faces walk them backwards. */
    private static final int[] CORNER_I = {0, 0, 1, 1}, CORNER_J = {0, 1, 1, 0};

    private final DetailData data;
    private final List<@Nullable Holder<Biome>> biomes;
    private final BlockDetail blocks;
    private final boolean textured;
    private final boolean translucent;
    private final long originX;
    private final long originZ;
    /** Cell width in blocks: 1, 2 or 4 at levels 1 to 3. */
    private final int width;
    /** Looks and column widths (0 for full blocks) per block palette index. */
    private final BlockLooks.Look[] looks;
    private final float[] columns;
    /** Reused for every colour lookup; only valid until the next one. */
    private final BlockLooks.Blend blend = new BlockLooks.Blend();
    private ByteBuffer out = ByteBuffer.allocate(1 << 16).order(ByteOrder.nativeOrder());
    private int quads;
    private float minY = Float.MAX_VALUE;
    private float maxY = -Float.MAX_VALUE;
    private boolean hasWater;
    private boolean hasCutout;
    private boolean hasPlants;

    private DetailMeshBuilder(TilePos pos, DetailData data, List<@Nullable Holder<Biome>> biomes, BlockDetail blocks) {
        this.data = data;
        this.biomes = biomes;
        this.blocks = blocks;
        this.textured = blocks.textured();
        this.translucent = blocks.translucentWater();
        this.originX = pos.minX();
        this.originZ = pos.minZ();
        this.width = pos.size() / CELLS;
        Identifier[] ids = data.blockIds();
        this.looks = new BlockLooks.Look[ids.length];
        this.columns = new float[ids.length];
        for (int i = 0; i < ids.length; i++) {
            looks[i] = BlockLooks.get(ids[i]);
            columns[i] = blocks.thinBlocks() ? looks[i].columnWidth() : 0.0F;
        }
    }

    static TileMeshBuilder.Built build(long key, int epoch, DetailData data, List<@Nullable Holder<Biome>> biomes, BlockDetail blocks) {
        TilePos pos = TilePos.unpack(key);
        DetailMeshBuilder mesh = new DetailMeshBuilder(pos, data, biomes, blocks);
        // Level 1 has 4 chunks a side of 16 cells each; level 3 has 16 chunks a side of 4 cells each.
        int side = pos.size() / 16;
        int chunks = side * side;
        int span = CELLS / side;
        int[] segments = new int[TileMesh.GROUPS * chunks + 1];
        int[] plants = new int[chunks];
        for (int group = 0; group < TileMesh.GROUPS; group++) {
            for (int chunk = 0; chunk < chunks; chunk++) {
                segments[group * chunks + chunk] = mesh.quads;
                mesh.chunk(group, chunk % side * span, chunk / side * span, span, false);
                if (group == TileMesh.GROUP_OTHER) {
                    plants[chunk] = mesh.quads;
                    mesh.chunk(group, chunk % side * span, chunk / side * span, span, true);
                }
            }
        }
        segments[TileMesh.GROUPS * chunks] = mesh.quads;

        // Lowest and highest top block per chunk, low above high while the chunk has none.
        int[] surfaces = new int[chunks * 2];
        for (int chunk = 0; chunk < chunks; chunk++) {
            surfaces[chunk * 2] = Integer.MAX_VALUE;
            surfaces[chunk * 2 + 1] = Integer.MIN_VALUE;
        }
        float terrainMinY = Float.MAX_VALUE;
        for (int cell = 0; cell < DetailData.CELL_COUNT; cell++) {
            int chunk = cell % CELLS / span + cell / CELLS / span * side;
            for (int run = 0; run < data.runCounts[cell] && !data.isMissing(cell); run++) {
                int slot = cell * RUNS + run;
                surfaces[chunk * 2] = Math.min(surfaces[chunk * 2], data.tops[slot] - 1);
                surfaces[chunk * 2 + 1] = Math.max(surfaces[chunk * 2 + 1], data.tops[slot] - 1);
                terrainMinY = Math.min(terrainMinY, mesh.surface(slot));
            }
        }
        // One bit per 64-block square, row by row, set when none of its cells is missing.
        int squares = Math.max(1, pos.size() / 64);
        int perSquare = CELLS / squares;
        long coverage = 0L;
        for (int square = 0; square < squares * squares; square++) {
            boolean whole = true;
            for (int i = 0; i < perSquare * perSquare && whole; i++) {
                whole = !data.isMissing(square % squares * perSquare + i % perSquare
                        + (square / squares * perSquare + i / perSquare) * CELLS);
            }
            coverage |= whole ? 1L << square : 0L;
        }

        ByteBuffer vertices = ByteBuffer.allocateDirect(mesh.out.position()).order(ByteOrder.nativeOrder()).put(mesh.out.flip()).flip();
        boolean any = mesh.quads > 0;
        return new TileMeshBuilder.Built(key, epoch, vertices, any ? mesh.minY : 0.0F, any ? mesh.maxY : 0.0F,
                any ? terrainMinY : 0.0F, null, mesh.quads * 6, true, coverage, data.isComplete(), segments, surfaces,
                mesh.textured, mesh.hasWater, mesh.hasPlants ? plants : null, mesh.hasCutout);
    }

    /** Emits one group's faces, or the plants, of the cells in a chunk. */
    private void chunk(int group, int x0, int z0, int span, boolean plants) {
        for (int cz = z0; cz < z0 + span; cz++) {
            for (int cx = x0; cx < x0 + span; cx++) {
                int cell = cx + cz * CELLS;
                if (data.isMissing(cell) || data.runCounts[cell] == 0) {
                    continue;
                }
                if (plants) {
                    plant(cx, cz, cell);
                } else {
                    for (int run = 0; run < data.runCounts[cell]; run++) {
                        run(group, cx, cz, cell, run);
                    }
                }
            }
        }
    }

    private void run(int group, int cx, int cz, int cell, int run) {
        int slot = cell * RUNS + run;
        BlockLooks.Look look = look(slot);
        if (columns[data.blocks[slot] & 0xFF] > 0.0F) {
            if (group == TileMesh.GROUP_OTHER) {
                column(cx, cz, slot, look);
            }
        } else if (group == TileMesh.GROUP_UP) {
            // Runs are topmost first, so the run above is slot - 1; one resting on this run hides its top.
            if (run == 0 || data.bottoms[slot - 1] > data.tops[slot] || !hides(slot - 1, slot)) {
                horizontal(cx, cz, 0.0F, surface(slot), true, look.top(), look.state(), flags(look.top(), look.fluid()),
                        data.tops[slot] - 1, false);
            }
        } else if (group == TileMesh.GROUP_DOWN) {
            if (run + 1 == data.runCounts[cell] || data.tops[slot + 1] < data.bottoms[slot] || !hides(slot + 1, slot)) {
                BlockLooks.Look body = looks[data.sides[slot] & 0xFF];
                horizontal(cx, cz, 0.0F, data.bottoms[slot], false, body.side(), body.state(), flags(body.side(), look.fluid()),
                        data.bottoms[slot], false);
            }
        } else if (group != TileMesh.GROUP_OTHER) {
            side(group - TileMesh.GROUP_NORTH, cx, cz, slot);
        }
    }

    /** The side of run {@code slot} facing side {@code s}, wherever the neighbour's runs leave it open. */
    private void side(int s, int cx, int cz, int slot) {
        float top = surface(slot);
        float bottom = data.bottoms[slot];
        int nx = cx + DX[s];
        int nz = cz + DZ[s];
        int other = nx + nz * CELLS;
        if (nx < 0 || nz < 0 || nx >= CELLS || nz >= CELLS || data.isMissing(other)) {
            // Toward unknown ground (the next tile or a missing cell), liquid is taken to go on, and solid ground hangs
            // a skirt like the rough tiles: twice the drop to the lowest top around, plus a cell. On flat ground at
            // level 2 that is 2 blocks; with a neighbour 3 lower, 8.
            if (!look(slot).fluid()) {
                wall(s, cx, cz, slot, Math.max(bottom, Math.min(top, 2.0F * lowest(cx, cz) - top) - width), top);
            }
            return;
        }
        // The neighbour's runs, topmost first, each hide the part of this side they span.
        float y = top;
        for (int run = 0; run < data.runCounts[other] && y > bottom; run++) {
            int o = other * RUNS + run;
            if (data.bottoms[o] >= y || !hides(o, slot)) {
                continue;
            }
            if (surface(o) < y) {
                wall(s, cx, cz, slot, Math.max(bottom, surface(o)), y);
            }
            y = data.bottoms[o];
        }
        if (y > bottom) {
            wall(s, cx, cz, slot, bottom, y);
        }
    }

    /** A side between y0 and y1: the top block's own side down to its bottom, the side block below that. */
    private void wall(int s, int cx, int cz, int slot, float y0, float y1) {
        BlockLooks.Look top = look(slot);
        BlockLooks.Look body = looks[data.sides[slot] & 0xFF];
        int topBlock = data.tops[slot] - 1;
        float split = top == body ? y0 : Math.max(y0, topBlock);
        float lx = (cx + LEFT_X[s]) * width, lz = (cz + LEFT_Z[s]) * width;
        float rx = (cx + RIGHT_X[s]) * width, rz = (cz + RIGHT_Z[s]) * width;
        float shade = SHADES[TileMesh.GROUP_NORTH + s];
        for (int part = 0; part < 2; part++) {
            BlockLooks.Look look = part == 0 ? top : body;
            float from = part == 0 ? split : y0;
            float to = part == 0 ? y1 : Math.min(y1, split);
            if (to <= from) {
                continue;
            }
            BlockLooks.Face face = look.side();
            int flags = flags(face, top.fluid());
            int left = color(face, look.state(), flags, corner(cx + LEFT_X[s], cz + LEFT_Z[s]), topBlock, shade);
            int right = color(face, look.state(), flags, corner(cx + RIGHT_X[s], cz + RIGHT_Z[s]), topBlock, shade);
            strip(lx, lz, rx, rz, part == 0 ? surface(slot) : topBlock, width, from, to, left, right, flags, face,
                    u(face, 0.0F), u(face, 1.0F));
        }
    }

    /**
     * A vertical face from y0 up to y1. Textured faces repeat the sprite every {@code repeat} blocks down from
     * {@code anchor} (a cell width keeps sides at the scale of the tops); flat faces need a single quad.
     */
    private void strip(float lx, float lz, float rx, float rz, float anchor, float repeat, float y0, float y1, int left, int right,
                       int flags, BlockLooks.Face face, float uLeft, float uRight) {
        for (float top = y1; top > y0; ) {
            float piece = textured ? (float) Math.floor((anchor - top) / repeat) : 0.0F;
            float bottom = textured ? Math.max(y0, anchor - (piece + 1.0F) * repeat) : y0;
            float vTop = v(face, (anchor - top) / repeat - piece);
            float vBottom = v(face, (anchor - bottom) / repeat - piece);
            vertex(lx, top, lz, left, flags, uLeft, vTop);
            vertex(lx, bottom, lz, left, flags, uLeft, vBottom);
            vertex(rx, bottom, rz, right, flags, uRight, vBottom);
            vertex(rx, top, rz, right, flags, uRight, vTop);
            quads++;
            top = bottom;
        }
    }

    /**
     * An up or down face over a cell, inset on every side, coloured by the blends at the cell's corners or, when
     * {@code own}, by the cell alone.
     */
    private void horizontal(int cx, int cz, float inset, float y, boolean up, BlockLooks.Face face, BlockState state, int flags,
                            int blockY, boolean own) {
        float shade = SHADES[up ? TileMesh.GROUP_UP : TileMesh.GROUP_DOWN];
        int single = own ? color(face, state, flags, single(cx + cz * CELLS), blockY, shade) : 0;
        for (int n = 0; n < 4; n++) {
            int k = up ? n : 3 - n;
            int i = CORNER_I[k];
            int j = CORNER_J[k];
            vertex((cx + i) * width + (i == 0 ? inset : -inset), y, (cz + j) * width + (j == 0 ? inset : -inset),
                    own ? single : color(face, state, flags, corner(cx + i, cz + j), blockY, shade), flags, u(face, i), v(face, j));
        }
        quads++;
    }

    /**
     * A thin column block (bamboo, chorus plant) as a square trunk of its real width in the middle of the cell, with
     * the stalk's slice of the side sprite around {@link BlockLooks.Look#columnU}.
     */
    private void column(int cx, int cz, int slot, BlockLooks.Look look) {
        float half = columns[data.blocks[slot] & 0xFF] * 0.5F;
        float middleX = (cx + 0.5F) * width;
        float middleZ = (cz + 0.5F) * width;
        BlockLooks.Face face = look.side();
        int flags = flags(face, false);
        TextureAtlasSprite sprite = face.sprite();
        float uHalf = sprite == null ? 0.0F : (sprite.getU1() - sprite.getU0()) * half;
        int topBlock = data.tops[slot] - 1;
        for (int s = 0; s < 4; s++) {
            int color = color(face, look.state(), flags, single(cx + cz * CELLS), topBlock, SHADES[TileMesh.GROUP_NORTH + s]);
            strip(middleX + (LEFT_X[s] * 2 - 1) * half, middleZ + (LEFT_Z[s] * 2 - 1) * half,
                    middleX + (RIGHT_X[s] * 2 - 1) * half, middleZ + (RIGHT_Z[s] * 2 - 1) * half,
                    surface(slot), width, data.bottoms[slot], surface(slot), color, color, flags, face,
                    look.columnU() - uHalf, look.columnU() + uHalf);
        }
        horizontal(cx, cz, width * 0.5F - half, surface(slot), true, look.top(), look.state(), flags(look.top(), false), topBlock, true);
    }

    /** The cell's plant as two crossed planes, one block wide and tall, each drawn from both sides. */
    private void plant(int cx, int cz, int cell) {
        int plant = data.plants[cell] & 0xFF;
        if (!textured || !blocks.plants() || plant == DetailData.NO_PLANT || plant >= looks.length) {
            return;
        }
        BlockLooks.Look look = looks[plant];
        BlockLooks.Face face = look.plant();
        if (face.sprite() == null) {
            return;
        }
        int slot = cell * RUNS;
        float y = surface(slot);
        float x = (cx + 0.5F) * width;
        float z = (cz + 0.5F) * width;
        int color = color(face, look.state(), FLAG_CUTOUT, single(cell), data.tops[slot], SHADES[TileMesh.GROUP_OTHER]);
        for (int n = 0; n < 4; n++) {
            // n = 0, 1: the plane from (-, -) to (+, +), front and back; n = 2, 3: from (-, +) to (+, -).
            float dz = n < 2 ? 0.5F : -0.5F;
            float facing = (n & 1) == 0 ? 1.0F : -1.0F;
            strip(x - 0.5F * facing, z - dz * facing, x + 0.5F * facing, z + dz * facing, y + 1.0F, 1.0F, y, y + 1.0F,
                    color, color, FLAG_CUTOUT, face, u(face, 0.0F), u(face, 1.0F));
        }
        hasCutout = true;
        hasPlants = true;
    }

    /** The top surface of a run: its top block plus that block's height in sixteenths. */
    private float surface(int slot) {
        return data.tops[slot] - 1 + data.heights[slot] / 16.0F;
    }

    private BlockLooks.Look look(int slot) {
        return looks[data.blocks[slot] & 0xFF];
    }

    /** Whether run {@code other} hides the faces of run {@code slot} it touches: thin columns hide nothing, and
     * translucent liquid hides only liquid. */
    private boolean hides(int other, int slot) {
        return columns[data.blocks[other] & 0xFF] == 0.0F && (!translucent || !look(other).fluid() || look(slot).fluid());
    }

    /** The lowest topmost surface among the cell and its neighbours inside the tile. */
    private float lowest(int cx, int cz) {
        float low = Float.MAX_VALUE;
        for (int z = Math.max(0, cz - 1); z <= Math.min(CELLS - 1, cz + 1); z++) {
            for (int x = Math.max(0, cx - 1); x <= Math.min(CELLS - 1, cx + 1); x++) {
                int cell = x + z * CELLS;
                if (!data.isMissing(cell) && data.runCounts[cell] > 0) {
                    low = Math.min(low, surface(cell * RUNS));
                }
            }
        }
        return low;
    }

    /** The vertex flags of a face, noting water and cut-outs for the mesh. Without cut-outs, holed sprites draw flat. */
    private int flags(BlockLooks.Face face, boolean liquid) {
        if (!textured) {
            return 0;
        }
        int flags = liquid && translucent ? FLAG_WATER : 0;
        if (face.sprite() == null || face.cutout() && !liquid && !blocks.cutout()) {
            flags |= FLAG_FLAT;
        } else if (face.cutout() && !liquid) {
            flags |= FLAG_CUTOUT;
        }
        hasWater |= (flags & FLAG_WATER) != 0;
        hasCutout |= (flags & FLAG_CUTOUT) != 0;
        return flags;
    }

    /**
     * A vertex colour: the face's flat colour, or on textured faces the tint multiplying the sprite. A face with a
     * tinted overlay tints its base sprite by the ratio of its flat colour to the sprite's average.
     */
    private int color(BlockLooks.Face face, BlockState state, int flags, BlockLooks.Blend blend, int y, float shade) {
        int color;
        if (!textured || (flags & FLAG_FLAT) != 0) {
            color = face.colorBlended(state, blend, y);
        } else if (face.overlayCoverage() > 0.0F) {
            int flat = face.colorBlended(state, blend, y);
            int base = face.average();
            color = ARGB.color(255, ratio(ARGB.red(flat), ARGB.red(base)), ratio(ARGB.green(flat), ARGB.green(base)),
                    ratio(ARGB.blue(flat), ARGB.blue(base)));
        } else {
            color = face.tintColorBlended(state, blend, y);
        }
        return ARGB.opaque(ARGB.scaleRGB(color, shade));
    }

    private static int ratio(int value, int base) {
        return Math.min(255, value * 255 / Math.max(1, base));
    }

    /** The blend at cell corner (i, j): the up to four cells around it that hold data, weighted alike. */
    private BlockLooks.Blend corner(int i, int j) {
        int count = 0;
        for (int k = 0; k < 4; k++) {
            int cx = i - 1 + (k & 1);
            int cz = j - 1 + (k >> 1);
            boolean inside = cx >= 0 && cz >= 0 && cx < CELLS && cz < CELLS && !data.isMissing(cx + cz * CELLS);
            blend.weights[k] = inside ? 1.0F : 0.0F;
            if (inside) {
                source(k, cx, cz);
                count++;
            }
        }
        // Every face's own cell touches its corners, so count is at least 1.
        for (int k = 0; k < 4; k++) {
            blend.weights[k] /= count;
        }
        return blend;
    }

    /** The blend of one cell alone. */
    private BlockLooks.Blend single(int cell) {
        source(0, cell % CELLS, cell / CELLS);
        blend.weights[0] = 1.0F;
        Arrays.fill(blend.weights, 1, 4, 0.0F);
        return blend;
    }

    private void source(int k, int cx, int cz) {
        blend.biomes[k] = biomes.get(data.biomes[cx + cz * CELLS] & 0xFF);
        blend.xs[k] = (int) (originX + (long) cx * width);
        blend.zs[k] = (int) (originZ + (long) cz * width);
    }

    private static float u(BlockLooks.Face face, float fraction) {
        TextureAtlasSprite sprite = face.sprite();
        return sprite == null ? 0.0F : Mth.lerp(fraction, sprite.getU0(), sprite.getU1());
    }

    private static float v(BlockLooks.Face face, float fraction) {
        TextureAtlasSprite sprite = face.sprite();
        return sprite == null ? 0.0F : Mth.lerp(fraction, sprite.getV0(), sprite.getV1());
    }

    /** Writes one 16-byte vertex in the mesh's format, growing the buffer as needed. */
    private void vertex(float x, float y, float z, int color, int flags, float u, float v) {
        if (out.remaining() < TileMeshBuilder.VERTEX_SIZE) {
            out = ByteBuffer.allocate(out.capacity() * 2).order(ByteOrder.nativeOrder()).put(out.flip());
        }
        if (textured) {
            out.putShort(sixteenths(x)).putShort(sixteenths(y)).putShort(sixteenths(z)).putShort((short) flags);
        } else {
            out.putFloat(x).putFloat(y).putFloat(z);
        }
        out.put((byte) ARGB.red(color)).put((byte) ARGB.green(color)).put((byte) ARGB.blue(color)).put((byte) ARGB.alpha(color));
        if (textured) {
            // Atlas coordinates 0..1 as 0..65535.
            out.putShort((short) Mth.clamp(Math.round(u * 65536.0F), 0, 65535))
                    .putShort((short) Mth.clamp(Math.round(v * 65536.0F), 0, 65535));
        }
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    /** A coordinate in sixteenths of a block; heights of -2048..2047 fit. */
    private static short sixteenths(float value) {
        return (short) Mth.clamp(Math.round(value * 16.0F), Short.MIN_VALUE, Short.MAX_VALUE);
    }
}
