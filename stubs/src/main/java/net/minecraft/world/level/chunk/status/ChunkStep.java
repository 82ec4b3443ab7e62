// Stand-in for Minecraft's ChunkStep: one generation step: the status it reaches, what it needs of the chunks around, and its work.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

/** {@code blockStateWriteRadius}: how many chunks out from its own the step may set blocks. */
public record ChunkStep(ChunkStatus targetStatus, ChunkDependencies directDependencies, int blockStateWriteRadius, Task task) {
    @FunctionalInterface
    public interface Task {
        /** Does the step's work on {@code chunk}; returns the chunk it becomes. */
        ChunkAccess doWork(ServerLevel level, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk);
    }
}
