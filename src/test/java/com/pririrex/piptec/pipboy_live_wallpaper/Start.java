/*
 * Launches the app's launcher activity from its launch intent and draws its decor view to a
 * bitmap. It then makes one wallpaper engine, draws one frame and writes both images as PNG files.
 * The screen is fixed at 360 by 1080 dp at mdpi, so one dp is one pixel in both images. Nothing is
 * asserted: the test only fails if launching, drawing or writing throws.
 */
package com.pririrex.piptec.pipboy_live_wallpaper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.pririrex.piptec.pipboy_live_wallpaper.activities.ActivitySettings;
import com.pririrex.piptec.pipboy_live_wallpaper.services.LiveWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric: the launcher activity (the settings screen) and the live
 * wallpaper's engine, each saved as a screenshot under target/. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1080dp-mdpi")
public class Start {

    @Test
    public void start() throws IOException {
        // The launch intent is resolved from the manifest's launcher entry, so the activity is
        // built the way a launcher would start it.
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size from setup and idling, so the whole
        // settings screen fits.
        final Bitmap settings = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(settings));
        save(settings, "target/settings-screen.png");

        final LiveWallpaperService service = Robolectric.buildService(LiveWallpaperService.class).create().get();
        final LiveWallpaperService.WallpaperEngine engine = (LiveWallpaperService.WallpaperEngine) service.onCreateEngine();
        // The engine is created on its own surface holder, in the same order LiveWallpaperTest
        // uses.
        engine.onCreate(engine.getSurfaceHolder());
        // 360 by 640 px, which at mdpi is 360 by 640 dp.
        final Bitmap frame = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        engine.draw(new Canvas(frame));
        save(frame, "target/wallpaper.png");
        System.out.println("Screenshots: target/settings-screen.png, target/wallpaper.png");
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        // The relative path resolves against the working directory, so target/ must already exist
        // or the stream throws. Try-with-resources closes the file even if compress fails.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
