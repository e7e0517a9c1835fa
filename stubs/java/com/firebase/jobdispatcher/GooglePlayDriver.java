/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which no registry here
 * serves. Written from this project's callers, with only what they use.
 */
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

/**
 * Stands in for Google Play's scheduler: hands the work to Android's AlarmManager and
 * startService. A job with Trigger.NOW starts its service at once, a window starts it when the
 * window opens, and a job replaces the pending one of its tag.
 */
public final class GooglePlayDriver {

    private final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context;
    }

    boolean schedule(Job job) {
        // The tag in the data makes one PendingIntent a tag, so a new job replaces the pending one.
        final Intent intent = new Intent(mContext, job.service)
                .setData(Uri.fromParts("job", job.tag, null))
                .putExtras(job.extras);
        final PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Only a job with a zero start runs at once through startService here; the library's
        // driver hands every job to Google Play services.
        if (job.trigger.windowStart <= 0) {
            alarmManager.cancel(pendingIntent);
            return mContext.startService(intent) != null;
        }
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + job.trigger.windowStart * 1000, pendingIntent);
        return true;
    }
}
