/*
 * Lets the user edit the live wallpaper's options. onCreateView inflates the layout and stores the
 * widget references, and onViewCreated then uses them, so it must run second. onViewCreated loads
 * each stored option into switches, spinners and seek bars and attaches shared listeners. Those
 * listeners write changes back through the statically imported LibSettings.LiveWallpaper setters
 * and call LiveWallpaperService.updateWallpaper to redraw. Frame text is edited in a
 * FragmentTextInput dialog, whose result comes back as a Message to the Messenger returned by
 * getMessenger.
 */
package com.pririrex.piptec.pipboy_live_wallpaper.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririrex.libs.commons.Themes;
import com.pririrex.libs.commons.fragments.FragmentTextInput;
import com.pririrex.libs.commons.utils.Spinners;
import com.pririrex.piptec.pipboy_live_wallpaper.R;
import com.pririrex.piptec.pipboy_live_wallpaper.services.LiveWallpaperService;
import com.pririrex.piptec.pipboy_live_wallpaper.utils.LibSettings.LiveWallpaper.Background;

import haibison.android.fad7.Fad7;
import haibison.android.fad7.MessengerProvider;

import java.util.List;

import static com.pririrex.piptec.pipboy_live_wallpaper.utils.LibSettings.LiveWallpaper.*;

/**
 * As MessengerProvider, it hands dialogs opened with this fragment as target the Messenger whose
 * handler takes their results.
 */
public class FragmentActivitySettings extends Fad7 implements MessengerProvider<Fad7> {

    //region Fields
    private SwitchCompat mSwitchDrawClock;
    /**
     * Every widget field is null until onCreateView assigns it, so the listeners below rely on the
     * view having been created.
     */
    private SwitchCompat mSwitchDrawFrame;
    private SwitchCompat mSwitchDrawForegroundScanline;
    private SwitchCompat mSwitchBackgroundLines;

    /**
     * A spinner position is either an index into getBackgrounds, an enum ordinal or a stored
     * index, depending on the spinner.
     */
    private Spinner mSpinnerBackgroundThemes;
    private Spinner mSpinnerBackgroundLinesBlurs;
    private Spinner mSpinnerBackgroundLinesSizes;
    private Spinner mSpinnerForegroundScanlineSpeeds;
    private Spinner mSpinnerFrameVerticalPaddings;
    private Spinner mSpinnerFrameHorizontalPaddings;

    /**
     * Seek bar progress counts 10% steps, not raw percent.
     */
    private SeekBar mSeekBarBackgroundLinesOpacity;
    private SeekBar mSeekBarScanlineOpacity;

    /**
     * These labels mirror the stored frame text and the current seek bar percentages.
     */
    private TextView mTextFrameText;
    private TextView mTextBackgroundLinesOpacity;
    private TextView mTextScanlineOpacity;
    //endregion Fields

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //region Assign fields
        final View view = inflater.inflate(R.layout.pipboy_live_wallpaper__fragment_activity_settings, container, false);

        // findViewById infers the field type here, so a layout view of another class would throw
        // ClassCastException.
        mSwitchDrawClock = view.findViewById(R.id.pipboy_live_wallpaper__switch_draw_clock);
        mSwitchDrawFrame = view.findViewById(R.id.pipboy_live_wallpaper__switch_draw_frame);
        mSwitchDrawForegroundScanline = view.findViewById(R.id.pipboy_live_wallpaper__switch_draw_foreground_scanline);
        mSwitchBackgroundLines = view.findViewById(R.id.pipboy_live_wallpaper__switch_background_lines);

        mSpinnerBackgroundThemes = view.findViewById(R.id.pipboy_live_wallpaper__spinner_background_themes);
        mSpinnerBackgroundLinesBlurs = view.findViewById(R.id.pipboy_live_wallpaper__spinner_background_lines_blurs);
        mSpinnerBackgroundLinesSizes = view.findViewById(R.id.pipboy_live_wallpaper__spinner_background_lines_sizes);
        mSpinnerForegroundScanlineSpeeds = view.findViewById(R.id.pipboy_live_wallpaper__spinner_foreground_scanline_speeds);
        mSpinnerFrameVerticalPaddings = view.findViewById(R.id.pipboy_live_wallpaper__spinner_frame_vertical_paddings);
        mSpinnerFrameHorizontalPaddings = view.findViewById(R.id.pipboy_live_wallpaper__spinner_frame_horizontal_paddings);

        mSeekBarBackgroundLinesOpacity = view.findViewById(R.id.pipboy_live_wallpaper__seek_bar__background_lines_opacity);
        mSeekBarScanlineOpacity = view.findViewById(R.id.pipboy_live_wallpaper__seek_bar__scanline_opacity);

