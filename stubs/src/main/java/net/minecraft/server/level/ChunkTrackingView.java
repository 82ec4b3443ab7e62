// Stand-in for Minecraft's ChunkTrackingView: which chunks around a centre chunk lie within a view distance.
package net.minecraft.server.level;

public interface ChunkTrackingView {
    /** Whether the chunk's centre lies within {@code viewDistance} + 0.5 chunks of the centre chunk's centre. */
    static boolean isInViewDistance(int centerX, int centerZ, int viewDistance, int chunkX, int chunkZ) {
        long dx = chunkX - centerX;
        long dz = chunkZ - centerZ;
        double reach = viewDistance + 0.5;
        return dx * dx + dz * dz <= reach * reach;
    }
}
