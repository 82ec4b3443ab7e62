package com.Cyritia.farplanetwocontinuation.client;

import net.minecraft.util.Mth;

/**
 * Static helpers for the memory slider and the resolution boost derived from the chosen size.
 */
public final class GpuMemory {
    /** Selectable dataset sizes, in megabytes, walked by the memory slider. */
    public static final int[] STEPS_MB = {16, 24, 32, 48, 64, 96, 128, 192, 256, 384, 512, 768, 1024, 1536, 2048, 3072, 4096, 6144, 8192};

    /** Largest selectable dataset. */
    public static final int MAX_MB = STEPS_MB[STEPS_MB.length - 1];

    private GpuMemory() {
    }

    /** Index of the slider step closest to {@code megabytes}. */
    public static int step(int megabytes) {
        // A strict comparison means ties keep the smaller step: 20 MB selects 16. Anything at or
        // below 16 gives index 0, and anything above 8192 gives the last index.
        int best = 0;
        for (int i = 1; i < STEPS_MB.length; i++) {
            if (Math.abs(STEPS_MB[i] - megabytes) < Math.abs(STEPS_MB[best] - megabytes)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Resolution scale for a dataset of {@code megabytes}: {@code 1.0} at or
     * below the default, rising by {@code 0.25} per doubling, capped at
     * {@code 2.0}.
     *
     * @param defaultMegabytes the megabytes that map to scale {@code 1.0}
     */
    public static float qualityBoost(double megabytes, double defaultMegabytes) {
        double ratio = megabytes / defaultMegabytes;
        if (ratio <= 1.0) {
            return 1.0F;
        }
        // Example: 512 MB against a 128 MB default is a ratio of 4, giving 1 + 2/4 = 1.5. The 2.0
        // cap is reached at 16 times the default.
        return (float) Mth.clamp(1.0 + Math.log(ratio) / Math.log(2.0) / 4.0, 1.0, 2.0);
    }
}
