/*
 * Makes a spinner ArrayAdapter over the given names, using the platform's spinner layouts for the
 * closed view and for the drop-down rows.
 */
package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

public class Spinners {

    private Spinners() {
    }

    /**
     * @return a spinner adapter over the names.
     */
    public static ArrayAdapter<CharSequence> newSimpleArrayAdapter(final Context context, final CharSequence[] names) {
        final ArrayAdapter<CharSequence> result =
                new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
        result.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return result;
    }
}
