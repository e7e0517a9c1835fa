/*
 * Hands the package name from a package-removal broadcast to AppShortcutsUpdater.
 */
package com.pririrex.libs.app_widgets.stats_widgets.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririrex.libs.app_widgets.stats_widgets.services.AppShortcutsUpdater;

/**
 * Takes the shortcuts of a removed app out of the widgets.
 */
public class PackageRemovalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A package broadcast carries a package: URI, and its scheme-specific part is the bare
        // package name.
        AppShortcutsUpdater.startToHandlePackageRemoval(context, intent.getData().getSchemeSpecificPart());
    }
}
