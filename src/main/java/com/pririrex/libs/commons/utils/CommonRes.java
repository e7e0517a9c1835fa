/*
 * Builds asset paths by joining parts with slashes; for example,
 * applicationIdToAssetPathRoot("a.b") gives "libs/a.b".
 */
package com.pririrex.libs.commons.utils;

import android.text.TextUtils;

public class CommonRes {

    private CommonRes() {
    }

    /**
     * @return the folder in the assets that holds the files of the library with this application
     * id.
     */
    public static String applicationIdToAssetPathRoot(final String applicationId) {
        return joinPaths("libs", applicationId);
    }

    public static String joinPaths(final String... paths) {
        // Parts are joined as given, so "x/" and "y" give "x//y".
        return TextUtils.join("/", paths);
    }
}
