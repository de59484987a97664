/*
 * Reads the application's label from its manifest entry, and prefers the string resource so that
 * the text comes from the current resources.
 */
package com.ixlerel.dev14664.app744123;

import android.content.Context;

/** The app's name as its manifest gives it. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the application's label, or 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app name from its resource; without one, the label the package manager reports. */
    public static String getAppName(Context context, int appNameResId) {
        // Only positive ids count; 0 means the label was a literal, so the package manager's label
        // is used.
        if (appNameResId > 0) {
            return context.getString(appNameResId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
