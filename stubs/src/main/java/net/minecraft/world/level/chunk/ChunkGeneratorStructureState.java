// Stand-in for Minecraft's ChunkGeneratorStructureState: the structure sets a level may place, with its seed and random state.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public record ChunkGeneratorStructureState(RandomState randomState, long levelSeed, List<Holder<StructureSet>> possibleStructureSets) {
}
