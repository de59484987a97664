// Stand-in for the support library's menu item helper (android.support.v4.view.MenuItemCompat,
// here under its shrunk name g), with just the two calls the app makes: b(item) shows a refresh
// item's progress by putting an indeterminate progress bar in its place, a(item) takes it away.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.ixlerel.dev14664.app744123.R;

public final class g {

    private g() {
    }

    /** Shows the item's progress. */
    public static void b(MenuItem item) {
        if (item.getActionView() == null) {
            item.setActionView(R.layout.refresh_progress);
        }
    }

    /** Hides the item's progress, bringing its icon back. */
    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }
}
