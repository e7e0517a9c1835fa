/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which no registry here
 * serves. Written from this project's callers, with only what they use.
 */
package com.firebase.jobdispatcher;

/**
 * When a job runs: now, or once its window opens.
 */
public final class Trigger {

    public static final Trigger NOW = new Trigger(0);

    /**
     * Seconds from scheduling to the window's start.
     */
    final long windowStart;

    private Trigger(long windowStart) {
        this.windowStart = windowStart;
    }

    /**
     * @param windowStart seconds from scheduling.
     * @param windowEnd   seconds from scheduling; the job starts when the window opens.
     */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        // windowEnd is ignored and unchecked here; the library rejects an end before the start.
        return new Trigger(windowStart);
    }
}
