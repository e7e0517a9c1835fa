/*
 * Keeps per-widget settings in a SimpleSettingsProvider database. Each key is built from a
 * widget-kind prefix, the widget ID and a setting name. AppWidgets resolves a widget's theme by
 * matching the stored theme ID against the styles in a resource array. StatsListAppWidgets, used
 * through its single instance i, adds the active shortcut group on top of the same key scheme.
 */
package com.pririrex.libs.app_widgets.stats_widgets.utils;

import android.content.Context;
import android.content.res.TypedArray;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.commons.Themes;

import haibison.android.simpleprovider.simplesettings.SimpleSettingsProvider;

/**
 * Settings of the stats widgets, kept by widget ID.
 */
public class LibSettings extends SimpleSettingsProvider {

    @Override
    protected String getDatabaseFileName() {
        return "stats-widgets-settings.sqlite";
    }

    /**
     * The settings that every widget kind keeps by widget ID, under its own key prefix.
     */
    public static class AppWidgets {

        private static final String KEY_THEME_ID = "theme_id";

        /**
         * One of the widget themes (the array nw__stats_widgets__themes).
         */
        public static class Theme {

            public final Themes.ColorScheme colorScheme;

            private Theme(final Themes.ColorScheme colorScheme) {
                this.colorScheme = colorScheme;
            }
        }

        /**
         * Keeps the keys of different widget kinds apart, even when they share a widget ID.
         */
        private final String mKeyPrefix;

        protected AppWidgets(final String keyPrefix) {
            mKeyPrefix = keyPrefix;
        }

        /**
         * For example, the prefix "stats_list_app_widgets.", widget 42 and "theme_id" give
         * "stats_list_app_widgets.42.theme_id".
         */
        protected final String getKey(final int appWidgetId, final String name) {
            return mKeyPrefix + appWidgetId + "." + name;
        }

        /**
         * @return the theme stored for the widget, else the first, the default.
         */
        public Theme getTheme(final Context context, final int appWidgetId) {
            // The default is -1 rather than 0 because Themes.getThemeId reads 0 for a style that
            // lacks the ID attribute, so an unset setting would otherwise match such a style.
            final int themeId = SimpleSettings.getInt(context, LibSettings.class, getKey(appWidgetId, KEY_THEME_ID), -1);
            final TypedArray themes = context.getResources().obtainTypedArray(R.array.nw__stats_widgets__themes);
            try {
                // The first style is the fallback when no style's ID matches.
                int resTheme = themes.getResourceId(0, 0);
                // The loop does not stop at a match, so when IDs are duplicated the last matching
                // style wins.
                for (int i = 0; i < themes.length(); i++)
                    if (Themes.getThemeId(context, themes.getResourceId(i, 0)) == themeId)
                        resTheme = themes.getResourceId(i, 0);
                return new Theme(Themes.ColorScheme.getColorScheme(context, resTheme));
            } finally {
                // Recycled in the finally block, so the array is released even when reading a
                // style throws.
                themes.recycle();
            }
        }
    }

    public static final class StatsListAppWidgets extends AppWidgets {

        /**
         * The only instance, since the constructor is private.
         */
        public static final StatsListAppWidgets i = new StatsListAppWidgets();

        private static final String KEY_ACTIVE_GROUP_ID = "active_group_id";

        private StatsListAppWidgets() {
            super("stats_list_app_widgets.");
        }

        /**
         * @return the group of app shortcuts that the widget shows, 0 when none is stored.
         */
        public int getActiveGroupId(final Context context, final int appWidgetId) {
            return SimpleSettings.getInt(context, LibSettings.class, getKey(appWidgetId, KEY_ACTIVE_GROUP_ID), 0);
        }

        public void setActiveGroupId(final Context context, final int appWidgetId, final int groupId) {
            // The group is stored as given, without a range check against the tabs.
            SimpleSettings.setValue(context, LibSettings.class, getKey(appWidgetId, KEY_ACTIVE_GROUP_ID), groupId);
        }
    }
}
