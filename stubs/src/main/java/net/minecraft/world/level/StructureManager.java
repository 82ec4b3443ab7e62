// Stand-in for Minecraft's StructureManager: the structure starts reaching into a chunk, found through the chunks' references.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final ChunkGetter chunks;

    /** {@code chunks} gives a chunk that has its structure starts and references. */
    public StructureManager(ChunkGetter chunks) {
        this.chunks = chunks;
    }

    /** The same lookups, reading chunks from a generation region. */
    public StructureManager forWorldGenRegion(WorldGenRegion region) {
        return new StructureManager(region::getChunk);
    }

    /** Starts of the structure that reach into the chunk. */
    public List<StructureStart> startsForStructure(int chunkX, int chunkZ, Structure structure) {
        List<StructureStart> starts = new ArrayList<>();
        for (long origin : chunks.getChunk(chunkX, chunkZ).getReferencesForStructure(structure)) {
            StructureStart start = chunks.getChunk(ChunkPos.getX(origin), ChunkPos.getZ(origin)).getStartForStructure(structure);
            if (start != null && start.isValid()) {
                starts.add(start);
            }
        }
        return starts;
    }

    /** Starts of every structure that reaches into the chunk. */
    public List<StructureStart> startsReferencedBy(ChunkPos pos) {
        List<StructureStart> starts = new ArrayList<>();
        ChunkAccess chunk = chunks.getChunk(pos.x(), pos.z());
        for (Structure structure : chunk.getAllReferences().keySet()) {
            starts.addAll(startsForStructure(pos.x(), pos.z(), structure));
        }
        return starts;
    }

    @FunctionalInterface
    public interface ChunkGetter {
        ChunkAccess getChunk(int chunkX, int chunkZ);
    }
}
