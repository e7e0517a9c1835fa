/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which no registry here
 * serves. Written from this project's callers, with only what they use.
 */
package com.firebase.jobdispatcher;

/**
 * Schedules jobs through its driver.
 */
public final class FirebaseJobDispatcher {

    private final GooglePlayDriver mDriver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        mDriver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * @throws IllegalStateException when the driver cannot schedule the job.
     */
    public void mustSchedule(Job job) {
        // Throws a plain IllegalStateException here, where the library throws its own
        // ScheduleFailedException.
        if (!mDriver.schedule(job))
            throw new IllegalStateException("Cannot schedule job " + job.tag);
    }
}
