/*
 * Extends the stats-box widget with group tabs and an app-shortcut list. buildRemoteViews takes
 * the missed-call views from the parent and colours the tabs by the widget's theme and stored
 * active group. It wires each tab to WidgetsActionService to switch groups and binds the list to
 * StatsListAppWidgetsRemoteViewsService for the active group. Row taps go through one
 * pending-intent template to WidgetsActionService. onUpdate pushes the views first and then tells
 * the list to reload.
 */
package com.pririrex.libs.app_widgets.stats_widgets.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.services.StatsListAppWidgetsRemoteViewsService;
import com.pririrex.libs.app_widgets.stats_widgets.services.WidgetsActionService;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;

/**
 * The stats-list widget: the missed-call count, a tab for each group of app shortcuts, and the
 * list of the active group's shortcuts, which start their apps when tapped.
 */
public class StatsListAppWidgetProvider extends StatsBoxAppWidgetProvider {

    /**
     * The group tabs; a tab's index is its group ID.
     */
    private static final int[] TAB_IDS = {
            R.id.nw__stats_widgets__tab_0,
            R.id.nw__stats_widgets__tab_1,
            R.id.nw__stats_widgets__tab_2
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The parent's loop calls the overridden buildRemoteViews, so the pushed views already
        // carry the tabs and list; it also schedules the monitor.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The list reloads its data from the provider.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.nw__stats_widgets__list);
    }

    @Override
    protected int getLayout() {
        return R.layout.nw__stats_widgets__stats_list_app_widget;
    }

    protected boolean isStatsListAppWidget() {
        return true;
    }

    @Override
    protected RemoteViews buildRemoteViews(Context context, int appWidgetId) {
        final RemoteViews result = super.buildRemoteViews(context, appWidgetId);
        // The tab colour comes from the theme stored for this widget, or from the first theme when
        // none matches.
        final int color = LibSettings.StatsListAppWidgets.i.getTheme(context, appWidgetId).colorScheme.color;
        final int activeGroupId = LibSettings.StatsListAppWidgets.i.getActiveGroupId(context, appWidgetId);

        // The active tab has black text on the theme colour, and the others have theme-coloured
        // text on transparent. For example, with activeGroupId 1, tab_1 is filled and tab_0 and
        // tab_2 are not; a stored group outside 0..2 leaves every tab unfilled.
        for (int groupId = 0; groupId < TAB_IDS.length; groupId++) {
            final boolean active = groupId == activeGroupId;
            result.setTextColor(TAB_IDS[groupId], active ? Color.BLACK : color);
            result.setInt(TAB_IDS[groupId], "setBackgroundColor", active ? color : Color.TRANSPARENT);
            // Each tab's intent differs only in its group extra. withUniqueData keeps the three
            // pending intents, all with request code 0, from collapsing into one.
            result.setOnClickPendingIntent(TAB_IDS[groupId], newServicePendingIntent(context,
                    new Intent(context, WidgetsActionService.class)
                            .setAction(WidgetsActionService.ACTION_UPDATE_APP_SHORTCUTS_ACTIVE_GROUP)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                            .putExtra(WidgetsActionService.EXTRA_GROUP_ID, groupId)));
        }

        // The data is unique per widget, kind and group, so the host does not reuse an adapter
        // that was built for another widget or another group.
        result.setRemoteAdapter(R.id.nw__stats_widgets__list, withUniqueData(
                new Intent(context, StatsListAppWidgetsRemoteViewsService.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                        .putExtra(StatsListAppWidgetsRemoteViewsService.EXTRA_IS_STATS_LIST_APP_WIDGET,
                                isStatsListAppWidget())
                        .putExtra(StatsListAppWidgetsRemoteViewsService.EXTRA_APP_SHORTCUT_GROUP_ID,
                                activeGroupId)));
        // The template holds only the target and the action; the host merges each row's click into
        // it.
        result.setPendingIntentTemplate(R.id.nw__stats_widgets__list, newServicePendingIntent(context,
                new Intent(context, WidgetsActionService.class)
                        .setAction(WidgetsActionService.ACTION_APP_WIDGET_LIST_CLICK)));
        // Shown in place of the list while its adapter has no items.
        result.setEmptyView(R.id.nw__stats_widgets__list, R.id.nw__stats_widgets__text_empty);
        return result;
    }

    /**
     * Intents that differ in their extras alone are the same to PendingIntent and to the list's
     * adapter: the whole intent in its data tells them apart.
     */
    private static Intent withUniqueData(Intent intent) {
        // toUri writes the action, component and extras into one string. Two intents that differ
        // only in widget ID or group ID therefore get different data URIs and no longer compare as
        // equal.
        return intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
    }

    /**
     * With request code 0 and FLAG_UPDATE_CURRENT, an intent equal to an earlier one (data
     * included) updates that PendingIntent's extras instead of making a new one.
     */
    private static PendingIntent newServicePendingIntent(Context context, Intent intent) {
        // WidgetsActionService goes to the foreground, so from O on it starts as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return PendingIntent.getForegroundService(context, 0, withUniqueData(intent),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        // Before O, a plain service start is used.
        return PendingIntent.getService(context, 0, withUniqueData(intent), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
