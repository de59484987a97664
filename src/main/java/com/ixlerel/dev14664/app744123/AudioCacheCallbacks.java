/*
 * Holds the listener through which a fetch reports either its CacheResult or the failing URL with
 * a negative error code.
 */
package com.ixlerel.dev14664.app744123;

/**
 * Callback types for work that fetches something for a track on the player's behalf.
 */
public final class AudioCacheCallbacks {

    private AudioCacheCallbacks() {
    }

    /**
     * Told the result of a fetch, or an error: the URL that failed and a negative code
     * (-1 the host could not be reached or answered with an error, -3 its answer could not be
     * read).
     */
    public interface DownloadListener {
        void onResult(CacheResult result);

        void onError(String url, int errorCode);
    }
}
