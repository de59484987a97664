/*
 * Binds one AudioItem to the player's download callbacks, so that when the cache answers, the
 * player knows which item the answer belongs to. Failures only touch lastBadHtml and never reach
 * fetchTrackInfo.
 */
package com.ixlerel.dev14664.app744123;

/**
 * Download listener bound to one AudioItem. Results are handed to fetchTrackInfo together with that
 * item.
 */
final class Audioplayer_1589695669_3c04bd2331_TrackInfoDownloadListener implements AudioCacheCallbacks.DownloadListener {
    final Audioplayer_1589697056_82aea3f378 audioplayer;
    final AudioItem item;

    Audioplayer_1589695669_3c04bd2331_TrackInfoDownloadListener(Audioplayer_1589697056_82aea3f378 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    /**
     * The result is forwarded unchanged, whatever it holds.
     */
    @Override
    public final void onResult(CacheResult result) {
        Audioplayer_1589697056_82aea3f378.fetchTrackInfo(audioplayer, item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only the -3 and -1 codes record the URL.
        if (errorCode == -3 || errorCode == -1) {
            // Other codes leave the previous lastBadHtml in place.
            audioplayer.lastBadHtml = url;
        }
    }
}
