// Stand-in for Minecraft's StructureStart: one structure begun in a chunk, with the box it fills.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.jspecify.annotations.Nullable;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new BoundingBox(0, 0, 0, -1, -1, -1));
    private final @Nullable Structure structure;
    private final BoundingBox box;

    public StructureStart(@Nullable Structure structure, BoundingBox box) {
        this.structure = structure;
        this.box = box;
    }

    public boolean isValid() {
        return structure != null;
    }

    public Structure getStructure() {
        return structure;
    }

    public BoundingBox getBoundingBox() {
        return box;
    }

    /** Builds the part of the structure inside {@code writableArea} of the chunk. */
    public void placeInChunk(WorldGenRegion region, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox writableArea, ChunkPos chunk) {
        if (structure != null) {
            structure.place(this, region, random, writableArea, chunk);
        }
    }
}
