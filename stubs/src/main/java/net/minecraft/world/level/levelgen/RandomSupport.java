// Stand-in for Minecraft's RandomSupport: seeds that differ on every call.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;

public final class RandomSupport {
    private static final AtomicLong COUNTER = new AtomicLong(0x6A09E667F3BCC909L);

    private RandomSupport() {
    }

    public static long generateUniqueSeed() {
        return COUNTER.addAndGet(0x9E3779B97F4A7C15L) ^ System.nanoTime();
    }
}
