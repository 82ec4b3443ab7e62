// Stand-in for Minecraft's Beardifier: the density added around structures so they stand in open air on solid ground.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class Beardifier {
    private static final int FLOOR = 4;
    private final List<BoundingBox> boxes;

    private Beardifier(List<BoundingBox> boxes) {
        this.boxes = boxes;
    }

    public static Beardifier forStructuresInChunk(StructureManager structureManager, ChunkPos pos) {
        return new Beardifier(structureManager.startsReferencedBy(pos).stream().map(StructureStart::getBoundingBox).toList());
    }

    /** -1 inside a structure's box, +1 in the FLOOR blocks under it, 0 elsewhere. */
    public float compute(int x, int y, int z) {
        for (BoundingBox box : boxes) {
            if (box.isInside(x, y, z)) {
                return -1.0F;
            }
            if (box.isInside(x, y + FLOOR, z) && y < box.minY()) {
                return 1.0F;
            }
        }
        return 0.0F;
    }
}
