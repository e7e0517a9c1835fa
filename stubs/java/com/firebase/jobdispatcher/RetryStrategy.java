/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which no registry here
 * serves. Written from this project's callers, with only what they use.
 */
package com.firebase.jobdispatcher;

/**
 * How a failed job is retried; this stand-in runs each job once.
 */
public final class RetryStrategy {

    /**
     * Carries no policy or backoff times, unlike the library's.
     */
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy();

    private RetryStrategy() {
    }
}
