package com.Cyritia.farplanetwocontinuation.client;

/** The load speed setting. */
public enum LoadSpeed {
    /**
     * Ordinals are what config.loadSpeed stores, and they pick the load_speed.N label. Reordering
     * these would change the meaning of saved values.
     */
    AUTO, SMOOTH, FAST;

    /** Speed at or below which AUTO urgency is 0. */
    private static final float CALM_SPEED = 10.0F;

    /** Speed at or above which AUTO urgency is 1. */
    private static final float FAST_SPEED = 20.0F;

    public static LoadSpeed of(int value) {
        LoadSpeed[] values = values();
        // Out-of-range saved values fall back to AUTO below the range and FAST above it.
        return values[Math.clamp(value, 0, values.length - 1)];
    }

    /**
     * Urgency in [0, 1] for the given speed: AUTO ramps linearly between
     * {@link #CALM_SPEED} and {@link #FAST_SPEED}, SMOOTH is always 0 and
     * FAST always 1.
     */
    public float urgency(double speed) {
        return switch (this) {
            // Example: a speed of 15 gives (15 - 10) / 10 = 0.5.
            case AUTO -> (float) Math.clamp((speed - CALM_SPEED) / (FAST_SPEED - CALM_SPEED), 0.0, 1.0);
            case SMOOTH -> 0.0F;
            case FAST -> 1.0F;
        };
    }
}
