package com.pririrex.libs.app_widgets.stats_widgets.receivers;

/**
 * The retro stats widget of one size, for API 11 and lower.
 */
public class Fo4StatsAppWidgetProvider_3x3 extends Fo4StatsAppWidgetProvider {
}
