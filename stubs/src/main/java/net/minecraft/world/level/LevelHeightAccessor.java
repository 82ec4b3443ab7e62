// Stand-in for Minecraft's LevelHeightAccessor: the vertical range of a world.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    /** The highest block y, inclusive. */
    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default int getMinSectionY() {
        return getMinY() >> 4;
    }
}
