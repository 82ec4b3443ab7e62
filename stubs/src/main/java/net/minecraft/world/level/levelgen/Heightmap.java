// Stand-in for Minecraft's Heightmap: per column of a chunk, the first y above the highest block of a kind, kept as blocks change.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Values are stored relative to the chunk's minimum y, columns indexed x + z * 16. */
public final class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final SimpleBitStorage data;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        // Enough bits for 0..height, e.g. 9 for 384.
        this.data = new SimpleBitStorage(32 - Integer.numberOfLeadingZeros(chunk.getHeight()), 256);
    }

    /** Works the given kinds out from the chunk's blocks, scanning each column down from the top. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) {
            Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed(type);
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    heightmap.recompute(x, chunk.getMaxY(), z);
                }
            }
        }
    }

    /** Sets the column to the first free y at or below {@code fromY}. */
    private void recompute(int x, int fromY, int z) {
        LevelChunkSection[] sections = chunk.getSections();
        for (int y = fromY; y >= chunk.getMinY(); y--) {
            LevelChunkSection section = sections[chunk.getSectionIndex(y)];
            if (section.hasOnlyAir()) {
                y &= ~15;
                continue;
            }
            if (type.isOpaque().test(section.getBlockState(x, y & 15, z))) {
                setHeight(x, z, y + 1);
                return;
            }
        }
        setHeight(x, z, chunk.getMinY());
    }

    /** Takes in a block set at local x, z and world y; true when the column's value changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y < first - 1) {
            return false;
        }
        if (type.isOpaque().test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
            return false;
        }
        if (y == first - 1) {
            recompute(x, y - 1, z);
            return true;
        }
        return false;
    }

    /** One above the highest block of the kind, or the chunk's minimum y when there is none. */
    public int getFirstAvailable(int x, int z) {
        return data.get(x + z * 16) + chunk.getMinY();
    }

    private void setHeight(int x, int z, int height) {
        data.set(x + z * 16, height - chunk.getMinY());
    }

    /** The stored values themselves (relative to the minimum y). */
    public SimpleBitStorage getRawData() {
        return data;
    }

    public void setRawData(SimpleBitStorage values) {
        System.arraycopy(values.getRaw(), 0, data.getRaw(), 0, data.getRaw().length);
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> state.blocksMotion() || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
