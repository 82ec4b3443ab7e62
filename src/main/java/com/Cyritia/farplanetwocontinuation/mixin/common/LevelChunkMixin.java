package com.Cyritia.farplanetwocontinuation.mixin.common;

import com.Cyritia.farplanetwocontinuation.server.DirtyChunks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records server-side block edits as dirty chunks (see {@link DirtyChunks}).
 * A block state counts as "changed" when its block type differs; same-block state churn
 * is ignored.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkMixin {
    @Shadow @Final private Level level;

    /**
     * Runs at RETURN so the return value is the block state that was replaced. A null return means
     * nothing was placed.
     */
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void farplane$noteChange(BlockPos pos, BlockState state, int flags,
            CallbackInfoReturnable<BlockState> cir) {
        BlockState old = cir.getReturnValue();
        // Skip unchanged placements and updates carrying flag 0x10.
        if (old == null || (flags & 0x10) != 0) {
            return;
        }
        // Only server levels record edits. Shifting right by 4 turns block coordinates into chunk
        // coordinates and floors negatives: x 17 gives chunk 1, x -1 gives chunk -1.
        if (this.level instanceof ServerLevel && old.getBlock() != state.getBlock()) {
            DirtyChunks.mark(this.level.dimension(), pos.getX() >> 4, pos.getZ() >> 4);
        }
    }
}
