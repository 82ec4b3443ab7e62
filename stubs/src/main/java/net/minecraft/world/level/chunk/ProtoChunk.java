// Stand-in for Minecraft's ProtoChunk: a chunk being generated, with the status it has reached.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.jspecify.annotations.Nullable;

public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.EMPTY;

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor level,
            PalettedContainerFactory factory, @Nullable BlendingData blendingData) {
        this(pos, upgradeData, null, new ProtoChunkTicks(), new ProtoChunkTicks(), level, factory, blendingData);
    }

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection @Nullable [] sections,
            ProtoChunkTicks blockTicks, ProtoChunkTicks fluidTicks, LevelHeightAccessor level,
            @Nullable PalettedContainerFactory factory, @Nullable BlendingData blendingData) {
        // The tick lists passed in are dropped, while the game's proto chunk keeps them.
        super(pos, upgradeData, level, factory, sections, blendingData);
    }

    /** Returns the replaced state (air outside the height range, where nothing is set). */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int y = pos.getY();
        if (y < getMinY() || y > getMaxY()) {
            // This stub returns plain air, while the game's proto chunk returns void air outside
            // the build height.
            return Blocks.AIR.defaultBlockState();
        }
        BlockState old = sections[getSectionIndex(y)].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        if (old != state) {
            updateHeightmaps(pos, state);
        }
        return old;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }
}
