/*
 * Supplies the rows of the shortcut list shown inside the stats list and Fo4 widgets. The widget's
 * intent carries its widget ID, a layout flag and a shortcut group ID, and onGetViewFactory builds
 * a factory from them. The factory runs the shortcuts provider query again on each
 * onDataSetChanged and keeps the result in mCursor. getCount, getViewAt and getItemId read mCursor
 * by position, and onDestroy closes it. Each row shows a name in the widget theme's color, plus a
 * fill-in intent that carries the activity component when one is known.
 */
package com.pririrex.libs.app_widgets.stats_widgets.services;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.providers.AppShortcutsProvider;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;

import haibison.android.simpleprovider.SimpleContract;

/**
 * The one that will provide data for list view part of {@code StatsListAppWidgetProvider} app
 * widget.
 */
public class StatsListAppWidgetsRemoteViewsService extends RemoteViewsService {

    private static final String CLASSNAME = StatsListAppWidgetsRemoteViewsService.class.getName();

    /**
     * Requires: true or false.
     */
    public static final String EXTRA_IS_STATS_LIST_APP_WIDGET = CLASSNAME + ".IS_STATS_LIST_APP_WIDGET";
    /**
     * Group ID of app shortcuts to be shown.
     */
    public static final String EXTRA_APP_SHORTCUT_GROUP_ID = CLASSNAME + ".APP_SHORTCUT_GROUP_ID";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Missing extras fall back to an invalid widget ID, the stats list layout and group 0.
        return new StatsListAppWidgetRemoteViewsFactory(this,
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID),
                intent.getBooleanExtra(EXTRA_IS_STATS_LIST_APP_WIDGET, true),
                intent.getIntExtra(EXTRA_APP_SHORTCUT_GROUP_ID, 0));
    }

    public class StatsListAppWidgetRemoteViewsFactory implements RemoteViewsFactory {

        private final Context mContext;
        private final int mAppWidgetId;
        private final boolean mIsStatsListAppWidget;
        private final int mAppShortcutGroupId;
        private Cursor mCursor;


        /**
         * New instance.
         *
         * @param context context.
         * @param appWidgetId the ID of the app widget.
         * @param isStatsListAppWidget {@code true} if it's {@code StatsListAppWidgetProvider} or their
         *                             subclasses.
         * @param appShortcutGroupId the ID of the group of app shortcuts to be shown.
         */
        public StatsListAppWidgetRemoteViewsFactory(@NonNull final Context context,
                                                    final int appWidgetId, final boolean isStatsListAppWidget,
                                                    final int appShortcutGroupId) {
            mContext = context;
            mAppWidgetId = appWidgetId;
            mIsStatsListAppWidget = isStatsListAppWidget;
            mAppShortcutGroupId = appShortcutGroupId;
        }

        @Override
        public void onCreate() {
            //nothing now
        }

        @Override
        public void onDataSetChanged() {
            Log.d(CLASSNAME, "onDataSetChanged()");
            // The previous cursor is closed before it is replaced, so each refresh leaves one
            // cursor open.
            if (null != mCursor)
                mCursor.close();

            // The selection is built from two ints, so it needs no escaping. A null projection
            // returns every column.
            mCursor = getContentResolver().query(SimpleContract.getContentUri(StatsListAppWidgetsRemoteViewsService.this,
                    AppShortcutsProvider.class, AppShortcutsProvider.AppShortcuts.class),
                    null,
                    "app_widget_id=" + mAppWidgetId
                            + " AND group_id=" + mAppShortcutGroupId,
                    null,
                    null);
        }

        @Override
        public void onDestroy() {
            if (null != mCursor)
                mCursor.close();
        }

        @Override
        public int getCount() {
            // Before the first onDataSetChanged, or if the query returned null, the list is empty.
            return null != mCursor ? mCursor.getCount() : 0;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            String name = null, packageName = null, activityClassName = null;
            // If the position cannot be reached, name and component stay null, and the row shows
            // empty text and gets no click intent.
            if (null != mCursor && mCursor.moveToPosition(position)) {
                name = mCursor.getString(mCursor.getColumnIndex("display_name"));
                // A row with an empty display_name falls back to activity_display_name.
                if (TextUtils.isEmpty(name))
                    name = mCursor.getString(mCursor.getColumnIndex("activity_display_name"));

                packageName = mCursor.getString(mCursor.getColumnIndex("package_name"));
                activityClassName = mCursor.getString(mCursor.getColumnIndex("activity_class_name"));
            }

            // The theme is looked up per widget ID on every row, so a theme change shows up once
            // the rows are rebuilt.
            final LibSettings.AppWidgets.Theme theme = LibSettings.StatsListAppWidgets.i.getTheme(StatsListAppWidgetsRemoteViewsService.this, mAppWidgetId);
            final RemoteViews result = new RemoteViews(getPackageName(), mIsStatsListAppWidget
                    ? R.layout.nw__stats_widgets__stats_list_app_widget__list_item
                    : R.layout.nw__stats_widgets__fo4_stats_app_widget__list_item);
            result.setTextColor(R.id.nw__stats_widgets__text_name, theme.colorScheme.color);
            result.setTextViewText(R.id.nw__stats_widgets__text_name, name);

            // The click intent needs both the package and the class name. The framework merges
            // this fill-in intent into the collection's pending-intent template.
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(activityClassName)) {
                Intent intent = new Intent();
                intent.putExtra(WidgetsActionService.EXTRA_ACTIVITY_COMPONENT_NAME, new ComponentName(packageName, activityClassName));
                result.setOnClickFillInIntent(R.id.nw__stats_widgets__text_name, intent);
            }

            return result;
        }

        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(getPackageName(), R.layout.nw__stats_widgets__stats_list_app_widget__list_item__loading_view);
        }

        @Override
        public int getViewTypeCount() {
            // One factory uses a single layout chosen by mIsStatsListAppWidget, so there is one
            // view type.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The record's _id is the item ID, and it backs hasStableIds. An unreachable position
            // gives -1.
            if (null != mCursor && mCursor.moveToPosition(position))
                return mCursor.getLong(mCursor.getColumnIndex("_id"));

            return -1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }

}
