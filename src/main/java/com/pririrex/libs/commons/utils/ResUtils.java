/*
 * Tells whether an app component is enabled. It checks the run-time setting in PackageManager
 * first and, when that is left at its default, the component's manifest entry.
 */
package com.pririrex.libs.commons.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ResUtils {

    private ResUtils() {
    }

    /**
     * @return the component's enabled state as set at run time, else as its manifest declares it;
     * {@code false} for a component that is not declared.
     */
    @SuppressWarnings("deprecation")
    public static boolean isComponentEnabled(final Context context, final ComponentName componentName) {
        final PackageManager pm = context.getPackageManager();
        // ENABLED counts as on; every disabled state counts as off without looking at the
        // manifest.
        switch (pm.getComponentEnabledSetting(componentName)) {
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return true;
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                break;
            default:
                return false;
        }

        final PackageInfo info;
        try {
            // GET_DISABLED_COMPONENTS also lists components that the manifest disables, so their
            // enabled flag can be read instead of their being missing.
            info = pm.getPackageInfo(componentName.getPackageName(), PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
                    | PackageManager.GET_PROVIDERS | PackageManager.GET_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed has no enabled components.
            return false;
        }
        // Searches activities, receivers, services and providers by class name; a null array means
        // the package has none of that kind.
        for (ComponentInfo[] components : new ComponentInfo[][] {
                info.activities, info.receivers, info.services, info.providers})
            if (components != null)
                for (ComponentInfo component : components)
                    if (component.name.equals(componentName.getClassName()))
                        return component.enabled;
        // Reached when the class is declared in none of the four kinds.
        return false;
    }
}
