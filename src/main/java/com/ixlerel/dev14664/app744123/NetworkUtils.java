/*
 * Tells the audio cache whether it may download and store files. init keeps one context in a
 * static field, and activeNetwork and isCacheAllowed read it on every call, so each answer
 * reflects the current connection and storage rather than a snapshot.
 */
package com.ixlerel.dev14664.app744123;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and cache-storage checks for the audio cache. They need the application context, which
 * init records; the cache service calls it when it is created, before anything asks. Until then
 * every check answers false.
 */
public final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    public static void init(Context context) {
        if (context != null) {
            // The application context is kept when there is one, so the static field holds no
            // activity or service that called init; a null argument leaves any earlier context in
            // place.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    static Context getContext() {
        return appContext;
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * A network is up or coming up: worth queuing a download for.
     */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        // isConnectedOrConnecting also accepts a link that is still being set up, so this answers
        // true earlier than isOnline.
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * A network is connected now.
     */
    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Files may be kept in the cache: its directory exists, or can be made, and can be written.
     */
    public static boolean isCacheAllowed() {
        if (appContext == null) {
            return false;
        }
        File directory = AudioCacheMap.cacheDirectory(appContext);
        // mkdirs runs only when the directory is missing, so this check can create the cache
        // directory as a side effect.
        return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
    }
}
