// Stand-in for Minecraft's RandomSource: a seeded stream of random numbers.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

public interface RandomSource {
    void setSeed(long seed);

    int nextInt(int bound);

    long nextLong();

    double nextDouble();

    static RandomSource create(long seed) {
        return new LegacyRandomSource(seed);
    }

    /** Skips {@code count} draws. */
    void consumeCount(int count);
}
