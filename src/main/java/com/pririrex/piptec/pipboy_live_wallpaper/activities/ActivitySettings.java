/*
 * Hosts FragmentActivitySettings as the whole content of an AppCompat activity.
 */
package com.pririrex.piptec.pipboy_live_wallpaper.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pririrex.piptec.pipboy_live_wallpaper.fragments.FragmentActivitySettings;

/**
 * The launcher's and the wallpaper's settings activity: it shows FragmentActivitySettings.
 */
public class ActivitySettings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Done only on first creation; after a recreation the fragment manager restores the
        // fragment, and replacing it would throw away the restored one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FragmentActivitySettings())
                    .commit();
    }
}
