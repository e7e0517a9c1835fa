/*
 * Draws the live wallpaper on each engine's surface: a background drawable, optional fading
 * horizontal lines, a frame with text, a clock and a moving scanline. An engine copies every
 * setting into fields and paints in loadSettings. drawFrame then locks the canvas, calls draw and,
 * while the engine is visible, reposts itself every FRAME_DELAY ms. Engines join ENGINES on
 * creation and leave it on destroy, so updateWallpaper can make each running one reload.
 * Visibility and surface callbacks start and stop the redraw loop.
 */
package com.pririrex.piptec.pipboy_live_wallpaper.services;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;

import com.pririrex.libs.commons.Themes;
import com.pririrex.piptec.pipboy_live_wallpaper.R;
import com.pririrex.piptec.pipboy_live_wallpaper.utils.LibSettings.LiveWallpaper.Background;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.pririrex.piptec.pipboy_live_wallpaper.utils.LibSettings.LiveWallpaper.*;

/**
 * The live wallpaper. Its engines draw what LibSettings.LiveWallpaper says, and redraw on a timer
 * while visible for the moving scanline and the clock.
 */
public class LiveWallpaperService extends WallpaperService {

    /**
     * Milliseconds between frames, which is 25 frames a second.
     */
    private static final long FRAME_DELAY = 40;
    /**
     * The sizes below are in dp and pass through dp() before drawing.
     */
    private static final float FRAME_BORDER_WIDTH_DP = 2F;
    private static final float TEXT_MARGIN_DP = 8F;
    private static final float FRAME_TEXT_SIZE_DP = 16F;
    private static final float CLOCK_TEXT_SIZE_DP = 24F;
    private static final float SCANLINE_HEIGHT_DP = 48F;

    /**
     * The running engines. Engines and the settings screen both live on the main thread.
     */
    private static final List<WallpaperEngine> ENGINES = new ArrayList<>();

    /**
     * Every running engine rereads the settings and redraws at once.
     */
    public static void updateWallpaper(final Context context) {
        // Iterates over a copy, so an engine joining or leaving during a reload cannot break the
        // loop.
        for (WallpaperEngine engine : new ArrayList<>(ENGINES)) engine.reload();
    }

    @Override
    public Engine onCreateEngine() {
        // Each wallpaper instance gets its own engine; engines share only ENGINES.
        return new WallpaperEngine();
    }

    public class WallpaperEngine extends Engine {

        /**
         * Bound to the thread that builds the engine, so the frame runnable runs on that same
         * thread.
         */
        private final Handler mHandler = new Handler();
        private final Runnable mDrawRunnable = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };
        private final Paint mLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mFramePaint = new Paint();
        private final Paint mFrameTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mClockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mScanlinePaint = new Paint();

        /**
         * When false, drawFrame does not post the next frame.
         */
        private boolean mVisible;
        private Drawable mBackgroundDrawable;
        private int mLinesColor;
        /**
         * The surface width that the lines' fading shader was made for; 0 when there is none.
         */
        private int mLinesShaderWidth;
        private boolean mDrawLines, mDrawFrame, mDrawClock, mDrawScanline;
        private float mFramePaddingVertical, mFramePaddingHorizontal;
        private String mFrameText;
        /**
         * The speed is in pixels added each frame. The offset is the scanline's bottom edge
         * measured from the top, and it wraps past the bottom.
         */
        private float mScanlineSpeed, mScanlineOffset;

        @Override
        public void onCreate(final SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            mLinesPaint.setStyle(Paint.Style.STROKE);
            mFramePaint.setStyle(Paint.Style.STROKE);
            mFramePaint.setStrokeWidth(dp(FRAME_BORDER_WIDTH_DP));
            mFrameTextPaint.setTypeface(Themes.TYPEFACE_MONOSPACE);
            mFrameTextPaint.setTextSize(dp(FRAME_TEXT_SIZE_DP));
            mClockPaint.setTextSize(dp(CLOCK_TEXT_SIZE_DP));
            mClockPaint.setTextAlign(Paint.Align.RIGHT);
            // Settings load after the paints are set up, and the engine joins ENGINES only after
            // that, so updateWallpaper never reloads a half-built engine.
            loadSettings();
            ENGINES.add(this);
        }

