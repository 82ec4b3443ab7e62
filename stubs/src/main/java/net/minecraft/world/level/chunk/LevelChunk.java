// Stand-in for Minecraft's LevelChunk: a full chunk in a level, whose block changes are counted as edits.
package net.minecraft.world.level.chunk;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    private static final EnumSet<Heightmap.Types> FULL_HEIGHTMAPS = EnumSet.of(Heightmap.Types.WORLD_SURFACE,
            Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
    private final Level level;

    /** A chunk of the given sections (missing ones made empty by {@code factory}), heightmaps worked out from them. */
    public LevelChunk(Level level, ChunkPos pos, PalettedContainerFactory factory, LevelChunkSection @Nullable [] sections) {
        super(pos, UpgradeData.EMPTY, level, factory, sections, null);
        this.level = level;
        Heightmap.primeHeightmaps(this, FULL_HEIGHTMAPS);
    }

    /** The full chunk a generated chunk becomes: its sections, structures and heightmaps carry over. */
    public LevelChunk(Level level, ProtoChunk proto) {
        super(proto.getPos(), UpgradeData.EMPTY, level, null, proto.getSections(), null);
        this.level = level;
        setAllStarts(proto.getAllStarts());
        proto.getAllReferences().forEach((structure, starts) -> starts.forEach(start -> addReferenceForStructure(structure, start)));
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (proto.hasPrimedHeightmap(type)) {
                getOrCreateHeightmapUnprimed(type).setRawData(proto.getOrCreateHeightmapUnprimed(type).getRawData());
            }
        }
        EnumSet<Heightmap.Types> missing = EnumSet.noneOf(Heightmap.Types.class);
        FULL_HEIGHTMAPS.stream().filter(type -> !hasPrimedHeightmap(type)).forEach(missing::add);
        Heightmap.primeHeightmaps(this, missing);
    }

    public Level getLevel() {
        return level;
    }

    /**
     * Sets the block and returns the state it replaced, or null when nothing changed (the same
     * state, or a position outside the height range). {@code flags} are the caller's update flags.
     */
    @Override
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int y = pos.getY();
        if (y < getMinY() || y > getMaxY()) {
            return null;
        }
        BlockState old = sections[getSectionIndex(y)].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        if (old == state) {
            return null;
        }
        updateHeightmaps(pos, state);
        markUnsaved();
        return old;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }
}
