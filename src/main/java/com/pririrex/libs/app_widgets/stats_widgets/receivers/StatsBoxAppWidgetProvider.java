/*
 * Renders the stats-box widget. Each update fills the layout from getLayout with the missed-call
 * count and schedules the calls/SMS monitor, and each deletion schedules the monitor's stop
 * checker. Subclasses change the layout through getLayout and add views by overriding
 * buildRemoteViews.
 */
package com.pririrex.libs.app_widgets.stats_widgets.receivers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.services.CallsAndSmsesMonitorService;
import com.pririrex.libs.app_widgets.stats_widgets.utils.Calls;

/**
 * The stats-box widget: the missed-call count. While any stats widget exists, the calls/SMS
 * monitor keeps it up to date.
 */
public class StatsBoxAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One RemoteViews per widget, built fresh, so the count is read again for each widget.
        for (int appWidgetId : appWidgetIds)
            appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, appWidgetId));
        CallsAndSmsesMonitorService.scheduleMonitor(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Only the stop checker is scheduled here; no settings of the deleted widgets are touched.
        CallsAndSmsesMonitorService.scheduleStopChecker(context);
    }

    protected int getLayout() {
        return R.layout.nw__stats_widgets__stats_box_app_widget;
    }

    /**
     * Subclasses call this first and add their views to the object it returns.
     */
    protected RemoteViews buildRemoteViews(Context context, int appWidgetId) {
        final RemoteViews result = new RemoteViews(context.getPackageName(), getLayout());
        result.setTextViewText(R.id.nw__stats_widgets__text_missed_calls,
                String.valueOf(Calls.getMissedCallsCount(context)));
        return result;
    }
}
