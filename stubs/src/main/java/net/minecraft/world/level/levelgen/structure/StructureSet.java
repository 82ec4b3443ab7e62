// Stand-in for Minecraft's StructureSet: structures sharing one placement, which picks the chunks they may start in.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public record StructureSet(List<Structure> structures, Placement placement) {
    public interface Placement {
        boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
    }
}
