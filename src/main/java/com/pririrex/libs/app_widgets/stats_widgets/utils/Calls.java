/*
 * Counts missed calls that are still flagged new in the call log. It returns 0 when the resolver
 * gives no cursor or when the query throws, such as without call log read permission, and it
 * always closes the cursor.
 */
package com.pririrex.libs.app_widgets.stats_widgets.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.annotation.NonNull;

public class Calls {

    private Calls() {
    }

    public static int getMissedCallsCount(@NonNull Context context) {
        Cursor cursor = null;
        try {
            // Only _ID is projected because just the row count is used.
            cursor = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI, new String[] {CallLog.Calls._ID},
                    CallLog.Calls.NEW + "=1 AND " + CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE,
                    null, null);
            if (cursor == null) return 0;
            return cursor.getCount();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }
}
