/*
 * Draws wallpaper engine frames into 200 by 300 bitmaps with native graphics and checks single
 * pixels, after changing settings through LibSettings' static setters. Engines are made as the
 * system makes them and recorded in a static list that the @After method destroys.
 * SettingsScreenTest reuses newEngine, draw, these colours and that cleanup. A running engine
 * keeps the settings it read until updateWallpaper is called.
 */
package com.pririrex.piptec.pipboy_live_wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.pririrex.piptec.pipboy_live_wallpaper.services.LiveWallpaperService;
import com.pririrex.piptec.pipboy_live_wallpaper.services.LiveWallpaperService.WallpaperEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static com.pririrex.piptec.pipboy_live_wallpaper.utils.LibSettings.LiveWallpaper.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperTest {

    /**
     * GREEN is the first theme's border colour. GREEN_BGR and AMBER_BGR are the fills of the first
     * and second background, as the pixel checks expect them.
     */
    static final int GREEN = 0xff1aff80, GREEN_BGR = 0xff0a2a14, AMBER_BGR = 0xff2e1c05;
    /**
     * Static so engines made from another test class are destroyed too. Cleared after every test.
     */
    private static final List<WallpaperEngine> ENGINES = new ArrayList<>();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A running engine, made as the system makes it.
     */
    static WallpaperEngine newEngine() {
        final LiveWallpaperService service = Robolectric.buildService(LiveWallpaperService.class).create().get();
        final WallpaperEngine engine = (WallpaperEngine) service.onCreateEngine();
        // The engine is created with its own surface holder, the same call order the system uses.
        engine.onCreate(engine.getSurfaceHolder());
        ENGINES.add(engine);
        return engine;
    }

    /**
     * One frame, at mdpi: a dp is a pixel.
     */
    static Bitmap draw(WallpaperEngine engine) {
        final Bitmap result = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        engine.draw(new Canvas(result));
        return result;
    }

    @After
    public void destroyEngines() {
        // Destroys every engine from this test, including ones made through SettingsScreenTest.
        for (WallpaperEngine engine : ENGINES) engine.onDestroy();
        ENGINES.clear();
    }

    @Test
    public void drawsWhatTheSettingsSayAndRedrawsOnUpdate() {
        setDrawClock(context, false);
        setDrawForegroundScanline(context, false);
        final WallpaperEngine engine = newEngine();
        Bitmap frame = draw(engine);
        // The frame's border, 2 px wide, sits at the default paddings: none at the sides, 24dp above.
        assertEquals(GREEN, frame.getPixel(0, 150));
        // The top border row is at y 24, matching the default 24 dp top padding at mdpi.
        assertEquals(GREEN, frame.getPixel(100, 24));
        // Above the border, at y 10, only the background shows.
        assertEquals(GREEN_BGR, frame.getPixel(100, 10));

        setDrawFrame(context, false);
        setFrameHorizontalPaddingIndex(context, 1);
        // Without updateWallpaper the engine still draws the frame it read at creation.
        assertEquals("the engine keeps its settings until asked", GREEN, draw(engine).getPixel(0, 150));
        LiveWallpaperService.updateWallpaper(context);
        frame = draw(engine);
        assertEquals(GREEN_BGR, frame.getPixel(0, 150));
        // With the frame off, x 0 and x 8 both show the background.
        assertEquals(GREEN_BGR, frame.getPixel(8, 150));

        setDrawFrame(context, true);
        setDrawClock(context, true);
        setBackground(context, getBackgrounds(context).get(1));
        LiveWallpaperService.updateWallpaper(context);
        frame = draw(engine);
        assertEquals(AMBER_BGR, frame.getPixel(100, 150));
        // Horizontal padding index 1 moves the border in to x 8. The colour is the second
        // background's theme colour as the test expects it.
        assertEquals("border moved in by the small padding", 0xffffb642, frame.getPixel(8, 150));
        // Looks for any non-background pixel in the rectangle x 100 to 200, y 32 to 60.
        assertTrue("clock drawn at the top right", hasColorOtherThan(frame, AMBER_BGR, 100, 32, 200, 60));
    }

    @Test
    public void scanlineMovesDownEachFrame() {
        setDrawClock(context, false);
        setDrawFrame(context, false);
        setForegroundScanlineOpacity(context, 50);
        setForegroundScanlineSpeedIndex(context, 4);
        final WallpaperEngine engine = newEngine();
        // Five frames are drawn first. The sixth, at speed index 4, moves the band 8 px per frame.
        for (int i = 0; i < 5; i++) draw(engine);
        final Bitmap frame = draw(engine);
        // Six frames of 8 px: the band ends at 48.
        assertNotEquals(GREEN_BGR, frame.getPixel(100, 46));
        // At y 50, below the band's end at 48, only the background shows.
        assertEquals(GREEN_BGR, frame.getPixel(100, 50));
    }

    @Test
    public void linesOnlyWhenSettingIsOnAndBackgroundHasLines() {
        setDrawClock(context, false);
        setDrawFrame(context, false);
        setDrawForegroundScanline(context, false);
        // With clock, frame and scanline off, a frame without lines is one flat background colour.
        assertFalse("off by default", hasColorOtherThan(draw(newEngine()), GREEN_BGR, 0, 0, 200, 300));

        setUsingBackgroundWithLines(context, true);
        assertTrue(hasColorOtherThan(draw(newEngine()), GREEN_BGR, 0, 0, 200, 300));

        // The second background has no lines, so its frames stay flat even with the setting on.
        setBackground(context, getBackgrounds(context).get(1));
        assertFalse(getBackground(context).hasLines);
        assertFalse(hasColorOtherThan(draw(newEngine()), AMBER_BGR, 0, 0, 200, 300));
    }

    /**
     * Right and bottom are exclusive. Returns at the first differing pixel, so a full scan happens
     * only when the region is uniform.
     */
    static boolean hasColorOtherThan(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (bitmap.getPixel(x, y) != color) return true;
        return false;
    }
}
