package com.Cyritia.farplanetwocontinuation.client.lod;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/** One tile's finished GPU terrain mesh plus everything the renderer and streaming logic need. */
final class TileMesh implements AutoCloseable {
    final TilePos pos;
    final GpuBuffer vertices;
    final float minY, maxY;
    // Lowest terrain surface inside this tile, as reported by the builder.
    final float terrainMinY;
    // Surface heights (33×33) used for walking on LOD terrain; null when the builder supplies none.
    private final short @Nullable [] heights;
    final int indexCount;
    final int firstIndex;
    final boolean detail;
    final long bytes;
    final long coverage;
    final boolean complete;
    final int @Nullable [] segments;
    // Per-chunk surface data, two entries per chunk.
    final int @Nullable [] chunkSurfaces;
    final int @Nullable [] chunkPlants;
    final boolean textured;
    final boolean hasWater;
    final boolean hasCutout;
    // Lowest heights per part of the tile, for horizon culling; null on the detail layer or without heights.
    final float @Nullable [] partLows;

    boolean occluded;
    // Per-chunk hide flags; null = no chunk hidden.
    boolean @Nullable [] hiddenChunks;
    int @Nullable [] frameRanges;
    boolean solid;
    long receivedAt;
    long changedAt;
    int @Nullable [] drawRanges;
    int @Nullable [] clippedChunks;
    long lastUsedTick;
    @Nullable TileMesh replacedBy;
    float discardRadius;
    float keepRadius;
    float fadeWidth;
    double sortDistance;

    // Face groups of the mesh.
    static final int GROUP_UP = 0, GROUP_OTHER = 1, GROUP_NORTH = 2, GROUP_WEST = 3,
                     GROUP_SOUTH = 4, GROUP_EAST = 5, GROUP_DOWN = 6, GROUPS = 7;

    private @Nullable GpuBufferSlice vertexSlice;

    TileMesh(final TilePos pos, final GpuBuffer vertices, final TileMeshBuilder.Built built, final long now) {
        this.pos = pos;
        this.vertices = vertices;
        this.minY = built.minY();
        this.maxY = built.maxY();
        this.terrainMinY = built.terrainMinY();
        this.heights = built.heights();
        this.indexCount = built.indexCount();
        // Full-size core meshes start drawing at a fixed offset; everything else starts at 0.
        this.firstIndex = (!built.detail() && built.indexCount() == TileMeshBuilder.FLOATING_INDEX_COUNT)
                ? TileMeshBuilder.FLOATING_FIRST_INDEX : 0;
        this.detail = built.detail();
        // Bytes left in the built vertex buffer when the mesh is constructed, from its position to
        // its limit.
        this.bytes = built.vertices().remaining();
        this.coverage = built.coverage();
        this.complete = built.complete();
        this.receivedAt = now;
        this.segments = built.segments();
        this.chunkSurfaces = built.chunkSurfaces();
        this.chunkPlants = built.chunkPlants();
        this.textured = built.textured();
        this.hasWater = built.hasWater();
        this.hasCutout = built.hasCutout();
        // Horizon culling uses these values only on core tiles that have a height grid.
        this.partLows = built.detail() || built.heights() == null ? null : Horizon.partLows(built.heights());
    }

    /** Side of this tile's chunk grid, derived from the per-chunk surface data. */
    int chunksPerSide() {
        // The data holds two entries per chunk, so length/2 is the chunk count. Its square root is
        // the side: 32 entries give 16 chunks, a side of 4. Rounding absorbs floating-point error.
        return chunkSurfaces == null ? 0 : (int) Math.round(Math.sqrt(chunkSurfaces.length / 2.0));
    }

    /** Bilinearly interpolated surface height at a world position. */
    float heightAt(final double x, final double z) {
        if (heights == null) return maxY; // no height grid: fall back to the tile's top
        // Each height sample is 2^level blocks apart. At level 2 a cell is 4 blocks, and 32 cells
        // span 128 blocks.
        final double cell = 1 << pos.level();
        final double cx = Mth.clamp((x - pos.minX()) / cell, 0, FarPlaneConstants.TILE_CELLS);
        final double cz = Mth.clamp((z - pos.minZ()) / cell, 0, FarPlaneConstants.TILE_CELLS);
        // Capping at 31 keeps x0+1 inside the 33-wide grid. At the far edge cx=32 gives x0=31 and
        // fx=1, which returns the last sample exactly.
        final int x0 = Math.min((int) cx, 31), z0 = Math.min((int) cz, 31);
        final double fx = cx - x0, fz = cz - z0;
        final int row = FarPlaneConstants.TILE_SAMPLES;
        final double h00 = heights[x0 + z0 * row], h10 = heights[x0 + 1 + z0 * row];
        final double h01 = heights[x0 + (z0 + 1) * row], h11 = heights[x0 + 1 + (z0 + 1) * row];
        return (float) Mth.lerp(fz, Mth.lerp(fx, h00, h10), Mth.lerp(fx, h01, h11));
    }

    GpuBufferSlice vertexSlice() {
        // Created on first use and reused after that.
        if (vertexSlice == null) {
            vertexSlice = vertices.slice();
        }
        return vertexSlice;
    }

    @Override
    public void close() {
        // The guard lets close() run more than once without closing the buffer twice.
        if (!vertices.isClosed()) {
            vertices.close();
        }
    }
}
