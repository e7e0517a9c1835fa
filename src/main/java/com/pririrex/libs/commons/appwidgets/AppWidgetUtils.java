/*
 * Makes widget providers refresh by calling their onReceive directly with an APPWIDGET_UPDATE
 * intent. updateAppWidget first finds which of the given provider classes owns the widget ID and
 * then hands over to updateAppWidgets.
 */
package com.pririrex.libs.commons.appwidgets;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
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
            // Only the first provider that holds the ID is updated; an ID that belongs to none of
            // the classes updates nothing.
            for (int id : appWidgetManager.getAppWidgetIds(componentName)) {
                if (id != appWidgetId) continue;
                updateAppWidgets(context, componentName, new int[] {appWidgetId});
                return;
            }
        }
    }

    /**
     * The provider gets an APPWIDGET_UPDATE for the widgets. It goes to a new instance of the
     * provider, as the system hands a broadcast to a manifest receiver, and not through a
     * broadcast, which a host may deliver to every provider whose filter takes the action.
     */
    @SuppressWarnings("deprecation")
    public static void updateAppWidgets(final Context context, final ComponentName provider, final int[] appWidgetIds) {
        final BroadcastReceiver receiver;
        try {
            // The class must load by name and have a public no-argument constructor, as a manifest
            // receiver does; otherwise the call fails with IllegalArgumentException.
            receiver = (BroadcastReceiver) Class.forName(provider.getClassName()).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(provider + " is not a widget provider", e);
        }
        // AppWidgetProvider.onReceive reads EXTRA_APPWIDGET_IDS for this action and calls onUpdate
        // with them, on the calling thread.
        receiver.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds));
    }
}
