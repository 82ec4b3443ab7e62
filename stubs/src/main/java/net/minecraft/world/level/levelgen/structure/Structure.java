// Stand-in for Minecraft's Structure: a kind of structure, the step it is placed in, how it starts and builds; the stand-in worlds register none.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class Structure {
    private final GenerationStep.Decoration step;

    protected Structure(GenerationStep.Decoration step) {
        this.step = step;
    }

    public GenerationStep.Decoration step() {
        return step;
    }

    /** This structure's start in the chunk, or {@link StructureStart#INVALID_START}. */
    public abstract StructureStart generate(ChunkGenerator generator, RandomState randomState, ChunkPos chunk,
            LevelHeightAccessor heightAccessor);

    /** Builds the part of the start that lies in {@code area}, inside the given chunk. */
    public abstract void place(StructureStart start, WorldGenRegion region, RandomSource random, BoundingBox area, ChunkPos chunk);
}
