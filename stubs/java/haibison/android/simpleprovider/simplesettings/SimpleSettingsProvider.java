/*
 * Stand-in for the SimpleProvider library (haibison.android.simpleprovider.simplesettings),
 * which no registry here serves. Written from this project's callers, with only what they use.
 */
package haibison.android.simpleprovider.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import haibison.android.simpleprovider.SimpleContract;
import haibison.android.simpleprovider.SimpleProvider;

/**
 * A provider of key/value settings, kept in the SQLite file that the subclass names. Settings are
 * read and written through the ContentResolver, so every process sees one store.
 */
public abstract class SimpleSettingsProvider extends SimpleProvider {

    /**
     * The settings table, and the calls that read and write it.
     */
    public static final class SimpleSettings implements BaseColumns {

        public static final String SQL_COLUMNS = "key TEXT NOT NULL UNIQUE, value TEXT";

        private SimpleSettings() {
        }

        private static Uri getContentUri(Context context, Class<? extends SimpleSettingsProvider> provider) {
            return SimpleContract.getContentUri(context, provider, SimpleSettings.class);
        }

        /**
         * @return the stored value, or {@code null} when the key is unset.
         */
        public static String getValue(Context context, Class<? extends SimpleSettingsProvider> provider,
                                      String key) {
            final Cursor cursor = context.getContentResolver().query(getContentUri(context, provider),
                    new String[] {"value"}, "key=?", new String[] {key}, null);
            if (cursor == null) return null;
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }

        public static boolean getBoolean(Context context, Class<? extends SimpleSettingsProvider> provider,
                                         String key, boolean defaultValue) {
            final String value = getValue(context, provider, key);
            return value == null ? defaultValue : Boolean.parseBoolean(value);
        }

        public static int getInt(Context context, Class<? extends SimpleSettingsProvider> provider,
                                 String key, int defaultValue) {
            final String value = getValue(context, provider, key);
            try {
                return value == null ? defaultValue : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        /**
         * Stores the value's text (a boolean, an int or a CharSequence), replacing the key's value.
         */
        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> provider,
                                    String key, Object value) {
            final ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value == null ? null : value.toString());
            context.getContentResolver().insert(getContentUri(context, provider), values);
        }
    }
}