        mTextFrameText = view.findViewById(R.id.pipboy_live_wallpaper__text_frame_text);
        mTextBackgroundLinesOpacity = view.findViewById(R.id.pipboy_live_wallpaper__text__background_lines_opacity);
        mTextScanlineOpacity = view.findViewById(R.id.pipboy_live_wallpaper__text__scanline_opacity);
        //endregion Assign fields

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Widgets are filled here rather than in onCreateView, after the whole view tree exists.
        super.onViewCreated(view, savedInstanceState);

        //region Initialize views
        final Context context = view.getContext();

        // The switches are set before their listener is attached, so loading stored values neither
        // writes settings back nor triggers a redraw.
        mSwitchDrawClock.setChecked(isDrawClock(context));
        mSwitchDrawFrame.setChecked(isDrawFrame(context));
        mSwitchDrawForegroundScanline.setChecked(isDrawForegroundScanline(context));
        mSwitchBackgroundLines.setChecked(isUsingBackgroundWithLines(context));
        for (SwitchCompat switchCompat : new SwitchCompat[]{
                mSwitchDrawClock,
                mSwitchDrawFrame,
                mSwitchDrawForegroundScanline,
                mSwitchBackgroundLines})
            switchCompat.setOnCheckedChangeListener(mSwitchesOnCheckedChangeListener);

