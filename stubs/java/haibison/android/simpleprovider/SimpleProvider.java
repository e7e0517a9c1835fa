/*
 * Stand-in for the SimpleProvider library (haibison.android.simpleprovider), which no registry
 * here serves. Written from this project's callers, with only what they use.
 */
package haibison.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * A content provider over one SQLite database, the file that {@link #getDatabaseFileName()}
 * names. Its tables are the nested classes of the subclass (and of its parents up to this class)
 * that implement {@link BaseColumns}: each is named by its simple class name and declares its
 * columns besides {@code _id} in a static String {@code SQL_COLUMNS}. It serves
 * content://AUTHORITY/TABLE and content://AUTHORITY/TABLE/ID.
 */
public abstract class SimpleProvider extends ContentProvider {

    private SQLiteOpenHelper mHelper;

    protected abstract String getDatabaseFileName();

    /**
     * @return the authority that the manifest declares for the provider class.
     */
    public static String getAuthorities(Context context, Class<? extends ContentProvider> providerClass) {
        try {
            return context.getPackageManager()
                    .getProviderInfo(new ComponentName(context, providerClass), 0).authority;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(providerClass.getName() + " is not declared", e);
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), getDatabaseFileName(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> c = SimpleProvider.this.getClass(); c != SimpleProvider.class; c = c.getSuperclass())
                    for (Class<?> table : c.getDeclaredClasses())
                        if (BaseColumns.class.isAssignableFrom(table))
                            db.execSQL("CREATE TABLE " + table.getSimpleName()
                                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns(table) + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String columns(Class<?> table) {
        try {
            return (String) table.getField("SQL_COLUMNS").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(table.getName() + " has no SQL_COLUMNS", e);
        }
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 1;
    }

    private static String selection(Uri uri, String selection) {
        if (!isItem(uri)) return selection;
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) return selectionArgs;
        final String[] id = {String.valueOf(ContentUris.parseId(uri))};
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final Cursor cursor = mHelper.getReadableDatabase().query(table(uri), projection,
                selection(uri, selection), selectionArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final long id = mHelper.getWritableDatabase().insertWithOnConflict(table(uri), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) return null;
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count = mHelper.getWritableDatabase().update(table(uri), values,
                selection(uri, selection), selectionArgs(uri, selectionArgs));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count = mHelper.getWritableDatabase().delete(table(uri),
                selection(uri, selection), selectionArgs(uri, selectionArgs));
        if (count > 0) notifyChange(uri);
        return count;
    }
}
