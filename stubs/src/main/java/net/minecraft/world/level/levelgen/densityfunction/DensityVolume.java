// Stand-in for Minecraft's DensityVolume: a box of sample positions, size and step per axis, indexed x fastest then z then y.
package net.minecraft.world.level.levelgen.densityfunction;

public record DensityVolume(int sizeX, int sizeY, int sizeZ, int minX, int minY, int minZ, int stepX, int stepY, int stepZ) {
    /** A box of every block from the minimum corner. */
    public DensityVolume(int sizeX, int sizeY, int sizeZ, int minX, int minY, int minZ) {
        this(sizeX, sizeY, sizeZ, minX, minY, minZ, 1, 1, 1);
    }

    public int size() {
        return sizeX * sizeY * sizeZ;
    }

    public int indexUnchecked(int x, int y, int z) {
        return x + sizeX * (z + sizeZ * y);
    }

    public int blockX(int x) {
        return minX + x * stepX;
    }

    public int blockY(int y) {
        return minY + y * stepY;
    }

    public int blockZ(int z) {
        return minZ + z * stepZ;
    }
}
