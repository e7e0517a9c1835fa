/*
 * Names the SQLite file for this SimpleProvider. The nested AppShortcuts class holds the table's
 * columns, where each row ties one app activity to a widget ID and a group ID.
 */
package com.pririrex.libs.app_widgets.stats_widgets.providers;

import android.provider.BaseColumns;

import haibison.android.simpleprovider.SimpleProvider;

/**
 * The app shortcuts that the stats-list widgets show, by widget and group.
 */
public class AppShortcutsProvider extends SimpleProvider {

    @Override
    protected String getDatabaseFileName() {
        return "stats-widgets-app-shortcuts.sqlite";
    }

    public static final class AppShortcuts implements BaseColumns {

        /**
         * Column definitions only; the _id column comes from BaseColumns.
         */
        public static final String SQL_COLUMNS = "app_widget_id INTEGER NOT NULL, group_id INTEGER NOT NULL, "
                + "package_name TEXT NOT NULL, activity_class_name TEXT NOT NULL, "
                + "display_name TEXT, activity_display_name TEXT";

        private AppShortcuts() {
        }
    }
}
