package com.Cyritia.farplanetwocontinuation;

import java.util.concurrent.locks.LockSupport;

/**
 * Keeps background work from disturbing frame stability. When the game misses a frame deadline,
 * the client reports it here, and workers at explicit {@link #yieldToFrames} points pause for a
 * short while, scaled by {@linkplain #setUrgency urgency} (0 = full pause, 1 = no pause).
 */
public final class WorkThrottle {
    /**
     * Every late frame restarts this window instead of extending it.
     */
    private static final long HOLD_NS = 250_000_000L; // keep workers slow this long after a late frame
    private static final long PAUSE_NS = 3_000_000L;  // park duration at zero urgency

    /**
     * A nanoTime deadline written by the frame side and read by the workers, hence volatile.
     */
    private static volatile long slowUntil;
    private static volatile float urgency;

    private WorkThrottle() {
    }

    /**
     * Cooperative cancellation: only {@link Worker} threads can be cancelled; a cancelled worker
     * throws {@link Cancelled} at its next {@link #yieldToFrames} call.
     */
    public static final class Worker extends Thread {
        private volatile boolean cancelled;

        public Worker(Runnable task, String name) {
            super(task, name);
        }

        public void cancel() {
            cancelled = true;
        }
    }

    public static final class Cancelled extends RuntimeException {
        Cancelled() {
            // Thrown only as a control signal, so it skips the stack trace and suppression to stay
            // cheap.
            super("Background work cancelled", null, false, false);
        }
    }

    public static void frameLate() {
        slowUntil = System.nanoTime() + HOLD_NS;
    }

    /** Sets the current urgency, clamped to 0..1. */
    public static void setUrgency(float value) {
        urgency = Math.clamp(value, 0.0f, 1.0f);
    }

    /** The current urgency, 0..1. */
    public static float urgency() {
        return urgency;
    }

    public static void yieldToFrames() {
        // Cancellation is checked before throttling, so a cancelled worker stops even when frames
        // are on time.
        if (Thread.currentThread() instanceof Worker worker && worker.cancelled) {
            throw new Cancelled();
        }
        // Compared by difference, so the check stays correct if nanoTime wraps around.
        if (System.nanoTime() - slowUntil >= 0) {
            return;
        }
        // With urgency 0.25 the pause is 3 ms × 0.75 = 2.25 ms; with urgency 1 there is no park.
        long pause = (long) (PAUSE_NS * (1.0f - urgency));
        if (pause > 0) {
            LockSupport.parkNanos(pause);
        }
    }
}
