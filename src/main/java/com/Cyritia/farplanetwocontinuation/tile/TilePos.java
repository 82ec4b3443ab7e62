package com.Cyritia.farplanetwocontinuation.tile;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;

/**
 * Address of a tile in the hierarchy; each level up is twice as wide.
 */
public record TilePos(int level, int x, int z) {
    /** Each axis is truncated to 29 bits. */
    public static long pack(int level, int x, int z) {
        // Level takes the top 6 bits, x bits 29–57, and z bits 0–28. For example, pack(2, -1, 3)
        // stores x as 0x1FFFFFFF, which unpack turns back into -1. Levels above 63 and coordinates
        // beyond ±2^28 do not round-trip.
        return ((long) level << 58) | ((x & 0x1FFFFFFFL) << 29) | (z & 0x1FFFFFFFL);
    }

    /** Inverse of {@link #pack}, sign-extending x and z back out of their 29-bit fields. */
    public static TilePos unpack(long key) {
        int level = (int) (key >>> 58);
        // Shifting left moves the field's top bit to bit 63, so the arithmetic right shift copies
        // the sign down.
        int x = (int) (key << 6 >> 35);
        int z = (int) (key << 35 >> 35);
        return new TilePos(level, x, z);
    }

    public long pack() {
        return pack(level, x, z);
    }

    public int size() {
        return FarPlaneConstants.tileSize(level);
    }

    public long minX() {
        return (long) x * size();
    }

    public long minZ() {
        return (long) z * size();
    }

    /** Child at quadrant {@code index} — bit 0 picks +x, bit 1 picks +z. */
    public TilePos child(int index) {
        // Children are one level lower with doubled coordinates, so index 3 of (2, 1, 1) is (1, 3,
        // 3).
        return new TilePos(level - 1, x * 2 + (index & 1), z * 2 + (index >> 1));
    }

    /** Whether any part of this tile overlaps the playable world square. */
    public boolean isInsideWorld() {
        if (level < 0 || level > FarPlaneConstants.MAX_LEVEL) {
            return false;
        }
        long size = size();
        long minX = minX();
        long minZ = minZ();
        long limit = FarPlaneConstants.WORLD_LIMIT;
        // Comparisons are strict, so a tile that ends exactly at -limit or starts exactly at limit
        // counts as outside.
        return minX < limit && minX + size > -limit && minZ < limit && minZ + size > -limit;
    }

    /**
     * Distance to the nearest point of the tile, which is 0 inside it. For a tile spanning 0..16,
     * px 20 gives dx 4.
     */
    public double distanceTo(double px, double pz) {
        double size = size();
        double minX = minX();
        double minZ = minZ();
        double dx = Math.max(0, Math.max(minX - px, px - (minX + size)));
        double dz = Math.max(0, Math.max(minZ - pz, pz - (minZ + size)));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Distance to the tile's farthest corner. */
    public double farthestDistanceTo(double px, double pz) {
        double size = size();
        double minX = minX();
        double minZ = minZ();
        double dx = Math.max(Math.abs(minX - px), Math.abs(minX + size - px));
        double dz = Math.max(Math.abs(minZ - pz), Math.abs(minZ + size - pz));
        return Math.sqrt(dx * dx + dz * dz);
    }
}