        @Override
        public void onDestroy() {
            // Leaves ENGINES first so updateWallpaper can no longer reach this engine, then stops
            // the redraw loop.
            ENGINES.remove(this);
            mVisible = false;
            mHandler.removeCallbacks(mDrawRunnable);
            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(final boolean visible) {
            // Showing draws at once and restarts the loop. Hiding drops the pending frame, and
            // mVisible being false keeps drawFrame from posting another.
            mVisible = visible;
            if (visible) drawFrame();
            else mHandler.removeCallbacks(mDrawRunnable);
        }

        @Override
        public void onSurfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Redraws at the new size; draw rebuilds the lines' shader if the width has changed.
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(final SurfaceHolder holder) {
            // Stops the loop for the lost surface; it restarts on the next visible change.
            mVisible = false;
            mHandler.removeCallbacks(mDrawRunnable);
            super.onSurfaceDestroyed(holder);
        }

        private void reload() {
            loadSettings();
            // Draws at once even while hidden, but drawFrame posts further frames only while
            // visible.
            drawFrame();
        }

        private float dp(final float value) {
            // For example, 16 dp at density 2 is 32 px.
            return value * getResources().getDisplayMetrics().density;
        }

        /**
         * @return the size at the index of the dimension array, the index clamped to it.
         */
        private float getSize(final int resSizes, final int index) {
            final TypedArray sizes = getResources().obtainTypedArray(resSizes);
            try {
                // For example, index 5 in a three-item array reads item 2, and -1 reads item 0.
                return sizes.getDimension(Math.max(0, Math.min(index, sizes.length() - 1)), 0);
            } finally {
                sizes.recycle();
            }
        }

        private void loadSettings() {
            final Context context = LiveWallpaperService.this;
            final Background background = getBackground(context);
            // Only the portrait drawable is used, and draw stretches it to the whole surface.
            mBackgroundDrawable = ContextCompat.getDrawable(context, background.resBackgroundPortrait);

            // Lines need both the setting and a background that has lines.
            mDrawLines = isUsingBackgroundWithLines(context) && background.hasLines;
            mLinesColor = background.linesColor;
            // Resetting to 0 forces draw to rebuild the shader with the new colour.
            mLinesShaderWidth = 0;
            // The opacity is a percentage; for example, 50 gives alpha 12750 / 100 = 127 by
            // integer division.
            mLinesPaint.setAlpha(getBackgroundLinesOpacity(context) * 255 / 100);
            mLinesPaint.setStrokeWidth(getBackgroundLinesSize(context).getRealSize(context));
            // Blurs the line edges by the radius that the size setting resolves to.
            mLinesPaint.setMaskFilter(new BlurMaskFilter(getBackgroundLinesBlur(context).getRealBlurRadius(context),
                    BlurMaskFilter.Blur.NORMAL));

            mDrawFrame = isDrawFrame(context);
            mFramePaint.setColor(background.frameBorderColor);
            mFrameTextPaint.setColor(background.frameTextColor);
            mFrameText = getFrameText(context);
            // Each padding index picks an entry from a dimension array through getSize, clamped to
            // the array's range.
            mFramePaddingVertical = getSize(R.array.pipboy_live_wallpaper__frame_vertical_padding_sizes,
                    getFrameVerticalPaddingIndex(context));
            mFramePaddingHorizontal = getSize(R.array.pipboy_live_wallpaper__frame_horizontal_padding_sizes,
                    getFrameHorizontalPaddingIndex(context));

            mDrawClock = isDrawClock(context);
            // The clock takes the background's theme colour.
            mClockPaint.setColor(background.themeColor);

            mDrawScanline = isDrawForegroundScanline(context);
            mScanlinePaint.setColor(background.scanlineColor);
            // Must come after setColor, which resets the alpha from the colour; 100 percent gives
            // 255.
            mScanlinePaint.setAlpha(getForegroundScanlineOpacity(context) * 255 / 100);
            mScanlineSpeed = getForegroundScanlineSpeed(context);
        }

        private void drawFrame() {
            // Drops any queued frame, so calls from callbacks and from the timer never leave more
            // than one frame pending.
            mHandler.removeCallbacks(mDrawRunnable);
            final SurfaceHolder holder = getSurfaceHolder();
            // lockCanvas gives null when the surface cannot be drawn. The frame is then skipped,
            // but the loop still continues while visible.
            final Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    draw(canvas);
                } finally {
                    // Posted even if draw throws, so the surface is never left locked.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            // Each frame schedules the next, and only while the engine is visible.
            if (mVisible) mHandler.postDelayed(mDrawRunnable, FRAME_DELAY);
        }

        /**
         * Draws one frame of the wallpaper, moving the scanline on.
         */
        public void draw(final Canvas canvas) {
            final int width = canvas.getWidth();
            final int height = canvas.getHeight();

            // The background covers the whole surface and is drawn first, so it paints over the
            // previous frame.
            mBackgroundDrawable.setBounds(0, 0, width, height);
            mBackgroundDrawable.draw(canvas);

            if (mDrawLines) {
                if (mLinesShaderWidth != width) {
                    // The lines fade out at both ends; the shader is made again only when the
                    // settings or the surface's width change.
                    final float fading = Math.min(0.5F, dp(Background.LINES_FADING_WIDTH_DP) / width);
                    // Forces full alpha into the colour, so the paint's alpha alone sets the
                    // lines' opacity.
                    final int opaque = mLinesColor | 0xff000000;
                    mLinesPaint.setShader(new LinearGradient(0, 0, width, 0,
                            new int[] {Color.TRANSPARENT, opaque, opaque, Color.TRANSPARENT},
                            new float[] {0, fading, 1 - fading, 1}, Shader.TileMode.CLAMP));
                    mLinesShaderWidth = width;
                }
                // Each line is one stroke wide with a gap of two strokes; for example, a 2 px
                // stroke gives a line every 6 px, starting at y 3.
                final float step = mLinesPaint.getStrokeWidth() * 3;
                for (float y = step / 2; y < height; y += step)
                    canvas.drawLine(0, y, width, y, mLinesPaint);
            }

            // The stroke is centred on the rectangle's edge, so insetting by half of it keeps the
            // whole border inside the padding.
            final float inset = mFramePaint.getStrokeWidth() / 2;
            final float left = mFramePaddingHorizontal + inset;
            final float top = mFramePaddingVertical + inset;
            // right also anchors the clock, so the clock sits inside the frame's right edge
            // whether or not the frame is drawn.
            final float right = width - mFramePaddingHorizontal - inset;
            final float margin = dp(TEXT_MARGIN_DP);
            if (mDrawFrame) {
                canvas.drawRect(left, top, right, height - mFramePaddingVertical - inset, mFramePaint);
                if (!TextUtils.isEmpty(mFrameText))
                    canvas.drawText(mFrameText, left + margin, top + margin + mFrameTextPaint.getTextSize(),
                            mFrameTextPaint);
            }

            if (mDrawClock)
                canvas.drawText(DateFormat.getTimeFormat(LiveWallpaperService.this).format(new Date()),
                        right - margin, top + margin + mClockPaint.getTextSize(), mClockPaint);

            if (mDrawScanline) {
                final float scanlineHeight = dp(SCANLINE_HEIGHT_DP);
                // The offset runs from 0 to height plus band height and then wraps, so the band
                // slides fully off the bottom before returning from above the top. For example,
                // with height 1000, band 96 and speed 10, reaching 1096 wraps the offset to 0,
                // where the band starts hidden above the top.
                mScanlineOffset = (mScanlineOffset + mScanlineSpeed) % (height + scanlineHeight);
                // The offset is the band's bottom edge, and the band is drawn above it.
                canvas.drawRect(0, mScanlineOffset - scanlineHeight, width, mScanlineOffset, mScanlinePaint);
            }
        }
    }
}
