// Stand-in for Minecraft's ChunkDependencies: the status a generation step needs of the chunks at each distance from its chunk.
package net.minecraft.world.level.chunk.status;

import java.util.List;

/** Entry 0 is the chunk itself; entry d the chunks d rings out. */
public record ChunkDependencies(List<ChunkStatus> byDistance) {
    public int size() {
        return byDistance.size();
    }

    public int getRadius() {
        return byDistance.size() - 1;
    }

    public ChunkStatus get(int distance) {
        return byDistance.get(distance);
    }
}
