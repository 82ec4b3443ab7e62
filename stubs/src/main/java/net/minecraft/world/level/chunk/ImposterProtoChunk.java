// Stand-in for Minecraft's ImposterProtoChunk: a full chunk handed to generation steps as a proto chunk, reading through to it.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.jspecify.annotations.Nullable;

public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;
    private final boolean allowWrites;

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.getPos(), UpgradeData.EMPTY, wrapped.getSections(), new ProtoChunkTicks(), new ProtoChunkTicks(),
                wrapped.getLevel(), null, null);
        this.wrapped = wrapped;
        this.allowWrites = allowWrites;
    }

    public LevelChunk getWrapped() {
        return wrapped;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return wrapped.getBlockState(pos);
    }

    /** Writes go to the full chunk only when allowed; otherwise nothing changes and null is returned. */
    @Override
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        return allowWrites ? wrapped.setBlockState(pos, state, flags) : null;
    }

    @Override
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return wrapped.getOrCreateHeightmapUnprimed(type);
    }

    @Override
    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return wrapped.hasPrimedHeightmap(type);
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return wrapped.getPersistedStatus();
    }
}
