// Stand-in for Minecraft's WorldgenRandom: a random source reseeded per chunk and per feature, so placement depends only on the world seed.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public final class WorldgenRandom implements RandomSource {
    private final RandomSource random;

    public WorldgenRandom(RandomSource random) {
        this.random = random;
    }

    /** Seeds from the level seed and a chunk's lowest block corner; returns that decoration seed. */
    public long setDecorationSeed(long levelSeed, int minBlockX, int minBlockZ) {
        long seed = levelSeed ^ (minBlockX * 0x4F1BBCDCBFA53E0BL + minBlockZ * 0x2545F4914F6CDD1DL);
        setSeed(seed);
        return seed;
    }

    /** Seeds for the feature at {@code index} in decoration step {@code step}. */
    public void setFeatureSeed(long decorationSeed, int index, int step) {
        setSeed(decorationSeed ^ (index * 0x9E3779B97F4A7C15L + step * 0xC2B2AE3D27D4EB4FL));
    }

    @Override
    public void setSeed(long seed) {
        random.setSeed(seed);
    }

    @Override
    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return random.nextLong();
    }

    @Override
    public double nextDouble() {
        return random.nextDouble();
    }

    @Override
    public void consumeCount(int count) {
        random.consumeCount(count);
    }
}
