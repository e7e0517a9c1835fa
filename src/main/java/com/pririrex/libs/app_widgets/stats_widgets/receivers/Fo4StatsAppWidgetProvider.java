/*
 * Reuses the stats-list widget with its own layout. It reports false from isStatsListAppWidget, a
 * flag that the list widget passes to its remote views service in the list adapter intent.
 */
package com.pririrex.libs.app_widgets.stats_widgets.receivers;

import com.pririrex.libs.app_widgets.stats_widgets.R;

/**
 * The stats-list widget in its retro look, with its own layouts.
 */
public class Fo4StatsAppWidgetProvider extends StatsListAppWidgetProvider {

    @Override
    protected int getLayout() {
        return R.layout.nw__stats_widgets__fo4_stats_app_widget;
    }

    @Override
    protected boolean isStatsListAppWidget() {
        return false;
    }
}
