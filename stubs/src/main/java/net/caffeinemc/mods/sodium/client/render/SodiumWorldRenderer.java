// Stand-in for Sodium's world renderer: answers whether a chunk section is ready from the stand-in level renderer's sections.
package net.caffeinemc.mods.sodium.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

public class SodiumWorldRenderer {
    private final LevelRenderer levelRenderer;

    private SodiumWorldRenderer(LevelRenderer levelRenderer) {
        this.levelRenderer = levelRenderer;
    }

    /** The renderer while a client level is loaded, else null. */
    public static @Nullable SodiumWorldRenderer instanceNullable() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? null : new SodiumWorldRenderer(minecraft.levelRenderer);
    }

    /** Whether the section at these section coordinates is compiled and has faded in. */
    public boolean isSectionReady(int x, int y, int z) {
        ViewArea viewArea = levelRenderer.viewArea();
        SectionRenderDispatcher.RenderSection section = viewArea == null ? null
                : viewArea.getRenderSectionAt(new BlockPos(x * 16, y * 16, z * 16));
        return section != null && section.sectionMesh.get() != CompiledSectionMesh.UNCOMPILED
                && section.getVisibility(System.currentTimeMillis(), LevelRenderer.FADE_MILLIS) >= 1.0F;
    }
}
