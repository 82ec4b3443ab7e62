// Stand-in for Minecraft's BoundingBox: an inclusive box of blocks.
package net.minecraft.world.level.levelgen.structure;

public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /** Whether the box overlaps the inclusive x/z rectangle, whatever the heights. */
    public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
        return this.maxX >= minX && this.minX <= maxX && this.maxZ >= minZ && this.minZ <= maxZ;
    }

    public boolean isInside(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}