        // Names are built in getBackgrounds order, so a spinner position equals the list index
        // that onItemSelected uses to pick a Background.
        final List<Background> backgrounds = getBackgrounds(context);
        final CharSequence[] backgroundThemeNames = new CharSequence[backgrounds.size()];
        for (int i = 0; i < backgrounds.size(); i++) {
            backgroundThemeNames[i] = getString(backgrounds.get(i).resTitle);
        }
        mSpinnerBackgroundThemes.setAdapter(Spinners.newSimpleArrayAdapter(context, backgroundThemeNames));
        mSpinnerBackgroundThemes.setSelection(backgrounds.indexOf(getBackground(context)));
        // The enum ordinal is used as the position, so these spinners' entries must follow enum
        // declaration order; the listener maps back with values()[position].
        mSpinnerBackgroundLinesSizes.setSelection(getBackgroundLinesSize(getActivity()).ordinal());
        mSpinnerBackgroundLinesBlurs.setSelection(getBackgroundLinesBlur(getActivity()).ordinal());
        mSpinnerForegroundScanlineSpeeds.setSelection(getForegroundScanlineSpeedIndex(context));
        mSpinnerFrameVerticalPaddings.setSelection(getFrameVerticalPaddingIndex(context));
        mSpinnerFrameHorizontalPaddings.setSelection(getFrameHorizontalPaddingIndex(context));
        // The listener is attached before setProgress, so the calls below can fill the percentage
        // labels through onProgressChanged.
        for (SeekBar seekBar : new SeekBar[]{
                mSeekBarBackgroundLinesOpacity,
                mSeekBarScanlineOpacity})
            seekBar.setOnSeekBarChangeListener(mSeekBarsOnSeekBarChangeListener);
        // Stored scanline opacity is a percent; integer division gives the step, e.g. 30 → 3, and
        // 35 → 3 as well. Max 5 caps it at 50%.
        mSeekBarScanlineOpacity.setMax(5);// (0 - 50%)
        mSeekBarScanlineOpacity.setProgress(getForegroundScanlineOpacity(context) / 10);
        mSeekBarBackgroundLinesOpacity.setMax(10);// (0 - 100%)
        mSeekBarBackgroundLinesOpacity.setProgress(getBackgroundLinesOpacity(context) / 10);
        // Spinner listeners are attached only after the stored selections are applied.
        for (Spinner spinner : new Spinner[]{
                mSpinnerBackgroundThemes,
                mSpinnerBackgroundLinesBlurs,
                mSpinnerBackgroundLinesSizes,
                mSpinnerForegroundScanlineSpeeds,
                mSpinnerFrameVerticalPaddings,
                mSpinnerFrameHorizontalPaddings
        })
            spinner.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);

        mTextFrameText.setTypeface(Themes.TYPEFACE_MONOSPACE);
        mTextFrameText.setText(getFrameText(context));

        // Clickable views are listed by id so more buttons can share mButtonsOnClickListener; only
        // the frame text group is here now.
        for (final int r : new int[]{
                R.id.pipboy_live_wallpaper__view_group_frame_text
        })
            view.findViewById(r).setOnClickListener(mButtonsOnClickListener);
        //endregion Initialize views
    }

    @Override
    public Messenger getMessenger(Fad7 fragment) {
        // The same Messenger is returned whatever fragment asks.
        return mFad7Messenger;
    }

    //region Listeners
    private final Messenger mFad7Messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries the sending dialog; the instanceof check drops messages from other
            // Fad7 types.
            final Fad7 fragment = (Fad7) msg.obj;
            if (fragment instanceof FragmentTextInput) {
                switch (msg.what) {
                    // Only MSG_OK is handled, so a cancelled dialog leaves the stored text
                    // unchanged.
                    case FragmentTextInput.MSG_OK: {
                        final FragmentTextInput f = (FragmentTextInput) fragment;
                        // Index 0 reads the dialog's single input field.
                        final CharSequence value = f.getCharSequenceValue(0);

                        // The value is saved first, then shown, then the wallpaper is told to
                        // redraw with it.
                        setFrameText(getActivity(), value);
                        mTextFrameText.setText(value);

                        LiveWallpaperService.updateWallpaper(getActivity());
                        break;
                    }
                }
            }
        }
    });

    private final CompoundButton.OnCheckedChangeListener
            mSwitchesOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The switch is told apart by view id; an unmatched id still reaches updateWallpaper.
            final int id = buttonView.getId();

            if (id == R.id.pipboy_live_wallpaper__switch_draw_clock) {
                setDrawClock(getActivity(), isChecked);
            } else if (id == R.id.pipboy_live_wallpaper__switch_draw_foreground_scanline) {
                setDrawForegroundScanline(getActivity(), isChecked);
            } else if (id == R.id.pipboy_live_wallpaper__switch_draw_frame) {
                setDrawFrame(getActivity(), isChecked);
            } else if (id == R.id.pipboy_live_wallpaper__switch_background_lines) {
                setUsingBackgroundWithLines(getActivity(), isChecked);
            }

            LiveWallpaperService.updateWallpaper(getActivity());
        }
    };

    private final AdapterView.OnItemSelectedListener
            mSpinnersOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            final int spinnerId = parent.getId();

            if (spinnerId == R.id.pipboy_live_wallpaper__spinner_background_themes) {
                // The selected position indexes a fresh getBackgrounds list, which matches because
                // the names array was built in that same order.
                Background background = getBackgrounds(getContext()).get(mSpinnerBackgroundThemes.getSelectedItemPosition());
                setBackground(getActivity(), background);
            } else if (spinnerId == R.id.pipboy_live_wallpaper__spinner_background_lines_blurs) {
                // The position becomes an enum constant, e.g. position 1 → the second declared
                // BackgroundLinesBlur.
                setBackgroundLinesBlur(getActivity(), Background.BackgroundLinesBlur.values()[position]);
            } else if (spinnerId == R.id.pipboy_live_wallpaper__spinner_background_lines_sizes) {
                setBackgroundLinesSize(getActivity(), Background.BackgroundLinesSize.values()[position]);
            } else if (spinnerId == R.id.pipboy_live_wallpaper__spinner_foreground_scanline_speeds) {
                // Speed and padding spinners store the raw position; turning it into a real value
                // is left to the settings helpers.
                setForegroundScanlineSpeedIndex(getActivity(), position);
            } else if (spinnerId == R.id.pipboy_live_wallpaper__spinner_frame_vertical_paddings) {
                setFrameVerticalPaddingIndex(getActivity(), position);
            } else if (spinnerId == R.id.pipboy_live_wallpaper__spinner_frame_horizontal_paddings) {
                setFrameHorizontalPaddingIndex(getActivity(), position);
            }

            LiveWallpaperService.updateWallpaper(getActivity());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private final SeekBar.OnSeekBarChangeListener
            mSeekBarsOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // During a drag only the label changes, e.g. progress 4 → "40%"; nothing is saved
            // until the touch ends.
            if (seekBar.getId() == R.id.pipboy_live_wallpaper__seek_bar__background_lines_opacity) {
                mTextBackgroundLinesOpacity.setText(progress * 10 + "%");
            } else if (seekBar.getId() == R.id.pipboy_live_wallpaper__seek_bar__scanline_opacity) {
                mTextScanlineOpacity.setText(progress * 10 + "%");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar.getId() == R.id.pipboy_live_wallpaper__seek_bar__background_lines_opacity) {
                // Saving on release avoids a settings write and redraw per step; progress * 10
                // undoes the / 10 in onViewCreated, e.g. 3 → 30.
                setBackgroundLinesOpacity(getActivity(), seekBar.getProgress() * 10);
            } else if (seekBar.getId() == R.id.pipboy_live_wallpaper__seek_bar__scanline_opacity) {
                setForegroundScanlineOpacity(getActivity(), seekBar.getProgress() * 10);
            }

            LiveWallpaperService.updateWallpaper(getActivity());
        }
    };

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pipboy_live_wallpaper__view_group_frame_text) {
                // Opens the dialog prefilled with the current frame text; the edited text is saved
                // in mFad7Messenger's handler, not here.
                FragmentTextInput.newInstance(
                        FragmentActivitySettings.this,
                        getFrameText(getActivity()))
                        .setHint(R.string.pipboy_live_wallpaper__hint__frame_text)
                        .show(getFragmentManager());
            }

            // This runs on every click, before the dialog returns, so it redraws with the old
            // frame text.
            LiveWallpaperService.updateWallpaper(getActivity());
        }
    };
    //endregion Listeners
}
