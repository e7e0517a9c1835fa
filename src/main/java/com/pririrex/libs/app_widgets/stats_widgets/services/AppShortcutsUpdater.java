/*
 * Removes the stored app shortcut records of an uninstalled package and redraws the app widgets
 * that showed them. Callers use startToHandlePackageRemoval, which builds an explicit intent and
 * starts this service, as a foreground service on Android O and later. onStartCommand runs a
 * PackageRemovalHandler directly, and the handler queries the shortcuts provider for the package's
 * rows, deletes them in one batch, updates each affected widget ID and then stops the service for
 * its start ID. On O and later, onCreate puts up a low-importance notification so the service can
 * run in the foreground, and onDestroy takes it down.
 */
package com.pririrex.libs.app_widgets.stats_widgets.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.providers.AppShortcutsProvider;
import com.pririrex.libs.app_widgets.stats_widgets.utils.Constants;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;

import haibison.android.simpleprovider.SimpleContract;
import haibison.android.simpleprovider.SimpleProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * I will do updating stuff here. Right now, I'm doing handling when an app is uninstalled.
 */
public class AppShortcutsUpdater extends Service {

    private static final String CLASSNAME = AppShortcutsUpdater.class.getName();

    /**
     * Both keys are prefixed with the class name so they stay distinct from the action and extra
     * keys of other components.
     */
    public static final String ACTION_HANDLE_PACKAGE_REMOVAL = CLASSNAME + ".HANDLE_PACKAGE_REMOVAL";
    public static final String EXTRA_PACKAGE_NAME = CLASSNAME + ".PACKAGE_NAME";

    public static final Intent newIntentToHandlePackageRemoval(@NonNull final Context context, @NonNull final String packageName) {
        final Intent result = new Intent(ACTION_HANDLE_PACKAGE_REMOVAL, null, context, AppShortcutsUpdater.class);
        result.putExtra(EXTRA_PACKAGE_NAME, packageName);
        // The data URI is the intent serialized together with its package extra, so intents for
        // different packages differ in data and are not equal under Intent.filterEquals, which
        // ignores extras.
        result.setData(Uri.parse(result.toUri(Intent.URI_INTENT_SCHEME)));
        return result;
    }

