// Stand-in for Minecraft's NoiseSettings: the vertical range the noise terrain fills.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height) {
    /** The part of this range inside the accessor's heights (height 0 when none is). */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor heightAccessor) {
        int min = Math.max(minY, heightAccessor.getMinY());
        int top = Math.min(minY + height, heightAccessor.getMaxY() + 1);
        return new NoiseSettings(min, Math.max(0, top - min));
    }
}
