/*
 * Holds shared library constants: notification IDs, the widget provider classes to refresh, asset
 * paths for the bundled fonts, and a lazily filled Typeface cache keyed by asset path.
 */
package com.pririrex.libs.app_widgets.stats_widgets.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import com.pririrex.libs.app_widgets.stats_widgets.receivers.Fo4StatsAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.Fo4StatsAppWidgetProvider_3x3;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.Fo4StatsAppWidgetProvider_4x4;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsBoxAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsListAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsListAppWidgetProvider_2X2;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsListAppWidgetProvider_3X3;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsListAppWidgetProvider_4X4;
import com.pririrex.libs.commons.utils.CommonRes;

import java.util.HashMap;
import java.util.Map;

public class Constants {

    /**
     * The two IDs differ, so notifications posted under them do not replace each other.
     */
    public final static int NOTIFICATION_WIDGETS_ACTION_ID = 142;
    public final static int NOTIFICATION_APP_SHORTCUTS_ID = 242;

    /**
     * On Honeycomb and below, the list names a separate provider class for each list and Fo4
     * widget size, while later versions use a single provider per widget kind;
     * WidgetsActionService passes this array to AppWidgetUtils.updateAppWidget.
     */
    public final static Class[] APP_WIDGET_PROVIDER_CLASSES = Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB ?
            new Class[] {
                    StatsBoxAppWidgetProvider.class,
                    StatsListAppWidgetProvider_2X2.class,
                    StatsListAppWidgetProvider_3X3.class,
                    StatsListAppWidgetProvider_4X4.class,
                    Fo4StatsAppWidgetProvider_3x3.class,
                    Fo4StatsAppWidgetProvider_4x4.class
            } :
            new Class[] {
                    StatsBoxAppWidgetProvider.class,
                    StatsListAppWidgetProvider.class,
                    Fo4StatsAppWidgetProvider.class
            };

    /**
     * The font paths nest from this root: the fonts folder is joined to it, and each file name is
     * joined to that folder.
     */
    public final static String ASSET_PATH_ROOT =
            CommonRes.applicationIdToAssetPathRoot("com.pririrex.libs.app_widgets.stats_widgets");
    public final static String ASSET_PATH_FONTS = CommonRes.joinPaths(ASSET_PATH_ROOT, "fonts");
    public final static String ASSET_PATH_FONT_ROBOTO_BLACK =
            CommonRes.joinPaths(ASSET_PATH_FONTS, "roboto-black.ttf");
    public final static String ASSET_PATH_FONT_ROBOTO_CONDENSED_REGULAR =
            CommonRes.joinPaths(ASSET_PATH_FONTS, "roboto-condensed-regular.ttf");
    public final static String ASSET_PATH_FONT_ROBOTO_MEDIUM =
            CommonRes.joinPaths(ASSET_PATH_FONTS, "roboto-medium.ttf");

    /**
     * This map is created on the first getTypeface call and is only touched inside that
     * synchronized method.
     */
    private static Map<String, Typeface> MAP_TYPEFACES;

    private Constants() {
    }

    /**
     * The method is synchronized so that concurrent callers share one map, and each path is loaded
     * from assets at most once, with later calls getting the same Typeface instance back.
     */
    public static synchronized Typeface getTypeface(Context context, String path) {
        if (MAP_TYPEFACES == null) MAP_TYPEFACES = new HashMap<>();
        if (MAP_TYPEFACES.containsKey(path))
            return MAP_TYPEFACES.get(path);
        // If loading the asset throws, nothing is cached, so the next call for that path tries
        // again.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), path);
        MAP_TYPEFACES.put(path, typeface);
        return typeface;
    }
}
