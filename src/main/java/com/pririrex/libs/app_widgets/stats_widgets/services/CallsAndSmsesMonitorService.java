/*
 * Keeps the stats widgets current while call log or SMS data changes, running as a Firebase
 * JobDispatcher job service. scheduleMonitor queues a MONITOR job, and onStartJob for that job
 * registers one DataObserver on the call log and SMS URIs. The observer redraws the widgets on
 * each change and also runs a refresh loop on the main-thread handler. After the timeout the job
 * finishes and schedules another monitor job 30 seconds later. While this instance still holds an
 * observer, later monitor jobs finish at once. A CHECK_TO_STOP job forces a redraw, which stops
 * the service when no widget instances remain. onDestroy clears posted callbacks and unregisters
 * the observer.
 */
package com.pririrex.libs.app_widgets.stats_widgets.services;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.Fo4StatsAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.Fo4StatsAppWidgetProvider_3x3;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.Fo4StatsAppWidgetProvider_4x4;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsBoxAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsListAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsListAppWidgetProvider_2X2;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsListAppWidgetProvider_3X3;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsListAppWidgetProvider_4X4;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.utils.JobUtils;
import com.pririrex.libs.commons.utils.ResUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This service will monitor some content changes to update the app widget(s) if needed.
 */
public class CallsAndSmsesMonitorService extends JobService {

    private static final String CLASSNAME = CallsAndSmsesMonitorService.class.getName();

    /**
     * 30 000 ms, the interval of the refresh loop and the delay after which the monitor
     * reschedules itself.
     */
    private static final long UPDATE_INTERVAL = 30 * 1000;

    /**
     * The action.
     */
    public static final String ACTION = CLASSNAME + ".ACTION";
    /**
     * Monitor.
     */
    public static final String ACTION_MONITOR = CLASSNAME + ".MONITOR";
    /**
     * The timeout of monitoring call logs and sms messages. Default = 10s.
     */
    public static final String EXTRA_TIMEOUT = CLASSNAME + ".TIMEOUT";
    /**
     * Just check if we can stop now.
     */
    public static final String ACTION_CHECK_TO_STOP = CLASSNAME + ".CHECK_TO_STOP";

    private Handler mUiHandler;
    private DataObserver mDataObserver;

    /**
     * A delay of 0 selects Trigger.NOW rather than an execution window.
     */
    public static void scheduleMonitor(@NonNull final Context context) {
        scheduleMonitor(context, 0);
    }

    /**
     * @param delay seconds.
     */
    public static void scheduleMonitor(@NonNull final Context context, final int delay) {
        final FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        final String action = ACTION_MONITOR;
        Bundle bundle = new Bundle();
        bundle.putString(ACTION, action);

        // executionWindow(delay, delay) asks for a start exactly delay seconds out.
        // setReplaceCurrent with the same tag replaces any monitor job still pending, so repeated
        // calls keep one queued.
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(CallsAndSmsesMonitorService.class)
                .setTag(JobUtils.createTag(CLASSNAME, action))
                .setTrigger(delay > 0 ? Trigger.executionWindow(delay, delay) : Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setExtras(bundle)
                .build());
    }

