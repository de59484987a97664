/*
 * Routes link clicks from the web screens to other activities: openInBrowser sends an address to a
 * browser, buildSchemeIntent wraps a scheme link in a chooser that the caller starts, and
 * openAppLink maps an app link to one of the screens in R.array.activity_000_classes and passes
 * the page to open as an extra. Nothing is kept between calls.
 */
package com.ixlerel.dev14664.app744123;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts what the web screens' links ask for: a browser, a chooser, one of the app's screens. */
public final class IntentHelper {

    /** The page (a path inside the screen's asset folder) a web screen opens instead of its own. */
    public static final String EXTRA_NAVIGATION_PAGE = "com.ixlerel.dev14664.app744123.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /** Opens the address in a browser; throws ActivityNotFoundException when none is there. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A chooser for a link of the given scheme: sms: and smsto: links write a message
     * (ACTION_SENDTO), others are viewed.
     */
    public static Intent buildSchemeIntent(Uri uri, String scheme) {
        String action = "sms".equals(scheme) || "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        // The chooser gets no title, so the system shows its default one.
        return Intent.createChooser(new Intent(action, uri), null);
    }

    /**
     * Opens the screen an app link names, as in scheme://Website_1589697931_ae7909e1cf or
     * scheme:Website_1589697931_ae7909e1cf; a path after the name, as in /about.html, is the page
     * of the screen's asset folder to open. Only the screens the launcher lists can be opened.
     * Returns false when the link names no such screen or it cannot be started.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String name;
        String page = "";
        if (uri.isHierarchical()) {
            name = uri.getHost();
            if (uri.getPath() != null) {
                page = uri.getPath();
            }
        } else {
            // Opaque form: scheme:About/about.html is split at the first slash, which gives the
            // same name and page as the hierarchical form.
            name = uri.getSchemeSpecificPart();
            int slash = name == null ? -1 : name.indexOf('/');
            if (slash >= 0) {
                page = name.substring(slash);
                name = name.substring(0, slash);
            }
        }
        if (name == null) {
            return false;
        }
        String screen = null;
        // Names match ignoring case and the loop runs to the end, so when two listed names differ
        // only in case the later one is used; the listed spelling, not the link's, builds the
        // class name.
        for (String listed : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            if (listed.equalsIgnoreCase(name)) {
                screen = listed;
            }
        }
        if (screen == null) {
            return false;
        }
        Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + screen);
        if (page.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // A listed name with no matching activity in the package ends here as false rather
            // than as an exception.
            return false;
        }
    }
}
