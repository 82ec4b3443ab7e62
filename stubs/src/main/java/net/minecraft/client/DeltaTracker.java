// Stand-in for Minecraft's DeltaTracker: game time at 20 ticks a second, counting whole ticks due and the fraction of the next.
package net.minecraft.client;

public class DeltaTracker {
    private static final float MILLIS_PER_TICK = 50.0F;
    private long lastMillis = -1;
    private float partialTick;

    /** Moves the clock to {@code timeMillis}; returns how many ticks fell due since the last call (none on the first). */
    public int advanceTime(long timeMillis) {
        if (lastMillis < 0) {
            lastMillis = timeMillis;
        }
        partialTick += (timeMillis - lastMillis) / MILLIS_PER_TICK;
        lastMillis = timeMillis;
        int ticks = (int) partialTick;
        partialTick -= ticks;
        return ticks;
    }

    /** How far (0..1) the game is into the next tick; {@code runsNormally} false (paused) gives 1. */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return runsNormally ? partialTick : 1.0F;
    }
}
