/*
 * Builds job tags by joining a class name and an action with '#'; "A" and "run" give "A#run".
 */
package com.pririrex.libs.commons.utils;

public class JobUtils {

    private JobUtils() {
    }

    /**
     * @return the tag of a job, one per class and action.
     */
    public static String createTag(final String className, final String action) {
        return className + "#" + action;
    }
}
