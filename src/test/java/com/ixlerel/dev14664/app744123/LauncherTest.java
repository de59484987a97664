/*
 * Robolectric tests of the launcher. Its grid lists the app's three screens, and each tile opens
 * its activity with its title and the up arrow on the bar. The grid keeps its column count when it
 * is attached again, and Home on a screen goes up to the launcher. Services.bindable lets the
 * player's binds to its two services succeed when the player screen opens.
 */
package com.ixlerel.dev14664.app744123;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Each pair is an activity class name within the package and the title expected on its tile
     * and bar, in grid order.
     */
    private static final String[][] SCREENS = {
            {"Audioplayer_1589697056_82aea3f378", "Audio Player"},
            {"Facebook_1589697910_58b61e665f", "Facebook Page"},
            {"Website_1589697931_ae7909e1cf", "Website"},
    };

    @Before
    public void setUp() {
        Services.reset();
        // The player binds these two when it starts.
        Services.bindable(AudioService.class);
        Services.bindable(AudioCacheService.class);
    }

    /** The launcher lists the three screens; tapping one opens it with its title on the bar. */
    @Test
    public void listsTheScreensAndOpensTheTappedOne() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Drains pending work before the grid's children are counted.
        Services.idle();
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.launcher_grid);
        // getChildCount counts only laid-out children, so this also requires all three tiles to
        // fit on the screen.
        assertEquals(SCREENS.length, grid.getChildCount());
        for (int i = 0; i < SCREENS.length; i++) {
            TextView tile = (TextView) grid.getChildAt(i).findViewById(R.id.launcher_item_title);
            assertEquals(SCREENS[i][1], tile.getText().toString());
            tile.performClick();
            // The tap starts the screen's activity, and that intent is then used to build the real
            // activity.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            String className = "com.ixlerel.dev14664.app744123." + SCREENS[i][0];
            assertEquals(className, started.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(
                    Class.forName(className).asSubclass(Activity.class), started).setup().get();
            assertEquals(SCREENS[i][1], screen.getActionBar().getTitle().toString());
            assertTrue((screen.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        }
    }

    /** The grid keeps its column count when it is attached to the window again. */
    @Test
    @Config(qualifiers = "w1080dp-h600dp")
    public void gridKeepsItsColumnsWhenAttachedAgain() {
        // Runs with the 1080 dp wide screen set by the @Config qualifiers.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Services.idle();
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.launcher_grid);
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        int columns = layout.getSpanCount();
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing the grid and adding it back detaches it and attaches it again, which is when a
        // recomputed column count would show.
        parent.removeView(grid);
        parent.addView(grid);
        Services.idle();
        assertEquals(columns, layout.getSpanCount());
    }

    /** Home goes up to the launcher, which has no parent of its own. */
    @Test
    public void homeGoesUpToTheLauncher() {
        Website_1589697931_ae7909e1cf website = Robolectric.buildActivity(Website_1589697931_ae7909e1cf.class).setup().get();
        // android.R.id.home is the id the action bar's up button reports, and handling it returns
        // true.
        assertTrue(website.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(website).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP brings the existing launcher forward by closing the activities above it,
        // instead of stacking a new copy.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(website.isFinishing());

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher has no parent to go up to, so no up arrow is shown on its bar.
        assertFalse(new AndromoActivity.ParentChecker().isReachable(launcher, "material"));
        assertEquals(0, launcher.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP);
    }
}
