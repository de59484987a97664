/*
 * Turns links from the web screens into URIs another app can receive: a copy of a link, a tel: URI
 * for a phone number, or the target an intent: link carries.
 */
package com.ixlerel.dev14664.app744123;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds the URIs the web screens hand to other apps. The number each caller passes is its own
 * code for the kind of link; it is kept as given and not read here: the link is worked on as it
 * is.
 */
public final class IntentBuilder {

    private IntentBuilder() {
    }

    /** A fresh copy of the link, to be handed to another app. */
    public static Uri rebuildUri(Uri uri, int code) {
        // buildUpon copies every part of the URI into a builder, so the result equals the input
        // but is a separate object.
        return uri.buildUpon().build();
    }

    /** The dial URI of a phone number (as UrlUtils.extractAddress gives it). */
    public static Uri buildUri(String address, int code) {
        // fromParts encodes the address as the scheme-specific part, so characters such as # or
        // spaces in the number stay inside the tel: URI.
        return Uri.fromParts("tel", address, null);
    }

    /**
     * The URI that opens a link outside the app. An intent: link gives the data it carries, or
     * else its browser_fallback_url; any other link is used as it is.
     */
    public static Uri convertUri(Uri uri) throws URISyntaxException {
        // The scheme test ignores case, so INTENT: links are converted as well.
        if (!"intent".equalsIgnoreCase(uri.getScheme())) {
            return uri;
        }
        // A malformed intent: link makes parseUri throw URISyntaxException, which reaches the
        // caller unchanged.
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        if (intent.getData() != null) {
            return intent.getData();
        }
        String fallback = intent.getStringExtra("browser_fallback_url");
        if (fallback != null) {
            return Uri.parse(fallback);
        }
        return uri;
    }
}
