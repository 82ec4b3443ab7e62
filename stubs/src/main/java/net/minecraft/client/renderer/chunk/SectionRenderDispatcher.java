// Stand-in for Minecraft's SectionRenderDispatcher: compiles the sections of the view area from the client level's chunks.
package net.minecraft.client.renderer.chunk;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class SectionRenderDispatcher {
    /**
     * Compiles {@code section} if its chunk is loaded: EMPTY when it holds only air, else a mesh to draw.
     * A section whose chunk is not loaded goes back to UNCOMPILED.
     */
    public void compile(RenderSection section, ClientLevel level, long now) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(section.chunkX(), section.chunkZ());
        if (chunk == null) {
            section.sectionMesh.set(CompiledSectionMesh.UNCOMPILED);
            return;
        }
        int index = section.sectionY() - chunk.getMinSectionY();
        LevelChunkSection blocks = index >= 0 && index < chunk.getSections().length ? chunk.getSections()[index] : null;
        section.sectionMesh.set(blocks == null || blocks.hasOnlyAir() ? CompiledSectionMesh.EMPTY : new CompiledSectionMesh());
        section.compiledAt = now;
    }

    /** One 16x16x16 section of the view area. */
    public static class RenderSection {
        public final AtomicReference<SectionMesh> sectionMesh = new AtomicReference<>(CompiledSectionMesh.UNCOMPILED);
        private final int chunkX;
        private final int sectionY;
        private final int chunkZ;
        /** When the section was last compiled, in milliseconds. */
        long compiledAt;

        public RenderSection(int chunkX, int sectionY, int chunkZ) {
            this.chunkX = chunkX;
            this.sectionY = sectionY;
            this.chunkZ = chunkZ;
        }

        public int chunkX() {
            return chunkX;
        }

        public int sectionY() {
            return sectionY;
        }

        public int chunkZ() {
            return chunkZ;
        }

        /** How far the section has faded in: 0 just compiled, 1 after {@code fadeDuration} milliseconds. */
        public float getVisibility(long now, long fadeDuration) {
            return fadeDuration <= 0 ? 1.0F : Math.clamp((now - compiledAt) / (float) fadeDuration, 0.0F, 1.0F);
        }

        @Override
        public String toString() {
            return "RenderSection{" + chunkX + ", " + sectionY + ", " + chunkZ + "}";
        }
    }
}
