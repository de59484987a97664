/*
 * Base for every screen: onCreate sets the layout through the subclass hook, stores the ad mode
 * and shows or hides the platform action bar. onPostCreate runs after the subclass's own onCreate.
 * It reads the theme colours, paints the action bar and status bar, and hands the swatch to
 * onToolbarSwatchReady. onResume compares the stored ad mode with the current one, so a change
 * made while the screen was away calls onDelayedAdLoad once. The home button either finishes a
 * detail screen or returns to the launcher, and ParentChecker answers, with caching, whether the
 * launcher lists a screen.
 */
package com.ixlerel.dev14664.app744123;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens. It sets the content through the no-argument setContentView() hook,
 * shows the platform action bar of the theme with the screen's title, colours it from the theme's
 * colorPrimary (then tells the screen through onToolbarSwatchReady), offers up navigation to the
 * launcher when the launcher lists the screen, and calls onDelayedAdLoad when the ad mode changes
 * while the screen is away.
 */
public abstract class AndromoActivity extends FragmentActivity {

    private static final String TAG = "Screen";

    private int toolbarColor;
    private int toolbarTextColor = Color.WHITE;
    private int adMode;

    protected abstract boolean isParentReachable();

    /** The simple class names of the screens the parent (the launcher) lists. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the base colours the status bar from the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen goes up by finishing; any other screen goes up to the launcher. */
    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Stored so that onResume reacts only to a mode that differs from the one in force when
        // the screen was built.
        adMode = AdModeHelper.getAdMode(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else {
                // The up arrow shows for detail screens, which go back by finishing, and for
                // screens the launcher lists; onOptionsItemSelected handles its press.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now, so the swatch can be applied to them.
        toolbarColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        // Without a toolbar_theme the text colour stays the white set where the field is declared.
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getStyleAttributes(this, toolbarTheme));
        }
        ActionBar actionBar = getActionBar();
        // A colour of 0 is taken as no colour: the action bar keeps the theme's background, the
        // status bar is left alone and white goes to onToolbarSwatchReady.
        if (actionBar != null && toolbarColor != 0) {
            actionBar.setBackgroundDrawable(new ColorDrawable(toolbarColor));
        }
        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar.
        if (getHandleCustomWindowColor() && toolbarColor != 0
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float[] hsv = new float[3];
            Color.colorToHSV(toolbarColor, hsv);
            // Lowering the HSV value by a fifth darkens the status bar while keeping hue and
            // saturation: a toolbar of value 0.5 gives a status bar of value 0.4.
            hsv[2] *= 0.8f;
            getWindow().setStatusBarColor(Color.HSVToColor(hsv));
        }
        // Subclasses always get a usable background, because white is passed when no colour was
        // found.
        onToolbarSwatchReady(toolbarColor != 0 ? toolbarColor : Color.WHITE, toolbarTextColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a screen coming back from the background is logged again.
        Log.d(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate reads the same mode and does nothing; only a change
        // while the screen was away calls onDelayedAdLoad.
        int mode = AdModeHelper.getAdMode(this);
        if (mode != adMode) {
            adMode = mode;
            onDelayedAdLoad();
        }
    }

    /** Sets the action bar's title (and the screen's own title) from a string resource. */
    protected void setToolbarTitle(int titleResId) {
        // Both the activity's title and the bar's title are set, so the two never disagree.
        setTitle(titleResId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /** Called once the toolbar colour and its text colour are known. */
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    }

    /** Called when the ad mode has changed since the screen last loaded its ads. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a menu the screen inflated: unless keepIconColors is set, the icons of the items
     * are tinted with the toolbar's text colour so they read on the toolbar.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        if (!keepIconColors) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate gives this item its own drawable state, so the tint does not spread
                    // to other places that share the same icon resource.
                    icon = icon.mutate();
                    // SRC_IN keeps the icon's shape from its alpha and replaces its colours with
                    // the toolbar text colour.
                    icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    menu.getItem(i).setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
            } else {
                Intent up = new Intent(this, LauncherActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings back a launcher already in the stack and closes
                // the screens above it, instead of stacking a new launcher.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent, the launcher, can be reached from it: the launcher must
     * list the screen's class. Answers are kept per screen class and navigation style.
     */
    public static class ParentChecker {
        /**
         * Keyed by simple class name plus navigation style, so each pair is worked out once; false
         * answers are stored too.
         */
        private final Map<String, Boolean> answers = new HashMap<>();

        public boolean isReachable(Activity activity, String navigationStyle) {
            String name = activity.getClass().getSimpleName();
            String key = name + "/" + navigationStyle;
            Boolean answer = answers.get(key);
            if (answer == null) {
                // A screen outside this base class has no list to consult and is never reachable;
                // a null list also gives false.
                String[] parents = activity instanceof AndromoActivity
                        ? ((AndromoActivity) activity).getParentClassNamesArray() : null;
                // For example, a screen named NewsActivity whose array holds "NewsActivity" is
                // reachable, and the answer is the same for any style.
                answer = parents != null && Arrays.asList(parents).contains(name);
                answers.put(key, answer);
            }
            return answer;
        }
    }
}
