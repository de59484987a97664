// Stand-in for the ad service's mode lookup (no ad service is part of this build): the mode is
// read from the app's ad preferences and is AdConfig.MODE_NONE unless set there.
// ModeHelper.getMode and AdModeHelper.getAdMode are this one method, getAdMode.
package com.ixlerel.dev14664.app744123;

import android.content.Context;

public final class AdModeHelper {

    private AdModeHelper() {
    }

    public static int getAdMode(Context context) {
        return context.getSharedPreferences(AdConfig.PREFERENCES, Context.MODE_PRIVATE)
                .getInt(AdConfig.KEY_MODE, AdConfig.MODE_NONE);
    }
}