    public static void scheduleStopChecker(@NonNull final Context context) {
        final FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        final String action = ACTION_CHECK_TO_STOP;
        Bundle bundle = new Bundle();
        bundle.putString(ACTION, action);

        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(CallsAndSmsesMonitorService.class)
                .setTag(JobUtils.createTag(CLASSNAME, action))
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setExtras(bundle)
                .build());
    }

    @Override
    public boolean onStartJob(final JobParameters job) {
        // scheduleMonitor puts no timeout in the extras, so the jobs it schedules use the 10 000
        // ms default.
        final String action = job.getExtras().getString(ACTION);
        if (ACTION_MONITOR.equals(action)) {
            startMonitor(job, job.getExtras().getLong(EXTRA_TIMEOUT, 10 * 1000));
        } else if (ACTION_CHECK_TO_STOP.equals(action)) {
            // The observer is copied to a local so the posted runnable uses the one seen now. With
            // no observer, returning false ends the job at once, because there is nothing to
            // check.
            final DataObserver dataObserver = mDataObserver;
            if (null != dataObserver)
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Forcing a change redraws every widget and stops the service if none are
                        // left. The job then finishes without asking to be rescheduled.
                        dataObserver.onChange(true);
                        jobFinished(job, false);
                    }
                });
            else
                return false;
        }
        // Returning true means the work goes on asynchronously, and jobFinished is called later
        // from a posted runnable.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning true asks the dispatcher to retry the job when it is stopped early.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The handler is created in onCreate on the main thread, so the refresh loop, the timeout
        // and the observer callbacks all run there.
        mUiHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Dropping every callback ends the refresh loop and any pending timeout, so none of them
        // run against a destroyed service.
        if (null != mUiHandler)
            mUiHandler.removeCallbacksAndMessages(null);

        if (null != mDataObserver)
            getContentResolver().unregisterContentObserver(mDataObserver);

        super.onDestroy();
    }

    /**
     * Starts to monitor.
     *
     * @param job         the monitor job, finished when it times out.
     * @param delayMillis time out.
     */
    @SuppressLint("NewApi")
    private void startMonitor(final JobParameters job, long delayMillis) {
        Log.d(CLASSNAME, "startMonitor()");

        // Only one observer is registered per service instance. A second monitor job finishes
        // immediately and leaves the running observer alone.
        if (null != mDataObserver) {
            jobFinished(job, false);
            return;
        }

        // The DataObserver constructor posts itself to the handler, which starts the refresh loop.
        mDataObserver = new DataObserver(mUiHandler);
        // The true flag also reports changes to URIs below these, such as a single call or message
        // entry.
        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mDataObserver);
        getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, mDataObserver);
        // The first forced update runs right after registration. If no widget instances exist, it
        // stops the service.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != mDataObserver)
                    mDataObserver.onChange(true);
            }
        });

        Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        scheduleMonitor(getApplicationContext(), (int) (UPDATE_INTERVAL / 1000));
                        jobFinished(job, false);
                    }
                };
        mUiHandler.removeCallbacks(r);
        // After delayMillis, the next monitor job is scheduled UPDATE_INTERVAL / 1000 = 30 seconds
        // out and this job finishes. The observer stays registered until the service is destroyed.
        mUiHandler.postDelayed(r, delayMillis);
    }

    /**
     * Both the content-change callback and the refresh loop live here. The enabled provider
     * components are split into a list group, which also holds the Fo4 providers, and a box group.
     * The loop redraws only the list group.
     */
    private class DataObserver extends ContentObserver implements Runnable {

        private final AppWidgetManager mAppWidgetManager;
        private final List<ComponentName> mComponentNamesStatsListAppWidgets = new ArrayList<>();
        private final List<ComponentName> mComponentNamesStatsBoxAppWidgets = new ArrayList<>();

        public DataObserver(@NonNull Handler handler) {
            super(handler);

            mAppWidgetManager = AppWidgetManager.getInstance(CallsAndSmsesMonitorService.this);

            ComponentName componentName;
            Class[] classes = new Class[] {
                    StatsListAppWidgetProvider.class,
                    StatsListAppWidgetProvider_2X2.class,
                    StatsListAppWidgetProvider_3X3.class,
                    StatsListAppWidgetProvider_4X4.class,
                    Fo4StatsAppWidgetProvider.class,
                    Fo4StatsAppWidgetProvider_3x3.class,
                    Fo4StatsAppWidgetProvider_4x4.class
            };
            // Only components that ResUtils reports as enabled are kept, and the lists are fixed
            // once the observer is built.
            for (Class c : classes) {
                componentName = new ComponentName(CallsAndSmsesMonitorService.this, c);
                if (ResUtils.isComponentEnabled(getApplicationContext(), componentName))
                    mComponentNamesStatsListAppWidgets.add(componentName);
            }

            classes = new Class[] {StatsBoxAppWidgetProvider.class};
            for (Class c : classes) {
                componentName = new ComponentName(CallsAndSmsesMonitorService.this, c);
                if (ResUtils.isComponentEnabled(getApplicationContext(), componentName))
                    mComponentNamesStatsBoxAppWidgets.add(componentName);
            }

            mUiHandler.post(DataObserver.this);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri u) {
            Log.d(CLASSNAME, "onChange() >> " + selfChange + " :: " + u + " :: stats-list-components=" + mComponentNamesStatsListAppWidgets.size());
            Log.d(CLASSNAME, "onChange() >> " + selfChange + " :: " + u + " :: stats-box-components=" + mComponentNamesStatsBoxAppWidgets.size());

            // The sum is zero only when neither group has a widget instance, and in that case the
            // service stops itself.
            if (0 == updateStatsListAppWidgets() + updateStatsBoxAppWidgets())
                CallsAndSmsesMonitorService.this.stopSelf();
        }

        @Override
        public void run() {
            // Pending copies of this runnable are removed first, so a post plus a delayed post
            // still leave one loop.
            mUiHandler.removeCallbacks(DataObserver.this);
            updateStatsListAppWidgets();

            // The next run lands on the :00 or :30 second mark. At second 20 the delay is 60 000 −
            // 20 000 = 40 000, which is over 30 000, so it becomes 10 000 and the run falls at
            // :30. At second 45 the delay is 15 000, so it falls at :00. At second 0 the delay is
            // 30 000.
            final int second = Calendar.getInstance().get(Calendar.SECOND);
            if (0 == second)
                mUiHandler.postDelayed(DataObserver.this, UPDATE_INTERVAL);
            else {
                long delay = 60 * 1000 - second * 1000;
                if (delay > UPDATE_INTERVAL)
                    delay -= UPDATE_INTERVAL;
                mUiHandler.postDelayed(DataObserver.this, delay);
            }
        }

        private int updateStatsListAppWidgets() {
            return updateAppWidgets(mComponentNamesStatsListAppWidgets);
        }

        private int updateStatsBoxAppWidgets() {
            return updateAppWidgets(mComponentNamesStatsBoxAppWidgets);
        }

        /**
         * Redraws every widget of the provider components.
         *
         * @return how many widgets it redrew.
         */
        private int updateAppWidgets(@NonNull List<ComponentName> componentNames) {
            int count = 0;
            for (ComponentName componentName : componentNames) {
                // Providers with no placed widgets return an empty array. They are skipped and add
                // nothing to the count.
                final int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(componentName);
                if (appWidgetIds.length == 0)
                    continue;
                AppWidgetUtils.updateAppWidgets(CallsAndSmsesMonitorService.this, componentName, appWidgetIds);
                count += appWidgetIds.length;
            }
            return count;
        }

    }

}
