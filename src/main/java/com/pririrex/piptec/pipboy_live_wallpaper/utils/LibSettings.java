/*
 * Defines a settings provider whose SQLite file name embeds a fixed UID, plus a LiveWallpaper
 * holder of static getters and setters for the wallpaper's options, each reading or writing one
 * prefixed key through SimpleSettings. Backgrounds are built once from a resource array of themes,
 * turned into Background records and cached in a static list, and the selected one is found by
 * matching its stored id. Line size, line blur and scanline speed are stored as indexes into enums
 * or a speed table, and the getters map out-of-range indexes back to a default entry. Opacity and
 * speed setters drop out-of-range values instead of storing them.
 */
package com.pririrex.piptec.pipboy_live_wallpaper.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;

import com.pririrex.libs.commons.Themes;
import com.pririrex.piptec.pipboy_live_wallpaper.R;

import haibison.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings provider whose database holds every LiveWallpaper key below; each static accessor
 * passes this class to SimpleSettings to pick that store.
 */
public class LibSettings extends SimpleSettingsProvider {

    /**
     * Only used to build the database file name, so changing it points the provider at a
     * different, empty file.
     */
    public static final String UID = "4c3d96e7-4c54-4669-b8bb-1c4181c1665b";

    @Override
    protected String getDatabaseFileName() {
        // Yields "pipboy-live-wallpaper-settings.<UID>.sqlite" with the UID constant substituted.
        return String.format("pipboy-live-wallpaper-settings.%s.sqlite",
                UID);
    }

    public static final class LiveWallpaper {

        /**
         * Every key shares this prefix, so KEY_DRAW_CLOCK is "live_wallpaper.draw_clock"; renaming
         * a key or the prefix leaves values saved under the old name unread.
         */
        private static final String KEY_PREFIX = "live_wallpaper.";

        private static final String KEY_BACKGROUND_ID = KEY_PREFIX + "background_id";
        private static final String KEY_USE_BACKGROUND_WITH_LINES = KEY_PREFIX + "use_background_with_lines";
        private static final String KEY_FRAME_TEXT = KEY_PREFIX + "frame_text";
        private static final String KEY_DRAW_FRAME = KEY_PREFIX + "draw_frame";
        private static final String KEY_DRAW_CLOCK = KEY_PREFIX + "draw_clock";
        private static final String KEY_FRAME_VERTICAL_PADDING_INDEX = KEY_PREFIX + "frame_vertical_padding_index";
        private static final String KEY_FRAME_HORIZONTAL_PADDING_INDEX = KEY_PREFIX + "frame_horizontal_padding_index";
        private static final String KEY_DRAW_FOREGROUND_SCANLINE = KEY_PREFIX + "draw_foreground_scanline";
        private static final String KEY_FOREGROUND_SCANLINE_SPEED = KEY_PREFIX + "foreground_scanline_speed";
        private static final String KEY_FOREGROUND_SCANLINE_OPACITY = KEY_PREFIX + "foreground_scanline_opacity";
        private static final String KEY_BACKGROUND_LINES_OPACITY = KEY_PREFIX + "background_lines_opacity";
        private static final String KEY_BACKGROUND_LINES_SIZE_INDEX = KEY_PREFIX + "background_lines_size_index";
        private static final String KEY_BACKGROUND_LINES_BLUR_INDEX = KEY_PREFIX + "background_lines_blur_index";

        /**
         * One selectable background, built only by getBackgrounds from a theme resource; its id is
         * the theme id and is what gets persisted.
         */
        public static class Background {

            public static final float LINES_FADING_WIDTH_DP = 15F;

            public final int id;
            public final int resTitle;
            public final int resBackgroundPortrait;
            public final int themeColor;
            public final boolean hasLines;
            public final int linesColor;
            public final int frameTextColor;
            public final int frameBorderColor;
            public final int scanlineColor;

            /**
             * Text, frame border and scanline colours are not taken as arguments; all three are
             * set to the theme colour.
             */
            private Background(final int id, final int resTitle,
                               final int resBackgroundPortrait,
                               final int themeColor,
                               final boolean hasLines, final int linesColor) {
                this.id = id;
                this.resTitle = resTitle;
                this.resBackgroundPortrait = resBackgroundPortrait;
                this.themeColor = themeColor;

                this.hasLines = hasLines;
                this.linesColor = linesColor;

                frameBorderColor = frameTextColor = scanlineColor =
                        themeColor;
            }

