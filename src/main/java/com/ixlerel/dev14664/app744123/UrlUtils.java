/*
 * Static helpers over android.net.Uri and strings, keeping no state. The scheme checks decide how
 * a link is handled. The display and address helpers turn a link into message text or into a dial
 * URI.
 */
package com.ixlerel.dev14664.app744123;

import android.net.Uri;

import java.util.Locale;

/** Tells links apart and turns them into text for the web screens' messages. */
public final class UrlUtils {

    /** Web addresses are cut to this many characters in messages. */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UrlUtils() {
    }

    /**
     * True for a link in the app's own scheme, the one the web screens' about:blank forwarding
     * lists first. Such a link names one of the app's screens (see IntentHelper.openAppLink).
     */
    public static boolean isAppLink(Uri uri) {
        // The comparison ignores case. A URI without a scheme gives null, which equalsIgnoreCase
        // treats as false.
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** True for an http or https address. */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The link as a person reads it: escapes such as %20 decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * A web address made short for a message: without http:// or https:// and a closing slash,
     * and cut with an ellipsis when it is longer than 60 characters.
     */
    public static String formatForDisplay(String url) {
        String text = url;
        String lower = text.toLowerCase(Locale.US);
        if (lower.startsWith("http://")) {
            text = text.substring(7);
        } else if (lower.startsWith("https://")) {
            text = text.substring(8);
        }
        // Only one trailing slash is removed.
        if (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.length() > MAX_DISPLAY_LENGTH) {
            // Keeps 59 characters and adds the ellipsis, so a 61-character text comes out 60
            // characters long.
            text = text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
        }
        return text;
    }

    /**
     * The address part of a link such as tel:+1-555-0100 or tel://5550100: what follows the
     * scheme, decoded, without leading slashes or a query.
     */
    public static String extractAddress(Uri uri) {
        String address = uri.getSchemeSpecificPart();
        if (address == null) {
            return "";
        }
        int query = address.indexOf('?');
        if (query >= 0) {
            address = address.substring(0, query);
        }
        while (address.startsWith("/")) {
            address = address.substring(1);
        }
        return address.trim();
    }

    /** A tel: link made into the plain dial URI of its number. */
    public static Uri toDialUri(Uri uri) {
        // fromParts encodes the number as needed, so a number containing spaces still gives a
        // valid URI.
        return Uri.fromParts("tel", extractAddress(uri), null);
    }
}
