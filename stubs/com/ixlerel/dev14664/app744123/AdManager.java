// Stand-in for the ad service's banner manager (no ad service is part of this build): it keeps
// track of the banner layouts the screens hand it and leaves them empty, hidden while the ad mode
// is AdConfig.MODE_NONE. AdBanner and AdManager are this one class, AdManager.
package com.ixlerel.dev14664.app744123;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AdManager {

    private static final List<WeakReference<LinearLayout>> banners = new ArrayList<>();

    private AdManager() {
    }

    /** Loads the content banner into the layout. */
    public static void attachBanner(Activity activity, LinearLayout layout) {
        loadBanner(activity, layout, AdConfig.Placement.CONTENT);
    }

    /** Loads a banner for the placement into the layout. */
    public static void loadBanner(Activity activity, LinearLayout layout, AdConfig.Placement placement) {
        if (layout == null) {
            return;
        }
        boolean known = false;
        for (WeakReference<LinearLayout> ref : banners) {
            known |= ref.get() == layout;
        }
        if (!known) {
            banners.add(new WeakReference<>(layout));
        }
        show(layout, AdModeHelper.getAdMode(activity));
    }

    /** Loads every banner layout still on screen again. */
    public static void refresh() {
        for (Iterator<WeakReference<LinearLayout>> it = banners.iterator(); it.hasNext(); ) {
            LinearLayout layout = it.next().get();
            if (layout == null) {
                it.remove();
            } else {
                show(layout, AdModeHelper.getAdMode(layout.getContext()));
            }
        }
    }

    private static void show(LinearLayout layout, int mode) {
        // No ad service answers here, so the banner stays empty.
        layout.removeAllViews();
        layout.setVisibility(mode == AdConfig.MODE_NONE ? View.GONE : View.VISIBLE);
    }
}
