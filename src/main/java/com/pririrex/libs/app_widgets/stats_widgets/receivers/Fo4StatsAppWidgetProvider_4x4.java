package com.pririrex.libs.app_widgets.stats_widgets.receivers;

/**
 * The retro stats widget of one size, for API 11 and lower.
 */
public class Fo4StatsAppWidgetProvider_4x4 extends Fo4StatsAppWidgetProvider {
}
