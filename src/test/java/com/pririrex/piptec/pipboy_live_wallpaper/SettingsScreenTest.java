/*
 * Drives the settings activity under Robolectric. It checks that each switch, spinner, seek bar
 * and text field shows the stored value on opening, writes back to LibSettings when used, and that
 * the writes redraw a running engine. open builds the activity afresh each time, so calling it
 * after changing settings shows what a new start reads. Engines from LiveWallpaperTest.newEngine
 * are destroyed after each test through that class's static list.
 */
package com.pririrex.piptec.pipboy_live_wallpaper;

import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririrex.libs.commons.fragments.FragmentTextInput;
import com.pririrex.piptec.pipboy_live_wallpaper.activities.ActivitySettings;
import com.pririrex.piptec.pipboy_live_wallpaper.services.LiveWallpaperService.WallpaperEngine;
import com.pririrex.piptec.pipboy_live_wallpaper.utils.LibSettings;
import com.pririrex.piptec.pipboy_live_wallpaper.utils.LibSettings.LiveWallpaper.Background;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static com.pririrex.piptec.pipboy_live_wallpaper.LiveWallpaperTest.*;
import static com.pririrex.piptec.pipboy_live_wallpaper.utils.LibSettings.LiveWallpaper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The activity from the last open call. The view helpers read from it, so open must come
     * first.
     */
    private ActivitySettings activity;

    private ActivitySettings open() {
        // setup takes the activity through create, start and resume to visible. Idling then runs
        // the binding it posted.
        activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast is unchecked. A wrong type fails with ClassCastException at the caller's
     * assignment.
     */
    private <T extends android.view.View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    private boolean checked(int id) {
        return this.<SwitchCompat>view(id).isChecked();
    }

    private int selected(int id) {
        return this.<Spinner>view(id).getSelectedItemPosition();
    }

    @After
    public void destroyEngines() {
        // A throwaway instance, only to reach the shared static engine list.
        new LiveWallpaperTest().destroyEngines();
    }

    @Test
    public void showsDefaultsOnFirstStartThenStoredValues() {
        open();
        // First-start defaults: clock, frame and scanline on, lines off, theme 0, scanline speed
        // index 1, vertical padding index 3, opacities 80% and 10%, and an empty frame text.
        assertTrue(checked(R.id.pipboy_live_wallpaper__switch_draw_clock));
        assertTrue(checked(R.id.pipboy_live_wallpaper__switch_draw_frame));
        assertTrue(checked(R.id.pipboy_live_wallpaper__switch_draw_foreground_scanline));
        assertFalse(checked(R.id.pipboy_live_wallpaper__switch_background_lines));
        assertEquals(0, selected(R.id.pipboy_live_wallpaper__spinner_background_themes));
        assertEquals(1, selected(R.id.pipboy_live_wallpaper__spinner_foreground_scanline_speeds));
        assertEquals(3, selected(R.id.pipboy_live_wallpaper__spinner_frame_vertical_paddings));
        assertEquals("80%", text(R.id.pipboy_live_wallpaper__text__background_lines_opacity));
        assertEquals("10%", text(R.id.pipboy_live_wallpaper__text__scanline_opacity));
        assertEquals("", text(R.id.pipboy_live_wallpaper__text_frame_text));

        setDrawClock(context, false);
        setUsingBackgroundWithLines(context, true);
        setBackground(context, getBackgrounds(context).get(1));
        // THIN and BLUR_1 appear at spinner positions 2 and 1.
        setBackgroundLinesSize(context, Background.BackgroundLinesSize.THIN);
        setBackgroundLinesBlur(context, Background.BackgroundLinesBlur.BLUR_1);
        setFrameHorizontalPaddingIndex(context, 2);
        // Stored 47 is shown as "40%": the text goes by tens rounding down, as the bar does where
        // progress 3 reads "30%".
        setBackgroundLinesOpacity(context, 47);
        setFrameText(context, "VAULT");
        open();
        assertFalse(checked(R.id.pipboy_live_wallpaper__switch_draw_clock));
        assertTrue(checked(R.id.pipboy_live_wallpaper__switch_background_lines));
        assertEquals(1, selected(R.id.pipboy_live_wallpaper__spinner_background_themes));
        assertEquals(2, selected(R.id.pipboy_live_wallpaper__spinner_background_lines_sizes));
        assertEquals(1, selected(R.id.pipboy_live_wallpaper__spinner_background_lines_blurs));
        assertEquals(2, selected(R.id.pipboy_live_wallpaper__spinner_frame_horizontal_paddings));
        assertEquals("40%", text(R.id.pipboy_live_wallpaper__text__background_lines_opacity));
        assertEquals("VAULT", text(R.id.pipboy_live_wallpaper__text_frame_text));
    }

    @Test
    public void switchesSaveAndRedrawTheWallpaper() {
        setDrawClock(context, false);
        setDrawForegroundScanline(context, false);
        final WallpaperEngine engine = newEngine();
        open();
        // The click toggles the switch. Its listener saves the setting and redraws the engine, so
        // the pixel at x 0 turns to background at once.
        this.<SwitchCompat>view(R.id.pipboy_live_wallpaper__switch_draw_frame).performClick();
        assertFalse(isDrawFrame(context));
        assertEquals("redrawn without the frame", GREEN_BGR, draw(engine).getPixel(0, 150));

        // Clock and scanline were set off and lines are off by default, so all three clicks turn
        // settings on.
        this.<SwitchCompat>view(R.id.pipboy_live_wallpaper__switch_draw_clock).performClick();
        this.<SwitchCompat>view(R.id.pipboy_live_wallpaper__switch_draw_foreground_scanline).performClick();
        this.<SwitchCompat>view(R.id.pipboy_live_wallpaper__switch_background_lines).performClick();
        assertTrue(isDrawClock(context));
        assertTrue(isDrawForegroundScanline(context));
        assertTrue(isUsingBackgroundWithLines(context));
    }

    @Test
    public void spinnersSaveTheirChoice() {
        final WallpaperEngine engine = newEngine();
        open();
        // Pairs of spinner ID and position to select.
        final int[][] choices = {
                {R.id.pipboy_live_wallpaper__spinner_background_themes, 1},
                {R.id.pipboy_live_wallpaper__spinner_background_lines_blurs, 1},
                {R.id.pipboy_live_wallpaper__spinner_background_lines_sizes, 2},
                {R.id.pipboy_live_wallpaper__spinner_foreground_scanline_speeds, 4},
                {R.id.pipboy_live_wallpaper__spinner_frame_vertical_paddings, 0},
                {R.id.pipboy_live_wallpaper__spinner_frame_horizontal_paddings, 3}};
        for (int[] choice : choices) {
            this.<Spinner>view(choice[0]).setSelection(choice[1]);
            // Spinner selection callbacks are posted, not called from setSelection, so each choice
            // needs an idle before it is saved.
            idle();
        }
        // Theme position 1 stores background ID 2, and speed position 4 stores a speed of 8.
        assertEquals(2, getBackground(context).id);
        assertEquals(Background.BackgroundLinesBlur.BLUR_1, getBackgroundLinesBlur(context));
        assertEquals(Background.BackgroundLinesSize.THIN, getBackgroundLinesSize(context));
        assertEquals(8F, getForegroundScanlineSpeed(context), 0);
        assertEquals(0, getFrameVerticalPaddingIndex(context));
        assertEquals(3, getFrameHorizontalPaddingIndex(context));
        assertEquals("redrawn on the amber background", AMBER_BGR, draw(engine).getPixel(100, 150));
    }

    @Test
    public void opacityBarsShowPercentAndSaveOnRelease() {
        open();
        final SeekBar lines = view(R.id.pipboy_live_wallpaper__seek_bar__background_lines_opacity);
        final SeekBar scanline = view(R.id.pipboy_live_wallpaper__seek_bar__scanline_opacity);
        // Moving a bar updates its percent text at once (progress 3 shows "30%"), but the stored
        // value stays at the default 80.
        lines.setProgress(3);
        scanline.setProgress(5);
        assertEquals("30%", text(R.id.pipboy_live_wallpaper__text__background_lines_opacity));
        assertEquals("50%", text(R.id.pipboy_live_wallpaper__text__scanline_opacity));
        assertEquals("saved on release only", 80, getBackgroundLinesOpacity(context));

        // Releasing the bar saves ten times its progress: 3 becomes 30 and 5 becomes 50.
        shadowOf(lines).getOnSeekBarChangeListener().onStopTrackingTouch(lines);
        shadowOf(scanline).getOnSeekBarChangeListener().onStopTrackingTouch(scanline);
        assertEquals(30, getBackgroundLinesOpacity(context));
        assertEquals(50, getForegroundScanlineOpacity(context));
    }

    @Test
    public void frameTextDialogSavesConfirmedText() {
        setFrameText(context, "OLD");
        open();
        // The row's click shows a FragmentTextInput tagged with its class name. Idling lets the
        // fragment transaction run so the tag lookup finds it.
        activity.findViewById(R.id.pipboy_live_wallpaper__view_group_frame_text).performClick();
        idle();
        final FragmentTextInput dialog = (FragmentTextInput) activity.getSupportFragmentManager()
                .findFragmentByTag(FragmentTextInput.class.getName());
        final EditText field = dialog.getDialog().findViewById(android.R.id.edit);
        assertEquals("OLD", field.getText().toString());
        assertEquals(activity.getString(R.string.pipboy_live_wallpaper__hint__frame_text), field.getHint().toString());
        field.setText("NEW");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("NEW", getFrameText(context));
        assertEquals("NEW", text(R.id.pipboy_live_wallpaper__text_frame_text));
    }

    @Test
    public void settingsKeepTheirRangesAndFallBacks() {
        // Out-of-range values: 101, -1, and one past the last speed index. They read back as the
        // defaults 80, 10 and 1.
        setBackgroundLinesOpacity(context, 101);
        setForegroundScanlineOpacity(context, -1);
        setForegroundScanlineSpeedIndex(context, FOREGROUND_SCANLINE_SPEEDS.length);
        assertEquals(80, getBackgroundLinesOpacity(context));
        assertEquals(10, getForegroundScanlineOpacity(context));
        assertEquals(1, getForegroundScanlineSpeedIndex(context));

        // Raw keys bypass the setters: size index 3, blur index -1, speed 9 and background ID 99.
        // They read back as NORMAL, BLUR_0, speed 2 and the first background.
        LibSettings.SimpleSettings.setValue(context, LibSettings.class, "live_wallpaper.background_lines_size_index", 3);
        LibSettings.SimpleSettings.setValue(context, LibSettings.class, "live_wallpaper.background_lines_blur_index", -1);
        LibSettings.SimpleSettings.setValue(context, LibSettings.class, "live_wallpaper.foreground_scanline_speed", 9);
        LibSettings.SimpleSettings.setValue(context, LibSettings.class, "live_wallpaper.background_id", 99);
        assertEquals(Background.BackgroundLinesSize.NORMAL, getBackgroundLinesSize(context));
        assertEquals(Background.BackgroundLinesBlur.BLUR_0, getBackgroundLinesBlur(context));
        assertEquals(2F, getForegroundScanlineSpeed(context), 0);
        assertEquals(getBackgrounds(context).get(0), getBackground(context));
        assertTrue(getBackgrounds(context).get(0).hasLines);
        assertFalse(getBackgrounds(context).get(1).hasLines);
    }
}