            /**
             * Identity is the id alone, so two instances built from the same theme compare equal
             * even if their other fields differ.
             */
            @Override
            public boolean equals(final Object that) {
                return that instanceof Background
                        && ((Background) that).id == this.id;
            }

            /**
             * Persisted by ordinal, so NORMAL at index 0 is also the fallback; reordering or
             * inserting constants changes what saved indexes mean.
             */
            public enum BackgroundLinesSize {
                NORMAL(R.string.pipboy_live_wallpaper__normal, 2F),
                THICK(R.string.pipboy_live_wallpaper__thick, 3F),
                THIN(R.string.pipboy_live_wallpaper__thin, 1.5F),
                ;

                public final int resTitle;
                public final float sizeInDp;

                BackgroundLinesSize(final int resTitle,
                                    /**
                                     * In DIP unit.
                                     */
                                    final float sizeInDp) {
                    this.resTitle = resTitle;
                    this.sizeInDp = sizeInDp;
                }

                public final String getTitle(final Context context) {
                    return context.getString(resTitle);
                }

                /**
                 * Converts the dp size to pixels for the current display, e.g. THICK at 3dp on a
                 * density of 2.0 gives 6 pixels.
                 */
                public final float getRealSize(final Context context) {
                    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            sizeInDp, context.getResources().getDisplayMetrics());
                }
            }

            /**
             * Also persisted by ordinal, with BLUR_0 at index 0 as the default and fallback.
             */
            public enum BackgroundLinesBlur {
                BLUR_0(R.string.pipboy_live_wallpaper__text__blur_1,
                        0.5F),
                BLUR_1(R.string.pipboy_live_wallpaper__text__blur_2,
                        1F),
                ;

                public final int resTitle;
                public final float blurRadiusInDp;

                BackgroundLinesBlur(final int resTitle,
                                    /**
                                     * In DIP unit.
                                     */
                                    final float blurRadiusInDp) {
                    this.resTitle = resTitle;
                    this.blurRadiusInDp = blurRadiusInDp;
                }

                public final String getTitle(final Context context) {
                    return context.getString(resTitle);
                }