    public static final void startToHandlePackageRemoval(@NonNull final Context context, @NonNull final String packageName) {
        final Intent intent = newIntentToHandlePackageRemoval(context, packageName);
        // From O on, a service started with startForegroundService must call startForeground soon
        // after, which onCreate does on the same SDK check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with any other action, gets the default handling and runs no
        // handler.
        if (null == intent)
            return super.onStartCommand(intent, flags, startId);

        if (ACTION_HANDLE_PACKAGE_REMOVAL.equals(intent.getAction())) {
            // The handler runs inline here, not on another thread, and it ends the service itself
            // through stopSelfResult with this start ID.
            new PackageRemovalHandler(this, startId, intent.getStringExtra(EXTRA_PACKAGE_NAME)).run();
            // If the process dies before the handler stops the service, the system restarts it and
            // delivers this same intent again.
            return START_REDELIVER_INTENT;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            moveToForeground(this);
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            //noinspection deprecation
            stopForeground(true);

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void moveToForeground(@NonNull final Context context) {
        startForeground(Constants.NOTIFICATION_APP_SHORTCUTS_ID, buildNotification(context));
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private Notification buildNotification(@NonNull final Context context) {
        final NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null == notificationManager)
            return null;

        final String contentText =
                context.getString(R.string.nw__stats_widgets__app_shortcuts);

        final NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created with low importance and no lights, vibration or sound, and
            // the builder is tied to its ID.
            final NotificationChannel notificationChannel =
                    new NotificationChannel("stats_app_shortcut_service",
                            context.getString(R.string.nw__stats_widgets__app_shortcuts_notification_channel_name),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context, notificationChannel.getId());
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // The notification has only a title, no sound, the service category and minimum priority.
        builder.setContentTitle(contentText)
                .setSound(null)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_MIN);

        return builder.build();
    }

    /**
     * Each start command gets its own instance, which holds the start ID so that only this
     * request's stop is requested.
     */
    private class PackageRemovalHandler implements Runnable {

        private final Context mContext;
        private final int mStartId;
        private final String mPackageName;

        /**
         * New task.
         *
         * @param context context.
         * @param packageName the removed package; nothing is done if it is empty.
         */
        public PackageRemovalHandler(@NonNull final Context context, final int startId,
                                     final String packageName) {
            mContext = context;
            mStartId = startId;
            mPackageName = packageName;
        }

        @Override
        public void run() {
            if (TextUtils.isEmpty(mPackageName))
                return;

            // The rows are read before they are deleted because the widget IDs come from them.
            // Widget IDs can repeat: rows 5→12 and 7→12 give values [12, 12], so widget 12 is
            // updated twice.
            try {
                final Map<Long, Integer> recordIdsToBeDeleted = getRecordIdsToBeDeleted();
                deleteAppShortcuts(recordIdsToBeDeleted.keySet());
                updateAppWidgets(recordIdsToBeDeleted.values().toArray(new Integer[recordIdsToBeDeleted.size()]));
            } finally {
                // The finally makes the stop request even if the query, the delete or an update
                // throws. stopSelfResult stops the service only if mStartId is the latest start
                // ID, so a newer request keeps it running.
                AppShortcutsUpdater.this.stopSelfResult(mStartId);
            }
        }

        /**
         * Gets record IDs that will be deleted.
         *
         * @return record IDs & app widget IDs that will be deleted.
         */
        @NonNull
        private Map<Long, Integer> getRecordIdsToBeDeleted() {
            final Map<Long, Integer> result = new HashMap<>();

            // The package name is escaped with sqlEscapeString, so quotes in it cannot break the
            // selection. Only the record ID and widget ID columns are read.
            Cursor cursor =
                    getContentResolver().query(SimpleContract.getContentUri(AppShortcutsUpdater.this,
                            AppShortcutsProvider.class, AppShortcutsProvider.AppShortcuts.class),
                            new String[] {"_id", "app_widget_id"},
                            "package_name=" + DatabaseUtils.sqlEscapeString(mPackageName),
                            null, null);

            try {
                // A null cursor or an empty result leaves the map empty, and the later delete and
                // update steps then have nothing to do.
                if (null != cursor && cursor.moveToFirst()) {
                    final int columnIdxId = cursor.getColumnIndex("_id");
                    final int columnIdxAppWidgetId = cursor.getColumnIndex("app_widget_id");

                    do {
                        result.put(cursor.getLong(columnIdxId), cursor.getInt(columnIdxAppWidgetId));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (null != cursor)
                    cursor.close();
            }

            return result;
        }

        /**
         * Deletes each record by its item URI inside one applyBatch call. Remote and batch errors
         * are only logged, so run still goes on to redraw the widgets.
         */
        private void deleteAppShortcuts(@NonNull final Collection<Long> recordIds) {
            final String authority = SimpleProvider.getAuthorities(AppShortcutsUpdater.this, AppShortcutsProvider.class);
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (long recordId : recordIds) {
                operations.add(ContentProviderOperation.newDelete(
                        SimpleContract.getContentItemUri(authority, AppShortcutsProvider.AppShortcuts.class, recordId))
                        .build());
            }
            try {
                getContentResolver().applyBatch(authority, operations);
            } catch (RemoteException e) {
                Log.e(CLASSNAME, e.getMessage(), e);
            } catch (OperationApplicationException e) {
                Log.e(CLASSNAME, e.getMessage(), e);
            }
        }

        /**
         * Updates app widgets.
         *
         * @param appWidgetIds app widget IDs.
         */
        private void updateAppWidgets(final Integer[] appWidgetIds) {
            // Every widget ID is checked against the provider classes in
            // Constants.APP_WIDGET_PROVIDER_CLASSES.
            for (int appWidgetId : appWidgetIds) {
                AppWidgetUtils.updateAppWidget(mContext, Constants.APP_WIDGET_PROVIDER_CLASSES, appWidgetId);
            }
        }

    }

}
