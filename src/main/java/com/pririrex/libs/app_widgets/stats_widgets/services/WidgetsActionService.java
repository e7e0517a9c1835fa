/*
 * Runs two widget-triggered actions as a started service: it launches an activity whose
 * ComponentName arrives in an intent extra, or it stores a widget's chosen group and redraws that
 * widget. On Android O and later the service enters the foreground with a silent, low-importance
 * notification when created and removes it when destroyed. Each handled command calls stopSelf
 * with its own start ID, so the service ends once its newest command is done. Group updates run
 * in-line through a small Runnable, and any other action falls through to the base Service
 * handling.
 */
package com.pririrex.libs.app_widgets.stats_widgets.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.utils.Constants;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;

/**
 * WidgetsActionService is used to
 * - Start App Shortcuts, when user clicks on Widget List Click Pending Intent
 * - To update App Shortcuts group ID
 */
public class WidgetsActionService extends Service {

    /**
     * Every action and extra below is prefixed with this class name so the strings cannot clash
     * with other intents, and callers must build their intents from these constants.
     */
    private final static String CLASSNAME =
            "com.pririrex.libs.app_widgets.stats_widgets.services.WidgetsActionService";
    public final static String ACTION_APP_WIDGET_LIST_CLICK =
            CLASSNAME + ".APP_WIDGET_LIST_CLICK";
    public final static String EXTRA_ACTIVITY_COMPONENT_NAME =
            CLASSNAME + ".ACTIVITY_COMPONENT_NAME";
    public final static String ACTION_UPDATE_APP_SHORTCUTS_ACTIVE_GROUP =
            CLASSNAME + ".UPDATE_APP_SHORTCUTS_ACTIVE_GROUP";
    public final static String EXTRA_GROUP_ID =
            CLASSNAME + ".GROUP_ID";


    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService on O and later must call startForeground
        // shortly after, so the notification goes up as soon as the service is created, before any
        // command arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            moveToForeground(this);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_APP_WIDGET_LIST_CLICK.equals(intent.getAction())) {
            ComponentName componentName = intent.getParcelableExtra(EXTRA_ACTIVITY_COMPONENT_NAME);
            // A failed launch, for example an unknown or non-exported component, is only printed,
            // so the service still reaches stopSelf below.
            try {
                // FLAG_ACTIVITY_NEW_TASK is required because an activity is started from a service
                // context rather than from an activity.
                startActivity(
                        new Intent()
                                .setComponent(componentName)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                );
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // stopSelf(startId) stops the service only if no newer command has arrived since, so a
            // second click still being delivered is not cut off.
            stopSelf(startId);
            return START_REDELIVER_INTENT;
        } else if (ACTION_UPDATE_APP_SHORTCUTS_ACTIVE_GROUP.equals(intent.getAction())) {
            // Update the stored ID
            new AppShortcutsActiveGroupUpdater(
                    this,
                    intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID),
                    intent.getIntExtra(EXTRA_GROUP_ID, 0)
            ).run();
            // The group ID extra falls back to 0 when it is absent.
            stopSelf(startId);
            return START_REDELIVER_INTENT;
        }
        // Unknown actions get the default Service return value and do not stop the service.
        return super.onStartCommand(intent, flags, startId);
    }

    private void moveToForeground(Context context) {
        startForeground(
                Constants.NOTIFICATION_WIDGETS_ACTION_ID,
                buildNotification(context)
        );
    }

    /**
     * On O and later the channel is created and passed to the builder, while older versions use
     * the channel-less builder and rely on the priority setting instead.
     */
    private Notification buildNotification(Context context) {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return null;

        final String title = context.getString(R.string.nw__stats_widgets__widget_action);
        final String channelTitle =
                context.getString(R.string.nw__stats_widgets__widget_action_notification_channel_name);
        final NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Lights, vibration and sound are all turned off and importance is low, so the
            // foreground notice stays quiet; creating a channel whose ID already exists again does
            // not reset these settings.
            NotificationChannel channel = new NotificationChannel(
                    "stats_list_service", channelTitle,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, channel.getId());
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        // Both the notification and, on O and later, its channel have sound disabled, and
        // PRIORITY_MIN keeps the notice low in the shade on versions without channels.
        builder.setContentTitle(title)
                .setSound(null)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_MIN);
        return builder.build();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Holds the widget ID and group ID read from the intent so that run() can save them and then
     * redraw that widget.
     */
    private class AppShortcutsActiveGroupUpdater implements Runnable {

        private final Context mContext;
        private final int mAppWidgetId;
        private final int mActiveGroupId;

        AppShortcutsActiveGroupUpdater(Context context, int appWidgetId, int activeGroupId) {
            this.mContext = context;
            this.mAppWidgetId = appWidgetId;
            this.mActiveGroupId = activeGroupId;
        }

        @Override
        public void run() {
            // A missing extra gives INVALID_APPWIDGET_ID, so nothing is stored. The ID is saved
            // before the widget update so the redraw reads the new group.
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;

            // Update the stored ID
            LibSettings.StatsListAppWidgets.i.setActiveGroupId(mContext, mAppWidgetId, mActiveGroupId);
            // And Update the App Widget
            AppWidgetUtils.updateAppWidget(mContext, Constants.APP_WIDGET_PROVIDER_CLASSES, mAppWidgetId);
        }
    }
}
