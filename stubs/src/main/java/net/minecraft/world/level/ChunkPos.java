// Stand-in for Minecraft's ChunkPos: a chunk's x and z, and their packing into one long (x low, z high).
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public static long pack(int x, int z) {
        return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }

    public long pack() {
        return pack(x, z);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    /** Chebyshev distance in chunks. */
    public int getChessboardDistance(int otherX, int otherZ) {
        return Math.max(Math.abs(otherX - x), Math.abs(otherZ - z));
    }
}