                /**
                 * Same dp-to-pixel conversion as the line size, e.g. BLUR_1 at 1dp on a density of
                 * 3.0 gives a radius of 3 pixels.
                 */
                public final float getRealBlurRadius(final Context context) {
                    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            blurRadiusInDp, context.getResources().getDisplayMetrics());
                }
            }
        }

        /**
         * Only the index into this table is stored; the default index 1 selects 2F.
         */
        public static final float[] FOREGROUND_SCANLINE_SPEEDS = {
                0.8F, 2F, 4F, 5F, 8F
        };

        /**
         * Cache filled by the first getBackgrounds call and then returned as-is for every later
         * call, whatever Context is passed.
         */
        private static List<Background> mBackgrounds;

        private LiveWallpaper() {}

        /**
         * Passes true as the default, as do the frame and foreground scanline flags below.
         */
        public static final boolean isDrawClock(final Context context) {
            return SimpleSettings.getBoolean(context, LibSettings.class, KEY_DRAW_CLOCK, true);
        }

        public static final void setDrawClock(final Context context, final boolean value) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_DRAW_CLOCK, value);
        }

        public static final boolean isDrawFrame(final Context context) {
            return SimpleSettings.getBoolean(context, LibSettings.class, KEY_DRAW_FRAME, true);
        }

        public static final void setDrawFrame(final Context context, final boolean value) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_DRAW_FRAME, value);
        }

        public static final boolean isDrawForegroundScanline(final Context context) {
            return SimpleSettings.getBoolean(context, LibSettings.class,
                    KEY_DRAW_FOREGROUND_SCANLINE, true);
        }

        public static final void setDrawForegroundScanline(final Context context,
                                                           final boolean value) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_DRAW_FOREGROUND_SCANLINE,
                    value);
        }

        /**
         * @return percentage between 0 and 100
         */
        public static final int getForegroundScanlineOpacity(final Context context) {
            return SimpleSettings.getInt(context, LibSettings.class,
                    KEY_FOREGROUND_SCANLINE_OPACITY, 10);
        }

        public static final void setForegroundScanlineOpacity(final Context context, final int value) {
            // Values outside 0 to 100 are silently ignored, so setting 150 keeps whatever opacity
            // was stored before.
            if (value >= 0 && value <= 100)
                SimpleSettings.setValue(context, LibSettings.class, KEY_FOREGROUND_SCANLINE_OPACITY, value);
        }

        /**
         * Reads R.array.pipboy_live_wallpaper__backgrounds as a list of theme resources and builds
         * one Background per entry, in array order, so that order is also the order shown to
         * callers.
         */
        public static final List<Background> getBackgrounds(final Context context) {
            if (mBackgrounds != null) return mBackgrounds;

            final TypedArray bgs = context.getResources()
                    .obtainTypedArray(R.array.pipboy_live_wallpaper__backgrounds);
            try {
                final int bgsCount = bgs.length();
                final List<Background> backgrounds = new ArrayList<>();

                int resTheme;
                int themeId;
                Themes.ColorScheme cs;
                TypedArray a;
                int titleResId, bgrPortraitResId, linesColorResId;
                int linesColor;
                for (int i = 0; i < bgsCount; ++i) {
                    // A missing entry yields 0 here, which is then passed to Themes and
                    // obtainStyledAttributes as a theme resource.
                    resTheme = bgs.getResourceId(i, 0);
                    themeId = Themes.getThemeId(context, resTheme);
                    cs = Themes.ColorScheme.getColorScheme(context, resTheme);
                    a = context.obtainStyledAttributes(resTheme, R.styleable.Nw_PipBoyLiveWallpaper__Background);
                    titleResId = a.getResourceId(
                            R.styleable.Nw_PipBoyLiveWallpaper__Background_pipboy_live_wallpaper__title, 0);
                    bgrPortraitResId = a.getResourceId(
                            R.styleable.Nw_PipBoyLiveWallpaper__Background_pipboy_live_wallpaper__bgr_portrait, 0);
                    linesColorResId = a.getResourceId(
                            R.styleable.Nw_PipBoyLiveWallpaper__Background_pipboy_live_wallpaper__lines_color, 0);
                    // Reset per entry so a background without a lines colour does not inherit the
                    // previous entry's colour.
                    linesColor = 0;
                    // A lines-colour attribute is what marks a background as having lines; the
                    // same test sets hasLines in the constructor call below.
                    if (linesColorResId > 0) {
                        // Context.getColor exists only from API 23; older devices use the
                        // Resources overload, which reads the colour without a theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            linesColor = context.getColor(linesColorResId);
                        } else {
                            linesColor = context.getResources().getColor(linesColorResId);
                        }
                    }
                    // The styled attributes are released before the next iteration obtains new
                    // ones; only the ints already read are kept.
                    a.recycle();

                    backgrounds.add(new Background(themeId, titleResId, bgrPortraitResId,
                            cs.color,
                            linesColorResId > 0, linesColor));
                }
                mBackgrounds = backgrounds;

                // The list is assigned to the cache before returning, while the finally block
                // still recycles the outer array.
                return mBackgrounds;
            } finally {
                // Runs on normal return and on any exception thrown while reading themes, so the
                // resource array is always released.
                bgs.recycle();
            }
        }

        /**
         * Returns the background whose id matches the stored one, falling back to the first entry.
         */
        public static final Background getBackground(final Context context) {
            final List<Background> bgs = getBackgrounds(context);
            // -1 is the default when nothing was saved, which drives the fallback below.
            final int bgId = SimpleSettings.getInt(context, LibSettings.class, KEY_BACKGROUND_ID, -1);

            for (final Background bg : bgs) if (bg.id == bgId) return bg;

            // Reached when nothing is saved or the saved id no longer matches any theme; the
            // resource array must have at least one entry or this throws.
            return bgs.get(0);
        }

        /**
         * Persists only the id, which getBackground later matches against the cached list.
         */
        public static final void setBackground(final Context context, final Background background) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_BACKGROUND_ID, background.id);
        }

        /**
         * Defaults to false, unlike the drawing flags above.
         */
        public static final boolean isUsingBackgroundWithLines(final Context context) {
            return SimpleSettings.getBoolean(context, LibSettings.class, KEY_USE_BACKGROUND_WITH_LINES,
                    false);
        }

        public static final void setUsingBackgroundWithLines(final Context context, final boolean value) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_USE_BACKGROUND_WITH_LINES, value);
        }

        /**
         * @return percentage value between 0~100
         */
        public static final int getBackgroundLinesOpacity(final Context context) {
            // Default is 80 percent when nothing has been stored.
            return SimpleSettings.getInt(context, LibSettings.class, KEY_BACKGROUND_LINES_OPACITY, 80);
        }

        /**
         * Set lines opacity of background (if it is user's selected).
         *
         * @param opacityInPercentage value between 0~100.
         */
        public static final void setBackgroundLinesOpacity(final Context context, final int opacityInPercentage) {
            // Out-of-range values are ignored, keeping the previous opacity.
            if (opacityInPercentage >= 0 && opacityInPercentage <= 100)
                SimpleSettings.setValue(context, LibSettings.class, KEY_BACKGROUND_LINES_OPACITY, opacityInPercentage);
        }

        public static final Background.BackgroundLinesSize getBackgroundLinesSize(final Context context) {
            final int index = SimpleSettings.getInt(context, LibSettings.class,
                    KEY_BACKGROUND_LINES_SIZE_INDEX, 0);
            // A stored index outside the enum, for example 5 when there are three sizes, falls
            // back to NORMAL rather than throwing.
            return Background.BackgroundLinesSize.values()[index < 0 || index >= Background.BackgroundLinesSize.values().length ?
                    0 : index];
        }

        public static final void setBackgroundLinesSize(final Context context,
                                                        final Background.BackgroundLinesSize size) {
            // Stores the ordinal; getBackgroundLinesSize turns it back into a constant.
            SimpleSettings.setValue(context, LibSettings.class, KEY_BACKGROUND_LINES_SIZE_INDEX, size.ordinal());
        }

        public static final Background.BackgroundLinesBlur getBackgroundLinesBlur(final Context context) {
            final int index = SimpleSettings.getInt(context, LibSettings.class,
                    KEY_BACKGROUND_LINES_BLUR_INDEX, 0);
            // Any stored index other than 0 or 1 falls back to BLUR_0.
            return Background.BackgroundLinesBlur.values()[index < 0 || index >= Background.BackgroundLinesBlur.values().length ?
                    0 : index];
        }

        public static final void setBackgroundLinesBlur(final Context context,
                                                        final Background.BackgroundLinesBlur blurIndex) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_BACKGROUND_LINES_BLUR_INDEX, blurIndex.ordinal());
        }

        public static final float getForegroundScanlineSpeed(final Context context) {
            final int index = getForegroundScanlineSpeedIndex(context);
            // Unlike the enum getters, an out-of-range index falls back to index 1, giving 2F,
            // which matches the default of getForegroundScanlineSpeedIndex.
            return FOREGROUND_SCANLINE_SPEEDS[index < 0 || index >= FOREGROUND_SCANLINE_SPEEDS.length ?
                    1 : index];
        }

        public static final int getForegroundScanlineSpeedIndex(final Context context) {
            // Returns the raw stored index without bounds checking; callers that need the speed
            // should use getForegroundScanlineSpeed.
            return SimpleSettings.getInt(context, LibSettings.class, KEY_FOREGROUND_SCANLINE_SPEED, 1);
        }

        public static final void setForegroundScanlineSpeedIndex(final Context context,
                                                                 final int indexOfSpeed) {
            // Accepts only indexes 0 to 4 for the five-entry table; anything else leaves the
            // stored index unchanged.
            if (indexOfSpeed >= 0 && indexOfSpeed < FOREGROUND_SCANLINE_SPEEDS.length)
                SimpleSettings.setValue(context, LibSettings.class, KEY_FOREGROUND_SCANLINE_SPEED,
                        indexOfSpeed);
        }

        public static final String getFrameText(final Context context) {
            // Read without a default argument, unlike the other getters.
            return SimpleSettings.getValue(context, LibSettings.class, KEY_FRAME_TEXT);
        }

        public static final void setFrameText(final Context context, final CharSequence text) {
            // Accepts any CharSequence and passes it to SimpleSettings as given.
            SimpleSettings.setValue(context, LibSettings.class, KEY_FRAME_TEXT, text);
        }

        public static final int getFrameVerticalPaddingIndex(final Context context) {
            // Default index 3; the setter below stores any int without a range check, so code that
            // indexes a table with this value must bound it.
            return SimpleSettings.getInt(context, LibSettings.class, KEY_FRAME_VERTICAL_PADDING_INDEX, 3);
        }

        public static final void setFrameVerticalPaddingIndex(final Context context, final int index) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_FRAME_VERTICAL_PADDING_INDEX, index);
        }

        public static final int getFrameHorizontalPaddingIndex(final Context context) {
            // Default index 0; like the vertical index, stored values are not range-checked here.
            return SimpleSettings.getInt(context, LibSettings.class, KEY_FRAME_HORIZONTAL_PADDING_INDEX, 0);
        }

        public static final void setFrameHorizontalPaddingIndex(final Context context, final int index) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_FRAME_HORIZONTAL_PADDING_INDEX, index);
        }
    }
}
