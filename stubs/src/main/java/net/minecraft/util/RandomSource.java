// Stand-in for Minecraft's RandomSource: a seeded stream of random numbers.
package net.minecraft.util;

public interface RandomSource {
    void setSeed(long seed);

    int nextInt(int bound);

    long nextLong();

    double nextDouble();

    /** Skips {@code count} draws. */
    void consumeCount(int count);
}
