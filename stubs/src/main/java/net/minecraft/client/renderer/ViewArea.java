// Stand-in for Minecraft's ViewArea: the render sections within the view distance around the camera, every section height of the level.
package net.minecraft.client.renderer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Collection;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;

public class ViewArea {
    private final Long2ObjectOpenHashMap<SectionRenderDispatcher.RenderSection> sections = new Long2ObjectOpenHashMap<>();
    private final int viewDistance;
    private final int minSection;
    private final int maxSection;
    private int centerX = Integer.MIN_VALUE;
    private int centerZ = Integer.MIN_VALUE;

    /** {@code viewDistance} in chunks; the sections span the level's height, from {@code minSection} to {@code maxSection}. */
    public ViewArea(int viewDistance, int minSection, int maxSection) {
        this.viewDistance = viewDistance;
        this.minSection = minSection;
        this.maxSection = maxSection;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    /** Centres the area on the camera's chunk: sections that left it are dropped, new ones start uncompiled. */
    public void repositionCamera(double camX, double camZ) {
        int chunkX = SectionPos.blockToSectionCoord((int) Math.floor(camX));
        int chunkZ = SectionPos.blockToSectionCoord((int) Math.floor(camZ));
        if (chunkX == centerX && chunkZ == centerZ) {
            return;
        }
        centerX = chunkX;
        centerZ = chunkZ;
        sections.values().removeIf(section -> Math.abs(section.chunkX() - chunkX) > viewDistance
                || Math.abs(section.chunkZ() - chunkZ) > viewDistance);
        for (int x = chunkX - viewDistance; x <= chunkX + viewDistance; x++) {
            for (int z = chunkZ - viewDistance; z <= chunkZ + viewDistance; z++) {
                for (int y = minSection; y <= maxSection; y++) {
                    long key = SectionPos.asLong(x, y, z);
                    if (!sections.containsKey(key)) {
                        sections.put(key, new SectionRenderDispatcher.RenderSection(x, y, z));
                    }
                }
            }
        }
    }

    public Collection<SectionRenderDispatcher.RenderSection> sections() {
        return sections.values();
    }

    /** The section holding {@code pos}, or null outside the area. */
    public SectionRenderDispatcher.@Nullable RenderSection getRenderSectionAt(BlockPos pos) {
        return sections.get(SectionPos.asLong(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getY()), SectionPos.blockToSectionCoord(pos.getZ())));
    }
}
