/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which no registry here
 * serves. Written from this project's callers, with only what they use.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

/**
 * A service that runs jobs: each start from the driver calls {@link #onStartJob} with the job's
 * extras. A job ends when it reports no more work (false) or calls {@link #jobFinished}; once no
 * job runs, the service stops, unless a newer start came.
 */
public abstract class JobService extends Service {

    private final Set<JobParameters> mRunningJobs = new HashSet<>();
    private int mLastStartId;

    public abstract boolean onStartJob(JobParameters job);

    /**
     * This stub never calls onStopJob, whereas the library calls it when a running job must stop
     * early.
     */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Bundle extras = intent == null ? null : intent.getExtras();
        final JobParameters job = new JobParameters(extras == null ? new Bundle() : extras);
        mLastStartId = startId;
        mRunningJobs.add(job);
        if (!onStartJob(job))
            jobFinished(job, false);
        return START_NOT_STICKY;
    }

    /**
     * Ends a job that {@link #onStartJob} left running. This stand-in has no retries, so
     * {@code needsReschedule} is not used.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (mRunningJobs.remove(job) && mRunningJobs.isEmpty())
            stopSelf(mLastStartId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives null here, where the library's JobService returns its binder.
        return null;
    }
}
