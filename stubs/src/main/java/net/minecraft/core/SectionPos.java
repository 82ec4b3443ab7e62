// Stand-in for Minecraft's SectionPos: a 16x16x16 section's coordinates, block-to-section shifts and the packed long form.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.x(), sectionY, chunk.z());
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    /** 22 bits of x, 22 of z and 20 of y in one long. */
    public static long asLong(int x, int y, int z) {
        return (x & 0x3FFFFFL) << 42 | (z & 0x3FFFFFL) << 20 | y & 0xFFFFFL;
    }

    /** The section's lowest corner block. */
    public BlockPos origin() {
        return new BlockPos(x << 4, y << 4, z << 4);
    }
}
