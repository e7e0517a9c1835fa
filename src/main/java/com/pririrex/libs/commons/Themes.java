/*
 * Reads single attributes from theme style resources. getThemeId returns the style's declared
 * nw__commons__theme_id, and ColorScheme wraps its nw__commons__color. Each read obtains a
 * TypedArray for one attribute and recycles it in a finally block.
 */
package com.pririrex.libs.commons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;

/**
 * Values read from theme styles, which carry the attributes nw__commons__theme_id and
 * nw__commons__color.
 */
public class Themes {

    public static final Typeface TYPEFACE_MONOSPACE = Typeface.MONOSPACE;

    private Themes() {
    }

    /**
     * @return the id that the style itself declares, so it stays the same from one build to the
     * next, unlike the style's resource id.
     */
    public static int getThemeId(final Context context, final int resTheme) {
        final TypedArray a = context.obtainStyledAttributes(resTheme, new int[] {R.attr.nw__commons__theme_id});
        try {
            // Returns 0 when the style does not set the attribute, so all such styles share ID 0.
            return a.getInt(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static class ColorScheme {

        public final int color;

        private ColorScheme(final int color) {
            this.color = color;
        }

        public static ColorScheme getColorScheme(final Context context, final int resTheme) {
            final TypedArray a = context.obtainStyledAttributes(resTheme, new int[] {R.attr.nw__commons__color});
            try {
                // A style without the colour attribute gives 0, which is fully transparent.
                return new ColorScheme(a.getColor(0, 0));
            } finally {
                a.recycle();
            }
        }
    }
}
