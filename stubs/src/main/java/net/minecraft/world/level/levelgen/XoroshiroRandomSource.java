// Stand-in for Minecraft's XoroshiroRandomSource: the xoroshiro128++ generator, seeded through splitmix64.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public final class XoroshiroRandomSource implements RandomSource {
    private long low;
    private long high;

    public XoroshiroRandomSource(long seed) {
        setSeed(seed);
    }

    private static long mix(long z) {
        z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
        z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
        return z ^ z >>> 31;
    }

    @Override
    public void setSeed(long seed) {
        // Differs from Minecraft, which xors the seed with a constant before this mixing, so the
        // sequences are not Minecraft's.
        low = mix(seed + 0x9E3779B97F4A7C15L);
        high = mix(seed + 2 * 0x9E3779B97F4A7C15L);
        if ((low | high) == 0L) {
            low = 0x9E3779B97F4A7C15L;
        }
    }

    @Override
    public long nextLong() {
        long l = low;
        long h = high;
        long result = Long.rotateLeft(l + h, 17) + l;
        h ^= l;
        low = Long.rotateLeft(l, 49) ^ h ^ h << 21;
        high = Long.rotateLeft(h, 28);
        return result;
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        // Takes the high 32 bits and has no rejection loop, unlike Minecraft.
        return (int) ((nextLong() >>> 32) * bound >>> 32);
    }

    @Override
    public double nextDouble() {
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

    @Override
    public void consumeCount(int count) {
        for (int i = 0; i < count; i++) {
            nextLong();
        }
    }
}
