// Stand-in for Minecraft's LegacyRandomSource: the classic 48-bit linear congruential generator.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements RandomSource {
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long MASK = (1L << 48) - 1;
    private long seed;

    public LegacyRandomSource(long seed) {
        setSeed(seed);
    }

    @Override
    public void setSeed(long seed) {
        this.seed = (seed ^ MULTIPLIER) & MASK;
    }

    /**
     * The seed is a plain field here. The game's version keeps it in an AtomicLong and throws when
     * two threads advance it at once.
     */
    private int next(int bits) {
        seed = seed * MULTIPLIER + 0xBL & MASK;
        return (int) (seed >>> 48 - bits);
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        if ((bound & -bound) == bound) {
            return (int) (bound * (long) next(31) >> 31);
        }
        int bits;
        int value;
        do {
            bits = next(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    @Override
    public long nextLong() {
        return ((long) next(32) << 32) + next(32);
    }

    @Override
    public double nextDouble() {
        return (((long) next(26) << 27) + next(27)) * 0x1.0p-53;
    }

    @Override
    public void consumeCount(int count) {
        for (int i = 0; i < count; i++) {
            next(32);
        }
    }
}
