/*
 * Stand-in for the SimpleProvider library (haibison.android.simpleprovider), which no registry
 * here serves. Written from this project's callers, with only what they use.
 */
package haibison.android.simpleprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

/**
 * The URIs of a {@link SimpleProvider}'s tables and rows.
 */
public final class SimpleContract {

    private SimpleContract() {
    }

    /**
     * @return content://AUTHORITY/TABLE, the authority being the provider class's.
     */
    public static Uri getContentUri(Context context, Class<? extends ContentProvider> providerClass,
                                    Class<?> tableClass) {
        return getContentUri(SimpleProvider.getAuthorities(context, providerClass), tableClass);
    }

    /**
     * @return content://AUTHORITY/TABLE/ID.
     */
    public static Uri getContentItemUri(String authority, Class<?> tableClass, long id) {
        return ContentUris.withAppendedId(getContentUri(authority, tableClass), id);
    }

    private static Uri getContentUri(String authority, Class<?> tableClass) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(tableClass.getSimpleName()).build();
    }
}
