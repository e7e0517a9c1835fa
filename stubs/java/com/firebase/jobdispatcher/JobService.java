/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which no registry here
 * serves. Written from this project's callers, with only what they use.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A service that runs jobs: each start from the driver calls {@link #onStartJob} with the job's
 * extras. A job that reports no more work (false) stops the service, unless a newer start came.
 */
public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Bundle extras = intent == null ? null : intent.getExtras();
        if (!onStartJob(new JobParameters(extras == null ? new Bundle() : extras)))
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
