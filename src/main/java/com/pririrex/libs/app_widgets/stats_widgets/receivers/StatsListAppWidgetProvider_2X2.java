package com.pririrex.libs.app_widgets.stats_widgets.receivers;

/**
 * The stats-list widget of one size, for API 11 and lower.
 */
public class StatsListAppWidgetProvider_2X2 extends StatsListAppWidgetProvider {
}
