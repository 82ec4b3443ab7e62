// Stand-in for Minecraft's EmptyLevelChunk: the all-air chunk given where no chunk is loaded; it ignores writes.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class EmptyLevelChunk extends LevelChunk {
    public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(level, pos, new PalettedContainerFactory(biome), null);
    }

    @Override
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        return null;
    }
}
