package com.pririrex.libs.commons.appwidgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class AppWidgetUtils {

    private AppWidgetUtils() {
    }

    /**
     * Of the widget provider classes, the one that owns the widget gets an APPWIDGET_UPDATE for it.
     */
    public static void updateAppWidget(final Context context, final Class[] providerClasses, final int appWidgetId) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (Class providerClass : providerClasses) {
            final ComponentName componentName = new ComponentName(context, providerClass);
            for (int id : appWidgetManager.getAppWidgetIds(componentName)) {
                if (id != appWidgetId) continue;
                context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(componentName)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId}));
                return;
            }
        }
    }
}
